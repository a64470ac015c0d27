/*
 * Collects a user name and password from parsed document elements. Each start tag's attribute
 * table is checked for "user" and "password" keys, and any value found overwrites the matching
 * public field, so the last element carrying a key wins.
 */
package unnamed;

/**
 * Login.
 *
 */
public final class LoginSession extends Session {

    // Variables:

	// Username & Password
	public String user;
	public String password;

    // Methods:

	public LoginSession() {
	}

	public final void startDocument() throws ProtocolException {
		super.startDocument();
	}

	public final void endDocument() throws ProtocolException {
		super.endDocument();
	}

	public final void startElement(final String uri, final String localName,
            final String qName, final StringTable attributes)
            throws ProtocolException {
		super.startElement(uri, localName, qName, attributes);

		// Check for username
        final String uservar = attributes.lookupByKey("user");
        // A missing key keeps the value from an earlier element rather than clearing it.
        if (uservar != null)
			user = uservar;

		// Check for password
        final String passvar = attributes.lookupByKey("password");
        if (passvar != null)
			password = passvar;
	}
}
