/*
 * Checks UrlEncoder and Base64 against known encodings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EncodingTest {

    @Test
    public void urlEncoderKeepsSafeCharactersAndEncodesTheRestAsUtf8() throws Exception {
        String safe = "Az09-_.*";
        // assertSame shows that text made only of unreserved characters comes back as the same
        // instance.
        assertSame(safe, UrlEncoder.encode(safe, "UTF-8"));
        assertEquals("a+b%26c%3D%2F", UrlEncoder.encode("a b&c=/", "UTF-8"));
        // é becomes two UTF-8 bytes and € three. The surrogate pair on the next line must come out
        // as one four-byte sequence, not one per char.
        assertEquals("caf%C3%A9+%E2%82%AC", UrlEncoder.encode("caf\u00e9 \u20ac", "UTF-8"));
        assertEquals("%F0%9F%98%80", UrlEncoder.encode("\uD83D\uDE00", "UTF-8"));
        assertEquals("", UrlEncoder.encode(null, "UTF-8"));
    }

    @Test
    public void base64PadsPartGroupsAndBreaksLinesAfter76Characters() throws Exception {
        assertEquals("dXNlcjpzZWNyZXQ=", Base64.encode("user:secret".getBytes("UTF-8")));
        // A single byte gives two characters and "==", and two bytes give three characters and
        // "=".
        assertEquals("YQ==", Base64.encode(new byte[] {'a'}));
        assertEquals("YWJj", Base64.encode(new byte[] {'a', 'b', 'c'}));
        assertEquals("//4=", Base64.encode(new byte[] {(byte) 0xFF, (byte) 0xFE}));
        // 60 bytes encode to 80 characters, so exactly one line feed is expected, after the 76th.
        // The JDK encoder supplies the reference text.
        byte[] bytes = new byte[60];
        String whole = java.util.Base64.getEncoder().encodeToString(bytes);
        assertEquals(whole.substring(0, 76) + "\n" + whole.substring(76), Base64.encode(bytes));
    }
}
