/*
 * Each test serves a WML deck through Emu.page, opens it, and compares the drawn card with the
 * string that shown() builds by walking the page's LayoutBox tree. node() picks the k-th leaf of
 * one node type, so tests can press links, buttons, inputs and selects through the page's
 * Navigator. fire and edit then poll until the tab or the display moves on. The method, query,
 * body and content type that Emu records show what a go sent. BrowserPage.variables is static and
 * shared by every page, so setup and teardown clear it.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** WML decks served as text/vnd.wap.wml, built by WmlHandler and run by Navigator and the loader. */
public class WmlTest {
    static final String WML = "text/vnd.wap.wml";

    @Before
    public void start() throws Exception {
        // Variables and the last recorded method are cleared after start, so that no value left by
        // an earlier test can satisfy an assertion.
        Emu.start();
        BrowserPage.variables.clear();
        Emu.lastMethod = null;
    }

    @After
    public void restore() {
        // Teardown puts back the image mode that one test lowers and resets the browser, which may
        // still show a text box or an option list.
        Settings.imageMode = 1;
        BrowserPage.variables.clear();
        Emu.browser().reset();
    }

    /**
     * Recursive walk in document order: each leaf byte[] is added to out and its drawn form is
     * appended to shown; boxes add no text of their own except the alignment braces. It returns
     * out so that node() can search the same order.
     */
    static List<byte[]> leaves(LayoutBox box, List<byte[]> out, StringBuilder shown, BrowserPage p) {
        for (int i = 0; i < box.childCount; i++) {
            Object c = box.children[i];
            if (c instanceof LayoutBox) {
                LayoutBox b = (LayoutBox) c;
                // Attribute 8 of a box is shown as its alignment. A box without attributes gets
                // -1, and any value of 0 or less adds no braces, so only aligned paragraphs appear
                // as {n...}.
                int align = b.attributes == null ? -1 : LayoutBox.getAttribute(b.attributes, 8);
                shown.append(align > 0 ? "{" + align : "");
                leaves(b, out, shown, p);
                shown.append(align > 0 ? "}" : "");
                continue;
            }
            byte[] n = (byte[]) c;
            out.add(n);
            if (n[0] == 0) {
                int font = LayoutBox.getAttribute(n, 1);
                // Text leaves hold no characters themselves; the index found through textRefTable
                // selects the char[] in the page's textChunks.
                String s = new String((char[]) p.textChunks.elementAt(LayoutBox.findAttribute(n, BrowserPage.textRefTable, 0)));
                // The font value picks the wrapping mark: 1 gives '*', 2 gives '/', 4 gives '_',
                // and 0 or less gives none.
                String mark = font <= 0 ? "" : "" + " */ _".charAt(font & 7);
                shown.append(mark).append(s).append(mark);
            } else if (n[0] == 2) {
                shown.append('|');
            } else if (n[0] == 3) {
                shown.append('[').append(BrowserPage.field(n, 1)).append(']');
            } else if (n[0] == 13) {
                shown.append('(').append(BrowserPage.field(n, 2)).append(')');
            }
        }
        return out;
    }

    // the card as drawn: *bold* /italic/ _underline_, | line break, {2 aligned box}, [image alt], (button)
    static String shown(BrowserPage p) {
        StringBuilder b = new StringBuilder();
        leaves(p.root, new ArrayList<byte[]>(), b, p);
        return b.toString();
    }

    /**
     * Returns the k-th leaf of the given type, counting from zero. k is decremented only on a
     * match, so node(p, 13, 1) skips the first button. A page with too few such leaves fails the
     * test.
     */
    static byte[] node(BrowserPage p, int type, int k) {
        for (byte[] n : leaves(p.root, new ArrayList<byte[]>(), new StringBuilder(), p)) {
            if (n[0] == type && k-- == 0) {
                return n;
            }
        }
        throw new AssertionError("no node " + type);
    }

