package unnamed;

/**
 * Receives what the parser finds in a document.
 *
 */
public class Session {

	/**
	 * Creates a session.
	 */
	public Session() {
	}

    // Methods:

	/**
	 * Called once before the content of the document.
	 */
	public void startDocument() throws ProtocolException {
	}

	/**
	 * Called once after the content of the document.
	 */
	public void endDocument() throws ProtocolException {
	}

	/**
	 * Called for a start tag.
	 *
	 * @param		uri Namespace URI
	 * @param		localName Local name
	 * @param		qName Name as written
	 * @param		attributes Attribute table
	 */
	public void startElement(final String uri, final String localName,
            final String qName, final StringTable attributes)
            throws ProtocolException {
	}

	/**
	 * Called for an end tag.
	 *
	 * @param		uri Namespace URI
	 * @param		localName Local name
	 * @param		qName Name as written
	 */
	public void endElement(final String uri, final String localName,
            final String qName) throws ProtocolException {
	}

	/**
	 * Receives character data of the document.
	 *
	 * @param		chars Characters to write
	 * @param		offset Offset to start writing from
	 * @param		length Number of characters to write
	 */
	public void characters(final char[] chars, final int offset, final int length)
            throws ProtocolException {

	}

	/*
	 * Creates a source. This implementation returns null.
     *
	 * @return		Source
	 */
	public static Source createSession() throws ProtocolException {
		// This always returns null, so callers must handle a missing source.
		return null;
	}

	/**
	 * Throws a protocol exception.
	 * @param e Exception to throw
	 */
	public static void raise(final FeedParseException e)
            throws ProtocolException {
		// This compiles only because FeedParseException is a ProtocolException, so the exception
		// propagates as one.
		throw e;
	}
}
