/*
 * Tests that load HTML and CSS through the emulator and check the built layout tree rather than
 * pixels. A LayoutBox child is either a nested LayoutBox or a byte[] leaf whose first byte is its
 * type. Text leaves, of type 0, point into the page's textChunks vector. The helper text reflows
 * under the page lock and searches the tree, at turns a found leaf into page coordinates and size,
 * and attr reads one of its attributes. Other tests cover base href, link keys, fragments, meta
 * refresh, reload within history, and error alerts that leave the window usable.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

/** HTML pages with CSS: load, lay out, follow links, history, failures; checked in the built page. */
public class HtmlPageTest {

    @After
    public void backToBrowser() {
        Emu.browser().reset();
    }

    // {box, node} of the text node whose text is s, or null
    static Object[] find(BrowserPage p, LayoutBox b, String s) {
        // Depth-first search; the loop stops at the first match because it runs only while f is
        // null.
        Object[] f = null;
        for (int i = 0; i < b.childCount && f == null; i++) {
            Object c = b.children[i];
            if (c instanceof LayoutBox) {
                f = find(p, (LayoutBox) c, s);
            } else if (((byte[]) c)[0] == 0 && s.equals(new String((char[]) p.textChunks
                    .elementAt(LayoutBox.findAttribute((byte[]) c, BrowserPage.textRefTable, 0))))) {
                f = new Object[] {b, c};
            }
        }
        return f;
    }

    // the first leaf of a type
    static byte[] node(LayoutBox b, int type) {
        for (int i = 0; i < b.childCount; i++) {
            // Boxes are searched recursively and leaves are tested directly, so the first leaf of
            // the type in document order is returned.
            byte[] n = b.children[i] instanceof LayoutBox ? node((LayoutBox) b.children[i], type) : (byte[]) b.children[i];
            if (n != null && n[0] == type) {
                return n;
            }
        }
        return null;
    }

    static Object[] text(BrowserPage p, String s) {
        // Holding the page's lock across reflow and search means the search reads the tree this
        // reflow built. The reflow is done at the full screen width.
        synchronized (p) {
            p.reflow(true, Browser.screenWidth);
            Object[] f = find(p, p.root, s);
            // A missing text fails the test, with the text itself as the message.
            assertNotNull(s, f);
            return f;
        }
    }

    // page x, y, w, h of a found node
    static int[] at(BrowserPage p, Object[] f) {
        int[] o = new int[2];
        // locateNode fills o with the page x and y; width and height come from the leaf itself.
        p.locateNode((LayoutBox) f[0], (byte[]) f[1], o);
        return new int[] {o[0], o[1], LayoutBox.getWidth((byte[]) f[1]), LayoutBox.getHeight((byte[]) f[1])};
    }

    static int attr(Object[] f, int code) {
        return LayoutBox.getAttribute((byte[]) f[1], code);
    }

    @Test
    public void drawsTextStylesHeadingsListsTableImageAndTitle() throws Exception {
        Emu.start();
        // The same PNG is served under two paths. p2 is used only by the images-off page, so its
        // absence from served shows that nothing was fetched.
        Emu.pages.put("/p1.png", new Object[] {"image/png", Files.readAllBytes(Paths.get("examples/logo.png"))});
        Emu.pages.put("/p2.png", Emu.pages.get("/p1.png"));
        Emu.page("styles.html", "text/html", "<html><head><title>Styles</title></head><body><h1>Head</h1>"
                + "<p>a <b>bold</b> <big>big</big> <small>small</small> <font color=\"#ff0000\">red</font><br>next</p>"
                + "<center>mid</center><ul><li>dot</li></ul><ol><li>one</li><li>two</li></ol>"
                + "<table><tr><td>A1</td><td>B1</td></tr><tr><td>Longer A2</td><td>B2</td></tr></table>"
                + "<hr><img src=\"p1.png\" alt=\"pic\"></body></html>");
        BrowserPage p = Emu.open("styles.html");
        assertEquals("Styles", p.title);
        // Attribute 1 holds a font style value, compared here with Util.styleOf; a heading is
        // large bold.
        assertEquals(Util.styleOf(Font.STYLE_BOLD, Font.SIZE_LARGE), attr(text(p, "Head"), 1));
        assertEquals(Util.styleOf(Font.STYLE_BOLD, Font.SIZE_MEDIUM), attr(text(p, "bold"), 1));
        assertEquals(Util.styleOf(Font.STYLE_PLAIN, Font.SIZE_LARGE), attr(text(p, "big"), 1));
        assertEquals(Util.styleOf(Font.STYLE_PLAIN, Font.SIZE_SMALL), attr(text(p, "small"), 1));
        // Attribute 2 holds the text colour as 0xRRGGBB.
        assertEquals(0xff0000, attr(text(p, "red"), 2));
        // The br puts "next" on a lower line than "a ".
        assertTrue(at(p, text(p, "next"))[1] > at(p, text(p, "a "))[1]);
        assertTrue(at(p, text(p, "mid"))[0] > 60);
        // List markers are part of the text node: a bullet for ul, and "1." and "2." for ol.
        text(p, "\u25cfdot");
        text(p, "1.one");
        text(p, "2.two");
        // columns: the second column starts after the widest first cell, with a gap
        int[] a2 = at(p, text(p, "Longer A2")), b1 = at(p, text(p, "B1")), b2 = at(p, text(p, "B2"));
        assertEquals(b1[0], b2[0]);
        // Column 2 begins at least 2 pixels past the end of the widest first-column cell.
        assertTrue(b1[0] >= a2[0] + a2[2] + 2);
        // the image arrives from the server and takes its size
        Emu.waitFor(() -> p.resources.elementAt(0) != null, 10000);
        assertTrue(Emu.served.contains("/p1.png"));
        synchronized (p) {
            p.reflow(true, Browser.screenWidth);
            assertEquals(40 << 20 | 20, BrowserPage.getInt(node(p.root, 3), 5));
            assertTrue(LayoutBox.getWidth(node(p.root, 12)) > 100);
        }
        // images off: nothing fetched, a placeholder with the alt text
        int mode = Settings.imageMode;
        Settings.imageMode = 0;
        try {
            Emu.page("noimg.html", "text/html", "<html><body><img src=\"p2.png\" alt=\"pic\"></body></html>");
            BrowserPage q = Emu.open("noimg.html");
            // The pause gives any image request time to reach the server before served is checked.
            Thread.sleep(300);
            synchronized (q) {
                q.reflow(true, Browser.screenWidth);
                assertFalse(Emu.served.contains("/p2.png"));
                // The placeholder is as wide as the alt text in the default font plus 18.
                assertEquals(Util.measureText(q.defaultFont, "pic") + 18, LayoutBox.getWidth(node(q.root, 3)));
            }
        } finally {
            Settings.imageMode = mode;
        }
    }

