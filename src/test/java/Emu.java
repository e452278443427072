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
 * Pages are put with page(..); any path under /echo answers with what it received and keeps it in last*;
 * /ads is the ad server stand-in that the JAD's Ad-Server names.
 */
final class Emu {
    static HttpServer server;
    static String base;
    static File home;
    static final Map<String, Object[]> pages = new ConcurrentHashMap<String, Object[]>();
    static volatile String lastMethod, lastQuery, lastContentType;
    static volatile byte[] lastBody;
    static final java.util.Set<String> served = ConcurrentHashMap.newKeySet();
    /** What the start did first: the first screen the MIDlet showed, the first path the server was asked for. */
    static volatile Object firstShown;
    static volatile String firstServed;

    /**
     * Synchronized and run once: later calls return at once, so every test may call it.
     */
    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", Emu::serve);
        // HttpServer routes by longest matching prefix, so /ads goes to AdServer and everything
        // else to serve.
        server.createContext("/ads", new AdServer());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        page("index.html", "text/html", "<html><head><title>Home</title></head><body><p>Home page</p></body></html>");
        // user.home is set before the emulator starts, so its .microemulator/filesystem/c, the /c/
        // root, lies in this temp folder.
        home = java.nio.file.Files.createTempDirectory("emu").toFile();
        System.setProperty("user.home", home.getPath());
        new File(home, ".microemulator/filesystem/c").mkdirs();
        File jad = new File(home, "app.jad");
        write(jad, ("MIDlet-Name: WebClient\nMIDlet-Vendor: WebClient\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: WebClient,,WebClient\nHome-URL: " + base + "index.html\nAd-Server: " + base + "ads\n"
                + "Ad-Id: 42\nAd-Limit: 2\n").getBytes("UTF-8"));
        // Polls from before the start so the MIDlet's first screen is caught; it is a daemon so it
        // cannot keep the JVM alive.
        Thread watch = new Thread(() -> {
            while (firstShown == null) {
                WebClient app = WebClient.app;
                firstShown = app == null ? null : app.display.getCurrent();
                Thread.yield();
            }
        });
        watch.setDaemon(true);
        watch.start();
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", "WebClient", "--propertiesjad", jad.getPath()});
        // Start is done only once WebClient.app exists and its stopped flag is set, within 30 s.
        waitFor(() -> WebClient.app != null && WebClient.app.stopped, 30000);
    }

    /** The app properties of the running MIDlet, as its JAD gave them; a change shows in getAppProperty. */
    static java.util.jar.Attributes appProperties() throws Exception {
        // jad is private in Common, hence reflection; the Manifest's live main attributes are
        // returned, not a copy.
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        return ((java.util.jar.Manifest) f.get(org.microemu.MIDletBridge.getMicroEmulator())).getMainAttributes();
    }

    static void page(String path, String type, String body) throws Exception {
        // Keys carry the leading slash so they match the request path in serve.
        pages.put("/" + path, new Object[] {type, body.getBytes("UTF-8")});
    }

    static void write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    /**
     * The condition is checked before the clock, so a true condition passes even with ms 0;
     * otherwise it is polled every 50 ms until the deadline, then an AssertionError is thrown.
     */
    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Keys as the phone sends them to the browser screen: soft keys -6/-7, digits, game actions. */
    static void keys(int... keys) {
        for (int k : keys) {
            // Each key is pressed and released before the next one.
            browser().onKeyPressed(k);
            browser().onKeyReleased(k);
        }
    }

    /** The enabled flags ('+'/'-') of a menu's top rows, as its rules set them when it opened. */
    static String enabled(ItemMenu m) throws Exception {
        MenuItem first = row(m, 0);
        StringBuilder b = new StringBuilder();
        MenuItem i = first;
        // Rows link in a ring through next, so the walk stops when it is back at the first row.
        do {
            b.append(i.enabled ? '+' : '-');
            i = i.next;
        } while (i != first);
        return b.toString();
    }

    /** Row i of the menu's top column, with the bounds its last paint gave it. */
    static MenuItem row(ItemMenu m, int i) throws Exception {
        java.lang.reflect.Field f = ItemMenu.class.getDeclaredField("root");
        f.setAccessible(true);
        MenuItem r = ((MenuItem) f.get(m)).firstChild;
        while (i-- > 0) {
            r = r.next;
        }
        return r;
    }

    /** The text of the alert on screen (waits for one), then back to the browser screen. */
    static String alert() throws Exception {
        // Waits for an alert other than the one last returned, so an alert still on screen is not
        // read twice.
        waitFor(() -> current() instanceof javax.microedition.lcdui.Alert && current() != lastAlert, 10000);
        lastAlert = current();
        // reset brings back the browser screen; the text is read from the kept alert afterwards.
        browser().reset();
        waitFor(() -> current() == browser(), 10000);
        return ((javax.microedition.lcdui.Alert) lastAlert).getString();
    }

    /**
     * Static, so it is kept across tests.
     */
    private static Object lastAlert;

    /** All text of a page, its chunks joined. */
    static String text(BrowserPage p) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p.textChunks.size(); i++) {
            b.append((char[]) p.textChunks.elementAt(i));
        }
        return b.toString();
    }

    /** The titles of a list page's rows (bookmarks, files) in their order, joined by ','. */
    static String titles(BrowserPage p) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p.frames.size(); i++) {
            // Element 0 of each frame's Object[] is the row's title.
            b.append(i > 0 ? "," : "").append(((Object[]) p.frames.elementAt(i))[0]);
        }
        return b.toString();
    }

    static Browser browser() {
        return Browser.getInstance();
    }

    static TabGroup tab() {
        return Browser.getInstance().getActiveTab();
    }

    /** Opens an address the way the address box does and waits until the window shows its page. */
    static BrowserPage open(String path) throws Exception {
        // Anything starting with "http" is a full URL; other paths are taken as relative to base.
        String url = path.startsWith("http") ? path : base + path;
        browser().requestUrl(url);
        return waitUrl(url);
    }

    /** Puts an HTML page on the server and opens it. */
    static BrowserPage open(String path, String html) throws Exception {
        start();
        page(path, "text/html", html);
        return open(path);
    }

    /** Waits until the window shows the loaded page of this address (a full URL or a path on the server). */
    static BrowserPage waitUrl(String path) throws InterruptedException {
        final String url = path.indexOf(':') > 0 ? path : base + path;
        // Also requires the window not to be busy, so a page with the right url that is still
        // loading does not count.
        waitFor(() -> !tab().isBusy() && tab().getCurrentPage() != null && url.equals(tab().getCurrentPage().url), 15000);
        return tab().getCurrentPage();
    }

    /** Closes the windows of file managers, pickers and downloads (those with a handler). */
    static void closeHandlerWindows() {
        // toArray gives a copy, so disposing windows does not disturb the loop.
        for (Object t : browser().pageStack.toArray()) {
            if (((TabGroup) t).handler != null) {
                ((TabGroup) t).dispose();
            }
        }
    }

    /** DOWN on the page until the selected node is the field with this name (or button label). */
    static byte[] select(BrowserPage p, String name) {
        // At most 40 DOWN presses; F_NAME matches a field name, and field 2 matches a button
        // label.
        for (int i = 0; i < 40; i++) {
            p.handleKey(javax.microedition.lcdui.Canvas.DOWN);
            byte[] n = (byte[]) p.currentData();
            if (n != null && (name.equals(BrowserPage.field(n, BrowserPage.F_NAME)) || name.equals(BrowserPage.field(n, 2)))) {
                return n;
            }
        }
        throw new AssertionError("no field " + name);
    }

    static javax.microedition.lcdui.Displayable current() {
        return WebClient.app.display.getCurrent();
    }

    /** Waits for the shown screen to be of this class. */
    static <T> T shown(Class<T> c) throws InterruptedException {
        waitFor(() -> c.isInstance(current()), 5000);
        return c.cast(current());
    }

    /** Runs the command with this label (or List.SELECT_COMMAND for null) of a screen, as its soft key does. */
    static void press(javax.microedition.lcdui.Displayable d, String label) throws Exception {
        // The listener getter is not public in the emulator, hence reflection; calling
        // commandAction directly bypasses the soft keys.
        java.lang.reflect.Method l = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        l.setAccessible(true);
        // A null label matches no command and so gives SELECT_COMMAND, as does a label the screen
        // lacks.
        javax.microedition.lcdui.Command c = command(d, label);
        ((javax.microedition.lcdui.CommandListener) l.invoke(d)).commandAction(
                c != null ? c : javax.microedition.lcdui.List.SELECT_COMMAND, d);
    }

    /** The command with this label that a screen shows, or null. */
    static javax.microedition.lcdui.Command command(javax.microedition.lcdui.Displayable d, String label) {
        try {
            java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object o : (java.util.Vector<?>) m.invoke(d)) {
                if (((javax.microedition.lcdui.Command) o).getLabel().equals(label)) {
                    return (javax.microedition.lcdui.Command) o;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The strings the page draws on the screen. */
    static java.util.List<String> drawn(BrowserPage page) {
        return drawn(g -> page.paint(new Painter(g), 0, 0, Browser.screenWidth, Browser.screenHeight));
    }

    /** The strings a paint draws on a screen-sized image. */
    static java.util.List<String> drawn(java.util.function.Consumer<javax.microedition.lcdui.Graphics> paint) {
        org.microemu.device.j2se.J2SEMutableImage img =
                new org.microemu.device.j2se.J2SEMutableImage(Browser.screenWidth, Browser.screenHeight);
        java.util.List<String> out = new java.util.ArrayList<String>();
        java.awt.Graphics awt = img.getImage().getGraphics();
        awt.setClip(0, 0, img.getWidth(), img.getHeight());
        // Only drawString is recorded; text drawn any other way does not appear in the list.
        paint.accept(new org.microemu.device.j2se.J2SEDisplayGraphics((java.awt.Graphics2D) awt, img) {
            public void drawString(String s, int x, int y, int anchor) {
                out.add(s);
            }
        });
        return out;
    }

    private static void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        // Only the very first request is recorded.
        if (firstServed == null) {
            firstServed = path;
        }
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
            // Records each page path served, so tests can check whether a page was fetched.
            served.add(path);
            type = (String) pages.get(path)[0];
            body = (byte[]) pages.get(path)[1];
        } else {
            status = 404;
            body = "<html><body>Not found</body></html>".getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpExchange reads a length of 0 as chunked, so an empty page is sent chunked.
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end, which ends the loop; the buffer is never empty, so 0 does
        // not occur.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
