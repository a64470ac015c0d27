/*
 * A GameCanvas that works in one of three modes held in `mode`. MODE_MENU draws a row of tabs
 * above the entries of the current section. MODE_RESULTS draws the `results` vector with a
 * wrapping cursor, and MODE_SCROLL pages through that same vector by screenfuls. keyReleased sends
 * each game action to handleMenuKey, moveCursor or scrollResults according to the mode; those
 * change state and call repaint, and paint then calls drawMenu or drawResults. Item heights are
 * found by drawing each item at y -5000 through drawItemFor and LayoutItem.layoutItems, and are
 * cached in `heights`; addResults and drawResults both hold `lock` while they use the results.
 * setMode clears the results, cursor, scroll and cached heights.
 */
package unnamed;

import com.pelnelio.midp.PelneLioGameMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas showing either a tabbed menu of entries, or a list of results that
 * can be browsed with a cursor or scrolled.
 *
 */
public final class SearchResultsCanvas extends GameCanvas {
    /**
     * Read by addItem's loader threads to fetch images for ListItem results.
     */
    public PelneLioGameMidlet midlet;
    /**
     * Monitor that drawResults and addResults hold while they read or append results and the
     * cached heights.
     */
    private Object lock = new Object();

    /**
     * Tabs drawn in menu mode; sectionIndex indexes into this array.
     */
    public Tab[] sections = {};
    /**
     * Starts at 0 and wraps in handleMenuKey; drawMenu pulls it back to the last tab, which gives
     * -1 for an empty array.
     */
    private int sectionIndex;
    /**
     * -1 means no item is selected; addItem sets it to 0 when the first item arrives, and setMode
     * resets it to -1.
     */
    public int cursor = -1;
    public static int MODE_MENU = 0;
    public int mode;
    private int sectionScroll = 0;
    public static int MODE_RESULTS = 1;
    /**
     * Items shown in results and scroll modes, appended only through addItem.
     */
    public Vector results = new Vector();
    /** True if a loading indicator should be drawn. */
    private boolean loading;
    /**
     * Created lazily from the face of the Graphics font on first use, then reused.
     */
    private Font boldFont;
    private Font plainFont;
    public static int MODE_SCROLL = 2;
    /**
     * Zero or negative pixel offset of the results: scrollResults sets it in scroll mode, and
     * clampScroll sets it in results mode.
     */
    private int scrollOffset;
    /** Heights of all laid out items. */
    private int[] heights;
    /** Heights of the entries of the current section. */
    private int[] sectionHeights;

    /**
     * Invoked with a null Command when FIRE is released in menu mode; handlers must read the
     * selection from the canvas.
     */
    public CommandListener menuListener = PelneLioGameMidlet.emptyCommandListener;
    /**
     * Invoked with a null Command when FIRE is released in results mode.
     */
    public CommandListener resultsListener = PelneLioGameMidlet.emptyCommandListener;

    public SearchResultsCanvas(final PelneLioGameMidlet midlet) {
        // false keeps key events flowing to keyReleased and keyRepeated rather than suppressing
        // them.
        super(false);

        this.midlet = midlet;
    }

    public final Tab currentSection() {
        // Covers -1, set for an empty tab array, and an index left past the end after `sections`
        // is replaced.
        if (sectionIndex == -1 || sectionIndex > sections.length - 1) {
            return null;
        }

        return (sections[sectionIndex]);
    }

    /**
     * Acts on release rather than press; keyRepeated also routes here, so a held key repeats the
     * action.
     */
    public final void keyReleased(final int keyCode) {
        final int gameAction = this.getGameAction(keyCode);

        if (mode == MODE_MENU) {
            handleMenuKey(gameAction);
        } else if (mode == MODE_RESULTS) {
            moveCursor(gameAction);
        } else if (mode == MODE_SCROLL) {
            scrollResults(gameAction);
        }
    }

