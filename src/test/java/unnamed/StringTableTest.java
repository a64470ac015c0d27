/*
 * Checks StringTable lookups by namespace and local name, and by qualified name, by filling its
 * cells array directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringTableTest {

    @Test
    public void looksUpByNamespaceAndLocalNameOrByQualifiedName() {
        StringTable table = new StringTable();
        // The count is given as a char.
        table.setRowCount((char) 2);
        String[] rows = {"", "name", "name", "home", "urn:x", "x:name", "name", "other"};
        for (int i = 0; i < rows.length; i++) {
            // Each row takes 8 cells, and the test fills the first 4 with namespace, local name,
            // qualified name and value. For example, rows[5] "x:name" lands in cell (5/4)*8 + 5%4
            // = 9.
            table.cells[(i / 4) * 8 + i % 4] = rows[i];
        }
        assertEquals("home", table.lookup("", "name"));
        assertEquals("other", table.lookup("urn:x", "name"));
        assertEquals("home", table.lookupByKey("name"));
        assertEquals("other", table.lookupByKey("x:name"));
        assertNull(table.lookup("", "missing"));
        assertNull(table.lookupByKey("missing"));
        // Rows past the count are not seen
        table.setRowCount((char) 1);
        assertNull(table.lookupByKey("x:name"));
    }
}
