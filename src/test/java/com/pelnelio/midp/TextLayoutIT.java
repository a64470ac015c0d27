/*
 * Checks TextLayout.wrapLines against the fonts of the emulator's device. The expected arrays are
 * offsets where new lines start, and line widths are built from summed character widths.
 */
package com.pelnelio.midp;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.TextLayout;

public class TextLayoutIT {

    @BeforeClass
    public static void fonts() throws Exception {
        // The emulator's device supplies the fonts
        Phone.midlet();
    }

    /**
     * Adds up charWidth for each character, so a test can choose a line width that exactly fits a
     * given prefix.
     */
    private static int width(String text, Font font) {
        int width = 0;
        for (char c : text.toCharArray()) {
            width += font.charWidth(c);
        }
        return width;
    }

    @Test
    public void wrapsAfterTheLastSpaceThatFitsAndAtLineFeeds() {
        Font font = Font.getDefaultFont();
        String text = "alpha beta gamma";
        // "alpha beta" fits exactly, so the break falls after the following space, at offset 11
        // where "gamma" starts. A width for the whole text gives no breaks. The line feed at index
        // 5 gives a break at 6. Null text gives an empty array.
        assertArrayEquals(new int[] {11}, TextLayout.wrapLines(text, width("alpha beta", font), font));
        assertArrayEquals(new int[0], TextLayout.wrapLines(text, width(text, font), font));
        assertArrayEquals(new int[] {6}, TextLayout.wrapLines("alpha\nbeta", 1000, font));
        assertArrayEquals(new int[0], TextLayout.wrapLines(null, 1000, font));
    }
}
