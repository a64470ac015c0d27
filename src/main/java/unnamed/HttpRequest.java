/*
 * Runs one HTTP request on a background thread and lets other threads wait for its outcome or
 * cancel it. start marks the request busy and spawns a worker that opens the connection, sets the
 * method and optional auth header, writes any body and reads the status. A 200 answer goes to
 * processStream and then the callback, while other statuses and exceptions are stored as the
 * error. The worker's finally block clears busy and wakes waiters on the shared lock, after which
 * checkError rethrows the stored error. cancel sets a flag that the worker and checkError both
 * consult, and closes the stream and connection from another thread.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequest {

    private final String password;

    private final String url;

    private final String userName;

    private final byte[] body;

    private final String method;

    /**
     * When true, the worker has ModuleClient set the auth header from userName and password before
     * sending.
     */
    public boolean headersEnabled = true;

    public Object userData;

    /**
     * True from start until the worker's finally block; only read or written while holding lock.
     */
    private boolean busy = false;

    /**
     * Monitor that guards busy and cancelled; checkError waits on it, and the worker and cancel
     * notify it.
     */
    private final Object lock = new Object();

    public HttpConnection connection;

    /**
     * Opened only for a 200 answer, so it stays null for other statuses.
     */
    public InputStream inputStream;

    public int responseCode;

    /**
     * Set only on the worker thread; checkError reads it once busy has been cleared.
     */
    private Exception error = null;

    /**
     * Nothing resets it, so a cancelled request stays cancelled.
     */
    private boolean cancelled = false;
    
    /**
     * Default callback, so the worker can call callback.handle without a null check.
     */
    private static final RequestCallback noOpCallback = new RequestCallback() {

        public final void handle(HttpRequest request) throws Exception {}
    };

    private RequestCallback callback = noOpCallback;

    /**
     * Null restores the no-op callback, so callback is never null.
     */
    public final void setCallback(RequestCallback callback) {
        if (callback != null) {
            this.callback = callback;
        }
        else {
            this.callback = noOpCallback;
        }
    }

    // Waits for a running request, then rethrows the error it recorded
    public final Exception checkError()
        throws IOException, ProtocolException, NoSourceException, 
               RequestException, NetworkException {

        // Only waits if busy is set; start sets busy before spawning, so calling this after start
        // blocks until run finishes or cancel marks the request cancelled. An interrupted wait
        // keeps the thread's interrupt and fails, since the request has not finished.
        synchronized (lock) {
            try {
                while (busy && !cancelled) {
                    lock.wait();
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for " + url);
            }
        }

        // A cancelled request returns null even if an error was stored. Checked exceptions outside
        // the listed types are rethrown as a RuntimeException carrying only their message.
        if (!isCancelled() && error != null) {
            if (error instanceof IOException) {
                throw (IOException)error;
            }
            else if (error instanceof ProtocolException) {
                throw (ProtocolException)error;
            }
            else if (error instanceof NoSourceException) {
                throw (NoSourceException)error;
            }
            else if (error instanceof RequestException) {
                throw (RequestException)error;
            }
            else if (error instanceof NetworkException) {
                throw (NetworkException)error;
            }
            else if (error instanceof RuntimeException) {
                throw (RuntimeException)error;
            }
            else {
                throw new RuntimeException(error.getMessage());
            }
        }
        else {
            return null;
        }
    }

    /**
     * busy is set before the worker thread exists, so a checkError made right after start cannot
     * slip past the wait.
     */
    public final void start() {
        synchronized (lock) {
            busy = true;
        }

        System.out.println("Starting " + url);

        Runnable runnable = new Runnable() {

            public final void run() {
                System.out.println("Running " + url);

                try {
                    connection = (HttpConnection)Connector.open(url);

                    System.out.println("Openned connection to " + url);

                    // A cancel during Connector.open stops the worker here before anything is
                    // sent; the finally block still clears busy and closes the connection.
                    if (isCancelled()) {
                        return;
                    }

                    // The method and headers are set before the body is written and the status is
                    // read, because an HttpConnection accepts them only in its setup state.
                    connection.setRequestMethod(method);

                    if (headersEnabled) {
                        ModuleClient.setAuthHeader
                            (userName, password, 
                             connection);
                    }

                    if (body != null) {
                        OutputStream stream = connection.openOutputStream();
                        try {
                            stream.write(body);
                        }
                        finally {
                            stream.close();
                        }
                    }

                    System.out.println("Getting response code for " 
                                           + url);

                    responseCode = connection.getResponseCode();

                    System.out.println("Received response code for " 
                                           + url);

                    // The body is opened only for a 200 answer: a host may refuse the stream of
                    // an error answer, which would hide the status mapped below.
                    if (responseCode == HttpConnection.HTTP_OK) {
                        System.out.println("Opening stream to " + url);

                        inputStream = connection.openInputStream();

                        System.out.println("Openned stream to " + url);
                    }

                    // A cancel made during the round trip skips the status mapping and the
                    // callback.
                    if (isCancelled()) {
                        return;
                    }

                    // A 401 becomes a RequestException with the server's message; any other status
                    // but 200, such as 500, becomes a NetworkException carrying that code.
                    if (responseCode == HttpConnection.HTTP_UNAUTHORIZED) {
                        setError(new RequestException(connection.getResponseMessage()));
                    }
                    else if (responseCode != HttpConnection.HTTP_OK) {
                        setError(new NetworkException
                            ("Server Error", responseCode));
                    }
                    else {
                        // processStream reads the body first, so the callback sees whatever state
                        // it left; an exception from either lands in the catch below.
                        processStream(inputStream);
                        callback.handle(HttpRequest.this);
                    }
                }
                catch (SecurityException e) {
                    // Security errors are stored even when the request has been cancelled.
                    setError(e);
                }
                catch (Exception e) {
                    // When cancel closes the stream or connection, a blocked call here can throw;
                    // such failures are only logged, so a cancelled request ends without an error.
                    if (!isCancelled()) {
                        setError(e);
                    }
                    else {
                        System.err.println("Cancelled: " 
                                                + e.getClass().getName());
                    }
                }
                finally {
                    // Notifying before clearing busy is harmless, because woken waiters must
                    // reacquire lock and can only do so after busy is false.
                    synchronized (lock) {
                        lock.notifyAll();
                        busy = false;
                    }

                    // The stream and connection are closed after busy is cleared, so a checkError
                    // caller may resume before they are closed.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        }
                        catch (IOException e) {}
                    }

                    if (connection != null) {
                        try {
                            connection.close();
                        }
                        catch (IOException e) {}
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

    public HttpRequest(String url, String userName,
                       String password,
                       byte[] body,
                       String method) {
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.body = body;
        this.method = method;
    }

    public HttpRequest(String url, String userName,
                       String password) {
        this(url, userName, password, null, "GET");
    }

    /**
     * Empty hook run on the worker thread for a 200 answer, before the callback; a subclass can
     * override it to read the body.
     */
    public void processStream(InputStream inputStream) throws Exception {}

    /**
     * Marks the request cancelled and wakes checkError waiters, which then return null. The stream
     * and connection are then closed on a separate thread, so cancel returns without waiting for
     * the close.
     */
    public final void cancel() {
        synchronized (lock) {
            markCancelled();
            
            if (busy) {
                lock.notifyAll();
                Thread.yield();
            }
            
            System.out.println("Marked as cancelled for " + url);
        }
        
        Thread thread = new Thread(new Runnable() {
            public final void run() {
                System.out.println("Started cancel for " 
                                       + url);

                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (connection != null) {
                        connection.close();
                    }
                }
                catch (Throwable t) {}
                finally {
                    System.out.println("Cancelled for " 
                                           + url);
                }
            }
        });

        thread.start();
    }

    public final boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    private void markCancelled() {
        synchronized (lock) {
            cancelled = true;
        }
    }

    /**
     * Not synchronized; a later call replaces any earlier error.
     */
    private void setError(Exception error) {
        this.error = error;
    }
}
