import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Bookmarks: main-menu code 31 adds the page, the bookmarks page (handler Hints) and its mode -120 menu. */
public class BookmarkTest {
    Vector saved;

    @Before
    public void clear() throws Exception {
        Emu.start();
        saved = (Vector) Hints.entries.clone();
        Hints.entries.removeAllElements();
        Emu.open("index.html");
    }

    @After
    public void restore() {
        Hints.entries = saved;
        Settings.save();
        if (Emu.tab().activeMenu() != null) {
            Emu.tab().activeMenu().close();
        }
        Emu.browser().reset();
    }

    // keys as the phone sends them: soft keys -6/-7, digits, game actions
    static void keys(int... keys) {
        for (int k : keys) {
            Emu.browser().onKeyPressed(k);
            Emu.browser().onKeyReleased(k);
        }
    }

    static String titles(BrowserPage p) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p.frames.size(); i++) {
            b.append(i > 0 ? "," : "").append(((Object[]) p.frames.elementAt(i))[0]);
        }
        return b.toString();
    }

    // the enabled flags of the menu's rows, as the rules set them when it opened
    static String enabled(ItemMenu m) throws Exception {
        Field f = ItemMenu.class.getDeclaredField("root");
        f.setAccessible(true);
        MenuItem first = ((MenuItem) f.get(m)).firstChild;
        StringBuilder b = new StringBuilder();
        MenuItem i = first;
        do {
            b.append(i.enabled ? '+' : '-');
            i = i.next;
        } while (i != first);
        return b.toString();
    }

    @Test
    public void addTwoPagesAndOpenOneFromTheBookmarksPage() throws Exception {
        Emu.page("bm/a.html", "text/html", "<html><head><title>Alpha</title></head><body><p>A</p></body></html>");
        Emu.page("bm/b.html", "text/html", "<html><head><title>Beta</title></head><body><p>B</p></body></html>");
        Emu.open("bm/a.html");
        keys(-6, '6', '2'); // Options > Bookmarks > Add bookmark
        Emu.open("bm/b.html");
        keys(-6, '6', '2');
        keys(-6, '6', '1'); // Options > Bookmarks > Show bookmarks
        BrowserPage p = Emu.tab().getCurrentPage();
        assertTrue(p.handler instanceof Hints);
        assertEquals("Alpha,Beta", titles(p));
        keys(Canvas.DOWN, Canvas.FIRE);
        Emu.waitFor(() -> !Emu.tab().isBusy() && (Emu.base + "bm/b.html").equals(Emu.tab().getCurrentPage().url), 10000);
    }

    @Test
    public void deleteAndMoveWithTheMenuAndKeepTheListOverARestart() throws Exception {
        String u = Emu.base + "index.html";
        Hints.add("A", u);
        Hints.add("B", Emu.base + "b.html");
        Hints.add("C", u); // the same address as A: the rows, not the addresses, name the entry
        keys(-6, '6', '1', Canvas.DOWN);
        ItemMenu m = Emu.browser().bookmarkMenu;
        keys(-6);
        assertEquals("++++", enabled(m)); // open, move up, move down, delete
        keys('4');
        assertEquals("A,C", titles(Emu.tab().getCurrentPage()));
        keys(-6); // C, the row after the deleted one, is selected
        assertEquals("++-+", enabled(m)); // the last row cannot move down
        keys('2');
        assertEquals("C,A", titles(Emu.tab().getCurrentPage()));
        keys(-6);
        assertEquals("+-++", enabled(m)); // the first row cannot move up
        keys('2'); // greyed: nothing happens, the menu stays
        assertEquals(1, m.active);
        keys('3');
        assertEquals("A,C", titles(Emu.tab().getCurrentPage()));
        Settings.load();
        assertEquals("A,C", titles(Hints.buildPage(0)));
    }

    @Test
    public void anEmptyListSaysSoAndItsMenuOffersNothing() throws Exception {
        keys(-6, '6', '1');
        BrowserPage p = Emu.tab().getCurrentPage();
        assertEquals(WebClient.messages[22], new String((char[]) p.textChunks.elementAt(0)));
        keys(-6);
        assertEquals("----", enabled(Emu.browser().bookmarkMenu));
    }
}
