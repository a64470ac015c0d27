package unnamed;

/**
 * A search suggestion.
 *
 */
public final class Suggestion extends LayoutItem {

    // Variables:

	// Suggestion
	private String text;
	public String url;
	public String category;

    // Methods:

	/**
	 * Creates a suggestion.
	 *
	 * @param		text Suggestion text
	 * @param		url Suggestion URL / query
	 * @param		category category
	 */
	public Suggestion(final String text, final String url,
            final String category) {

		// Store text
		this.text = text.replace('\n', ' ').replace('\r', ' ').trim();

		// Store URL and category
		this.url = url;
		this.category = category;
	}

	/**
	 * Returns the text value of this suggestion.
	 *
	 * @return		Suggestion text
	 */
	public final String toString() {
		return text;
	}
}
