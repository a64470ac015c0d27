/*
 * Holds a character buffer with a length and current position, plus a reader, name, encoding and a
 * link to a parent buffer.
 */
package unnamed;

import java.io.Reader;

public final class TextBuffer {
    public String name;

    public String encoding;

    public Reader reader;

    public char[] buffer;

    public char length;

    public char current;

    public TextBuffer parent;

    /**
     * length starts at the full capacity.
     */
    public TextBuffer(short size) {
        buffer = new char[size];
        length = (char)buffer.length;
    }

    public TextBuffer(char[] buffer) {
        this.buffer = buffer;
        length = (char)this.buffer.length;
    }

    public TextBuffer() {}
}