    // FIRE on a node, then waits until the window shows another page
    static BrowserPage fire(byte[] n) throws Exception {
        // The current page is captured before activation, because the wait compares page objects,
        // not URLs; a reload of the same URL still counts as a change.
        BrowserPage before = Emu.tab().getCurrentPage();
        before.navigator.activate(n);
        Emu.waitFor(() -> !Emu.tab().isBusy() && Emu.tab().getCurrentPage() != before, 10000);
        return Emu.tab().getCurrentPage();
    }

    // FIRE on a field; returns the new screen it opens (text box, option list)
    static Object edit(BrowserPage p, byte[] n) throws Exception {
        Object old = Emu.current();
        p.navigator.activate(n);
        // Besides a change of screen, the wait rejects the browser itself, so it ends only when a
        // text box or an option list is shown.
        Emu.waitFor(() -> Emu.current() != old && Emu.current() != Emu.browser(), 5000);
        return Emu.current();
    }

    @Test
    public void deckOpensOnItsFirstCardOrTheCardInTheUrlWithStylesAlignmentBreaksAndImageAlt() throws Exception {
        Emu.page("wml/deck.wml", WML, "<?xml version=\"1.0\"?><wml><card id=\"c1\"><p>Plain <b>bold</b> <em>em</em>"
                + " <i>it</i> <u>under</u> <big>big</big> <small>small</small><br/>two</p><p align=\"center\">Mid</p>"
                + "<p><img src=\"no.png\" alt=\"Pic\"/></p></card><card id=\"c2\"><p>Second</p></card></wml>");
        // With image mode 0 the image is drawn as its alt text, [Pic].
        Settings.imageMode = 0;
        BrowserPage p = Emu.open("wml/deck.wml");
        assertEquals("|Plain *bold* /em/ /it/ _under_ big small|two|{2Mid}|[Pic]|", shown(p));
        // The fragment opens card c2 alone, without the first card's text.
        String c2 = shown(Emu.open("wml/deck.wml#c2"));
        assertTrue(c2, c2.endsWith("|Second|") && !c2.contains("Plain"));
    }

    @Test
    public void anchorDoAndLinkSendPostfieldsGetAndPostSetVariablesAndPrevGoesBack() throws Exception {
        Emu.page("wml/act.wml", WML, "<wml><card id=\"a\"><p>Hi $(who)!"
                + "<anchor>Get<go href=\"/echo/g?x=$(who:e)\"><postfield name=\"p\" value=\"$(who) q\"/>"
                + "<setvar name=\"who\" value=\"Bo b\"/></go></anchor></p>"
                + "<do type=\"accept\" label=\"Post\"><go href=\"/echo/p\" method=\"post\"><postfield name=\"p\" value=\"$who\"/></go></do>"
                + "<p><a href=\"#b\">ToB</a></p></card>"
                + "<card id=\"b\"><p>B $(who)<anchor>Back<prev/></anchor></p></card></wml>");
        BrowserPage.variables.put("who", "Al");
        BrowserPage deck = Emu.open("wml/act.wml");
        assertEquals("|Hi Al!(Get)|(Post)|ToB|", shown(deck));
        // The anchor's setvar is applied before the href and the postfields are substituted, so
        // both see "Bo b" rather than "Al". The postfield is appended after the href's own query,
        // and :e turns each space into '+'.
        fire(node(deck, 13, 0));
        assertEquals("GET", Emu.lastMethod);
        assertEquals("x=Bo+b&p=Bo+b+q", Emu.lastQuery);
        Emu.tab().goBack();
        // The variable set by the previous go persists, so the POST body carries Bo+b.
        fire(node(deck, 13, 1));
        assertEquals("POST", Emu.lastMethod);
        assertEquals("p=Bo+b", new String(Emu.lastBody, "UTF-8"));
        assertEquals("application/x-www-form-urlencoded", Emu.lastContentType);
        Emu.tab().goBack();
        BrowserPage b = fire(node(deck, 14, 0));
        // The relative "#b" resolves against the deck URL.
        assertEquals(Emu.base + "wml/act.wml#b", b.url);
        assertEquals("|B Bo b(Back)|", shown(b));
        // prev returns the very page object that was left, not a fresh load.
        assertSame(deck, fire(node(b, 13, 0)));
    }