    /**
     * Pages the results by one screen less one plain text line and 4 pixels, so one line overlaps
     * between pages. For example, a height of 320 and a 16-pixel font give a page of 300. UP adds
     * the page and DOWN subtracts it, and the result is then clamped against the total content
     * height.
     */
    private void scrollResults(final int gameAction) {
        int originalOffset = scrollOffset;

        int delta = 0;

        switch (gameAction) {
        case Canvas.UP:
            delta = getHeight()
                            - getPlainFont(getGraphics()).getHeight()
                            - 4;
            scrollOffset += delta;
            break;
        case Canvas.DOWN:
            delta = getHeight()
                            - getPlainFont(getGraphics()).getHeight()
                            - 4;
            scrollOffset -= delta;
            break;
        default:
            return;
        }

        // Passes twice the screen height plus the scroll distance as the layout bound, so the
        // measured total reaches past the page being shown.
        int totalHeight = layoutResults(results,
                                        getGraphics(), cursor,
                                        getHeight() * 2
                                        + Math.abs(scrollOffset));
        // Most negative allowed offset, negated. Example: a total of 1000 and a height of 320 give
        // 680, so scrollOffset may go down to -680.
        int lastLineTop = totalHeight - getHeight();

        if (scrollOffset > 0) {
            scrollOffset = 0;
        } else if (-scrollOffset > lastLineTop) {
            scrollOffset = -lastLineTop;
        }

        // Pressing past either end clamps back to the old offset and skips the repaint.
        if (scrollOffset != originalOffset) {
            repaint();
        }
    }

    /**
     * Moves the cursor up or down, wrapping around, or triggers the results
     * action on fire.
     *
     */
    private void moveCursor(final int gameAction) {
        // UP from the first item, or from -1, wraps to the last item, and DOWN from the last wraps
        // to 0. Example: with 5 results and cursor 4, DOWN gives 0. With no results both keys
        // leave the cursor as it is.
        switch (gameAction) {
        case Canvas.UP: //up
            if (cursor > 0) {
                --cursor;
            } else if (results.size() > 0) {
                cursor = results.size() - 1;
            }

            break;
        case Canvas.DOWN: //down
            if (cursor < results.size() - 1) {
                ++cursor;
            } else if (results.size() > 0) {
                cursor = 0;
            }

            break;
        case Canvas.FIRE:
            resultsListener.commandAction(null, this);
            break;
        default:
            return;
        }

        repaint();
    }

    /**
     * UP and DOWN move the selection inside the current tab and expect a valid sectionIndex; LEFT
     * and RIGHT wrap across the tabs. Example: with 3 tabs at index 0, LEFT gives 2.
     */
    private void handleMenuKey(final int gameAction) {
        final int sectionBefore = sectionIndex;

        switch (gameAction) {
        case Canvas.UP: //up
            Tab section = sections[sectionIndex];
            section.selectPrevious();

            break;
        case Canvas.LEFT: //left
            --sectionIndex;

            if (sectionIndex < 0) {
                sectionIndex = sections.length - 1;
            }

            // sectionScroll resets only when the tab really changed; with a single tab the wrap
            // lands on the same index and the scroll is kept.
            if (sectionBefore != sectionIndex) {
                sectionScroll = 0;
            }

            break;
        case Canvas.RIGHT: //right
            ++sectionIndex;

            if (sectionIndex > sections.length - 1) {
                sectionIndex = 0;
            }

            if (sectionBefore != sectionIndex) {
                sectionScroll = 0;
            }

            break;
        case Canvas.DOWN: //down
            section = sections[sectionIndex];
            section.selectNext();

            break;
        case Canvas.FIRE:
            this.menuListener.commandAction(null, this);

            break;
        default:
            return;
        }

        repaint();
    }

    public final void paint(final Graphics g) {
        // Paint duration is printed to standard output on every repaint.
        long start = System.currentTimeMillis();

        if (mode == MODE_MENU) {
            drawMenu(g);
        } else {
            drawResults(g);
        }

        long stop = System.currentTimeMillis();
        System.out.println("Paint time: " + (stop - start) + "ms **");
    }

    private void drawMenu(final Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0x000000);

        int top = 0;

        Tab[] tabs = sections;

        // Pulls `sectionIndex` back onto the last tab when it is past the end of the array.
        if (sectionIndex > tabs.length - 1) {
            this.sectionIndex = tabs.length - 1;
        }

        // The tab strip returns its height, and the section entries are drawn from there down.
        top = drawSections(top, tabs, g);

        // With no tab to select (an empty array) there is no section to draw.
        if (sectionIndex < 0) {
            return;
        }

        Tab section = tabs[sectionIndex];

