package unnamed;

/**
 * The server answered with a status other than 200 and 401.
 */
public final class NetworkException extends Exception {

	// HTTP status code of the answer
	public final int code;

	/**
	 * The HTTP status is kept as a number beside the readable message.
	 */
	public NetworkException(final String message, final int code) {
		super(message);
		this.code = code;
	}
}
