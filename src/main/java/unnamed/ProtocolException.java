package unnamed;

/**
 * Protocol error.
 */
public class ProtocolException extends Exception {

	/**
	 * Creates a procotol error with the given text message.
	 * @param message Text message
	 */
	public ProtocolException(final String message) {

		// Store error message
		super(message);
	}
}
