/*
 * Describes one parser input: a byte stream or reader, with its content type, name and encoding.
 */
package unnamed;

import java.io.InputStream;
import java.io.Reader;

public final class Source {

    public String contentType;

    public String name;

    public String encoding;

    public InputStream stream;

    public Reader reader;

    public Source(InputStream stream) {
        this.stream = stream;
    }

    public Source() {}
}