    @Test
    public void inputsAndSelectsSetTheirVariablesAndOnpickGoes() throws Exception {
        Emu.page("wml/form.wml", WML, "<wml><card id=\"f\"><p>"
                + "<b><input name=\"nm\" value=\"Ann\" maxlength=\"5\"/></b><input name=\"pw\" type=\"password\"/>"
                + "<input name=\"num\" format=\"*N\"/>"
                + "<select name=\"col\" value=\"g\"><option value=\"r\">Red</option><option value=\"g\">Green</option></select>"
                + "<select name=\"sz\" ivalue=\"2\"><option value=\"S\">S</option><option value=\"M\">M</option></select>"
                + "<select name=\"pk\"><option value=\"x\">X</option><option value=\"y\" onpick=\"#t\">Y</option></select>"
                + "<select name=\"ev\"><option value=\"e\"><onevent type=\"onpick\"><go href=\"#t\"/></onevent>E</option>"
                + "</select><img src=\"no.png\" alt=\"Pic\"/>"
                + "<anchor>Send<go href=\"/echo/f\" method=\"post\"><postfield name=\"v\" value=\"$(nm),$(pw),$(num),$(col),$(sz)\"/>"
                + "</go></anchor></p></card><card id=\"t\"><p>Picked $(pk) $(col)</p></card></wml>");
        BrowserPage p = Emu.open("wml/form.wml");
        // An input inside <b> carries the bold style.
        assertEquals(Util.styleOf(Font.STYLE_BOLD, Font.SIZE_MEDIUM), LayoutBox.getAttribute(node(p, 7, 0), 1));
        assertTrue(shown(p).contains("[Pic]")); // an option's onevent leaves the image after the select an image
        TextBox box = (TextBox) edit(p, node(p, 7, 0));
        assertEquals("Ann", box.getString());
        assertEquals(5, box.getMaxSize());
        // Resetting goes back to the browser, so that the next edit sees a change of screen.
        Emu.browser().reset();
        assertEquals(TextField.NUMERIC, ((TextBox) edit(p, node(p, 7, 2))).getConstraints());
        Emu.browser().reset();
        // The second input node records its password type in textInputTable.
        assertEquals(3, LayoutBox.findAttribute(node(p, 7, 1), BrowserPage.textInputTable, 2));
        p.navigator.setValue(node(p, 7, 1), "pin");
        p.navigator.setValue(node(p, 7, 2), "42");
        fire(node(p, 13, 0));
        // Trace of the body: nm keeps Ann, pw and num hold the values set above, col starts at g
        // from its value attribute, and sz has ivalue 2, which picks the second option, M. Commas
        // are sent as %2C.
        assertEquals("v=Ann%2Cpin%2C42%2Cg%2CM", new String(Emu.lastBody, "UTF-8"));
        Emu.tab().goBack();
        // Setting col to index "0" selects its first option r, which the target card later shows.
        p.navigator.setValue(node(p, 9, 0), "0");
        // choose Y in the option list and press its OK
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) edit(p, node(p, 9, 2));
        l.setSelectedIndex(1, true);
        // The list's OK command is private to Navigator, so it is read by reflection and passed to
        // commandAction as if it were pressed.
        java.lang.reflect.Field ok = Navigator.class.getDeclaredField("ok");
        ok.setAccessible(true);
        p.navigator.commandAction((Command) ok.get(p.navigator), l);
        assertEquals("|Picked y r|", shown(Emu.waitUrl("wml/form.wml#t")));
    }

    @Test
    public void cardEventsOnenterforwardTimerAndOnenterbackwardFire() throws Exception {
        Emu.page("wml/ev.wml", WML, "<wml><card id=\"e1\" onenterforward=\"#e2\"><p>E1</p></card>"
                + "<card id=\"e2\"><onevent type=\"onenterbackward\"><go href=\"#e4\"><setvar name=\"back\" value=\"yes\"/>"
                + "</go></onevent><p><a href=\"#e3\">E3</a></p></card>"
                + "<card id=\"e3\" ontimer=\"#e4\"><timer value=\"10\"/><p>E3</p></card><card id=\"e4\"><p>E4 $(back)</p></card></wml>");
        // The first card goes on to e2 as soon as it is entered, so the request is made directly
        // and the test waits for the e2 URL, not for e1.
        Emu.browser().requestUrl(Emu.base + "wml/ev.wml");
        BrowserPage e2 = Emu.waitUrl("wml/ev.wml#e2");
        assertEquals("|E3|", shown(e2));
        e2.navigator.followLink(node(e2, 14, 0));
        Emu.waitUrl("wml/ev.wml#e3");
        // The timer value is in tenths of a second, as in WML, so e3 moves on to e4 after about a
        // second.
        BrowserPage e4 = Emu.waitUrl("wml/ev.wml#e4");
        assertEquals("|E4 |", shown(e4));
        // onenterbackward did not run on the forward trip, so back is still unset.
        assertNull(BrowserPage.variables.get("back"));
        // Two steps back return to e2. Its onenterbackward goes to e4 and sets back, so a new e4
        // page must appear.
        Emu.tab().goBack();
        Emu.tab().goBack();
        Emu.waitFor(() -> !Emu.tab().isBusy() && Emu.tab().getCurrentPage() != e4
                && (Emu.base + "wml/ev.wml#e4").equals(Emu.tab().getCurrentPage().url), 10000);
        assertEquals("|E4 yes|", shown(Emu.tab().getCurrentPage()));
    }

    @Test
    public void substitutionFormsEscapesAndUnknownVariables() {
        BrowserPage.variables.put("a", "x y&z");
        BrowserPage.variables.put("b_2", "B");
        BrowserPage.variables.put("c", "x%20y+z");
        assertEquals("x y&z|x y&z|x+y%26z|x+y%26z|x y&z|B.|$|x y z||$",
                Navigator.substitute("$(a)|$a|$(a:e)|$(a:escape)|$(a:n)|$b_2.|$$|$(c:unesc)|$(none)|$", 1));
        // With mode 2 the reference is left as written.
        assertEquals("$(a)", Navigator.substitute("$(a)", 2));
    }

    @Test
    public void getToACardKeepsItsQueryAndCardSetvarTakesTheInputAndReloadStaysOnTheCard() throws Exception {
        Emu.page("wml/q.wml", WML, "<wml><card id=\"c1\"><p><input name=\"q\"/>"
                + "<anchor>Go<go href=\"#c2\"><postfield name=\"k\" value=\"$(q)\"/><setvar name=\"last\" value=\"$(q)\"/>"
                + "</go></anchor></p></card><card id=\"c2\"><do type=\"refresh\" label=\"Again\"><refresh/></do>"
                + "<p>last=$(last)</p></card></wml>");
        BrowserPage p = Emu.open("wml/q.wml");
        p.navigator.setValue(node(p, 7, 0), "hi");
        BrowserPage c2 = fire(node(p, 13, 0));
        // A go to a card of the same deck still sends its postfield, so the query k=hi comes
        // before the fragment.
        assertEquals(Emu.base + "wml/q.wml?k=hi#c2", c2.url);
        assertEquals("(Again)|last=hi|", shown(c2));
        // the refresh do, labelled, reloads
        assertEquals("(Again)|last=hi|", shown(fire(node(c2, 13, 0))));
    }
}
