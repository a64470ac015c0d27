package unnamed;

/**
*  Load Listener for image loading support
*/
public interface LoadListener {
	/**
	 * Called once for each item that finished loading.
	 */
	public void onItem(Object item);
	/**
	 * Called for an item that failed; loading continues afterwards.
	 */
	public void onError(Object item, Throwable e);
	public void onDone();
}
