/*
 * Tests of the options menu, main-menu action codes, the functions and text menus, shortcut key
 * bindings, loading screens and long presses. @Before serves a link page, its target and a page of
 * 30 links, clears leftovers with leave, and registers /slow.html once per run. leave, also run
 * after each test, closes every window but the first and any open menu, reinitialises the key
 * binding rows, saves settings, empties the clipboard and resets the browser. Tests drive the
 * browser with runAction codes, key codes and pointer presses, and read menu rows through
 * Emu.enabled as strings of + and -, one per row. screen paints the browser on the UI thread so
 * that count can check the colours drawn.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The options menu, main-menu actions, functions and text menus, shortcut keys, loading screens, long press. */
public class MenuTest {

    @Before
    public void pages() throws Exception {
        Emu.start();
        Emu.page("menu1.html", "text/html", "<html><body><p><a href=\"menu2.html\">Two</a></p></body></html>");
        Emu.page("menu2.html", "text/html", "<html><body><p>Two</p></body></html>");
        StringBuilder b = new StringBuilder("<html><body>");
        for (int i = 0; i < 30; i++) {
            b.append("<p><a href=\"menu2.html?").append(i).append("\">Link ").append(i).append("</a></p>");
        }
        Emu.page("menu3.html", "text/html", b.append("</body></html>").toString());
        // Cleaning up before each test as well as after means a test starts from one window with
        // no menu open.
        leave();
        // The static flag keeps /slow.html from being registered twice; HttpServer.createContext
        // rejects a path that already has a context.
        if (!slow) {
            slow = true;
            // a page that takes 1.5 s, so the loading screens can be seen at work
            Emu.server.createContext("/slow.html", ex -> {
                byte[] body = "<html><body><p>Slow</p></body></html>".getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/html");
                ex.sendResponseHeaders(200, body.length);
                // Content-Length announces the full body but only 10 bytes are sent before the 1.5
                // s pause, so the client is held in the middle of reading.
                ex.getResponseBody().write(body, 0, 10);
                ex.getResponseBody().flush();
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
                ex.getResponseBody().write(body, 10, body.length - 10);
                ex.close();
            });
        }
    }

    static boolean slow;

    @After
    public void leave() {
        Browser b = Emu.browser();
        // Windows are closed from the top of pageStack until only the first is left.
        while (b.pageStack.size() > 1) {
            b.closeWindow((TabGroup) b.pageStack.lastElement());
        }
        if (Emu.tab().activeMenu() != null) {
            Emu.tab().activeMenu().close();
        }
        // Reinitialising the binding rows and saving keeps one test's shortcut changes out of the
        // next test.
        KeyBindingCanvas.initItems();
        Settings.save();
        b.clipboard = "";
        b.reset();
    }

    static Browser b() {
        return Emu.browser();
    }

    /** The link of menu1 opened in a window of its own (main-menu code 28): a history of one page. */
    static BrowserPage fresh() throws Exception {
        BrowserPage p = Emu.open("menu1.html");
        // DOWN is pressed until a link is selected, because action 28 needs one.
        while (p.selectedLink() == null) {
            p.handleKey(Canvas.DOWN);
        }
        b().runAction((byte) 28);
        Emu.waitFor(() -> b().pageStack.size() == 2 && !Emu.tab().isBusy()
                && (Emu.base + "menu2.html").equals(Emu.tab().getCurrentPage().url), 10000);
        // The new window records the first window as its opener.
        assertSame(b().pageStack.elementAt(0), Emu.tab().opener);
        return Emu.tab().getCurrentPage();
    }

    /** The browser screen as the phone shows it, painted on the UI thread. */
    static Image screen() throws Exception {
        Image img = Image.createImage(b().getWidth(), b().getHeight());
        // The one-element array lets the lambda set a flag that the test thread polls for up to 5
        // s.
        boolean[] done = {false};
        WebClient.app.display.callSerially(() -> {
            b().paint(img.getGraphics());
            done[0] = true;
        });
        Emu.waitFor(() -> done[0], 5000);
        return img;
    }

