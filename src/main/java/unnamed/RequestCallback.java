/*
 * Runs on a request's worker thread after a 200 answer has been processed.
 */
package unnamed;

public interface RequestCallback {

    void handle(HttpRequest request) throws Exception;
}
