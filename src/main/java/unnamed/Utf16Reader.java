/*
 * Reader that decodes 16-bit code units from a byte stream, big endian for 'b' and little endian
 * for 'l'. Each unit becomes one char, so a surrogate pair comes out as two chars. The bulk read
 * fills the array until len chars are read or the stream ends, returning the count, or -1 when it
 * ends before the first unit.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class Utf16Reader extends Reader {
    private InputStream stream;
    private char byteOrder;

    public Utf16Reader(final InputStream stream, final char byteOrder) {
        // Any order flag other than 'l' or 'b' is rejected at construction.
        switch (byteOrder) {
        case 'l':
        case 'b':
            break;
        default:
            throw new IllegalArgumentException("");
        }

        this.byteOrder = byteOrder;
        this.stream = stream;
    }

    public final int read(char[] chars, int off, final int len) throws IOException {
        int total = 0;

        if (this.byteOrder == 'b') {
            while (total < len) {
                int byte1 = this.stream.read();

                if (byte1 < 0) {
                    if (total != 0) {
                        return total;
                    }

                    return -1;
                }

                int byte2 = secondByte();
                // The first byte is the high one. Example: bytes 0x00 0x41 give 'A'.
                chars[off++] = (char) (byte1 << 8 | byte2 & 255);
                ++total;
            }

            return total;
        } else {
            while (total < len) {
                int byte1 = this.stream.read();

                if (byte1 < 0) {
                    if (total != 0) {
                        return total;
                    }

                    return -1;
                }

                int byte2 = secondByte();
                // The first byte is the low one. Example: bytes 0x41 0x00 give 'A'.
                chars[off++] = (char) (byte2 << 8 | byte1 & 255);
                ++total;
            }

            return total;
        }
    }

    public final int read() throws IOException {
        int byte1 = this.stream.read();

        if (byte1 < 0) {
            return -1;
        } else if (this.byteOrder == 'b') {
            int byte2 = secondByte();

            return (char) (byte1 << 8 | byte2 & 255);
        } else {
            int byte2 = secondByte();

            return (char) (byte2 << 8 | byte1 & 255);
        }
    }

    /**
     * Reads the second byte of a unit. A stream that ends inside a unit is cut short, not a char.
     */
    private int secondByte() throws IOException {
        int byte2 = this.stream.read();
        if (byte2 < 0) {
            throw new EOFException();
        }
        return byte2;
    }

    public final void close() throws IOException {
        this.stream.close();
    }
}
