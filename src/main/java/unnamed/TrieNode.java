package unnamed;

/**
 * Node of a trie. Each node stores part of a key and links to a left and a
 * right node.
 *
 */
public final class TrieNode {
	/**
	 * A key is held in `chars` and split between this node and its children.
	 */
	public String key;
	public String value;
	/**
	 * Characters of the key stored in this node. If the node only stores a
	 * prefix, then the first character stores the length of that prefix.
	 */
	public char[] chars;
	public char tag;
	public TrieNode left;
	public TrieNode right;

	/**
	 * All characters after the first one.
	 */
	public final String getTail() {
		return new String(this.chars, 1, this.chars.length - 1);
	}

	/**
	 * For example, chars {2,'a','b','c'} give "c". A leading '\0' means there is no prefix, and
	 * everything after index 0 is returned.
	 */
	public final String getRest() {
		if (this.chars[0] != '\0') {
			return new String(this.chars, this.chars[0] + 1,
					this.chars.length - this.chars[0] - 1);
		}

		return new String(this.chars, 1, this.chars.length - 1);
	}

	/**
	 * The first character of both arrays is compared as the length. The prefix characters, at
	 * indices 1 to that length, are then checked.
	 */
	public final boolean matchesPrefix(final char[] prefix) {
		if (this.chars[0] == prefix[0]) {
			for (char i = 1, len = this.chars[0]; i <= len; ++i) {
				if (this.chars[i] != prefix[i]) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Equal only when the lengths match and every character matches, index 0 included.
	 */
	public final boolean matchesWhole(final char[] prefix) {
		final char len = (char) this.chars.length;
		if (len == prefix.length) {
			for (char i = 0; i < len; ++i) {
				if (this.chars[i] != prefix[i]) {
					return false;
				}
			}

			return true;
		}

		return false;
	}
}
