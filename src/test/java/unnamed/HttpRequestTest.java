/*
 * Exercises HttpRequest against the portal server started by Portal, and against a socket that
 * never answers. Each test calls start to launch the request and then checkError, which waits for
 * the outcome and throws any failure.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InterruptedIOException;
import java.net.ServerSocket;

import org.junit.Test;

public class HttpRequestTest {

    @Test
    public void a401IsARequestExceptionAndAnyOtherFailureANetworkException() throws Exception {
        // Credentials of no existing account must give a RequestException with the message
        // "Unauthorized", not a NetworkException.
        HttpRequest refused = new HttpRequest(Portal.url() + "/modules/", "nobody", "nothing");
        refused.start();
        try {
            refused.checkError();
            fail();
        } catch (RequestException e) {
            assertEquals("Unauthorized", e.getMessage());
        }
        // A real account is made so authentication passes. The unknown path then surfaces as a
        // NetworkException carrying code 404.
        HttpRequest missing = new HttpRequest(Portal.url() + "/nowhere", Portal.account(), "secret");
        missing.start();
        try {
            missing.checkError();
            fail();
        } catch (NetworkException e) {
            assertEquals(404, e.code);
        }
    }

    @Test
    public void aCancelledRequestReportsNoError() throws Exception {
        HttpRequest request = new HttpRequest(Portal.url() + "/modules/", "nobody", "nothing");
        request.start();
        // When cancel is called straight after start, checkError returns null instead of throwing,
        // even though this request would be refused.
        request.cancel();
        assertNull(request.checkError());
    }

    @Test
    public void anInterruptedWaitFailsAndKeepsTheInterrupt() throws Exception {
        Thread waiter = Thread.currentThread();
        // The bound ServerSocket never accepts, so the request hangs until the helper thread
        // interrupts the test thread after 300 ms.
        try (ServerSocket silent = new ServerSocket(0)) {
            HttpRequest request = new HttpRequest("http://127.0.0.1:" + silent.getLocalPort() + "/", null, null);
            request.start();
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                waiter.interrupt();
            }).start();
            try {
                request.checkError();
                fail();
            } catch (InterruptedIOException e) {
                // Thread.interrupted checks and clears the flag, which proves checkError restored
                // the interrupt and keeps the flag from leaking into later tests.
                assertTrue(Thread.interrupted());
            }
            // Ends the hanging request before the socket is closed.
            request.cancel();
        }
    }
}
