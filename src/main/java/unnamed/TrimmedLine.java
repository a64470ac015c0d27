/*
 * Stores the text with carriage returns and line feeds made into spaces and the ends trimmed, and
 * returns it from toString.
 */
package unnamed;

public final class TrimmedLine extends LayoutItem {

    private String text;

    public TrimmedLine(String text) {
        text = text.replace('\n', ' ');
        text = text.replace('\r', ' ');
        this.text = text.trim();
    }

    public final String toString() {
        return text;
    }
}
