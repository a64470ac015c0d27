/*
 * Checks the URLs ModuleClient builds for a tab name holding a space and an ampersand. A loopback
 * HTTP server records each request's raw path and query and answers every request with "<tabs/>".
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ModuleClientTest {

    @Test
    public void aTabNameIsEncodedInTheUrlsThatNameIt() throws Exception {
        // The handler runs on a server thread while the test thread reads, so the list must
        // tolerate concurrent access.
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Raw forms are recorded, because decoded ones would hide how the name was encoded.
            seen.add(exchange.getRequestURI().getRawPath() + " " + exchange.getRequestURI().getRawQuery());
            byte[] reply = "<tabs/>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // "my tab&co" must appear as "my+tab%26co", both in a query value and as a path
            // segment.
            Tab tab = new Tab("my tab&co", "My tab");
            // The module's own server and port are not used for the delete, which is still
            // recorded by this server at base.
            Module module = new Module("news", "page", "127.0.0.1", "80", "It", "", null);
            ModuleClient.searchModules(base, "user", "secret", "news", "Name", tab);
            ModuleClient.createModule(base, "user", "secret", tab.name, "news");
            ModuleClient.deleteModule(base, "user", "secret", tab, module);
            assertEquals("/search tab=my+tab%26co&name=news", seen.get(0));
            // Create and delete record the same path with no query, so what tells them apart is
            // not captured here.
            assertEquals("/modules/my+tab%26co null", seen.get(1));
            assertEquals("/modules/my+tab%26co null", seen.get(2));
        } finally {
            server.stop(0);
        }
    }
}
