import java.util.Vector;

// The bookmarks: the entries and the handler of the bookmarks page.
public final class Hints extends Session {

    // MenuItem rows: text = title, data = URL, group -1.
    public static Vector entries = new Vector();

    public Hints(BrowserPage page) {
        this.store = page;
    }

    // The entry of the selected row on the bookmarks page, or null.
    public MenuItem selectedItem() {
        Object n = store == null ? null : store.currentData();
        if (!(n instanceof byte[]) || ((byte[]) n)[0] != 57) {
            return null;
        }
        int k = LayoutBox.findAttribute((byte[]) n, TabGroup.prefixBytes, 0);
        Object[] row = (Object[]) store.frames.elementAt(k);
        return entries.contains(row[3]) ? (MenuItem) row[3] : null;
    }

    // The bookmarks page: one row per entry (children 0..n-1 of the page), then a line break, the
    // trailing fixed row the menu rules count (ItemMenu.checkStateA); row `select` is selected.
    static BrowserPage buildPage(int select) {
        BrowserPage p = BrowserPage.create();
        p.setState(1);
        p.setUrl("ext:bookmarks");
        p.loadDefault();
        p.prepare();
        p.setTitle(WebClient.messages[21]);
        int w = Browser.screenWidth - (p.margin << 1);
        int h = Util.lineHeight(Browser.defaultFont) + 4;
        for (int i = 0; i < entries.size(); i++) {
            MenuItem e = (MenuItem) entries.elementAt(i);
            TabGroup.appendItem(p, 57, w, h, new Object[] {e.text, e.data, new byte[] {2, 0}, e});
        }
        if (entries.size() == 0) {
            p.appendText(WebClient.messages[22].toCharArray());
        }
        p.newLine();
        p.finish();
        if (select > 0 && select < entries.size()) {
            p.selectedNode = p.root;
            p.selectedIndex = select;
        }
        p.handler = new Hints(p);
        return p;
    }

    // FIRE on a row opens it.
    public void handleEvent(int key, int[] value) {
        if (key == 8) {
            handleKey((byte) 8);
        }
    }

    // Bookmark menu (mode -120): 8 open, 9 delete, 2 move up, 3 move down.
    public void handleKey(byte code) {
        MenuItem c = selectedItem();
        if (c == null) {
            return;
        }
        Browser b = Browser.getInstance();
        int i = entries.indexOf(c);
        switch (code) {
            case 8:
                b.requestUrl(c.data);
                return;
            case 9:
                remove(i);
                i = Math.min(i, entries.size() - 1);
                break;
            case 2:
                i = move(i, i - 1);
                break;
            case 3:
                i = move(i, i + 1);
                break;
            default:
                return;
        }
        b.getActiveTab().replacePage(buildPage(i));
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
