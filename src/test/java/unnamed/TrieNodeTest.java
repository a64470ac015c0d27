/*
 * Checks TrieNode.matchesPrefix on arrays whose first element is a count. {1,'a'} fails even
 * though 'a' matches, so matching characters alone are not enough.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrieNodeTest {

    @Test
    public void aPrefixMatchesOnlyWhenEachOfItsCharactersDoes() {
        TrieNode node = new TrieNode();
        node.chars = new char[] {2, 'a', 'b', 'c'};
        assertTrue(node.matchesPrefix(new char[] {2, 'a', 'b'}));
        assertFalse(node.matchesPrefix(new char[] {2, 'a', 'x'}));
        assertFalse(node.matchesPrefix(new char[] {1, 'a'}));
    }
}
