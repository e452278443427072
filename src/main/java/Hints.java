import java.util.Vector;

import javax.microedition.lcdui.Canvas;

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
        // Only byte[] nodes of kind 57 are bookmark rows (buildPage appends them so); any other
        // selection gives null.
        if (!(n instanceof byte[]) || ((byte[]) n)[0] != 57) {
            return null;
        }
        int k = LayoutBox.findAttribute((byte[]) n, TabGroup.fileRowTable, 0);
        // A row holds {title, URL, flags, entry}, so index 3 is the MenuItem.
        Object[] row = (Object[]) store.frames.elementAt(k);
        // A row whose entry is no longer in the list gives null, so no key acts on it.
        return entries.contains(row[3]) ? (MenuItem) row[3] : null;
    }

    // The bookmarks page: one row per entry (children 0..n-1 of the page), then a line break, the
    // trailing fixed row the menu rules count (ItemMenu.checkBookmarkItem); row `select` is selected.
    static BrowserPage buildPage(int select) {
        BrowserPage p = new BrowserPage();
        p.setUrl("ext:bookmarks");
        p.setTitle(WebClient.messages[21]);
        // A row spans the screen less the page margin on both sides.
        int w = Browser.screenWidth - (p.margin << 1);
        // A row is one line of the default font plus 4 pixels.
        int h = Util.fontHeight(Browser.defaultFont) + 4;
        for (int i = 0; i < entries.size(); i++) {
            MenuItem e = (MenuItem) entries.elementAt(i);
            TabGroup.appendItem(p, 57, w, h, new Object[] {e.text, e.data, new byte[] {2, 0}, e});
        }
        if (entries.size() == 0) {
            p.appendText(WebClient.messages[22].toCharArray());
        }
        p.newLine();
        p.finish();
        // Index 0 keeps the default selection; -1 (the list was emptied) or an index past the end
        // is ignored.
        if (select > 0 && select < entries.size()) {
            p.selectedNode = p.root;
            p.selectedIndex = select;
        }
        p.handler = new Hints(p);
        return p;
    }

    // FIRE on a row opens it.
    public void handleEvent(int key, int[] value) {
        if (key == Canvas.FIRE) {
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
                // Opening leaves the page as it is, so it returns before the rebuild.
                b.requestUrl(c.data);
                return;
            case 9:
                entries.removeElementAt(i);
                Settings.save();
                // After the last row is deleted, the new last row is selected; this is -1 when the
                // list is empty.
                i = Math.min(i, entries.size() - 1);
                break;
            case 2:
            case 3: {
                int to = code == 2 ? i - 1 : i + 1;
                // Moving the first row up or the last row down changes nothing, but the page is
                // still rebuilt.
                if (to >= 0 && to < entries.size()) {
                    entries.removeElementAt(i);
                    entries.insertElementAt(c, to);
                    Settings.save();
                    i = to;
                }
                break;
            }
            default:
                return;
        }
        b.getActiveTab().replacePage(buildPage(i));
    }

    // Appends an entry without saving (Settings.load uses it).
    static void append(String title, String url) {
        MenuItem e = new MenuItem();
        // A blank title shows the URL instead.
        e.text = Util.isEmpty(title) ? url : title;
        e.data = url;
        entries.addElement(e);
    }

    public static void add(String title, String url) {
        append(title, url);
        // Every add saves; loading uses append so it does not save once per entry.
        Settings.save();
    }
}
