/*
 * Reader that decodes UTF-8 sequences of one to three bytes into single chars. The high nibble of
 * the lead byte selects the length. A lead byte with high nibble 0xF (four-byte forms) throws
 * UnsupportedEncodingException, and bytes 0x80 to 0xBF in lead position pass through as their own
 * value. The bulk read returns the number of chars filled, or -1 when the stream ends first.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public final class Utf8Reader extends Reader {
    private InputStream stream;

    public Utf8Reader(final InputStream stream) {
        this.stream = stream;
    }

    public final int
            read(char[] chars, int start, final int length) throws IOException {
        int total = 0;

        while (total < length) {
            int b1 = this.stream.read();

            if (b1 < 0) {
                if (total != 0) {
                    return total;
                }

                return -1;
            }

            // Two-byte example: 0xC3 0xA9 gives (3 << 6) | 0x29, which is 0xE9. Three-byte
            // example: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C, which is 0x20AC.
            switch (b1 & 0xf0) {
            case 0xc0: // 2-byte char 
            case 0xd0: // 2-byte char 
            {
                int b2 = this.stream.read();
                chars[start++] = (char) (((b1 & 31) << 6) | (b2 & 63));
                ++total;
                break;
            }
            case 0xe0: {
                int b2 = this.stream.read();
                int b3 = this.stream.read();
                chars[start++] = (char) ((b1 & 15) << 12 | (b2 & 63) << 6
                                                         | (b3 & 63));
                ++total;
                break;
            }
            case 240:
                throw new UnsupportedEncodingException();
            default:
                chars[start++] = (char) b1;
                ++total;
            }
        }

        return total;
    }

    public final int read() throws IOException {
        int b1 = this.stream.read();

        if (b1 < 0) {
            return -1;
        }

        // The same decoding as the bulk read, applied to a single char.
        switch (b1 & 0xf0) {
        case 0xc0: // 2-byte char 
        case 0xd0: // 2-byte char 
        {
            int b2 = this.stream.read();

            return (char) (((b1 & 31) << 6) | (b2 & 63));
        }
        case 0xe0: {
            int b2 = this.stream.read();
            int b3 = this.stream.read();

            return (char) ((b1 & 15) << 12 | (b2 & 63) << 6
                                           | (b3 & 63));
        }
        case 240:
            throw new UnsupportedEncodingException();
        default:
            return b1;
        }
    }

    public final void close() throws IOException {
        this.stream.close();
    }
}
