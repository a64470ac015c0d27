package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Layout item.
 *
 */
public abstract class LayoutItem {

    // Variables:

	/**
	 * Layout information.
	 */
	public Object cachedLayout;
    private boolean dirty;

	/**
	 * Measures the height of one item.
	 */
	public static abstract class LayoutAdapter {
		public abstract int measureItem(Object item, Graphics g, boolean selected);
	}

    // Methods:

	/**
	 * Clears the cached layout and marks the item for measuring.
	 */
	public final void invalidate() {
		cachedLayout = null;
		dirty = true;
	}

	/**
	 * Measures a Vector of items on the given screen.
	 */
	public static int[] layoutItems(final Vector itemsVector, int[] heights,
            final Graphics g, final int selItem, final LayoutAdapter meter,
            final int scanHeight) {

		// Copy from vector to array
		Object[] listItems = new Object[itemsVector.size()];
		for (int i = 0; i < listItems.length; ++i)
			listItems[i] = itemsVector.elementAt(i);

		return layoutItems(listItems, heights, g, selItem, meter, scanHeight);
	}

    /**
     * Measures an array of items on the given screen.
     */
    public static int[] layoutItems(final Object[] items, int[] heights,
            final Graphics g, final int selItem, final LayoutAdapter meter,
            final int scanHeight) {

        // Check if height cache exists or is invalid
        if (heights == null || heights.length != items.length)
            heights = new int[items.length];

        // Measure each item
        int scanY = 0;
        // Measuring stops once the accumulated height reaches scanHeight. Later entries keep their
        // cached or zero heights.
        for (int i = 0; i < heights.length && scanY < scanHeight; ++i) {

            // Measure item unless its height is cached
            LayoutItem item = (LayoutItem) items[i];
            // An item is re-measured when it is marked dirty or has no positive cached height.
            if (item.dirty || heights[i] <= 0)
                heights[i] = meter.measureItem(items[i], g, i == selItem);

            // Update scan height
            scanY += heights[i];
        }

        return heights;
    }
}
