package unnamed;

/**
 * Malformed XML, raised as a protocol error.
 */
public class XmlException extends ProtocolException {

	/**
	 * As a ProtocolException, it can go wherever a ProtocolException is declared.
	 */
	public XmlException(final String message) {
		super(message);
	}
}
