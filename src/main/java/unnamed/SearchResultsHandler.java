/*
 * Turns XML callbacks into display items for a SearchResultsCanvas. characters collects text in
 * textBuffer, and startElement records the url and key attributes and calls the abstract startPage
 * for page and list tags. Each other end tag turns the buffered text into an item whose type
 * depends on the element name, then empties the buffer. Items go to the canvas in batches once
 * more than 10 are waiting, and at endDocument, which also clears the loading flag.
 */
package unnamed;

import java.util.Vector;

public abstract class SearchResultsHandler extends Session {
    private SearchResultsCanvas canvas;
    /**
     * Counts mid-document flushes; it is only incremented within this class.
     */
    private int needsFlush = 0;
    public Vector items = new Vector();
    public String imageUrl = null;
    public String key;
    public StringBuffer textBuffer = new StringBuffer();

    public SearchResultsHandler(final SearchResultsCanvas canvas) {
        this.canvas = canvas;
    }

    public abstract void startPage(String string);

    /**
     * Text from several calls is joined until the enclosing element ends.
     */
    public final void characters(final char[] chars, int start, final int length) throws XmlException {
        this.textBuffer.append(chars, start, length);
    }

    public final void endElement(final String namespaceUri,
                              final String localName,
                              final String qName)
                              throws XmlException {
        // Page and list end tags add no item and leave the buffer as it is.
        if (!qName.equals("page") && !qName.equals("list")) {
            // The flush runs before the new item is added. Example: when the 12th element ends,
            // the 11 items waiting go to the canvas first.
            if (this.items != null && this.items.size() > 10) {
                flushItems();
                this.needsFlush++;
            }

            if (qName.equals("para")) {
                this.items.addElement(new SingleLineText(this.textBuffer.toString()));
            } else if (qName.equals("heading")) {
                this.items.addElement(new CleanText(this.textBuffer.toString()));
            } else if (qName.equals("cat")) {
                this.items.addElement(new TrimmedLine(this.textBuffer.toString()));
            } else if (qName.equals("item")) {
                // Uses the url and key of the most recent start tag, since every start tag
                // overwrites them.
                this.items.addElement(new Suggestion(this.textBuffer.toString(), this.imageUrl, this.key));
            } else if (qName.equals("image")) {
                // An image with a missing or blank url adds nothing.
                if (this.imageUrl != null && this.imageUrl.trim().length() > 0) {
                    this.items.addElement(new ListItem(this.imageUrl));
                }
            } else if (qName.equals("error")) {
                String message = null;

                if (this.textBuffer.length() > 0) {
                    message = "Error : " + this.textBuffer;
                } else {
                    message = "Error occurred";
                }

                this.items.addElement(new SingleLineText(message));
            } else {
                this.items.addElement(new SingleLineText(this.textBuffer.toString()));
            }

            this.textBuffer.delete(0, this.textBuffer.length());
        }
    }

    private void flushItems() {
        // The canvas copies the elements, so clearing the vector here does not affect what it
        // shows.
        this.canvas.addResults(this.items);
        this.items.removeAllElements();
    }

    public final void endDocument()
                throws XmlException {
        this.canvas.setLoading(false);
        flushItems();
    }

    /**
     * Every start tag replaces `imageUrl` and `key` with its own attributes, which may be
     * null.
     */
    public final void startElement(final String namespaceUri,
                              final String localName,
                              final String qName,
                              final StringTable atts)
                              throws XmlException {
        this.imageUrl = atts.lookup("", "url");
        this.key = atts.lookup("", "key");

        if (qName.equals("page")) {
            startPage("page");
        } else if (qName.equals("list")) {
            startPage("list");
        }
    }
}
