// Stand-in for the search server (https://functions.example/) and the suggestion server
// (https://www.google.com/complete/search), which can't be had here: one HTTPS server on
// 127.0.0.1:443 over the small image index in stubs/server (index.json, images/, thumbs/, categories/).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves /search, /related, /complete/search, and the files under /images/, /thumbs/ and
 * /categories/. Its key is the build's target/test-tls.p12, which the tests' JVM also trusts;
 * the hosts file stubs/hosts maps the served names to 127.0.0.1.
 */
public final class StubServer {
    static final String BASE = "https://functions.example";
    static final File DATA = new File("stubs/server");
    static final int PAGE_SIZE = 12;
    static final int THUMB_SIDE = 200;
    /** A system property, so that every class loader of the JVM (Robolectric's sandbox) sees it. */
    private static final String FAIL = "stubserver.fail";

    private static HttpsServer server;
    private static ExecutorService executor;

    /** One image of index.json. */
    static final class Item {
        String id, rid, title, site, page, format, file;
        List<String> keywords;
        boolean safe;
        int width, height;
    }

    private final List<Item> items;

    private StubServer(List<Item> items) {
        this.items = items;
    }

    /**
     * Starts the server unless it runs already. When the port is taken, it is taken by this
     * server started from another class loader of the same JVM, which serves the same data.
     */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) return;
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/test-tls.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Item[] items;
        try (Reader in = new FileReader(new File(DATA, "index.json"), StandardCharsets.UTF_8)) {
            items = new Gson().fromJson(in, Item[].class);
        }
        StubServer handler = new StubServer(Arrays.asList(items));
        s.createContext("/", handler::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** Answers every request with this HTTP status from now on; 0 answers normally again. */
    public static void failWith(int status) {
        if (status == 0) System.clearProperty(FAIL);
        else System.setProperty(FAIL, String.valueOf(status));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String fail = System.getProperty(FAIL);
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (fail != null) {
                send(ex, Integer.parseInt(fail), "text/plain", new byte[0]);
            } else if (path.equals("/search")) {
                sendJson(ex, results(search(q)));
            } else if (path.equals("/related")) {
                sendJson(ex, results(related(q)));
            } else if (path.equals("/complete/search")) {
                sendJson(ex, suggest(q.getOrDefault("q", "")));
            } else {
                sendFile(ex, path);
            }
        } catch (NoSuchElementException e) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * The items that hold every word of q among their keywords (a word "A OR B" is either one),
     * safe ones only when safesearch=1, narrowed by the imf_* filters when imf_enable=1; the
     * page'th group of PAGE_SIZE.
     */
    private List<Item> search(Map<String, String> q) {
        List<Set<String>> words = new ArrayList<>();
        boolean or = false;
        for (String w : q.getOrDefault("q", "").trim().split("\\s+")) {
            if (w.isEmpty()) continue;
            if (w.equals("OR") && !words.isEmpty()) {
                or = true;
                continue;
            }
            w = w.toLowerCase(Locale.ROOT);
            if (or) words.get(words.size() - 1).add(w);
            else words.add(new TreeSet<>(List.of(w)));
            or = false;
        }
        boolean filtered = "1".equals(q.get("imf_enable"));
        List<Item> hits = new ArrayList<>();
        for (Item it : items) {
            if (allowed(it, q) && words.stream().allMatch(w -> w.stream().anyMatch(it.keywords::contains))
                    && (!filtered || passesFilters(it, q))) {
                hits.add(it);
            }
        }
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        if (page < 0) throw new IllegalArgumentException("page " + page);
        int from = (int) Math.min(hits.size(), (long) page * PAGE_SIZE);
        return hits.subList(from, Math.min(hits.size(), from + PAGE_SIZE));
    }

    private static boolean allowed(Item it, Map<String, String> q) {
        return it.safe || !"1".equals(q.get("safesearch"));
    }

    /** imf_ff: the format; imf_or: w wide, t not wide; imf_size: i icon, lt at least imf_sizelt. */
    private static boolean passesFilters(Item it, Map<String, String> q) {
        String format = q.get("imf_ff");
        String orientation = q.get("imf_or");
        String size = q.get("imf_size");
        if (format != null && !format.equalsIgnoreCase(it.format)) return false;
        if (orientation != null && "w".equals(orientation) != it.width > it.height) return false;
        if (size == null) return true;
        if (size.equals("i")) return Math.max(it.width, it.height) <= 128;
        if (size.equals("lt")) return (long) it.width * it.height >= minPixels(q.get("imf_sizelt"));
        throw new IllegalArgumentException("imf_size " + size);
    }

    private static long minPixels(String size) {
        if (size == null) throw new IllegalArgumentException("imf_sizelt missing");
        switch (size) {
            case "qsvga": return 400 * 300;
            case "vga": return 640 * 480;
            case "svga": return 800 * 600;
            case "xga": return 1024 * 768;
            default:
                if (!size.matches("\\d+mp")) throw new IllegalArgumentException("imf_sizelt " + size);
                return Long.parseLong(size.substring(0, size.length() - 2)) * 1_000_000L;
        }
    }

    /** The other items sharing a keyword with the item of id and rid, most shared first. */
    private List<Item> related(Map<String, String> q) {
        Item base = items.stream()
                .filter(it -> it.id.equals(q.get("id")) && it.rid.equals(q.get("rid")))
                .findFirst().orElseThrow();
        List<Item> hits = new ArrayList<>();
        for (Item it : items) {
            if (it != base && allowed(it, q) && shared(base, it) > 0) hits.add(it);
        }
        hits.sort(Comparator.comparingInt(it -> -shared(base, it)));
        return hits;
    }

    private static int shared(Item a, Item b) {
        return (int) a.keywords.stream().filter(b.keywords::contains).count();
    }

    private static JsonObject results(List<Item> hits) {
        JsonArray list = new JsonArray();
        for (Item it : hits) {
            int side = Math.max(THUMB_SIDE, Math.max(it.width, it.height));
            JsonObject o = new JsonObject();
            o.addProperty("isu", it.site);
            o.addProperty("ou", BASE + "/images/" + it.file);
            o.addProperty("ow", it.width);
            o.addProperty("oh", it.height);
            o.addProperty("tu", BASE + "/thumbs/" + it.file);
            o.addProperty("tw", it.width * THUMB_SIDE / side);
            o.addProperty("th", it.height * THUMB_SIDE / side);
            o.addProperty("pt", it.page);
            o.addProperty("ru", "https://" + it.site + "/");
            o.addProperty("id", it.id);
            o.addProperty("rid", it.rid);
            list.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("result", list);
        return answer;
    }

    /** [q, [[text, 0], ...]]: the keywords, then the titles, that start with q; at most 10. */
    private JsonArray suggest(String q) {
        // Suggestions here come only from this index's own keywords, in alphabetical order, and
        // then from its item titles, unlike the real suggestion service, which draws them from
        // searches made by its users.
        String prefix = q.toLowerCase(Locale.ROOT);
        Set<String> texts = new LinkedHashSet<>();
        Set<String> keywords = new TreeSet<>();
        items.forEach(it -> keywords.addAll(it.keywords));
        keywords.forEach(k -> { if (k.startsWith(prefix)) texts.add(k); });
        items.forEach(it -> { if (it.title.toLowerCase(Locale.ROOT).startsWith(prefix)) texts.add(it.title.toLowerCase(Locale.ROOT)); });
        JsonArray list = new JsonArray();
        texts.stream().limit(10).forEach(t -> {
            JsonArray e = new JsonArray();
            e.add(t);
            e.add(0);
            list.add(e);
        });
        JsonArray answer = new JsonArray();
        answer.add(q);
        answer.add(list);
        return answer;
    }

    /** /images/NAME, /thumbs/NAME and /categories/NAME from the folders of the same name. */
    private static void sendFile(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 3 || !parts[1].matches("images|thumbs|categories") || parts[2].startsWith(".")) {
            throw new NoSuchElementException(path);
        }
        File file = new File(new File(DATA, parts[1]), parts[2]);
        if (!file.isFile()) throw new NoSuchElementException(path);
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".jpg") ? "image/jpeg" : "image/" + name.substring(name.lastIndexOf('.') + 1);
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
