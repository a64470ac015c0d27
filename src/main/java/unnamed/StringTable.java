package unnamed;

/**
 * String table lookup.
 *
 */
public final class StringTable {

    // Variables:

	// String table data
	public String[] cells = new String[64]; // Default initial size: 8 rows of 8 cols
    private char rowCount;

    // Methods:

	/**
	 * Sets the number of rows to the specified value. If the table has to
	 * grow, any previous data in the table will be lost.
	 */
	public final void setRowCount(final char rowCount) {
		// Growing allocates a new array and discards all earlier cells. Shrinking keeps the array
		// and only lowers rowCount.
		if (rowCount > (char) (cells.length >> 3))
			cells = new String[rowCount << 3];
		this.rowCount = rowCount;
	}

	/**
	 * Returns the key of the specified row.
	 */
	private String getKeyAt(final int row) {
		if (row < 0 || row >= rowCount)
			return null;
		return cells[(row << 3) + 1];
	}

	/**
	 * Finds the row with the specified key and value.
	 *
	 * @param		key Row key
	 * @param		value Row value
	 * @return		Row, or -1 if not found
	 */
	private int findRow(final String key, final String value) {

		// Search through rows
        for (char i = 0; i < rowCount; i++) {
			// This matches column 0 as the key and column 2 as the value. A null cell in column 0
			// throws NullPointerException.
			if (cells[i << 3].equals(key)) {
				if (cells[(i << 3) + 2].equals(value))
					return i;
            }
        }

		return -1;
	}

	/**
	 * Finds the row with the specified key.
	 *
	 * @param		key Row key
	 * @return		Row, or -1 if not found
	 */
	private int findRowByKey(final String key) {

		// Search through rows
        for (char i = 0; i < rowCount; i++) {
            // getKeyAt reads column 1, not column 0 as findRow does.
            if (getKeyAt(i).equals(key))
				return i;
        }

		return -1;
	}

	/**
	 * Look-up the value attribute of the specified key and value.
	 *
	 * @param		key Row key
	 * @param		value Row value
	 * @return		Attribute value, or null if not found
	 */
	public final String lookup(final String key, final String value) {
		int row = findRow(key, value);
		if (row >= 0)
			return cells[(row << 3) + 3];
		else
			return null;
	}

	/**
	 * Look-up the value attribute of the specified key.
	 *
	 * @param		key Row key
	 * @return		Attribute value, or null if not found
	 */
	public final String lookupByKey(final String key) {
		int row = findRowByKey(key);
		if (row >= 0)
			return cells[(row << 3) + 3];
		else
			return null;
	}
}
