/*
 * Keeps the given text with each line feed and carriage return turned into a space and the ends
 * trimmed.
 */
package unnamed;

public final class CleanText extends LayoutItem {

    private String text;

    public CleanText(String text) {
        text = text.replace('\n', ' ');
        text = text.replace('\r', ' ');
        this.text = text.trim();
    }

    public final String toString() {
        return text;
    }
}
