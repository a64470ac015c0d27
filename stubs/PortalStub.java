/*
 * Stand-in for the app's portal server, which can't be had here: a small working replacement for
 * what the MIDlet sends and reads. Accounts are a plain user/password map; tabs, the module
 * catalogue and its search, module pages, lists, searchlists, icons and resized pictures are
 * computed from each request over the small data set below. State lives in memory.
 *
 * Run: java stubs/PortalStub.java <port>   (listens on 127.0.0.1; port 0 picks a free one)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PortalStub {

    record Item(String id, String category, String title, String text, String picture) {}

    /** A catalogue module; page lines start with "h:" (heading), "p:" (paragraph) or "i:" (picture). */
    record Module(String id, String type, String name, String description, String about,
                  String tags, int colour, String[] page, Item[] items) {}

    record Picture(int sky, int ground, int disc) {}

    record Reply(int status, String type, byte[] body) {}

    static final class Tab {
        final String id;
        final String label;
        final List<String> modules = new ArrayList<>();

        Tab(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    static final class Account {
        String password;
        String email;
        final List<Tab> tabs = new ArrayList<>();
    }

    static final Map<String, Module> CATALOGUE = new LinkedHashMap<>();
    static final Map<String, Picture> PICTURES = new HashMap<>();
    static final String[] HOME_MODULES = {"news", "recipes", "dictionary"};

    static {
        add(new Module("news", "page", "Morning News", "Top stories of the day",
                "Headlines from the harbour town newsroom", "news daily headlines", 0x2F5F8F,
                new String[] {"h:Harbour festival opens",
                        "p:Boats, music and food stalls fill the quay until Sunday evening.",
                        "i:harbour",
                        "h:Rail line extended",
                        "p:The coast line now runs two more trains an hour to the old town."},
                new Item[0]));
        add(new Module("weather", "page", "Weather", "Forecast for the coming days",
                "Three-day forecast for the coast", "weather forecast", 0xE0A020,
                new String[] {"h:Monday", "p:Sunny, 21 °C, light breeze from the west.",
                        "i:sun",
                        "h:Tuesday", "p:Cloudy spells, 18 °C.",
                        "h:Wednesday", "p:Showers in the afternoon, 16 °C."},
                new Item[0]));
        add(new Module("recipes", "list", "Recipes", "Soups and desserts to cook at home",
                "Family recipes, step by step", "food cooking", 0x3F9F3F, new String[0],
                new Item[] {
                    new Item("tomato", "Soups", "Tomato soup",
                            "Soften onions, add tomatoes and stock, simmer 20 minutes, blend.", "soup"),
                    new Item("lentil", "Soups", "Lentil soup",
                            "Simmer red lentils with carrot and cumin until soft.", "soup"),
                    new Item("crumble", "Desserts", "Apple crumble",
                            "Cover sliced apples with butter, flour and sugar; bake 40 minutes.", "cake"),
                    new Item("mousse", "Desserts", "Chocolate mousse",
                            "Fold melted chocolate into whipped egg whites; chill overnight.", "cake")}));
        add(new Module("dictionary", "searchlist", "Dictionary", "Look up the meaning of English words",
                "A small English dictionary", "words reference language", 0x8F3F8F, new String[0],
                new Item[] {
                    new Item("harbour", "Nouns", "harbour", "A sheltered place where ships can moor.", null),
                    new Item("orchard", "Nouns", "orchard", "A piece of land planted with fruit trees.", null),
                    new Item("wander", "Verbs", "wander", "To walk slowly without a fixed aim.", null),
                    new Item("gather", "Verbs", "gather", "To bring together into one place.", null),
                    new Item("brisk", "Adjectives", "brisk", "Quick and full of energy.", null),
                    new Item("mellow", "Adjectives", "mellow", "Soft, warm and free from harshness.", null)}));
        PICTURES.put("harbour", new Picture(0x87CEEB, 0x1E4D8C, 0xFFFFFF));
        PICTURES.put("sun", new Picture(0x4FA3E0, 0x5FA04F, 0xFFD700));
        PICTURES.put("soup", new Picture(0xF5E6C8, 0xA0522D, 0xD9381E));
        PICTURES.put("cake", new Picture(0xFFF0F5, 0x8B4513, 0xF4A460));
    }

    static void add(Module module) {
        CATALOGUE.put(module.id(), module);
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static int guests = 1000;
    static int tabsMade = 0;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", PortalStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Portal stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (accounts) {
                reply = route(exchange, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, "Server error");
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status());
        if (reply.status() == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"portal\"");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    static Reply route(HttpExchange exchange, String body) {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        String method = exchange.getRequestMethod();
        String[] parts = path.substring(1).split("/");

        // Open to all: creating an account, pictures and icons
        if (path.equals("/account") && method.equals("POST")) {
            return createAccount(attributes(body, "account"));
        }
        if (path.equals("/image")) {
            return image(query);
        }
        if (parts.length == 2 && parts[0].equals("pictures") && PICTURES.containsKey(parts[1])) {
            return png(draw(PICTURES.get(parts[1])));
        }
        if (parts.length == 2 && parts[1].equals("icon") && CATALOGUE.containsKey(parts[0])) {
            return png(icon(CATALOGUE.get(parts[0])));
        }

        String user = user(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            return error(401, "Unauthorized");
        }
        Account account = accounts.get(user);
        String base = base(exchange);

        if (path.equals("/updateaccount") && method.equals("POST")) {
            return updateAccount(user, attributes(body, "account"));
        }
        if (path.startsWith("/modules/")) {
            if (method.equals("GET")) {
                return xml(tabs(account, base));
            }
            String tab = path.substring("/modules/".length());
            Reply change = tab.isEmpty() ? changeTabs(account, attributes(body, "tab"))
                    : changeModules(account, tab, attributes(body, "module"));
            return change != null ? change : xml(tabs(account, base));
        }
        if (path.equals("/search")) {
            return xml(search(query, base));
        }
        if (parts.length == 1 && CATALOGUE.containsKey(parts[0])) {
            return xml(page(CATALOGUE.get(parts[0]), query.get("src"), query.get("key"), base));
        }
        return error(404, "Not found");
    }

    // Accounts

    static String user(String authorization) {
        if (authorization == null) {
            return null;
        }
        String[] scheme = authorization.trim().split("\\s+", 2);
        if (scheme.length != 2 || !scheme[0].equalsIgnoreCase("BASIC")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getMimeDecoder().decode(scheme[1]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        Account account = accounts.get(pair.substring(0, colon));
        return account != null && account.password.equals(pair.substring(colon + 1))
                ? pair.substring(0, colon) : null;
    }

    static Reply createAccount(Map<String, String> request) {
        if (!"PUT".equals(request.get("method"))) {
            return error(400, "Bad request");
        }
        String user = request.get("user");
        String password = request.get("password");
        if (user == null) {
            // A guest account with a generated name and password
            do {
                user = "guest" + (++guests);
            } while (accounts.containsKey(user));
            password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        } else if (user.isEmpty() || password == null || password.isEmpty()) {
            return error(400, "A user name and a password are required");
        } else if (accounts.containsKey(user)) {
            return error(409, "User name taken");
        }
        Account account = new Account();
        account.password = password;
        account.email = request.get("email");
        Tab home = new Tab("home", "Home");
        home.modules.addAll(List.of(HOME_MODULES));
        account.tabs.add(home);
        accounts.put(user, account);
        return xml("<account user='" + escape(user) + "' password='" + escape(password) + "'/>");
    }

    static Reply updateAccount(String user, Map<String, String> request) {
        String newUser = request.get("user");
        String password = request.get("password");
        if (newUser == null || newUser.isEmpty() || password == null || password.isEmpty()) {
            return error(400, "A user name and a password are required");
        }
        if (!newUser.equals(user) && accounts.containsKey(newUser)) {
            return error(409, "User name taken");
        }
        Account account = accounts.remove(user);
        account.password = password;
        account.email = request.get("email");
        accounts.put(newUser, account);
        return xml("<account user='" + escape(newUser) + "' password='" + escape(password) + "'/>");
    }

    // Tabs and modules

    static Reply changeTabs(Account account, Map<String, String> request) {
        String name = request.get("name");
        if (name == null || name.isEmpty()) {
            return error(400, "A tab name is required");
        }
        if ("PUT".equals(request.get("method"))) {
            String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            id = (id.isEmpty() ? "tab" : id.substring(0, Math.min(id.length(), 10))) + (++tabsMade);
            account.tabs.add(new Tab(id, name));
            return null;
        }
        if ("DELETE".equals(request.get("method"))) {
            Tab tab = tab(account, name);
            if (tab == null) {
                return error(404, "No such tab");
            }
            if (account.tabs.size() == 1) {
                return error(409, "The last tab can't be removed");
            }
            account.tabs.remove(tab);
            return null;
        }
        return error(400, "Bad request");
    }

    static Reply changeModules(Account account, String tabId, Map<String, String> request) {
        Tab tab = tab(account, tabId);
        String name = request.get("name");
        if (tab == null || name == null || !CATALOGUE.containsKey(name)) {
            return error(404, "No such tab or module");
        }
        if ("PUT".equals(request.get("method"))) {
            if (!tab.modules.contains(name)) {
                tab.modules.add(name);
            }
            return null;
        }
        if ("DELETE".equals(request.get("method"))) {
            return tab.modules.remove(name) ? null : error(404, "Module not in tab");
        }
        return error(400, "Bad request");
    }

    static Tab tab(Account account, String id) {
        for (Tab tab : account.tabs) {
            if (tab.id.equals(id)) {
                return tab;
            }
        }
        return null;
    }

    static String tabs(Account account, String base) {
        StringBuilder xml = new StringBuilder("<tabs>");
        for (Tab tab : account.tabs) {
            xml.append("<tab name='").append(escape(tab.id)).append("' displayname='")
                    .append(escape(tab.label)).append("'>");
            for (String id : tab.modules) {
                xml.append(module(CATALOGUE.get(id), base));
            }
            xml.append("</tab>");
        }
        return xml.append("</tabs>").toString();
    }

    static String module(Module module, String base) {
        int colon = base.lastIndexOf(':');
        return "<module name='" + module.id() + "' displaytype='" + module.type()
                + "' server='" + escape(base.substring(0, colon)) + "' port='" + base.substring(colon + 1)
                + "' displayname='" + escape(module.name()) + "' description='" + escape(module.description())
                + "' about='" + escape(module.about()) + "'/>";
    }

    static String search(Map<String, String> query, String base) {
        StringBuilder xml = new StringBuilder("<modules>");
        for (Module module : CATALOGUE.values()) {
            if (matches(query.get("name"), module.name() + " " + module.id())
                    && matches(query.get("description"), module.description())
                    && matches(query.get("tag"), module.tags())) {
                xml.append(module(module, base));
            }
        }
        return xml.append("</modules>").toString();
    }

    /** An absent criterion matches all; a given one matches text that contains it, in any case. */
    static boolean matches(String criterion, String text) {
        return criterion == null
                || text.toLowerCase(Locale.ROOT).contains(criterion.toLowerCase(Locale.ROOT));
    }

    // Module pages, lists and searchlists

    static String page(Module module, String src, String key, String base) {
        if (key != null && !key.isEmpty()) {
            for (Item item : module.items()) {
                if (item.id().equals(src) && item.category().equals(key)) {
                    StringBuilder xml = new StringBuilder("<page><heading>").append(escape(item.title()))
                            .append("</heading><para>").append(escape(item.text())).append("</para>");
                    if (item.picture() != null) {
                        xml.append(image(item.picture(), base));
                    }
                    return xml.append("</page>").toString();
                }
            }
            return "<page><error>No such item</error></page>";
        }
        if (module.type().equals("page")) {
            StringBuilder xml = new StringBuilder("<page>");
            for (String line : module.page()) {
                String text = line.substring(2);
                switch (line.charAt(0)) {
                    case 'h' -> xml.append("<heading>").append(escape(text)).append("</heading>");
                    case 'p' -> xml.append("<para>").append(escape(text)).append("</para>");
                    default -> xml.append(image(text, base));
                }
            }
            return xml.append("</page>").toString();
        }
        // A list shows all its items; a searchlist the items whose title or text hold the query
        boolean all = module.type().equals("list");
        StringBuilder xml = new StringBuilder("<list>");
        String category = null;
        for (Item item : module.items()) {
            if (all || (src != null && !src.isEmpty()
                    && (matches(src, item.title()) || matches(src, item.text())))) {
                if (!item.category().equals(category)) {
                    category = item.category();
                    xml.append("<cat>").append(escape(category)).append("</cat>");
                }
                xml.append("<item url='").append(escape(item.id())).append("' key='")
                        .append(escape(item.category())).append("'>").append(escape(item.title()))
                        .append("</item>");
            }
        }
        if (category == null) {
            xml.append("<cat>No matches</cat>");
        }
        return xml.append("</list>").toString();
    }

    static String image(String picture, String base) {
        return "<image url='" + escape(base + "/pictures/" + picture) + "'/>";
    }

    // Pictures and icons

    static Reply image(Map<String, String> query) {
        String name;
        int width;
        int height;
        try {
            String[] path = URI.create(query.get("src")).getPath().substring(1).split("/");
            name = path.length == 2 && path[0].equals("pictures") ? path[1] : "";
            width = Integer.parseInt(query.get("w"));
            height = Integer.parseInt(query.get("h"));
        } catch (RuntimeException e) {
            return error(400, "Bad image request");
        }
        if (!PICTURES.containsKey(name) || width <= 0 || height <= 0) {
            return error(404, "No such picture");
        }
        BufferedImage picture = draw(PICTURES.get(name));
        double scale = Math.min((double) width / picture.getWidth(), (double) height / picture.getHeight());
        int w = Math.max(1, (int) (picture.getWidth() * scale));
        int h = Math.max(1, (int) (picture.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(picture, 0, 0, w, h, null);
        g.dispose();
        return png(scaled);
    }

    static BufferedImage draw(Picture picture) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(picture.sky()));
        g.fillRect(0, 0, 320, 150);
        g.setColor(new Color(picture.ground()));
        g.fillRect(0, 150, 320, 90);
        g.setColor(new Color(picture.disc()));
        g.fillOval(200, 40, 70, 70);
        g.dispose();
        return image;
    }

    /** A 64x64 icon in the module's colour, marked by its display type. */
    static BufferedImage icon(Module module) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(module.colour()));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(5));
        switch (module.type()) {
            case "page" -> {
                for (int y = 16; y <= 48; y += 16) {
                    g.drawLine(12, y, 52, y);
                }
            }
            case "list" -> {
                for (int y = 16; y <= 48; y += 16) {
                    g.fillOval(10, y - 4, 8, 8);
                    g.drawLine(24, y, 54, y);
                }
            }
            default -> {
                g.drawOval(12, 12, 28, 28);
                g.drawLine(36, 36, 52, 52);
            }
        }
        g.dispose();
        return image;
    }

    // Requests and replies

    /** Where this server was reached, from the Host header: "http://host:port". */
    static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        int colon = host.lastIndexOf(':');
        return "http://" + (colon > host.lastIndexOf(']') ? host : host + ":80");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\")");

    /** The attributes of a request body that is one element of the given name, else none. */
    static Map<String, String> attributes(String body, String element) {
        Map<String, String> attributes = new HashMap<>();
        String xml = body.trim();
        if (xml.startsWith("<" + element) && xml.length() > element.length() + 1
                && !Character.isLetterOrDigit(xml.charAt(element.length() + 1))) {
            Matcher m = ATTRIBUTE.matcher(xml.substring(element.length() + 1));
            while (m.find()) {
                attributes.put(m.group(1), unescape(m.group(2) != null ? m.group(2) : m.group(3)));
            }
        }
        return attributes;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'")
                .replace("&quot;", "\"").replace("&amp;", "&");
    }

    static Reply xml(String xml) {
        return new Reply(200, "text/xml; charset=utf-8",
                ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    static Reply png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            return error(500, "Image not written");
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    static Reply error(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }
}
