package unnamed;

/**
 * Session source.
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
	 * Opens a session.
	 */
	public void open() throws ProtocolException {
	}

	/**
	 * Closes a session.
	 */
	public void close() throws ProtocolException {
	}

	/**
	 * Optionally configure the session given a URL to request and some
	 * search query parameters, this might be user name, password, etc.
	 *
	 * @param		url URL to request
	 * @param		query Search query
	 * @param		params Search parameters
	 * @param		stringTable Attribute table
	 */
	public void configure(final String url, final String query,
            final String params, final StringTable stringTable)
            throws ProtocolException {
	}

	/**
	 * Connects the session for the specified URL/query.
	 *
	 * @param		url URL to request
	 * @param		query Search query
	 * @param		params Search parameters
	 */
	public void connect(final String url, final String query,
            final String params) throws ProtocolException {
	}

	/**
	 * Writes the provided payload of characters into the session.
	 *
	 * @param		chars Characters to write
	 * @param		offset Offset to start writing from
	 * @param		length Number of characters to write
	 */
	public void write(final char[] chars, final int offset, final int length)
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
