package unnamed;

/**
 * The server refused the request's credentials (HTTP 401).
 */
public final class RequestException extends Exception {

	/**
	 * Only a message is carried; no status code is kept.
	 */
	public RequestException(final String message) {
		super(message);
	}
}
