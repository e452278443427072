import java.util.Vector;

// The bookmarks: the entries and the handler of the bookmarks page.
public final class Hints extends Session {

    // MenuItem rows: text = title, data = URL, group -1.
    public static Vector entries = new Vector();

    public Hints(BrowserPage page) {
        this.store = page;
    }

    // The entry of the selected link on the bookmarks page, or null.
    public MenuItem selectedItem() {
        if (store == null) {
            return null;
        }
        String url = store.selectedLink();
        if (url == null) {
            return null;
        }
        for (int i = 0; i < entries.size(); i++) {
            MenuItem e = (MenuItem) entries.elementAt(i);
            if (url.equals(e.data)) {
                return e;
            }
        }
        return null;
    }

    // Appends an entry without saving (Settings.load uses it).
    static MenuItem append(String title, String url) {
        MenuItem e = new MenuItem();
        e.text = (title == null || title.length() == 0) ? url : title;
        e.data = url;
        entries.addElement(e);
        return e;
    }

    public static MenuItem add(String title, String url) {
        MenuItem e = append(title, url);
        Settings.save();
        return e;
    }

    public static void remove(int index) {
        if (index >= 0 && index < entries.size()) {
            entries.removeElementAt(index);
            Settings.save();
        }
    }

    // Moves an entry to position `to` (clamped); returns its new index.
    public static int move(int from, int to) {
        if (from < 0 || from >= entries.size()) {
            return from;
        }
        if (to < 0) {
            to = 0;
        } else if (to >= entries.size()) {
            to = entries.size() - 1;
        }
        if (to != from) {
            Object e = entries.elementAt(from);
            entries.removeElementAt(from);
            entries.insertElementAt(e, to);
            Settings.save();
        }
        return to;
    }
}
