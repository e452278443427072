import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * File access as FileBrowser uses it; FileAccess implements it on JSR-75, so only that class
 * names the optional API. Paths are "/"-rooted ("/E:/dir/file").
 */
public abstract class FileBase {

    /**
     * Opens "file://" + path in the given Connector mode; a null path gives an object with no
     * connection, good only for listRoots().
     */
    public static FileBase open(String path, int mode) throws IOException {
        if (path == null) {
            return new FileAccess();
        }
        return new FileAccess("file://" + path, mode);
    }

    /**
     * The elements in order as Strings; an empty enumeration gives an empty array, never null.
     */
    protected static String[] toStringArray(Enumeration e) {
        // The count is unknown until the enumeration ends, so elements are collected first and
        // copied once.
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            // Every element must be non-null, since toString() is called on each.
            v.addElement(e.nextElement().toString());
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    public abstract boolean isClosed();

    public abstract String[] list() throws IOException;

    public abstract String[] listRoots();

    public abstract boolean exists();

    public abstract long fileSize() throws IOException;

    // Size of a folder with its subfolders.
    public abstract long directorySize() throws IOException;

    public abstract InputStream openInputStream() throws IOException;

    public abstract OutputStream openOutputStream() throws IOException;

    public abstract void close() throws IOException;

    public abstract void delete() throws IOException;

    public abstract void create() throws IOException;

    public abstract boolean isDirectory();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean isHidden();

    public abstract long lastModified();

    // A bare new name, not a path.
    public abstract void rename(String name) throws IOException;
}
