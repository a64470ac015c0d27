package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text layout engine.
 *
 */
public final class TextLayout {

    // Constants:

	// Maximum number of lines
	private static int MAX_LINES = 500;

    // Methods:

	/**
	 * Wraps a string of text onto the given width and returns the
	 * wrapping index.
	 *
	 * @param		text Text to wrap
	 * @param		width Width to wrap on
	 * @param		font Font to use
	 * @return		Wrapping index
	 */
	public static int[] wrapLines(final String text, final int width,
            final Font font) {

		// Return if source string is null
		if (text == null)
			return new int[0];

		int[] wrapIndex;
        int[] index = new int[MAX_LINES];

		// Wrap text
		int linesFound = 0;
        // The first line is measured from index 0. If it already reaches the end of the text, no
        // wrap points are recorded.
        int lineEnd = findLineEnd(text, 0, width, font);
        int textIndex = lineEnd;
		// At most MAX_LINES (500) wrap points are kept. Any text past the last one is drawn as a
		// single final line.
		while (lineEnd < text.length() && linesFound < index.length) {

			// Add wrapping point
			index[linesFound++] = lineEnd + 1;

			// Find next line
			lineEnd = findLineEnd(text, index[linesFound - 1], width, font);
            font.substringWidth(text, textIndex, lineEnd - textIndex);
            textIndex = lineEnd;
		}

		// Copy index array of correct lenth
		wrapIndex = new int[linesFound];
		System.arraycopy(index, 0, wrapIndex, 0, wrapIndex.length);

		// Return wrapping index
		return wrapIndex;
	}

	/**
	 * Draws the lines following a call to <code>wrapLines</code>.
	 *
	 * @param		text Text to draw
	 * @param		wrapIndex Wrapping index, returned from call to
	 * 				<code>wrapLines</code>
	 * @param		leftOffs Left offset for text
	 * @param		topOffs Top offset for text
	 * @param		g Graphics context
	 * @return		Vertical offset after last line
	 */
	public static int drawLines(final String text, final int[] wrapIndex,
            final int leftOffs, final int topOffs, final Graphics g) {

		int startIndex = 0;
        int y = topOffs;
        int lineHeight = g.getFont().getHeight();

		// Draw lines
		for (int i = 0; i < wrapIndex.length; ++i) {
			// Each line runs from the previous wrap index up to this one, so the break character
			// is drawn at the end of the line.
			g.drawSubstring(text, startIndex, wrapIndex[i] - startIndex,
                            leftOffs, y + i * lineHeight,
			                Graphics.LEFT | Graphics.TOP);
			startIndex = wrapIndex[i];
		}

		// Draw last line
		g.drawSubstring(text, startIndex, text.length() - startIndex,
                        leftOffs, y + wrapIndex.length * lineHeight,
		                Graphics.LEFT | Graphics.TOP);

		// The text occupies wrapIndex.length + 1 lines. For example, with 2 wrap points, a line
		// height of 10 and a top of 5, this returns 35.
		return topOffs + lineHeight + wrapIndex.length * lineHeight;
	}

	/**
	 * Measures the height of the given number of lines.
	 *
	 * @param		lineCount Number of lines
	 * @param		g Graphics context
	 */
	public static int measureHeight(final int lineCount, final Graphics g) {

        return lineCount * g.getFont().getHeight();
	}

	/**
	 * Finds the end of the next line of text.
	 *
	 * @param		text Text to find end of line for
	 * @param		lineStart Index of first character on the line
	 * @param		lineWidth Available width for the line
	 * @param		font Font to use for measuring width
	 * @return		Index for end of the line
	 */
	private static int findLineEnd(final String text,
            final int lineStart, final int lineWidth, final Font font) {

		// Slot use in this class: 0 is the line start, 1 the line end, 2 the next start, 3 the
		// width limit, 4 the height limit, 7 the flags, and 10 the width accumulated so far. The
		// other slots stay 0.
		int[] format = new int[11];

        // Start of line
		format[0] = lineStart;
        // Available width
		format[3] = lineWidth;
		// No limit on total height
		format[4] = Integer.MAX_VALUE;
        // Flags
        format[7] = 4;

        wrapLine(text.toCharArray(), font, format);
        return format[1];
	}

	/**
	 * Wraps the next line of text.
	 */
	private static boolean wrapLine(final char[] source, final Font font,
            final int[] format) {

		int index = format[0];
        int spaceFound = 0;
        int reserved = 0;
        format[10] = 0;

        // Find wrapping point
        for (; index < source.length; ++index) {

			// Handle line feeds
			if (source[index] == '\n') {
				format[1] = index;
				format[2] = index + 1;
				break;
            }

            // Remember spaces as wrapping points
            if (source[index] == ' ') {
				format[1] = index;
				format[2] = index + 1;
				spaceFound = 1;
            }

            // Width is summed one character at a time up to and including the current one.
            format[10] += font.charWidth(source[index]);

            // Check if the height limit is reached and the line is full
            if ((format[7] & 4) == 4 && (format[6] + 1) * format[5] > format[4]
                    && format[10] + format[8] + format[9] > format[3]) {

                int remainingWidth = font.charsWidth(source, index + 1,
                        source.length - index - 1);

                // Check if the remaining text does not fit
                if (format[8] + format[10] + remainingWidth > format[3]) {
                    format[10] += format[9];
                    format[1] = index;
                    format[2] = index;
                    return true;
                }

                /* return the entire remaining string */
                format[10] += remainingWidth;
                format[1] = source.length;
                format[2] = source.length;
                return false;
            }

            // Check if at line length
			if (format[8] + format[10] > format[3]) {

				// Check if no space was found
				if (spaceFound == 0) {

					// Check if at beginning of line
					if (format[8] > 0) {

						// End current line
						format[1] = format[0];
						format[2] = format[0];
                    } else {

						// Intra-word split line
						format[1] = index;
						format[2] = index;
                    }
                }

				return false;

            }
		}

		// End of string
		format[1] = index;
		// The end of the text was reached before any overflow or line feed.
		return false;
	}
}