    @Test
    public void styleSheetsFromStyleLinkAndAttributeReachTheBoxes() throws Exception {
        Emu.start();
        Emu.page("site.css", "text/css", "body { background-color: #f0f0ff } .box p { color: #008000 }");
        // The rule inside @media print must not apply, which is why "in" later has no colour (-1).
        Emu.page("css.html", "text/html", "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"site.css\">"
                + "<style>@media print { p { color: red } }\n#main { width: 100px; margin: 5px; padding: 3px;"
                + " border: 2px solid #0000ff; background: #ffffcc } .note { color: purple }</style></head>"
                + "<body><div id=\"main\"><p>in</p></div><div class=\"box\"><p>green</p></div>"
                + "<p class=\"note\">note</p><p style=\"color: #123456\">inline</p></body></html>");
        BrowserPage p = Emu.open("css.html");
        Object[] in = text(p, "in");
        LayoutBox main = ((LayoutBox) in[0]).parent;
        // The div's attribute array is wrapped like a found leaf, {parent box, array}, so at and
        // attr can read it.
        Object[] m = {main.parent, main.attributes};
        assertTrue(Emu.served.contains("/site.css"));
        // The body background comes from the linked site.css.
        assertEquals(0xf0f0ff, LayoutBox.getAttribute(main.parent.attributes, 3));
        assertEquals(0xffffcc, attr(m, 3));
        assertEquals(0x0000ff, attr(m, 16));
        assertEquals(5, attr(m, 101));
        assertEquals(100, at(p, m)[2]);
        // The content starts inside the div after its 3 px padding and 2 px border.
        assertEquals(at(p, m)[0] + 3 + 2, at(p, in)[0]);
        assertEquals(-1, attr(in, 2));
        // Covers the descendant rule from site.css, the named colour purple (0x800080) and an
        // inline style attribute.
        assertEquals(0x008000, attr(text(p, "green"), 2));
        assertEquals(0x800080, attr(text(p, "note"), 2));
        assertEquals(0x123456, attr(text(p, "inline"), 2));
    }

    /**
     * The timeout catches a layout that never finishes.
     */
    @Test(timeout = 30000)
    public void aBoxNarrowerThanALetterTakesALetterALineAndWrappedCellsLayOutAgain() throws Exception {
        BrowserPage p = Emu.open("narrow.html", "<html><body><div style=\"width: 2px\">abc</div><p>after</p>"
                + "<table><tr><td>Alpha beta gamma delta</td><td>Epsilon zeta eta theta</td></tr></table></body></html>");
        // A 2 px box is narrower than any letter, so each of the three letters takes a line, which
        // gives a height of at least 3 and less than 4 line heights.
        int line = Util.fontHeight(p.defaultFont), h = LayoutBox.getHeight(((LayoutBox) text(p, "abc")[0]).attributes);
        assertTrue(h + " high", h >= 3 * line && h < 4 * line);
        text(p, "Alpha beta gamma delta");
        // The second call reflows again, so a second layout of the wrapped cells must also finish
        // and keep the text.
        text(p, "Alpha beta gamma delta");
    }

