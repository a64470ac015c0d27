package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Vector;

/**
 * The XML parser behind every server answer. It reports a document to a Session: startDocument()
 * first, startElement() for a start tag with its attributes in a StringTable, characters() for
 * character data, endElement() for an end tag (an empty-element tag gives both), and endDocument()
 * at the end. The XML
 * declaration, comments, processing instructions and a DOCTYPE are skipped. Namespaces are not
 * processed: every URI is "" and the local name is the name as written. Malformed input ends the
 * parse with a FeedParseException raised through Session.raise.
 */
public final class ErrorLocator extends SourceParser {

    // Variables:

	// Whether the source is read from the cache rather than the network
	private final boolean cached;

	// Characters being read, and the current one (-1 at the end of the input)
	private TextBuffer input;
	private int ch;

    // Methods:

	public ErrorLocator(final boolean cached) {
		this.cached = cached;
	}

	/**
	 * Parses the source into the session.
	 */
	public final void parse(final Source source, final Session session)
            throws ProtocolException, IOException {

		input = new TextBuffer(new char[512]);
		input.reader = source.reader != null ? source.reader
				: openReader(source.stream);
		// A length of 0 makes the first next() fill the buffer from the reader.
		input.length = 0;

		session.startDocument();
		// The loop always starts on a character already read, so the first one is fetched here.
		next();

		// A UTF-8 byte-order mark is decoded as U+FEFF
		if (ch == 0xFEFF)
			next();

		// Names of the elements still open, innermost last.
		final Vector openTags = new Vector();
		final StringBuffer text = new StringBuffer();
		final StringTable attributes = new StringTable();
		final Vector pairs = new Vector();
		while (ch != -1) {
			// Entity and character references are decoded into the text as it collects.
			if (ch == '&') {
				reference(text);
			} else if (ch != '<') {
				text.append((char) ch);
				next();
			} else {
				next();
				if (ch == '?') {
					// The XML declaration and processing instructions are skipped whole, through
					// "?>".
					skipPast("?>", null);
				} else if (ch == '!') {
					next();
					if (ch == '-') {
						next();
						expect('-');
						skipPast("-->", null);
					} else if (ch == '[') {
						for (int i = 0; i < 7; ++i)
							expect("[CDATA[".charAt(i));
						// CDATA content joins the text as written; references inside it are not
						// decoded.
						skipPast("]]>", text);
					} else {
						// Any other "<!" form is skipped as a declaration.
						skipDoctype();
					}
				} else if (ch == '/') {
					// Text gathered so far is reported before the tag, so the session gets events
					// in document order.
					characters(session, text);
					next();
					final String name = name();
					space();
					expect('>');
					// An end tag must name the innermost open element.
					if (openTags.isEmpty() || !openTags.lastElement().equals(name))
						fail("Unexpected end tag </" + name + ">");
					openTags.removeElementAt(openTags.size() - 1);
					session.endElement("", name, name);
				} else {
					characters(session, text);
					final String name = name();
					// pairs is reused for every tag; attributes() empties it first.
					final boolean empty = attributes(pairs);

					// Rows of 8 cells: namespace URI, qName, local name, value
					attributes.setRowCount((char) (pairs.size() / 2));
					for (int i = 0; i < pairs.size(); i += 2) {
						// i is twice the pair number, so i << 2 is the pair number times 8: the
						// pair at i = 2 fills cells 8 to 11.
						final int row = i << 2;
						attributes.cells[row] = "";
						attributes.cells[row + 1] = (String) pairs.elementAt(i);
						attributes.cells[row + 2] = (String) pairs.elementAt(i);
						attributes.cells[row + 3] = (String) pairs.elementAt(i + 1);
					}
					session.startElement("", name, name, attributes);
					if (empty)
						session.endElement("", name, name);
					else
						openTags.addElement(name);
				}
			}
		}
		// Text after the last tag is still reported before the open-element check.
		characters(session, text);
		if (!openTags.isEmpty())
			fail("Element <" + openTags.lastElement() + "> is not closed");
		session.endDocument();
	}

	/**
	 * Reads the attributes of a start tag as name and value pairs, through its closing '>'.
	 *
	 * @return		true for an empty-element tag
	 */
	private boolean attributes(final Vector pairs) throws ProtocolException,
			IOException {

		pairs.removeAllElements();
		while (true) {
			space();
			if (ch == '>') {
				next();
				return false;
			}
			if (ch == '/') {
				next();
				expect('>');
				return true;
			}
			final String name = name();
			space();
			expect('=');
			space();
			final int quote = ch;
			if (quote != '"' && quote != '\'')
				fail("Value of " + name + " is not quoted");
			next();
			final StringBuffer value = new StringBuffer();
			while (ch != quote) {
				// A value may not hold '<' or run to the end of the input.
				if (ch == -1 || ch == '<')
					fail("Value of " + name + " is not closed");
				if (ch == '&') {
					reference(value);
				} else {
					value.append((char) ch);
					next();
				}
			}
			// Steps past the closing quote.
			next();
			pairs.addElement(name);
			pairs.addElement(value.toString());
		}
	}

