import static org.junit.Assert.*;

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
        // Copied before clearing so restore() can put the previous list back.
        saved = (Vector) Hints.entries.clone();
        Hints.entries.removeAllElements();
        Emu.open("index.html");
    }

    @After
    public void restore() {
        Hints.entries = saved;
        // Saved again because the test's adds and Settings.load changed the stored list.
        Settings.save();
        if (Emu.tab().activeMenu() != null) {
            Emu.tab().activeMenu().close();
        }
        Emu.browser().reset();
    }

    @Test
    public void addTwoPagesAndOpenOneFromTheBookmarksPage() throws Exception {
        Emu.open("bm/a.html", "<html><head><title>Alpha</title></head><body><p>A</p></body></html>");
        // -6 opens the Options menu, as the key comments here spell out.
        Emu.keys(-6, '6', '2'); // Options > Bookmarks > Add bookmark
        Emu.open("bm/b.html", "<html><head><title>Beta</title></head><body><p>B</p></body></html>");
        Emu.keys(-6, '6', '2');
        Emu.keys(-6, '6', '1'); // Options > Bookmarks > Show bookmarks
        BrowserPage p = Emu.tab().getCurrentPage();
        assertTrue(p.handler instanceof Hints);
        assertEquals("Alpha,Beta", Emu.titles(p));
        Emu.keys(Canvas.DOWN, Canvas.FIRE);
        Emu.waitUrl("bm/b.html");
    }

    @Test
    public void deleteAndMoveWithTheMenuAndKeepTheListOverARestart() throws Exception {
        String u = Emu.base + "index.html";
        Hints.add("A", u);
        Hints.add("B", Emu.base + "b.html");
        // Duplicate addresses are allowed.
        Hints.add("C", u); // the same address as A: the rows, not the addresses, name the entry
        Emu.keys(-6, '6', '1', Canvas.DOWN);
        ItemMenu m = Emu.browser().bookmarkMenu;
        Emu.keys(-6);
        // One sign per entry in menu order: '+' enabled, '-' greyed.
        assertEquals("++++", Emu.enabled(m)); // open, move up, move down, delete
        // Deletes B, the row selected by DOWN.
        Emu.keys('4');
        assertEquals("A,C", Emu.titles(Emu.tab().getCurrentPage()));
        Emu.keys(-6); // C, the row after the deleted one, is selected
        assertEquals("++-+", Emu.enabled(m)); // the last row cannot move down
        Emu.keys('2');
        assertEquals("C,A", Emu.titles(Emu.tab().getCurrentPage()));
        Emu.keys(-6);
        assertEquals("+-++", Emu.enabled(m)); // the first row cannot move up
        Emu.keys('2'); // greyed: nothing happens, the menu stays
        // The menu is still open after a greyed entry is chosen.
        assertEquals(1, m.active);
        Emu.keys('3');
        assertEquals("A,C", Emu.titles(Emu.tab().getCurrentPage()));
        // Reloading from storage proves the new order was saved, not only shown.
        Settings.load();
        assertEquals("A,C", Emu.titles(Hints.buildPage(0)));
    }

    @Test
    public void anEmptyListSaysSoAndItsMenuOffersNothing() throws Exception {
        Emu.keys(-6, '6', '1');
        BrowserPage p = Emu.tab().getCurrentPage();
        assertEquals(WebClient.messages[22], new String((char[]) p.textChunks.elementAt(0)));
        Emu.keys(-6);
        assertEquals("----", Emu.enabled(Emu.browser().bookmarkMenu));
    }
}