        drawSection(top, section, g);
    }

    /**
     * Draws the tabs left to right in menuFont and returns the strip height (font height + 6), or
     * the given top when there are no tabs.
     */
    private int drawSections(int top, Tab[] tabs, Graphics g) {
        int[] left = new int[tabs.length];

        int minX = 0;

        // left[i] holds the running right edge of tab i. Example: widths 50, 60 and 70 give 50,
        // 110 and 180.
        for (int i = 0; i < tabs.length; i++) {
            left[i] = minX
                      + measureSection(tabs[i], i == sectionIndex);
            minX = left[i];
        }

        int x = 0;

        // shift the tabs left so that the selected one is visible
        if (sectionIndex > 0 && left[left.length - 1] > getWidth()) {
            if (sectionIndex == left.length - 1) {
                x = getWidth() - left[left.length - 1];
            } else {
                if (left[sectionIndex + 1] > getWidth()) {
                    x = getWidth() - left[sectionIndex + 1];
                }
            }
        }

        for (int i = 0; i < tabs.length; i++) {
            Tab section = tabs[i];

            boolean selected = (i == sectionIndex);

            // Colour and font are saved here and restored at the end of each pass, so the caller's
            // settings survive.
            int oldColor = g.getColor();
            Font oldFont = g.getFont();
            g.setFont(menuFont());

            int width = measureSection(section, selected);
            int right = x + width - 2;
            int height = g.getFont().getHeight() + 6;

            int bottom = height - 2;

            // Unselected tabs get a grey frame and a bottom line, while the selected one has a
            // black frame and no bottom line, so it looks open toward the entries below.
            if (!selected) {
                g.drawLine(x, bottom, x + width, bottom);

                g.setColor(0xc0c0c0);
            } else {
                g.setColor(0x000000);
            }

            g.drawLine(x, 1, right, 1);
            g.drawLine(x, 1, x, bottom - 1);
            g.drawLine(right, 1, right, bottom - 1);

            g.drawString(section.displayName, x
                         + 5, height / 2
                         + 4, Graphics.BASELINE | Graphics.LEFT);
            g.setColor(0x000000);
            g.drawLine(right, bottom, right + 2, bottom);

            x += width;
            top = height;

            g.setColor(oldColor);
            g.setFont(oldFont);
        }

        // Extends the strip's base line from the last tab to the right edge of the screen.
        g.drawLine(x, top - 2, getWidth(), top - 2);

        return top;
    }

    /**
     * Entry heights are measured again on every paint, so clampScroll can keep the selected entry
     * inside the area below the tabs.
     */
    private void drawSection(int top, final Tab section, final Graphics g) {
        sectionHeights = measureEntries(section.modules, g);

        sectionScroll = clampScroll(sectionScroll,
                                    section.getSelectedIndex(),
                                    getHeight() - top,
                                    sectionHeights);
        int y = top + sectionScroll;
        // Clipping to the area below the strip stops entries scrolled upward from painting over
        // the tabs; the full clip is restored afterward.
        g.setClip(0, top, getWidth(), getHeight() - top);

        // Drawing stops once y passes the bottom of the canvas.
        for (int i = 0; i < section.modules.length && y < getHeight(); i++) {
            boolean selected = (section.getSelectedIndex() == i);
            y = drawEntry(0, y, getWidth(), selected, section.modules[i], g);
        }

        g.setClip(0, 0, getWidth(), getHeight());
    }

    private static Font menuFont() {
        return Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_BOLD,
                            Font.SIZE_SMALL);
    }

    /**
     * Returns y plus the measured entry height, so consecutive calls stack the entries. A selected
     * entry gets a black rounded fill with white text.
     */
    private int drawEntry(int x,
                          int y,
                          final int length,
                          boolean selected,
                          final Module entry,
                          Graphics g) {
        final int height = measureEntry(entry, g);

        final int bottom = y + height;

        g.setColor(0, 0, 0);

        if (selected) {
            g.fillRoundRect(x,
                            y,
                            length - 1, bottom - y, 15, 15);
            g.setColor(0xFFFFFF);
        }

        x += 5;

        Image data = entry.thumbnail;

        // Entries without a thumbnail use the midlet's default image, both here and in
        // measureEntry, so the drawn height and the measured height agree.
        if (data == null) {
            data = PelneLioGameMidlet.getDefaultImage();
        }

        g.drawImage(data, x, y + 5, Graphics.LEFT
                    | Graphics.TOP);
        x += data.getWidth() + 5;

        g.drawString(entry.label, x, y + 5, Graphics.LEFT
                     | Graphics.TOP);

        return bottom;
    }

    /**
     * Label width in menuFont plus 10 pixels of padding; the selected flag does not change the
     * result.
     */
    private int measureSection(Tab section,
                               boolean selected) {
        int width = menuFont().stringWidth(section.displayName);
        width = width + 10;

        return width;
    }

    public final void selectLastSection() {
        // For an empty array this sets -1, which currentSection and drawMenu treat as no tab.
        this.sectionIndex = sections.length - 1;
        repaint();
    }

    public final void selectNextSection() {
        // Behaves exactly like a RIGHT key press, including the wrap, the scroll reset and the
        // repaint.
        handleMenuKey(Canvas.RIGHT);
    }

    /**
     * Clears the cursor, scroll, cached heights and results before switching mode; it does not
     * take `lock`.
     */
    public final void setMode(int mode) {
        this.cursor = -1;
        this.scrollOffset = 0;
        this.heights = null;
        results.removeAllElements();

        this.mode = mode;

        setLoading(false);

        repaint();
    }

    /**
     * Returns a scroll offset that keeps the selected item within maxHeight pixels, using running
     * totals of the heights. Example: heights 30, 40 and 50, selected index 2, maxHeight 60 and
     * scroll 0 give totals 30, 70 and 120. The visible bottom is 60, which is under 120, so scroll
     * becomes -60 and the item spanning 70 to 120 shows at 10 to 60. A selected index of 0 or less
     * resets the scroll to 0. selectedIndex must be below heights.length.
     */
    private static int clampScroll(int scroll,
                                   final int selectedIndex,
                                   int maxHeight,
                                   int[] heights) {
        int[] totals = new int[heights.length];

        for (int i = 0; i < heights.length; i++) {
            totals[i] = (i == 0) ? heights[i] : (totals[i - 1] + heights[i]);
        }

        if (selectedIndex > 0) {
            final int bottom = -scroll + maxHeight;

            // When the selected item starts above the view, the scroll aligns the item's top,
            // totals[selectedIndex - 1], with the top of the view.
            if (-scroll > totals[selectedIndex - 1]) {
                scroll = -totals[selectedIndex - 1];
            } else if (bottom < totals[selectedIndex]) {
                scroll = scroll
                         - (totals[selectedIndex]
                            - bottom);
            }
        } else {
            scroll = 0;
        }

        return scroll;
    }

    /**
     * Lays out results with a bound of 100000, far past any screen, as results mode needs the full
     * list to clamp to the cursor.
     */
    private int[] computeHeights(final Vector results,
                                 int[] heights,
                                 Graphics g,
                                 final int selectedIndex) {
        heights = LayoutItem
                        .layoutItems(results,
                                     heights,
                                     g,
                                     selectedIndex,
                                     new LayoutItem.LayoutAdapter() {
                                         public final int measureItem(final Object item,
                                                                      Graphics g,
                                                                      boolean selected) {
                                             // the height is measured by drawing the item off screen
                                             return drawItemFor(SearchResultsCanvas.this,
                                                           item,
                                                           -5000, g, selected) + 5000;
                                         }
                                     },
                                     100000);

        return heights;
    }

    private void drawResults(final Graphics g) {
        synchronized (lock) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());

            g.setColor(0x000000);

            final Vector items = this.results;

            int y = 0;

            // In results mode, items lying wholly above the view only add their heights to y, and
            // drawing stops once y passes the bottom.
            if (this.mode == MODE_RESULTS) {
                this.heights = computeHeights(items,
                                              this.heights,
                                              g,
                                              cursor);
                this.scrollOffset = clampScroll(scrollOffset,
                                                cursor,
                                                getHeight(),
                                                heights);
                y = scrollOffset;

                int lastY = 0;
                out: for (int i = 0; i < heights.length; i++) {
                    if (y + heights[i] < 0) {
                        y += heights[i];
                    } else {
                        if (y > getHeight()) {
                            break out;
                        }

                        y = drawResultItem(items
                                        .elementAt(i), y, g,
                                           i == cursor);
                        lastY = y;
                    }
                }
            } else {
                // In scroll mode the layout bound is the content coordinate of the screen's bottom
                // edge, and 0 is passed as the selected index.
                final int bottom = -scrollOffset + getHeight();

                heights = LayoutItem
                                .layoutItems(items,
                                             this.heights,
                                             g,
                                             0,
                                             new LayoutItem.LayoutAdapter() {
                                                 public final int measureItem(final Object item,
                                                                              Graphics g,
                                                                              boolean selected) {
                                                     return drawItemFor(SearchResultsCanvas.this,
                                                                   item,
                                                                   -5000,
                                                                   g,
                                                                   selected) + 5000;
                                                 }
                                             },
                                             bottom);

                y = scrollOffset;

                int lastY = 0;
                out: for (int i = 0; i < heights.length; i++) {
                    final Object item = items.elementAt(i);

                    if (y + heights[i] > 0) {
                        y = drawResultItem(item, y, g, i == cursor);
                        lastY = y;
                    } else {
                        y += heights[i];
                    }

                    if (y > getHeight()) {
                        break out;
                    }
                }
            }

            // The loading text appears just below the last item drawn.
            if (loading) {
                g.drawString("Loading...", 0, y, Graphics.TOP
                             | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws one result at y and returns the y where the next result starts. A ListItem shows its
     * icon centred and takes no space when it has no icon. Any other item must be a LayoutItem,
     * because of the cast used for wrapping.
     */
    private int drawResultItem(final Object item, int y, Graphics g,
                               final boolean selected) {
        if (item instanceof ListItem) {
            final ListItem li = (ListItem) item;

            if (li.icon == null) {
                return y;
            }

            g.drawImage(li.icon, getWidth() / 2, y, Graphics.HCENTER
                        | Graphics.TOP);
            y += li.icon.getHeight();

            return y;
        }

        String text = item.toString();
        Font oldFont = g.getFont();

        // CleanText and TrimmedLine items use the large bold font; all other text items use the
        // small plain font.
        if (item instanceof CleanText
                        || item instanceof TrimmedLine) {
            g.setFont(this.getBoldFont(g));
        } else {
            g.setFont(getPlainFont(g));
        }

        final int[] lines = wrapText((LayoutItem) item, getWidth()
                                                        - 10, g.getFont());
        int height = TextLayout
                .measureHeight(lines.length + 1, g);
        TextLayout.drawLines(text, lines, 4, y + 8, g);
        // The text starts 8 pixels below y, and the item's height counts one line more than the
        // wrapped lines.
        y += height + 8;

        int bottom = y;

        // A selected item in results mode is filled with a black rounded rectangle over its whole
        // area, then its text is drawn again in white.
        if (mode == MODE_RESULTS && selected) {
            g.fillRoundRect(1, bottom - height - 8, getWidth()
                                                    - 2, height + 8
                                                         - 1, 15, 15);

            int oldColor = g.getColor();

            g.setColor(0xffffff);

            TextLayout.drawLines(text, lines, 4, y - height,
                                 g);
            g.setColor(oldColor);
        }

        g.setFont(oldFont);

        return bottom;
    }

    /**
     * Wraps the text once and keeps the result in item.cachedLayout; later calls reuse it even if
     * the width or font has changed.
     */
    private static int[] wrapText(LayoutItem item, int width, Font font) {
        int[] lines;

        Object obj = item.cachedLayout;

        if (obj == null) {
            lines = TextLayout
                            .wrapLines(item.toString(),
                                       width, font);
            item.cachedLayout = lines;
        } else {
            lines = (int[]) obj;
        }

        return lines;
    }

    /**
     * Returns the selected entry of the current section, or <code>null</code>
     * if there is no current section.
     *
     */
    public final Module getSelectedModule() {
        Tab section = currentSection();

        if (section == null) {
            return null;
        }

        return section.getSelectedModule();
    }

    public final Object getSelectedItem() {
        // Null for a cursor of -1 or one past the end of the results, for example after setCursor.
        if (cursor >= 0 && cursor < results.size()) {
            return results.elementAt(cursor);
        }

        return null;
    }

    /**
     * Copies the accepted elements into `results`, so callers may clear their own vector
     * afterward.
     */
    public final void addResults(final Vector results) {
        Thread.yield();

        synchronized (lock) {
            long start = System.currentTimeMillis();

            int oldSize = sumHeights(heights);

            int size = results.size();

            for (int i = 0; i < size; i++) {
                Object result = results.elementAt(i);

                // TrimmedLine and Suggestion are kept only in results mode, and CleanText and
                // SingleLineText only in scroll mode; other types, such as ListItem, are kept in
                // every mode. Example: a CleanText arriving in results mode is dropped.
                if ((!(result instanceof TrimmedLine) && !(result instanceof Suggestion))
                                || MODE_RESULTS == mode) {
                    if (!(result instanceof CleanText)
                                    && !(result instanceof SingleLineText)
                                    || MODE_SCROLL == mode) {
                        addItem(result);
                    }
                }
            }

            // Repaints only when the end of the content laid out before (scroll offset plus cached
            // heights) lies above the bottom of the canvas, so new items could show.
            int ty = scrollOffset + oldSize;

            if (ty < getHeight()) {
                repaint();
            }

            long stop = System.currentTimeMillis();
            System.out.println("Add time: " + (stop - start)
                               + "ms");

            Thread.yield();
        }
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
        repaint();
    }

    /**
     * The face comes from whatever font the first Graphics passed in holds; later calls reuse the
     * cached font.
     */
    private Font getBoldFont(Graphics g) {
        if (boldFont == null) {
            Font font = g.getFont();
            boldFont = Font.getFont(font
                                    .getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE);
        }

        return boldFont;
    }

    private Font getPlainFont(Graphics g) {
        if (plainFont == null) {
            Font font = g.getFont();
            plainFont = Font.getFont(font.getFace(),
                                     Font.STYLE_PLAIN,
                                     Font.SIZE_SMALL);
        }

        return plainFont;
    }

    private int layoutResults(final Vector results,
                              Graphics g,
                              final int selectedIndex,
                              final int bottom) {
        // An empty list returns 0 and leaves the cached heights untouched.
        if (results.size() == 0) {
            return 0;
        }

        this.heights = LayoutItem
                        .layoutItems(results,
                                     heights, g,
                                     selectedIndex,
                                     new LayoutItem.LayoutAdapter() {
                                         public final int measureItem(final Object item,
                                                                      Graphics g,
                                                                      boolean selected) {
                                             return drawItemFor(SearchResultsCanvas.this,
                                                           item,
                                                           -5000, g, selected) + 5000;
                                         }
                                     },
                                     bottom);

        return sumHeights(heights);
    }

    private static int sumHeights(final int[] heights) {
        // Null before the first layout, giving a total of 0.
        if (heights == null) {
            return 0;
        }

        int ty = 0;

        for (int i = 0; i < heights.length; i++) {
            ty += heights[i];
        }

        return ty;
    }

    private int[] measureEntries(final Module[] m, Graphics g) {
        int[] result = new int[m.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = measureEntry(m[i], g);
        }

        return result;
    }

    /**
     * The larger of the font height and the thumbnail height, plus 10 pixels for the 5-pixel
     * margins that drawEntry uses. Example: a 14-pixel font and a 32-pixel image give 42.
     */
    private static int measureEntry(final Module entry,
                                    Graphics g) {
        Image data = entry.thumbnail;

        if (data == null) {
            data = PelneLioGameMidlet.getDefaultImage();
        }

        return Math.max(g.getFont().getHeight(), data.getHeight())
               + 10;
    }

    private void addItem(final Object result) {
        results.addElement(result);

        if (cursor == -1) {
            cursor = 0;
        }

        // A ListItem without an icon shows the loading image at once, while a new thread for each
        // such item fetches the real image, sized to the canvas less 4 pixels. A failure falls
        // back to the error image, and the thread repaints when done.
        if (result instanceof ListItem) {
            final ListItem listItem = (ListItem) result;

            if (listItem.icon != null) {
                return;
            }

            listItem.setIcon(PelneLioGameMidlet.getLoadingImage());

            Runnable c = new Runnable() {
                public final void run() {
                    int width = getWidth() - 4;

                    Image data = null;

                    try {
                        // The module passed is the one selected when the thread runs, not when the
                        // item was added.
                        data = midlet.loadImage(getSelectedModule(),
                                                listItem.url, width, getHeight() - 4);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (data == null) {
                        data = PelneLioGameMidlet.getErrorImage();
                    }

                    listItem.setIcon(data);
                    repaint();
                }
            };

            Thread t = new Thread(c);
            t.start();
        }
    }

    public final void setCursor(final int index) {
        // No bounds check; getSelectedItem returns null for an index out of range.
        this.cursor = index;
        repaint();
    }

    public final void keyRepeated(final int keyCode) {
        // Every repeated key except code 256 is handled as a fresh release.
        if (keyCode != 256) {
            keyReleased(keyCode);
        }

        super.keyRepeated(keyCode);
        System.out.println("Repeated: " + keyCode);
    }

    /**
     * Static bridge that the anonymous LayoutAdapter classes use to measure an item by drawing it.
     */
    public static int drawItemFor(final SearchResultsCanvas sr, Object item, int y,
                                  Graphics g,
                                  boolean selected) {
        return sr.drawResultItem(item, y, g, selected);

    }

}
