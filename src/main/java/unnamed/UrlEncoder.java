package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * The UrlEncoder class flags unsafe url characters and then encodes them
 * using the given character encoding.
 */
public final class UrlEncoder {

    // Variables:

	/**
	 * Array initialized to flag the safe characters for URL encoding.
	 * Unsafe characters are initialized to false.
	 */
	private static boolean[] safeChars;

    // Methods:

	/**
	 * This is a utility class and cannot be instantiated.
	 */
	private UrlEncoder() {
	}

	/*
	 * Static initializer for the charactor safety array.
	 */
	static {
		// The table covers only code points below 256. Anything at or above 256 is always encoded.
		safeChars = new boolean[256];
		for (int i = 'a'; i <= 'z'; i++)
			safeChars[i] = true;

		for (int i = 'A'; i <= 'Z'; i++)
			safeChars[i] = true;

		for (int i = '0'; i <= '9'; i++)
			safeChars[i] = true;

		safeChars[' '] = true;
		safeChars['-'] = true;
		safeChars['_'] = true;
		safeChars['.'] = true;
		safeChars['*'] = true;
	}

	/**
	 * Translates a string into <code>application/x-www-form-urlencoded</code>
	 * format. This method uses the supplied encoding scheme to obtain the
	 * bytes for unsafe characters.
	 *
	 * @param		s <code>String</code> to be translated.
	 * @param		enc The name of a supported character encoding.
	 * @return		the translated <code>String</code>, or an empty string
	 * 				if <code>s</code> is <code>null</code> or empty.
	 */
	public static String encode(final String s, final String enc)
            throws UnsupportedEncodingException {

		// Return empty string for missing input
		if ((s == null) || (s.equals("")))
			return "";

		boolean needToChange = false;
		boolean resetWriter = false;
		StringBuffer out = new StringBuffer(s.length());
		ByteArrayOutputStream buf = new ByteArrayOutputStream(10);
		OutputStreamWriter writer = new OutputStreamWriter(buf, enc);

		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i);

			// Check if the character is safe to keep
			if (c < 256 && safeChars[c]) {

				// Replace spaces with a plus ('+') sign
				if (c == ' ') {
					c = '+';
					needToChange = true;
				}

				out.append((char) c);
				resetWriter = true;

			} else {

				// Convert non-safe characters to their encoded representation
				try {

					// After safe characters have been appended, a fresh writer is created so that
					// encoding for the next run of unsafe characters starts with a new writer.
					if (resetWriter) {
						writer = new OutputStreamWriter(buf, enc);
						resetWriter = false;
					}

					writer.write(c);

					// Write surrogate pairs together
					if (c >= 0xD800 && c <= 0xDBFF && i + 1 < s.length()) {

						int d = s.charAt(i + 1);

						if (d >= 0xDC00 && d <= 0xDFFF) {
							writer.write(d);
							i++;
						}

					}

					// Flush buffer
					writer.flush();

				} catch (IOException e) {
					// If encoding fails, the character is dropped from the output.
					buf.reset();
					continue;
				}

				byte[] ba = buf.toByteArray();

				for (int j = 0; j < ba.length; j++) {
					out.append('%');
					// Each byte becomes a percent sign and two uppercase hex digits. For example,
					// 0xC3 becomes "%C3".
					char ch = Character.toUpperCase(toDigit((ba[j] >> 4) & 0xF, 16));
					out.append(ch);
					ch = Character.toUpperCase(toDigit(ba[j] & 0xF, 16));
					out.append(ch);
				}

				needToChange = true;
				buf.reset();
			}
		}

		// When nothing needed changing, the original instance is returned.
		return needToChange ? out.toString() : s;
	}

	/*
	 * Converts an int value to a printable character.
	 *
	 * @param is the int to be converted to a digit.
	 * @param base the base to consider when converting the int to a digit.
	 * @return the char representing the digit value in the specified base.
	 */
	private static char toDigit(final int is, final int base) {

		// Return if the base is of bounds
		if (is >= base || is < 0)
			return 0;
		if (base < 2 || base > 36)
			return 0;

		// Convert number to character in range [0-9][a-z]
		if (is < 10)
			return (char) ('0' + is);
		else
			return (char) ('W' + is);
	}
}
