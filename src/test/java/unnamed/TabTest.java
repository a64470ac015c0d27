/*
 * Checks Tab's selection. With no modules the index is -1 and nothing is selected, and with
 * modules the selection wraps at both ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TabTest {

    @Test
    public void theSelectionWrapsAroundBothEnds() {
        Tab tab = new Tab("home", "Home");
        tab.setModules(null);
        assertEquals(-1, tab.getSelectedIndex());
        assertNull(tab.getSelectedModule());

        Module[] modules = new Module[3];
        for (int i = 0; i < modules.length; i++) {
            modules[i] = new Module("m" + i, "page", "http://h", "80", "M" + i, "", null);
        }
        tab.setModules(modules);
        // Stepping back from the start lands on the last module, and stepping forward from there
        // returns to index 0. Three further steps over three modules come back to 0.
        tab.selectPrevious();
        assertSame(modules[2], tab.getSelectedModule());
        tab.selectNext();
        assertEquals(0, tab.getSelectedIndex());
        tab.selectNext();
        tab.selectNext();
        tab.selectNext();
        assertEquals(0, tab.getSelectedIndex());
    }
}