    @Test
    public void aPlainTextDocumentShowsItsText() throws Exception {
        Emu.start();
        Emu.page("plain.txt", "text/plain", "Hello world");
        assertEquals("Hello world", Emu.text(Emu.open("plain.txt")));
    }

    @Test
    public void aLinkRuleThreeLevelsDownWithAndWithoutAStyleSheet() throws Exception {
        String body = "<body><div class=\"menu\"><b><a href=\"x.html\">m</a></b></div></body></html>";
        // Without a stylesheet the link has no colour (-1); the three-level rule .menu b a colours
        // it.
        assertEquals(-1, attr(text(Emu.open("plain.html", "<html>" + body), "m"), 2));
        assertEquals(0xff00ff, attr(text(Emu.open("menu.html",
                "<html><head><style>.menu b a { color: #ff00ff }</style></head>" + body), "m"), 2));
    }

    @Test
    public void keysMoveTheSelectionScrollAndFollowLinksAnchorsAndRefresh() throws Exception {
        Emu.start();
        Emu.page("dir/keys.html", "text/html", "<html><head><base href=\"sub/\"></head><body>"
                + "<p><a href=\"t.html\">first</a></p><div style=\"height: 600px\">tall</div>"
                + "<a name=\"end\"></a><p><a href=\"../refresh.html\">last</a></p><img src=\"k.png\"></body></html>");
        Emu.page("refresh.html", "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"1; url=done.html\">"
                + "</head><body>wait</body></html>");
        Emu.page("done.html", "text/html", "<html><body>done</body></html>");
        BrowserPage p = Emu.open("dir/keys.html");
        // a relative base goes before the page's own name, and only for images
        assertEquals(Emu.base + "dir/sub/k.png", p.images.elementAt(0));
        Emu.keys(Canvas.DOWN);
        // The first DOWN selects the first link, which is resolved against the page's own
        // directory and not the base.
        assertEquals(Emu.base + "dir/t.html", p.selectedLink());
        Emu.keys(Canvas.DOWN);
        // The next link lies past the 600 px div, so the second DOWN scrolls.
        assertTrue(p.scrollY > 0);
        // A fragment on the current URL scrolls the same page object to the anchor without loading
        // a new one.
        Emu.browser().requestUrl(Emu.base + "dir/keys.html#end");
        Emu.waitFor(() -> p.scrollY > 300, 5000);
        assertSame(p, Emu.tab().getCurrentPage());
        Emu.keys(Canvas.DOWN);
        assertEquals(Emu.base + "refresh.html", p.selectedLink());
        Emu.keys(Canvas.FIRE);
        Emu.waitUrl("refresh.html");
        // FIRE follows ../refresh.html, whose meta refresh then leads on to done.html after a
        // second.
        Emu.waitUrl("done.html");
        // an absolute base, secure or not, stands in for the page's address
        assertEquals("https://127.0.0.1:1/img/k.png", Emu.open("dir/abs.html", "<html><head><base href=\"https://"
                + "127.0.0.1:1/img/\"></head><body><img src=\"k.png\"></body></html>").images.elementAt(0));
    }

    @Test
    public void reloadFetchesThePageAgainInItsPlaceInTheHistory() throws Exception {
        BrowserPage one = Emu.open("h1.html", "<html><body>one</body></html>");
        BrowserPage two = Emu.open("h2.html", "<html><body>two</body></html>");
        Emu.page("h2.html", "text/html", "<html><body>two again</body></html>");
        Emu.tab().reload();
        Emu.waitFor(() -> Emu.tab().getCurrentPage() != two && !Emu.tab().isBusy(), 10000);
        BrowserPage again = Emu.tab().getCurrentPage();
        // Reload replaces the page object with a newly fetched one at the same URL that carries
        // the new content.
        assertEquals(Emu.base + "h2.html", again.url);
        text(again, "two again");
        Emu.tab().goBack();
        // One step back reaches the first page, so the reload added no history entry.
        assertSame(one, Emu.tab().getCurrentPage());
    }

    @Test
    public void aPageThatFailsShowsAnErrorAndTheWindowStaysUsable() throws Exception {
        BrowserPage before = Emu.open("before.html", "<html><body>before</body></html>");
        // Nothing listens on port 1, so the alert names the address that failed.
        Emu.browser().requestUrl("http://127.0.0.1:1/");
        assertTrue(Emu.alert().indexOf("127.0.0.1:1") >= 0);
        Emu.browser().requestUrl(Emu.base + "missing.html");
        assertTrue(Emu.alert().indexOf("404") >= 0);
        Emu.waitFor(() -> !Emu.tab().isBusy(), 5000);
        // Neither failed load replaces the page the window showed.
        assertSame(before, Emu.tab().getCurrentPage());
        text(Emu.open("after.html", "<html><body>fine</body></html>"), "fine");
    }
}
