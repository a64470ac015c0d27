package unnamed;

/**
*  Parser factory
*/
public abstract class ParserFactory {

	/**
	 *Returns the instance
	 */
	public static ParserFactory getInstance() throws AppError {
		// A new SourceSelector is created on every call, so no instance is shared between callers.
		return new SourceSelector();
	}

	/**
	 *Creates the parser
	 */
	public abstract SourceParser createParser() throws NoSourceException, ProtocolException;
}
