package unnamed;

/**
 * No source is enabled to parse from.
 */
public final class NoSourceException extends Exception {

	/**
	 * Only a message is carried; no cause is attached.
	 */
	public NoSourceException(final String message) {
		super(message);
	}
}
