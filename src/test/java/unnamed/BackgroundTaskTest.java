/*
 * Checks that BackgroundTask.errorMessage turns exceptions into user-facing text. Some exception
 * types, and IOExceptions whose message carries an error code, get fixed sentences. Other cases
 * fall back to the task's failure text with the exception shown in parentheses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;

public class BackgroundTaskTest {

    @Test
    public void errorMessagesNameTheFailure() {
        // The anonymous subclass gives execute an empty body, so the task exists only to reach
        // errorMessage. "Failed" is the argument that reappears as the prefix of the fallback text
        // in the last two assertions.
        BackgroundTask task = new BackgroundTask(null, "Working", "Working", null, "Error", "Failed", null) {
            public void execute() {
            }
        };
        assertEquals("An error occurred on the server while processing your request",
                task.errorMessage(new CorruptDataException()));
        assertTrue(task.errorMessage(new SecurityException()).contains("requires access to a data connection"));
        assertEquals("Server response could not be processed",
                task.errorMessage(new FeedParseException("bad", null)));
        assertEquals("Sorry, this user name is already taken", task.errorMessage(new UserNameTakenException()));
        assertEquals("Unable to access network", task.errorMessage(new ConnectionNotFoundException("-1")));
        // Only the code in the message ("Error -18", "Error -33" and so on) selects the sentence,
        // since every one of these is a plain IOException.
        assertEquals("Your device is not inclined to make a connection at the moment, perhaps you can try again?",
                task.errorMessage(new IOException("Error -18")));
        assertEquals("Request timed out", task.errorMessage(new IOException("Error -33")));
        assertEquals("Unable to connect to server", task.errorMessage(new IOException("Error -34")));
        assertEquals("Disconnected from Internet, unable to connect to server",
                task.errorMessage(new IOException("Error -36")));
        assertEquals("Unable to access network, operation was cancelled",
                task.errorMessage(new IOException("Error -3")));
        assertEquals("Unable to find server on network", task.errorMessage(new IOException("Error -1")));
        // In the fallback, the class name and message are joined with ": ", so a missing message
        // shows as "null". Throwable.toString would leave it out.
        assertEquals("Failed(java.io.IOException: null)", task.errorMessage(new IOException()));
        // A NetworkException with status 500 has no sentence of its own, so it takes the fallback.
        assertEquals("Failed(unnamed.NetworkException: Server Error)",
                task.errorMessage(new NetworkException("Server Error", 500)));
    }
}
