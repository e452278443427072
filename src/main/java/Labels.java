import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads and saved files: the download of one response into downloadDir (a StreamTask run by
 * the loader or on TaskThreads), the state the download menu reads, opening a local file in the
 * browser, and the store of WML script mode.
 */
public final class Labels extends Session implements StreamTask {

    // Folders in FileBrowser form ("/root/dir/"); Settings persists them.
    static String downloadDir = firstRoot();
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
    private ResourceLoader loader;

    public Labels(Browser b) {
        super(b, b.getActiveTab());
    }

    // The first root of the device, e.g. "/c/"; "/root1/" when none is listed.
    private static String firstRoot() {
        try {
            String[] roots = FileBase.open(null, -1).listRoots();
            if (roots.length > 0) {
                String r = roots[0];
                return "/" + (r.endsWith("/") ? r : r + "/");
            }
        } catch (Throwable e) {
        }
        return "/root1/";
    }

    /**
     * Shows a local file (a saved page, a page or an image) through the loader of the session's
     * window; the session stays in the window's history.
     */
    public void open(String fullPath, Session from) {
        TabGroup t = from != null && from.page != null ? from.page : app.getActiveTab();
        t.animation.open(new ResourceRequest("file://" + fullPath));
    }

    /**
     * WML script mode: stores the element's text under its name in the context.
     */
    static void evaluate(String entry, String text, ScriptContext ctx) {
        if (ctx != null && entry != null) {
            ctx.put(entry, text);
        }
    }

    /**
     * Takes over a response the loader has opened; process() then saves it, reporting progress
     * to the loader's screen.
     */
    void take(String url, HttpConnection c, InputStream s, long length, ResourceLoader loader) {
        this.url = url;
        this.conn = c;
        this.in = s;
        this.length = length;
        this.loader = loader;
        state = 0;
    }

    /** Opens the download's address again (GET). */
    public void connect() {
        try {
            state = -1;
            stop = false;
            conn = (HttpConnection) Connector.open(url);
            if (conn.getResponseCode() >= 400) {
                throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());
            }
            length = conn.getLength();
            in = conn.openInputStream();
            state = 0;
        } catch (Throwable e) {
            fail(e);
        }
    }

    /** Streams the response into downloadDir + the last segment of the address. */
    public void process() {
        try {
            if (in == null) {
                connect();
                if (in == null) {
                    return;
                }
            }
            state = 1;
            path = downloadDir + fileName(url);
            file = (FileAccess) FileBase.open(path, Connector.READ_WRITE);
            if (file.exists()) {
                file.delete();
            }
            file.create();
            if (length > 0 && file.availableSize() < length) {
                throw new IOException("not enough space");
            }
            out = file.openOutputStreamAt(0);
            byte[] b = new byte[4096];
            long done = 0;
            int n;
            while (!stop && (n = in.read(b, 0, b.length)) != -1) {
                out.write(b, 0, n);
                done += n;
                if (loader != null && length > 0) {
                    loader.progress(20 + (int) (done * 79 / length));
                }
            }
            if (stop) {
                throw new IOException("stopped");
            }
            out.close();
            out = null;
            state = 2;
            close();
            Browser.getInstance().showMessage("Saved " + path);
        } catch (Throwable e) {
            fail(e);
        }
    }

    private void fail(Throwable e) {
        boolean stopped = stop;
        abort();
        if (!stopped) {
            String m = e.getMessage();
            Browser.getInstance().showError("Download failed: " + (m != null ? m : e.toString()));
        }
    }

    /** Stops the download and deletes the partial file. */
    public void abort() {
        stop = true;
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
        close();
    }

    private void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Throwable e) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Throwable e) {
        }
        try {
            if (file != null) {
                file.close();
            }
        } catch (Throwable e) {
        }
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
        p = p.toLowerCase();
        String[] ext = { ".html", ".htm", ".xhtml", ".uhtml", ".wml", ".txt", ".png", ".jpg", ".jpeg", ".gif", ".bmp" };
        for (int i = 0; i < ext.length; i++) {
            if (p.endsWith(ext[i])) {
                return true;
            }
        }
        return false;
    }
}
