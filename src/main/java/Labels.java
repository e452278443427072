import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads and saved files: the download of one response into downloadDir (a StreamTask run on
 * TaskThreads, shown in a window of its own whose handler it is), the state the download menu
 * reads, opening a local file in the browser, and the store of WML script mode.
 */
public final class Labels extends Session implements StreamTask {

    // Folders in FileBrowser form ("/root/dir/"); Settings persists them.
    static String downloadDir = firstRoot();
    /**
     * Declared after downloadDir so it starts with the root firstRoot() found. Placed before it,
     * it would start null.
     */
    static String cacheDir = downloadDir;

    private String url;
    private String path;
    // -2 nothing to download, -1 not connected, 0 connected, 1 saving, 2 saved, 3 failed or stopped
    private byte state = -2;
    private boolean stop;
    private HttpConnection conn;
    private InputStream in;
    private OutputStream out;
    private FileAccess file;
    private long length = -1;
    private long done;
    // what went wrong, for the status page; when the status page was last shown
    private String note;
    private long shownAt;

    public Labels(Browser b) {
        super(b, b.getActiveTab());
    }

    // The first root of the device, e.g. "/c/"; "/root1/" when none is listed.
    private static String firstRoot() {
        try {
            String[] roots = FileBase.open(null, -1).listRoots();
            if (roots.length > 0) {
                String r = roots[0];
                // A root may or may not end in '/'; "c/" and "c" both give "/c/".
                return "/" + (r.endsWith("/") ? r : r + "/");
            }
        } catch (Throwable e) {
        }
        // Reached when the root list is empty and on any Throwable while listing.
        return "/root1/";
    }

    /**
     * Shows a local file (a saved page, a page or an image) in the web window the session's
     * window was opened from; the session stays open in its own window.
     */
    public void open(String fullPath, Session from) {
        // The from session is not used. The file opens through the web window's loader, not in
        // this session's window.
        app.webWindow().loader.open(new ResourceRequest("file://" + fullPath));
    }

    /**
     * WML script mode: stores the element's text under its name in the context.
     */
    static void evaluate(String entry, String text, ScriptContext ctx) {
        // Nothing is stored without both a context and a name.
        if (ctx != null && entry != null) {
            ctx.put(entry, text);
        }
    }

    /** Takes over a response the loader has opened; start() then saves it. */
    void take(String url, HttpConnection c, InputStream s, long length) {
        this.url = url;
        this.conn = c;
        this.in = s;
        this.length = length;
        // 0 means connected; process() moves it to 1 as soon as it runs.
        state = 0;
    }

    /**
     * Shows the download in a window of its own, whose options are the download menu (-122), and
     * saves it on a TaskThread; the window's page shows the progress.
     */
    void start() {
        layout = new ItemMenu(2, -122, app);
        layout.appendItem(WebClient.commandLabels[1], (byte) 11, null);
        layout.appendItem(WebClient.fileManagerText[3], (byte) 34, null);
        // Must be set before showStatus() and ended(), which replace the page of this window.
        page = app.openDownload(this);
        showStatus();
        new TaskThread(1, this).start();
    }

    /** Keys of the download window: the left soft key opens the menu, the right one closes the window. */
    public void handleEvent(int key, int[] params) {
        // While a menu is open it takes every key, soft keys included.
        ItemMenu m = page.activeMenu();
        if (m != null) {
            m.handleKey(key);
        } else if (key == -6) {
            layout.show(page);
        } else if (key == -7) {
            page.dispose();
        } else {
            // scrolling only: the browser's shortcut keys would load pages into this window
            page.getCurrentPage().handleKey(key);
        }
        page.requestRepaint();
    }

    /**
     * The download menu: 11 cancels while it runs (the partial file goes), 34 opens the saved
     * file.
     */
    public void handleKey(byte code) {
        if (code == 11) {
            new TaskThread(2, this).start();
        } else if (code == 34) {
            open(path, this);
        }
    }

    // The window's page: the address, the file and how far the download is.
    private void showStatus() {
        // process() redraws only once 300 ms have passed since this time.
        shownAt = System.currentTimeMillis();
        String s;
        if (state == 1) {
            // length is -1 or 0 when no size is known; then only the bytes so far are shown.
            s = "Saving " + Util.formatSize(done) + (length > 0 ? "/" + Util.formatSize(length) : "");
        } else if (state == 2) {
            s = "Saved " + Util.formatSize(done);
        } else if (state == 3) {
            // note is set only by fail(). A user cancel leaves it null, so "Cancelled" shows.
            s = note != null ? note : "Cancelled";
        } else {
            s = "Connecting";
        }
        BrowserPage p = new BrowserPage();
        p.setUrl("ext:download");
        p.setTitle(fileName(url));
        p.appendText(url.toCharArray());
        p.newLine();
        if (path != null) {
            p.appendText(path.toCharArray());
            p.newLine();
        }
        p.appendText(s.toCharArray());
        p.finish();
        p.reflow(true, -1);
        page.replacePage(p);
    }

