/*
 * Background task that signs in through an HttpRequest. When the request ends without being
 * cancelled, it stores the user name and password taken from the request's userData, marks the
 * midlet as signed in, and saves the values typed in the form fields through saveLogin. afterRun
 * then starts module loading on a new thread. A cancelled run only sends the user back to the
 * form.
 */
package unnamed;

import com.pelnelio.midp.PelneLioGameMidlet;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Signs in with a guest account that the server creates. When it succeeds, it stores the
 * credentials and loads the modules.
 */
public final class SignInTask extends BackgroundTask {
	public final PelneLioGameMidlet.GoListener owner;
	private final HttpRequest request;
	private final boolean[] cancelled;
	private final Form form;
	private final TextField nameField;
	private final TextField passwordField;

	public SignInTask(PelneLioGameMidlet.GoListener owner, PelneLioGameMidlet midlet, String title, String message, String successMessage,
			String errorText, String errorTitle, Displayable nextScreen, CommandListener errorListener, HttpRequest request,
			boolean[] cancelled, Form form, TextField nameField, TextField passwordField) {
		super(midlet, title, message, successMessage, errorTitle, nextScreen, errorListener);

		this.owner = owner;
		this.request = request;
		this.cancelled = cancelled;
		this.form = form;
		this.nameField = nameField;
		this.passwordField = passwordField;
	}

	/**
	 * `cancelled[0]`, set when the user cancels, sends the user back to the form. Nothing is stored
	 * in that case.
	 */
	public final void execute() throws Exception {
		request.start();
		// Called before any result is read, so userData is used only after the error check.
		request.checkError();

		if (cancelled[0]) {
			this.nextScreen = this.form;
		} else {
			// userData holds the user name at index 0 and the password at index 1.
			String[] userData = (String[]) request.userData;
			PelneLioGameMidlet.setUserNameOf(PelneLioGameMidlet.GoListener.getMidlet(this.owner), userData[0]);
			PelneLioGameMidlet.setPasswordOf(PelneLioGameMidlet.GoListener.getMidlet(this.owner), userData[1]);
			PelneLioGameMidlet.setSignedInOf(PelneLioGameMidlet.GoListener.getMidlet(this.owner), true);

			// A failure while saving the login is printed and ignored, so the sign-in still
			// counts.
			try {
				PelneLioGameMidlet.GoListener.getMidlet(this.owner).saveLogin(this.nameField.getString(),
						this.passwordField.getString(), true);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public final void afterRun() {
		if (cancelled[0]) {
			return;
		}

		// Module loading runs on its own thread rather than the caller's.
		Runnable run = new Runnable() {
			public final void run() {
				PelneLioGameMidlet.loadModulesOf(PelneLioGameMidlet.GoListener.getMidlet(owner));
			}
		};
		Thread thread = new Thread(run);
		thread.start();
	}
}
