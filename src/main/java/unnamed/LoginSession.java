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

	public final void open() throws ProtocolException {
		super.open();
	}

	public final void close() throws ProtocolException {
		super.close();
	}

	public final void configure(final String url, final String query,
            final String params, final StringTable stringTable)
            throws ProtocolException {
		super.configure(url, query, params, stringTable);

		// Check for username
        final String uservar = stringTable.lookupByKey("user");
        if (uservar != null)
			user = uservar;

		// Check for password
        final String passvar = stringTable.lookupByKey("password");
        if (passvar != null)
			password = passvar;
	}
}