	/**
	 * Decodes a character or entity reference, from its '&' through its ';'.
	 */
	private void reference(final StringBuffer out) throws ProtocolException,
			IOException {

		next();
		final StringBuffer ref = new StringBuffer();
		// Hex digits are name characters, so "#x1F600" is read whole.
		while (ch == '#' || isNameChar(ch)) {
			ref.append((char) ch);
			next();
		}
		expect(';');
		final String name = ref.toString();
		if (name.startsWith("#")) {
			// The -1 stays when the number does not parse, and so fails below. Only a lowercase
			// "x" marks hex; "#X41" is read as decimal and fails.
			int code = -1;
			try {
				if (name.startsWith("#x"))
					code = Integer.parseInt(name.substring(2), 16);
				else
					code = Integer.parseInt(name.substring(1));
			} catch (final NumberFormatException e) {
			}
			if (code <= 0 || code > 0x10FFFF)
				fail("Bad character reference &" + name + ";");
			// Above 0xFFFF the code becomes a surrogate pair: 0x1F600 gives 0xD7C0 + 0x7D =
			// 0xD83D, then 0xDC00 | 0x200 = 0xDE00.
			if (code > 0xFFFF)
				out.append((char) (0xD7C0 + (code >> 10))).append(
						(char) (0xDC00 | (code & 0x3FF)));
			else
				out.append((char) code);
		} else if (name.equals("lt")) {
			out.append('<');
		} else if (name.equals("gt")) {
			out.append('>');
		} else if (name.equals("amp")) {
			out.append('&');
		} else if (name.equals("apos")) {
			out.append('\'');
		} else if (name.equals("quot")) {
			out.append('"');
		} else {
			fail("Unknown entity &" + name + ";");
		}
	}

	/**
	 * Hands collected character data to the session and empties the buffer.
	 */
	private static void characters(final Session session, final StringBuffer text)
			throws ProtocolException {

		final int length = text.length();
		if (length > 0) {
			// The session gets a fresh array, and the buffer is emptied before the call.
			final char[] chars = new char[length];
			text.getChars(0, length, chars, 0);
			text.setLength(0);
			session.characters(chars, 0, length);
		}
	}

	/**
	 * Reads a name, which must not be empty.
	 */
	private String name() throws ProtocolException, IOException {
		final StringBuffer name = new StringBuffer();
		// Any character above 0x7F counts as a name character, and the first character has no
		// separate rule.
		while (isNameChar(ch)) {
			name.append((char) ch);
			next();
		}
		if (name.length() == 0)
			fail(ch == -1 ? "Unexpected end of document" : "Name expected at '"
					+ (char) ch + "'");
		return name.toString();
	}

	private static boolean isNameChar(final int c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.'
				|| c == ':' || c > 0x7F;
	}

	private void space() throws IOException {
		while (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r')
			next();
	}

	private void expect(final char c) throws ProtocolException, IOException {
		if (ch != c)
			fail(ch == -1 ? "Unexpected end of document" : "Expected '" + c
					+ "' but found '" + (char) ch + "'");
		next();
	}

	/**
	 * Reads up to and including the given end; what comes before the end is appended to kept,
	 * unless kept is null.
	 */
	private void skipPast(final String end, final StringBuffer kept)
			throws ProtocolException, IOException {

		// Holds the last end.length() characters read, for comparison with end.
		final StringBuffer last = new StringBuffer();
		while (!last.toString().equals(end)) {
			if (ch == -1)
				fail("Unexpected end of document, expected " + end);
			last.append((char) ch);
			if (kept != null)
				kept.append((char) ch);
			if (last.length() > end.length())
				last.deleteCharAt(0);
			next();
		}
		// kept also took the end's characters; they are cut off here. For end "]]>" and content
		// "ab", kept gains "ab]]>" and is cut back to "ab".
		if (kept != null)
			kept.setLength(kept.length() - end.length());
	}

	/**
	 * Skips a DOCTYPE declaration with any internal subset in brackets.
	 */
	private void skipDoctype() throws ProtocolException, IOException {
		int depth = 0;
		// depth counts open '[', so a '>' inside an internal subset does not end the declaration.
		while (ch != '>' || depth > 0) {
			if (ch == -1)
				fail("Unexpected end of document in a declaration");
			if (ch == '[')
				++depth;
			else if (ch == ']')
				--depth;
			next();
		}
		// Steps past the closing '>'.
		next();
	}

	/**
	 * Moves to the next character of the input.
	 */
	private void next() throws IOException {
		final TextBuffer in = input;
		if (in.current >= in.length) {
			// Refills only once every buffered character has been used.
			final int count = in.reader.read(in.buffer, 0, in.buffer.length);
			if (count <= 0) {
				ch = -1;
				return;
			}
			// count is at most the buffer's 512, so it fits in a char.
			in.length = (char) count;
			in.current = 0;
		}
		ch = in.buffer[in.current++];
	}

	private void fail(final String message) throws ProtocolException {
		Session.raise(new FeedParseException(message, this));
	}

	/**
	 * Decodes the stream as UTF-16 when it starts with a byte-order mark, else as UTF-8.
	 */
	private static Reader openReader(final InputStream stream)
			throws IOException {

		final int first = stream.read();
		int second = -1;
		// Only FE FF (big-endian) and FF FE (little-endian) select UTF-16.
		if (first == 0xFE || first == 0xFF) {
			second = stream.read();
			if ((first == 0xFE && second == 0xFF)
					|| (first == 0xFF && second == 0xFE))
				return new Utf16Reader(stream, first == 0xFE ? 'b' : 'l');
		}

		// The bytes read while looking for a mark are read again first
		final int[] head = { first, second };
		// A -1 in head marks a byte never read, or the end of input, and is passed over.
		return new Utf8Reader(new InputStream() {
			private int index = 0;

			public int read() throws IOException {
				while (index < head.length) {
					final int b = head[index++];
					if (b != -1)
						return b;
				}
				return stream.read();
			}

			// Closing the wrapper closes the underlying stream.
			public void close() throws IOException {
				stream.close();
			}
		});
	}
}
