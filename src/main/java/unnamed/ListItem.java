package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A list item.
 */
public final class ListItem extends LayoutItem {

	// Variables :

	// List item
	public String url;
	public Image icon;

	// Methods :

	/**
	 * Creates a list item.
	 *
	 * @param url
	 *            URL of the image
	 */
	public ListItem(final String url) {

		// Set list item properties
		this.url = url;

		// Invalidate item
		invalidate();
	}

	/**
	 * Returns the label of this text item.
	 *
	 * @return Text label
	 */
	public final String toString() {
		return url;
	}

	/**
	 * Sets the icon to display for the list item.
	 *
	 * @param icon
	 *            List item icon
	 */
	public final void setIcon(final Image icon) {

		// Store icon
		this.icon = icon;

		// Invalidate item
		invalidate();
	}
}
