package unnamed;

import com.pelnelio.midp.PelneLioGameMidlet;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Background task.
 */
public abstract class BackgroundTask {

	// Variables:

	/**
	 * Background task properties
	 */
	private final PelneLioGameMidlet midlet;
	private CommandListener commandListener;
	public Displayable nextScreen;

	/**
	 * UI message attributes
	 */
	private String title;
	private String message;
	private String successMessage;
	private String errorPrefix;
	private String errorTitle;

	// Methods:

	/**
	 * Creates a background task.
	 */
	public BackgroundTask(final PelneLioGameMidlet midlet,
            final String progressTitle, final String progressMessage,
            final String successMessage, final String errorTitle,
            final String errorPrefix, final Displayable nextScreen) {

		this(midlet, progressTitle, progressMessage, successMessage,
				errorPrefix, nextScreen, null);
		this.errorTitle = errorTitle;
	}

	/**
	 * Creates a background task with a command listener.
	 */
	public BackgroundTask(final PelneLioGameMidlet midlet,
            final String progressTitle, final String progressMessage,
            final String successMessage, final String errorPrefix,
            final Displayable nextScreen, final CommandListener listener) {

		// Store properties
		this.midlet = midlet;
		commandListener = listener;
		this.nextScreen = nextScreen;

		// Store UI messages
		title = progressTitle;
		message = progressMessage;
		this.successMessage = successMessage;
		this.errorPrefix = errorPrefix;
	}

	/**
	 * Executes the background task.
	 */
	public abstract void execute() throws Exception;

	/**
	 * Callback to perform any actions after the background task has executed.
	 * By default this method is a no-operation.
	 */
	public void afterRun() {
	}

	/**
	 * Configures the specified error alert to provide details to the user about
	 * an exception which occurred during the execution of this task.
	 *
	 * @param alert
	 *            Alert specifying the error
	 * @param e
	 *            Exception which occurred during execution
	 */
	public void configureErrorAlert(final Alert alert, final Exception e) {

		// Set error properties
		alert.setType(AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);

		// Set alert title
		if (errorTitle != null)
			alert.setTitle(errorTitle);

		// Set alert message
		alert.setString(errorMessage(e));

		// Determine additional handling based on exception class
		if (e instanceof SecurityException) {
			// A SecurityException ends the application when the alert is dismissed.
			alert.setCommandListener(new CommandListener() {

				// Quit when security exception occurs
				public void commandAction(final Command c, final Displayable a) {
					midlet.destroyApp(true);
					midlet.notifyDestroyed();
				}
			});
		} else
			alert.setCommandListener(null);
	}

	/**
	 * Returns an error message based on an exception.
	 */
	public final String errorMessage(final Exception e) {

		// Produce my error message
		String errorMessage = null;
		// An exception without a message is matched as an empty one
		String text = e.getMessage() == null ? "" : e.getMessage();

		// Server error
		if (e instanceof CorruptDataException) {
			errorMessage = "An error occurred on the server while processing your request";

			// Lack of device permission
		} else if (e instanceof SecurityException) {
			errorMessage = "Sinbad Search requires access to a data connection to be used";

			// Malformed response
		} else if (e instanceof ProtocolException) {
			errorMessage = "Server response could not be processed";

			// Username taken
		} else if (e instanceof UserNameTakenException) {
			errorMessage = "Sorry, this user name is already taken";

			// Connection not found
		} else if (e instanceof ConnectionNotFoundException) {
			errorMessage = "Unable to access network";

			// Code -18
		} else if (e instanceof IOException
				&& text.indexOf("-18") > -1) {
			errorMessage = "Your device is not inclined to make a connection at the moment, perhaps you can try again?";

			// Code -33
		} else if (e instanceof IOException
				&& text.indexOf("-33") > -1) {
			errorMessage = "Request timed out";

			// Code -34
		} else if (e instanceof IOException
				&& text.indexOf("-34") > -1) {
			errorMessage = "Unable to connect to server";

			// Code -36
		} else if (e instanceof IOException
				&& text.indexOf("-36") > -1) {
			errorMessage = "Disconnected from Internet, unable to connect to server";

			// Code -3
		} else if (e instanceof IOException
				&& text.indexOf("-3") > -1) {
			errorMessage = "Unable to access network, operation was cancelled";

			// Code -1
		} else if (e instanceof IOException
				&& text.indexOf("-1") > -1) {
			errorMessage = "Unable to find server on network";

		} else {
			// This fallback shows the exception class and message after the prefix.
			errorMessage = errorPrefix + "(" + e.getClass().getName() + ": "
					+ e.getMessage() + ")";
		}

		return errorMessage;
	}

	/**
	 * Returns the display time of the success alert in milliseconds.
	 * 
	 * The success alert is displayed when the task completes successfully;
	 * 0 means no success alert should be displayed.
	 * 
	 * @return 0 to disable alert
	 */
	public int getTimeout() {

		// The default is 750 ms. Subclasses return 0 to skip the success alert.
		return 750; // 3/4 second
	}

	/**
	 * Starts the progress task.
	 */
	public final void start() {

		// Create a progress alert
		final Alert alert = PelneLioGameMidlet.showProgressAlert(title,
				message, commandListener, nextScreen);

		// The task runs on a new thread so the progress alert stays responsive.
		Runnable job = new Runnable() {

			/**
			 * Progress task runner
			 */
			public void run() {

				try {

					// Execute task
					execute();

				} catch (final Exception e) {

					// Display error alert
					Alert errorAlert = new Alert(errorTitle, "", null,
							AlertType.ERROR);

					// Configure error alert
					configureErrorAlert(errorAlert, e);

					// Display error alert and return
					fetchDisplay().setCurrent(errorAlert,
							nextScreen);
					// On failure, afterRun is not called. The error alert leads to nextScreen.
					return;
				}

				// Save timeout for use with the success alert
				int timeout = getTimeout();

				// The progress alert is reused as the success alert, and it times out to whatever
				// screen it was shown over.
				if (timeout != 0 && successMessage != null) {

					// Update progress alert to show success message
					alert.setType(AlertType.INFO);
					alert.setString(successMessage);

					// Set timeout
					alert.setTimeout(timeout);
					alert.setCommandListener(null);

				} else {

					// Switch immediately to next screen on success
					fetchDisplay().setCurrent(nextScreen);
				}

				// Run afterRun callback and end task
				afterRun();
			}
		};

		// Start thread
		Thread thread = new Thread(job);
		thread.start();
	}

	/*
	 * Returns the application display.
	 */
	private static Display fetchDisplay() {
		return PelneLioGameMidlet.getDisplay();
	}

	/**
	 * @return the errorTitle
	 */
	public static String getErrorTitle(BackgroundTask task) {
		return task.errorTitle;
	}

	/**
	 * @return the display
	 */
	public static Display getDisplay(BackgroundTask task) {
		return fetchDisplay();
	}

	/**
	 * @return the nextScreen
	 */
	public static Displayable getNextScreen(BackgroundTask task) {
		return task.nextScreen;
	}

	/**
	 * @return the successMessage
	 */
	public static String getSuccessMessage(BackgroundTask task) {
		return task.successMessage;
	}

}
