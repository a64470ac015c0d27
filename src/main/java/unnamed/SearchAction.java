package unnamed;

import com.pelnelio.midp.PelneLioGameMidlet;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Creates a named account, or names the guest account, from the form's user name and password.
 */
public final class SearchAction extends BackgroundTask {

	// Variables:

	/**
	 * Request to perform.
	 */
	private final HttpRequest request;

	/**
	 * Abort flag, set when the task should stop.
	 */
	private final boolean[] cancelled;

	/**
	 * Form fields
	 */
	private final TextField userField;
	private final TextField passwordField;

	/**
	 * Outer class reference.
	 */
	public final PelneLioGameMidlet.GoListener owner;

	/**
	 * Creates the background task.
	 */
	public SearchAction(PelneLioGameMidlet.GoListener owner,
            PelneLioGameMidlet midlet, String progressTitle,
            String progressMessage, String successMessage, String errorTitle,
            String errorPrefix, Displayable nextScreen, CommandListener listener,
            HttpRequest request, boolean[] cancelled, TextField userField,
            TextField passwordField) {

		super(midlet, progressTitle, progressMessage, successMessage,
				errorPrefix, nextScreen, listener);

		// Store owner
		this.owner = owner;

		// Store request and flag
		this.request = request;
		this.cancelled = cancelled;

		// Store fields
		this.userField = userField;
		this.passwordField = passwordField;
	}

	/*
	 * Executes the background task.
	 */
	public final void execute() throws Exception {

		// Perform request
		request.start();

		// Rethrow request errors only when not signed in
		try {
			// A request error is rethrown only when the user is not signed in. Otherwise it is
			// printed and the task continues.
			request.checkError();
		} catch (final RequestException requestException) {
			if (!PelneLioGameMidlet.isSignedInOf(owner.owner)) {
				throw requestException;

			} else {

				// Ignore the request error
				requestException.printStackTrace();
			}
		}

		// Return if the flag is set to abort the task
		if (cancelled[0])
			return;

		// Store the login details
		PelneLioGameMidlet.setUserNameOf(owner.owner,
				userField.getString());
		// Credentials are kept in memory before the save is attempted, so a failed save does not
		// undo them.
		PelneLioGameMidlet.setPasswordOf(owner.owner,
				passwordField.getString());
		PelneLioGameMidlet.setSignedInOf(owner.owner, false);
		// Any failure to persist the login is printed and never fails the task.
		try {

			// Save login record
			owner.owner.saveLogin(userField.getString(),
					passwordField.getString(), false);

		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	/*
	 * Callback to perform any actions after the background task has executed.
	 * In this implementation the modules stored at the server are loaded in
	 * a separate thread.
	 */
	public final void afterRun() {

		// Load up modules stored at server
		(new Thread(new Runnable() {
			// Modules load on their own thread, so afterRun returns without waiting for them.
			public void run() {

				// Load up modules stored at server
				PelneLioGameMidlet.loadModulesOf(owner.owner);
			}
		})).start();
	}
}
