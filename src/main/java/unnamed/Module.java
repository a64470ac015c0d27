package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A module of a tab.
 *
 */
public final class Module extends LayoutItem {

    // Constants:

    // Result types
    public static int TYPE_PAGE = 1;
	public static int TYPE_SEARCHLIST = 2;
	public static int TYPE_LIST = 3;

	// Result constants
	public static int ICON_SIZE = 32;

    // Variables:

	// Module location
	public final String path;
	/**
	 * TYPE_PAGE, TYPE_SEARCHLIST or TYPE_LIST, or -1 for any other type string.
	 */
	public final int type;
	private final String host;
	private final String port;

	// Module properties
	public final String label;
	public final String description;
	/**
	 * When set through setThumbnail it is ICON_SIZE square, unless scaling failed and left the
	 * original size.
	 */
	public Image thumbnail;
	private String about;

    // Methods:

	/**
	 * Creates a module.
	 */
	public Module(final String path, final String type, final String host,
            final String port, final String label, final String description,
            final String about) {

		// Store path
		this.path = path;

		// Set module type
		if (type.equals("page"))
			this.type = TYPE_PAGE;
		else if (type.equals("searchlist"))
			this.type = TYPE_SEARCHLIST;
		else if (type.equals("list"))
			this.type = TYPE_LIST;
		else
			this.type = -1;

		// Store host and port
		this.host = host;
		this.port = port;

		// Set module properties
		this.label = label;
		this.description = description;
		this.about = about;
	}

	/**
	 * Sets the thumbnail image for this module.
	 */
	public final void setThumbnail(final Image image) {
		// Scale first so the stored thumbnail is always the one the layout measures, then
		// invalidate so the cached layout and height get recomputed.
		thumbnail = scaleToIcon(image);
		invalidate();
	}

	/**
	 * Returns the image scaled to match the icon size.
	 */
	public static Image scaleToIcon(final Image image) {

		// Return unmodified image if already correct size
		if (image.getWidth() == ICON_SIZE && image.getHeight() == ICON_SIZE)
			return image;

		// If scaling throws IOException, the caller still gets an image: the unscaled original.
		try {

			// Return scaled image
			return ImageScaler.scale(image, ICON_SIZE, ICON_SIZE);

		} catch (final IOException e) {
			e.printStackTrace();

			// Return original image if scaling fails
			return image;
		}
	}

	/**
	 * Returns the label of this text item.
	 * @return		Text label
	 */
	public final String toString() {
		return label;
	}

	/**
	 * Return host and port of the module.
	 */
	public final String getHostAndPort() {
		// Same as getUrl without the path: host "a" and port "80" give "a:80".
		return host + ":" + port;
	}

	/**
	 * Return URL of the module.
	 */
	public final String getUrl() {
		// Builds "host:port/path". For example, host "a", port "80" and path "x" give "a:80/x".
		return host + ":" + port + "/" + path;
	}

	/**
	 * Returns the about text, or the description if none is set.
	 * @return		About text
	 */

	public final String getAboutText() {
		// A null about text falls back to the description.
		if (about == null)
			return description;
		else
			return about;
	}

}