    /** The loader has connected already and hands the response over in take(). */
    public void connect() {
    }

    /** Streams the response into downloadDir + the last segment of the address. */
    public void process() {
        try {
            state = 1;
            // Set first, so the status page names the target file even when a later step fails.
            path = downloadDir + fileName(url);
            file = (FileAccess) FileBase.open(path, Connector.READ_WRITE);
            // A file of the same name is replaced.
            if (file.exists()) {
                file.delete();
            }
            file.create();
            long free = file.availableSize();
            // A negative free size or an unknown length skips the check. The throw leads to
            // fail(), which deletes the empty file just created.
            if (length > 0 && free >= 0 && free < length) {
                throw new IOException("not enough space");
            }
            out = file.openOutputStreamAt(0);
            showStatus();
            byte[] b = new byte[4096];
            done = 0;
            int n;
            // stop is checked only between reads. A read that blocks ends when abort() closes the
            // stream.
            while (!stop && (n = in.read(b, 0, b.length)) != -1) {
                out.write(b, 0, n);
                done += n;
                if (System.currentTimeMillis() - shownAt > 300) {
                    showStatus();
                }
            }
            // stop is set by abort(), so fail() then does nothing more.
            if (stop) {
                throw new IOException("stopped");
            }
            // A short body can only be detected when the length is known. Without one, any end of
            // stream counts as complete.
            if (length > 0 && done < length) {
                throw new IOException("connection lost");
            }
            // Closed and nulled before state 2, so a later abort() neither closes it again nor
            // deletes the saved file.
            out.close();
            out = null;
            state = 2;
            close();
            ended();
            Browser.getInstance().showMessage("Saved " + path);
        } catch (Throwable e) {
            fail(e);
        }
    }

    // A cancel has run abort() already; anything else ends the download with its error.
    private void fail(Throwable e) {
        // With stop set, the error came from a cancel whose abort() has already cleaned up, so no
        // second message shows.
        if (!stop) {
            String m = e.getMessage();
            note = "Download failed: " + (m != null ? m : e.toString());
            abort();
            Browser.getInstance().showError(note);
        }
    }

    /** Stops the download and deletes the partial file. */
    public void abort() {
        stop = true;
        // A saved file (state 2) is kept; every earlier state counts as partial.
        boolean partial = state != 2;
        if (partial) {
            state = 3;
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (Throwable e) {
        }
        out = null;
        try {
            if (partial && file != null && file.exists()) {
                file.delete();
            }
        } catch (Throwable e) {
        }
        // layout is set only by start(), which also opens the window that ended() redraws.
        if (partial && layout != null) {
            ended();
        }
        // last: a read that blocks holds the stream until data or the end arrives
        close();
    }

    // The download is over: the status page says how, and the menu keeps only Open.
    private void ended() {
        ItemMenu m = new ItemMenu(1, -122, app);
        m.appendItem(WebClient.fileManagerText[3], (byte) 34, null);
        layout = m;
        // The menu that offered cancel (11) is replaced by one with Open (34) alone.
        page.overlay = m;
        showStatus();
    }

    /**
     * Shared by a finished save and abort(). The fields are nulled, so a second call gets none of
     * them again.
     */
    private void close() {
        ResourceLoader.closeQuietly(conn, in, file);
        in = null;
        conn = null;
        file = null;
    }

    // Last path segment of the address without query; "download" when empty.
    private static String fileName(String url) {
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        String name = url.substring(url.lastIndexOf('/', end - 1) + 1, end);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Separators, ':', '%' and control characters become '_', so the name is a single
            // segment under downloadDir.
            b.append(c == '/' || c == '\\' || c == ':' || c == '%' || c < ' ' ? '_' : c);
        }
        return b.length() == 0 ? "download" : b.toString();
    }

    byte getState() {
        return state;
    }

    String getPath() {
        return path;
    }

    /**
     * Whether the browser can show the file at path (the saved file when path is null): pages,
     * text and images.
     */
    boolean isAllowed(String p) {
        if (p == null) {
            p = path;
        }
        if (p == null) {
            return false;
        }
        // Any type under application/ counts as not viewable; every other type counts as viewable.
        return !ResourceLoader.typeOf(p).startsWith("application/");
    }
}
