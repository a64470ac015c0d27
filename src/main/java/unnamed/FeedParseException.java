package unnamed;

/**
 * XML error carrying a message; the locator argument is not used.
 * 
 */

public final class FeedParseException extends XmlException {
    /**
     * The locator is ignored, and only the message is kept.
     */
    public FeedParseException(String message, ErrorLocator locator) {
        super(message);
    }
}
