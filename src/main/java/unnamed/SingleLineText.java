package unnamed;

/**
 * A text item on a single line.
 *
 */
public final class SingleLineText extends LayoutItem {

    // Variables:

	// Text item
	private String text;

    // Methods:

	/**
	 * Creates a text item.
	 *
	 * @param		textStr Text string
	 */
	public SingleLineText(final String textStr) {

		// Set text
		text = textStr.replace('\n', ' ').replace('\r', ' ').trim();

	}

	/**
	 * Returns the label of this text item.
	 * @return		Text label
	 */
	public final String toString() {
		return text;
	}
}
