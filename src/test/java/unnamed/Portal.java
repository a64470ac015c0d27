/*
 * Starts the portal server from stubs/PortalStub.java in a child java process the first time a URL
 * is asked for, then hands all tests the same base URL. It also creates new accounts on that
 * server through ModuleClient. Both methods are synchronized, so concurrent tests start the
 * process only once and number accounts without clashes.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The portal stand-in (stubs/PortalStub.java), started once on 127.0.0.1 for the tests.
 */
public final class Portal {

    private static String url;
    private static int accounts;

    public static synchronized String url() throws IOException {
        if (url == null) {
            // Port "0" lets the server pick a free port. Merging stderr into stdout means one
            // reader sees the "listening on " line and any stack traces.
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/PortalStub.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.contains("listening on ")) {
            }
            // readLine returns null if the child exits without printing the line.
            if (line == null) {
                throw new IOException("The portal stand-in did not start");
            }
            url = "http://" + line.substring(line.indexOf("listening on ") + 13);
            // The child prints a line for every request. This thread keeps reading so a full pipe
            // never blocks it, and as a daemon it does not keep the JVM alive.
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                    }
                } catch (IOException e) {
                }
            });
            drain.setDaemon(true);
            drain.start();
        }
        return url;
    }

    /** Creates an account through the app's own request; its password is "secret". */
    public static synchronized String account() throws Exception {
        // The counter keeps names distinct within a run, and the time part varies them between
        // runs, for example "user4821x1".
        String user = "user" + System.nanoTime() % 100000 + "x" + (++accounts);
        HttpRequest request = ModuleClient.createAccountRequest(url(), user, "secret", "");
        request.start();
        // checkError throws if creation failed, so a name is returned only after the request
        // reported no error.
        request.checkError();
        return user;
    }
}
