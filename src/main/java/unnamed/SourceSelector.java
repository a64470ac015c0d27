package unnamed;

/**
 * Source selector.
 *
 */
public final class SourceSelector extends ParserFactory {

    // Variables:

	// Whether using cache or network if any
    private boolean useCache = false;
    private boolean useNetwork = true;

    // Methods:

	/**
	 * Creates a source selector.
	 */
	public SourceSelector() {
	}

	/*
	 * Gets the source parser.
	 *
	 * @return		Source parser
	 */
	public final SourceParser createParser() throws NoSourceException,
			ProtocolException {

		// Exactly one source must be enabled. Both or neither throws NoSourceException.
		if (useCache == false && useNetwork == true)
			return new ErrorLocator(false);
		else if (useCache == true && useNetwork == false)
			return new ErrorLocator(true);
		else
			throw new NoSourceException("");
	}
}
