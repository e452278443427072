import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Test harness: one headless MicroEmulator per test JVM running the browser from WebClient, as the README's
 * start command does (JSR-75 files on, app properties from a JAD), and a local HTTP server on 127.0.0.1.
 * Pages are put with page(..); any path under /echo answers with what it received and keeps it in last*.
 */
final class Emu {
    static HttpServer server;
    static String base;
    static File home;
    static final Map<String, Object[]> pages = new ConcurrentHashMap<String, Object[]>();
    static volatile String lastMethod, lastQuery, lastContentType;
    static volatile byte[] lastBody;

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", Emu::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        page("index.html", "text/html", "<html><head><title>Home</title></head><body><p>Home page</p></body></html>");
        home = java.nio.file.Files.createTempDirectory("emu").toFile();
        System.setProperty("user.home", home.getPath());
        new File(home, ".microemulator/filesystem/c").mkdirs();
        File jad = new File(home, "app.jad");
        write(jad, ("MIDlet-Name: WebClient\nMIDlet-Vendor: WebClient\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: WebClient,,WebClient\nHome-URL: " + base + "index.html\n").getBytes("UTF-8"));
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", "WebClient", "--propertiesjad", jad.getPath()});
        waitFor(() -> WebClient.app != null && WebClient.app.stopped, 30000);
    }

    static void page(String path, String type, String body) throws Exception {
        pages.put("/" + path, new Object[] {type, body.getBytes("UTF-8")});
    }

    static void write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static Browser browser() {
        return Browser.getInstance();
    }

    static TabGroup tab() {
        return Browser.getInstance().getActiveTab();
    }

    /** Opens an address the way the address box does and waits until the window shows its page. */
    static BrowserPage open(String path) throws Exception {
        final String url = path.startsWith("http") ? path : base + path;
        browser().requestUrl(url);
        waitFor(() -> !tab().isBusy() && tab().getCurrentPage() != null && url.equals(tab().getCurrentPage().url), 15000);
        return tab().getCurrentPage();
    }

    private static void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type = "text/html";
        int status = 200;
        if (path.startsWith("/echo")) {
            lastMethod = ex.getRequestMethod();
            lastQuery = ex.getRequestURI().getRawQuery();
            lastContentType = ex.getRequestHeaders().getFirst("Content-Type");
            lastBody = readAll(ex.getRequestBody());
            body = ("<html><body><p>Echo " + lastMethod + "</p></body></html>").getBytes("UTF-8");
        } else if (pages.containsKey(path)) {
            type = (String) pages.get(path)[0];
            body = (byte[]) pages.get(path)[1];
        } else {
            status = 404;
            body = "<html><body>Not found</body></html>".getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