    static int count(Image img, int rgb) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int n = 0;
        for (int p : px) {
            // The alpha byte is masked off so only RGB is compared.
            n += (p & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void optionsMenuMovesOpensChoosesAndGreysWithKeyCaps() throws Exception {
        BrowserPage two = fresh();
        // Key code -6 opens the main menu, which becomes the tab's active menu.
        Emu.keys(-6);
        ItemMenu m = Emu.tab().activeMenu();
        assertSame(b().mainMenu, m);
        // While the menu is open, the right soft key carries the default command; once the menu
        // closes it is backCommand again.
        assertSame(b().defaultCommand, Emu.tab().getRightCommand());
        // Back and forward, the third and fourth rows, are greyed because this window's history
        // holds one page.
        assertEquals("++--", Emu.enabled(m).substring(0, 4));
        Image shot = screen();
        // colors[44] is used for key caps and colors[50] for greyed ones.
        assertTrue("key caps", count(shot, Settings.colors[44]) > 0);
        assertTrue("greyed key caps of back and forward", count(shot, Settings.colors[50]) > 0);
        // DOWN skips the greyed rows: go to address, home page, then reload; FIRE reloads
        Emu.keys(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        Emu.waitFor(() -> Emu.tab().getCurrentPage() != two && !Emu.tab().isBusy(), 10000);
        assertNull(Emu.tab().activeMenu());
        // '7' opens the windows submenu, where '4' (open link in new window) is greyed: no link here; '*' goes up
        TabGroup w2 = Emu.tab();
        Emu.keys(-6, '7');
        screen();
        MenuItem next = Emu.row(m, 6).firstChild;
        // The opened submenu must lie fully within the screen width.
        assertTrue("submenu on screen", next.left >= 0 && next.left + next.width <= Browser.screenWidth);
        // The greyed '4' does nothing and '*' goes up a level, so a menu is still open.
        Emu.keys('4', '*');
        assertNotNull(Emu.tab().activeMenu());
        Emu.keys('#', Canvas.LEFT);
        assertNotNull(Emu.tab().activeMenu());
        // One LEFT after '#' leaves a menu open, and a second LEFT closes it; through all this the
        // window and the window count stay the same.
        Emu.keys(Canvas.LEFT);
        assertNull(Emu.tab().activeMenu());
        assertSame(w2, Emu.tab());
        assertEquals(2, b().pageStack.size());
        // the pointer chooses the row it hits (reload, row 4) and a tap outside closes
        BrowserPage before = Emu.tab().getCurrentPage();
        Emu.keys(-6);
        screen();
        MenuItem reload = Emu.row(m, 4);
        // The offsets 5 and 3 put the press inside the reload row.
        b().pointerPressed(reload.left + 5, reload.top + 3);
        Emu.waitFor(() -> Emu.tab().getCurrentPage() != before && !Emu.tab().isBusy(), 10000);
        Emu.keys(-6);
        screen();
        // A press near the top-right corner lies outside the menu and closes it.
        b().pointerPressed(b().getWidth() - 2, 2);
        assertNull(Emu.tab().activeMenu());
        assertSame(b().backCommand, Emu.tab().getRightCommand());
    }

    @Test
    public void mainMenuActionsRunHistoryWindowsAddressAndScreens() throws Exception {
        BrowserPage two = fresh();
        TabGroup w2 = Emu.tab();
        BrowserPage three = Emu.open("menu3.html");
        // Action 12 goes back to two, 11 goes forward to three, 21 and 22 switch away and back,
        // and 24 closes the window, returning to its opener.
        b().runAction((byte) 12);
        assertSame(two, Emu.tab().getCurrentPage());
        b().runAction((byte) 11);
        assertSame(three, Emu.tab().getCurrentPage());
        b().runAction((byte) 21);
        assertNotSame(w2, Emu.tab());
        b().runAction((byte) 22);
        assertSame(w2, Emu.tab());
        b().runAction((byte) 24);
        assertEquals(1, b().pageStack.size());
        assertSame(w2.opener, Emu.tab());
        // Action 1 asks for an address in a TextBox, and OK loads it.
        b().runAction((byte) 1);
        TextBox box = Emu.shown(TextBox.class);
        box.setString(Emu.base + "menu2.html");
        Emu.press(box, "OK");
        Emu.waitUrl("menu2.html");
    }

    @Test
    public void rotationCyclesAndThePointerIsRotated() throws Exception {
        Emu.open("menu1.html");
        int w = b().getWidth();
        try {
            b().runAction((byte) 33);
            // After action 33 the canvas draws offscreen and the orientation setting is 0.
            assertTrue(BufferedCanvas.offscreen);
            assertEquals(0, Settings.orientation);
            Emu.keys(-6);
            screen();
            // Rotated, the canvas height equals the old width.
            assertEquals(w, b().getHeight());
            // rotated 90 degrees: the canvas point (x, y) is at (width - y, x) on the screen
            MenuItem reload = Emu.row(b().mainMenu, 4);
            BrowserPage before = Emu.tab().getCurrentPage();
            // The canvas point (left + 5, top + 3) of the reload row maps to (w - (top + 3), left
            // + 5) on the screen.
            b().pointerPressed(w - (reload.top + 3), reload.left + 5);
            Emu.waitFor(() -> Emu.tab().getCurrentPage() != before && !Emu.tab().isBusy(), 10000);
            b().runAction((byte) 33);
            assertEquals(1, Settings.orientation);
        } finally {
            // A third press brings back the unrotated, unbuffered screen, which the checks after
            // finally confirm.
            b().runAction((byte) 33);
        }
        assertFalse(BufferedCanvas.offscreen);
        Emu.waitFor(() -> b().getWidth() == w && Browser.screenWidth == w, 5000);
    }

    @Test
    public void functionsAndTextMenusRunTheirActions() throws Exception {
        Emu.open("menu1.html");
        // Action -101 opens the functions menu.
        b().runAction((byte) -101);
        ItemMenu f = Emu.tab().activeMenu();
        // previous window (-1004) and close window (-1007) need two windows
        assertEquals("++-++-", Emu.enabled(f).substring(0, 6));
        f.close();
        BrowserPage p = Emu.open("menu1.html");
        // Action -102 opens the text menu; on menu1 with an empty clipboard only its first two
        // rows are enabled.
        b().runAction((byte) -102);
        assertEquals("++---", Emu.enabled(Emu.tab().activeMenu()));
        // '2' copies the page URL into the browser clipboard.
        Emu.keys('2');
        assertEquals(p.url, b().clipboard);
        Emu.open("menu2.html");
        b().runAction((byte) -102);
        assertEquals("+++++", Emu.enabled(Emu.tab().activeMenu()));
        // With the clipboard filled all five rows are enabled, and '3' opens the URL the clipboard
        // holds.
        Emu.keys('3');
        Emu.waitUrl(p.url);
    }

    // Options > Tools > Shortcut keys, from a web page
    static KeyBindingCanvas shortcutKeys() throws Exception {
        Emu.open("menu1.html");
        // -6 opens the options menu and '8' twice reaches the shortcut keys screen.
        Emu.keys(-6, '8', '8');
        return Emu.shown(KeyBindingCanvas.class);
    }

    @Test
    public void shortcutKeysSwapSaveSurviveAndRun() throws Exception {
        KeyBindingCanvas k = shortcutKeys();
        k.keyPressed(k.getKeyCode(Canvas.DOWN));
        // Pressing '7' on the second row swaps keys between rows, so '7' and '1' now map to each
        // other.
        k.keyPressed('7');
        assertEquals('1', KeyBindingCanvas.findKey('7', false));
        assertEquals('7', KeyBindingCanvas.findKey('1', false));
        Emu.press(k, WebClient.labels[2]); // Save
        // Saving shows commandLabels[3] in an alert.
        assertEquals(WebClient.commandLabels[3], Emu.alert());
        assertEquals("7", new String(KeyBindingCanvas.keyToText((short) 102)));
        // Loading the settings again keeps the swap, so it was stored.
        Settings.load();
        assertEquals('1', KeyBindingCanvas.findKey('7', false));
        // '1' now goes back
        BrowserPage one = Emu.open("menu1.html");
        Emu.open("menu2.html");
        Emu.keys('1');
        assertSame(one, Emu.tab().getCurrentPage());
        // Defaults, then Cancel back to the browser, where '#' then '0' opens the bookmarks
        k = shortcutKeys();
        Emu.press(k, WebClient.commandLabels[0]);
        // Defaults puts '7' back on its own row.
        assertEquals('7', KeyBindingCanvas.findKey('7', false));
        Emu.press(k, WebClient.labels[7]);
        Emu.waitFor(() -> Emu.current() == b(), 5000);
        // '#' then '0' opens the bookmarks page.
        Emu.keys('#', '0');
        assertEquals("ext:bookmarks", Emu.tab().getCurrentPage().url);
    }

    @Test
    public void aHashKeyTakenFromARowOtherKeysIgnoredAndTheListWraps() throws Exception {
        // The canvas is built directly, without going through the menu.
        KeyBindingCanvas k = new KeyBindingCanvas(WebClient.app.display, b());
        // row 0 (go to address, '0') takes '#0' from the bookmarks row, which gets '0'
        k.keyPressed('#');
        k.keyPressed('0');
        assertEquals('0', KeyBindingCanvas.findKey('0', true));
        assertEquals(-1001, KeyBindingCanvas.findKey('0', false));
        // a key no row has is ignored; UP wraps to the last row, unbound, which takes '5' and leaves its row unbound
        k.keyPressed('a');
        // -9999 marks a key that no row holds.
        assertEquals(-9999, KeyBindingCanvas.findKey('a', false));
        k.keyPressed(k.getKeyCode(Canvas.UP));
        k.pointerPressed(1, k.getHeight() - 1); // a tap below the last row keeps the selection
        k.pointerReleased(1, k.getHeight() - 1);
        k.keyPressed('5');
        // The last row now answers to '5'.
        assertEquals(-1021, KeyBindingCanvas.findKey('5', false));
        assertEquals(WebClient.keyLabels[5], KeyBindingCanvas.getItemName((short) -1111));
    }

    @Test
    public void loadingScreensHomeProgressAndCancel() throws Exception {
        Emu.open("menu1.html");
        Emu.waitFor(() -> Emu.current() == b(), 5000);
        // Action 102 goes home behind a LoadingCanvas in mode 1.
        b().runAction((byte) 102);
        LoadingCanvas home = Emu.shown(LoadingCanvas.class);
        assertEquals(1, home.mode);
        Emu.waitFor(() -> Emu.current() == b() && Settings.homeUrl.equals(Emu.tab().getCurrentPage().url), 10000);
        b().requestUrl(Emu.base + "slow.html");
        LoadingCanvas bar = Emu.shown(LoadingCanvas.class);
        // Loading a page shows a LoadingCanvas in mode 2, a progress bar.
        assertEquals(2, bar.mode);
        Field f = LoadingCanvas.class.getDeclaredField("progress");
        f.setAccessible(true);
        // progress is private, so it is read by reflection; it must reach 20 while the server
        // pauses.
        Emu.waitFor(() -> Emu.tab().isBusy() && getInt(f, bar) >= 20, 5000);
        Emu.waitFor(() -> !Emu.tab().isBusy() && Emu.current() == b(), 10000);
        // its right soft key cancels the load: the window keeps the page it showed
        b().requestUrl(Emu.base + "slow.html?again");
        LoadingCanvas again = Emu.shown(LoadingCanvas.class);
        // -7, the right soft key, cancels the load.
        again.keyPressed(-7);
        again.keyReleased(-7);
        Emu.waitFor(() -> !Emu.tab().isBusy() && Emu.current() == b(), 5000);
        // After the cancel the tab still shows the slow.html loaded before.
        assertEquals(Emu.base + "slow.html", Emu.tab().getCurrentPage().url);
    }

    /**
     * Wraps the checked exception so the field can be read inside a waitFor lambda.
     */
    static int getInt(Field f, Object o) {
        try {
            return f.getInt(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void longPressOpensMenusAndHeldKeysRepeat() throws Exception {
        BrowserPage p = Emu.open("menu3.html");
        int fire = b().getKeyCode(Canvas.FIRE);
        // FIRE is held until a menu appears; the long press opens the text menu instead of
        // following the link.
        b().keyPressed(fire);
        Emu.waitFor(() -> Emu.tab().activeMenu() != null, 3000);
        b().keyReleased(fire);
        assertEquals(p, Emu.tab().getCurrentPage());
        assertEquals("++---", Emu.enabled(Emu.tab().activeMenu()));
        Emu.tab().activeMenu().close();
        b().keyPressed('#');
        Emu.waitFor(() -> Emu.tab().activeMenu() != null, 3000);
        b().keyReleased('#');
        // A long '#' opens a menu whose first two rows are enabled and third greyed.
        assertTrue(Emu.enabled(Emu.tab().activeMenu()).startsWith("++-"));
        Emu.tab().activeMenu().close();
        // a short '#' opens nothing, even released as '3' (as MicroEmulator reports '#' typed on a PC keyboard)
        b().keyPressed('#');
        b().keyReleased('3');
        Thread.sleep(1000);
        assertNull(Emu.tab().activeMenu());
        Emu.keys('#');
        // where the phone sends no repeats, BufferedCanvas repeats a held key once after 800 ms
        int down = b().getKeyCode(Canvas.DOWN);
        Emu.keys(Canvas.DOWN);
        assertTrue(p.selectedLink().endsWith("menu2.html?0"));
        // With platform -1, BufferedCanvas makes the repeat itself.
        Util.platform = -1;
        try {
            b().keyPressed(down);
            // The press moves the selection once at once; the held key then moves it again within
            // 3 s.
            assertTrue(p.selectedLink().endsWith("menu2.html?1"));
            Emu.waitFor(() -> p.selectedLink().endsWith("menu2.html?2"), 3000);
            b().keyReleased(down);
        } finally {
            // Util.init sets the platform value again for later tests.
            Util.init();
        }
    }
}
