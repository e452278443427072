/*
 * Tests of HTML form handling, each built the same way: open a page from an HTML string with
 * Emu.open, move the selection to a field by name with Emu.select, then act on it with FIRE,
 * through the native TextBox or List it opens, or with navigator.setValue directly. Submits go to
 * /echo paths, and the tests compare Emu.lastMethod, lastQuery, lastContentType and lastBody with
 * exact encoded strings. The helpers fire, submit and edit wrap these steps. The @After hook
 * resets the browser, so each test starts from the same shared emulator state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** HTML forms: editing fields, choosing, submitting (GET, POST, multipart, image button) and reset. */
public class FormTest {
    /**
     * The first form's method is written "GeT" and the test expects GET, so the method is matched
     * without regard to case. The hidden value holds an &amp; entity, which is decoded to & and
     * then sent as %26. Select e has a single option with an empty value, which is still sent as
     * "e=".
     */
    static final String FORM = "<html><body><form action=\"/echo/a\" method=\"GeT\">"
            + "<input type=text name=user value=ann><input type=password name=pw value=sec>"
            + "<textarea name=note>line one</textarea><input type=checkbox name=cb value=yes>"
            + "<input type=radio name=r value=a checked><input type=radio name=r value=b>"
            + "<select name=s><option value=1>One<option value=2>Two</select>"
            + "<select name=m multiple><option>A<option value=b selected>B<option>Longest option</select>"
            + "<select name=e><option value=\"\">None</select>"
            + "<input TYPE=HIDDEN name=h value=\"x y&amp;z\"><input type=submit name=go value=Send>"
            + "<input type=reset value=Reset></form>"
            + "<form action=\"/echo/p\" method=post><input type=text name=q value=\"a&amp;b=c \u00e9\">"
            + "<input type=submit name=sb value=Post></form></body></html>";

    // FIRE on the selected field
    static void fire(BrowserPage p) {
        // Canvas.FIRE is the game action code, so this acts on whichever element the page has
        // selected.
        p.handleKey(Canvas.FIRE);
    }

    // FIRE on a submit button; waits for the echo page
    static void submit(BrowserPage p, String button) throws Exception {
        Emu.select(p, button);
        // Clearing lastMethod first means the wait below can only end on the request made by this
        // FIRE, not on one left by an earlier submit.
        Emu.lastMethod = null;
        fire(p);
        // Requiring an idle tab and a current URL under base + "echo" makes the assertions read
        // after the echo page has replaced the form page; the wait gives up after 10000 ms.
        Emu.waitFor(() -> Emu.lastMethod != null && !Emu.tab().isBusy()
                && Emu.tab().getCurrentPage().url.startsWith(Emu.base + "echo"), 10000);
    }

    /**
     * Holds the TextBox from the last edit call, so a test can still check its constraints after
     * the box is closed.
     */
    static TextBox box;

    // FIRE on the selected field, a new text in its TextBox and OK; the text the box showed first
    static String edit(BrowserPage p, String text) throws Exception {
        fire(p);
        box = Emu.shown(TextBox.class);
        // The old text is read before setString so callers can check the value the field held
        // before the edit.
        String old = box.getString();
        box.setString(text);
        Emu.press(box, WebClient.labels[2]);
        // Waiting for the browser to be shown again means readValue and drawn see the committed
        // text.
        Emu.waitFor(() -> Emu.current() == Emu.browser(), 5000);
        return old;
    }

    @After
    public void back() {
        // All tests share one static emulator, so the browser is reset after each one.
        Emu.browser().reset();
    }

    @Test
    public void textPasswordAndTextareaAreEditedInATextBox() throws Exception {
        BrowserPage p = Emu.open("f1.html", FORM);
        // The returned byte[] is the field's node, which is passed to navigator.readValue later.
        byte[] user = Emu.select(p, "user");
        assertEquals("ann", edit(p, "bob"));
        assertEquals("bob", p.navigator.readValue(user));
        assertTrue(Emu.drawn(p).contains("bob"));
        Emu.select(p, "pw");
        assertEquals("sec", edit(p, "zz"));
        // The TextBox for a password field must carry the PASSWORD flag. The page must then draw a
        // run of nine asterisks and not the two-letter value.
        assertTrue((box.getConstraints() & TextField.PASSWORD) != 0);
        assertFalse(Emu.drawn(p).contains("zz"));
        assertTrue(Emu.drawn(p).contains("*********"));
        byte[] note = Emu.select(p, "note");
        // The newline typed into the textarea is kept as it is in the field value.
        assertEquals("line one", edit(p, "l1\nl2"));
        assertEquals("l1\nl2", p.navigator.readValue(note));
    }

    @Test
    public void checkboxRadioAndSelectsChangeOnFire() throws Exception {
        BrowserPage p = Emu.open("f2.html", FORM);
        byte[] cb = Emu.select(p, "cb");
        fire(p);
        // A checkbox reads as "1" once checked, not as its value attribute.
        assertEquals("1", p.navigator.readValue(cb));
        byte[] a = Emu.select(p, "r");
        // The second select call must move on to the next radio named r, because a and b take
        // different states below.
        byte[] b = Emu.select(p, "r");
        // Firing b unchecks a, so only one radio in a group stays checked.
        fire(p);
        assertEquals("0", p.navigator.readValue(a));
        assertEquals("1", p.navigator.readValue(b));
        Emu.select(p, "s");
        fire(p);
        List single = Emu.shown(List.class);
        single.setSelectedIndex(1, true);
        // In the single-choice List, selecting row 1 clears row 0.
        assertFalse(single.isSelected(0));
        Emu.press(single, WebClient.commandLabels[5]);
        Emu.waitFor(() -> Emu.current() == Emu.browser(), 5000);
        assertTrue(Emu.drawn(p).contains("Two"));
        Emu.select(p, "m");
        fire(p);
        List multiple = Emu.shown(List.class);
        // Option B is marked selected in the HTML, so the multiple List opens with row 1 chosen.
        // Adding row 0 gives both, which the page draws joined as "A;B".
        assertTrue(multiple.isSelected(1));
        multiple.setSelectedIndex(0, true);
        Emu.press(multiple, WebClient.commandLabels[5]);
        assertTrue(Emu.drawn(p).contains("A;B"));
    }

    @Test
    public void getAndPostSendEveryFieldAndResetRestores() throws Exception {
        BrowserPage p = Emu.open("f3.html", FORM);
        byte[] cb = Emu.select(p, "cb");
        fire(p);
        p.navigator.setValue(Emu.select(p, "s"), "1");
        Emu.select(p, "Reset");
        fire(p);
        // Reset puts the checkbox that was checked above back to its initial unchecked state.
        assertEquals("0", p.navigator.readValue(cb));
        p.handleKey(Canvas.UP);
        p.handleKey(Canvas.UP);
        submit(p, "go");
        assertEquals("GET", Emu.lastMethod);
        // Fields are sent in document order. The unchecked cb is left out, the radio sends its
        // checked value a, the multiple select sends only b, spaces become + and & becomes %26.
        // Only the pressed button is sent, and the reset button never is.
        assertEquals("user=ann&pw=sec&note=line+one&r=a&s=1&m=b&e=&h=x+y%26z&go=Send", Emu.lastQuery);
        // With GET, the query is appended to the action URL after '?'.
        assertEquals(Emu.base + "echo/a?" + Emu.lastQuery, Emu.tab().getCurrentPage().url);
        // Going back returns to the form page, and submit selects the second form's button by
        // name.
        Emu.tab().goBack();
        submit(p, "sb");
        assertEquals("POST", Emu.lastMethod);
        assertEquals("application/x-www-form-urlencoded", Emu.lastContentType);
        // The POST body is URL-encoded from UTF-8: & gives %26, = gives %3D and é gives %C3%A9.
        assertEquals("q=a%26b%3Dc+%C3%A9&sb=Post", new String(Emu.lastBody, "UTF-8"));
    }

    @Test
    public void aChosenFileIsSentAsAMultipartPart() throws Exception {
        // The bytes include NUL, 0xff and CR LF, so the part must be sent byte for byte, with no
        // text or line-ending changes.
        byte[] data = {'h', 'i', 0, (byte) 0xff, '\r', '\n', 'x'};
        // The file goes under the emulator's filesystem/c directory, which the browser sees as
        // /c/up/f.bin.
        Emu.write(new java.io.File(Emu.home, ".microemulator/filesystem/c/up/f.bin"), data);
        BrowserPage p = Emu.open("f4.html", "<html><body><form action=\"/echo/m\" method=post "
                + "enctype=\"multipart/form-data\"><input type=file name=f><input type=text name=t value=tv>"
                + "<input type=submit value=Up></form></body></html>");
        String dir = Labels.downloadDir;
        // The chooser starts in downloadDir. The old value is restored in finally so that later
        // tests are not affected.
        Labels.downloadDir = "/c/up/";
        try {
            byte[] f = Emu.select(p, "f");
            fire(p);
            List choice = Emu.shown(List.class); // "Choose file" / "Capture"
            choice.setSelectedIndex(0, true);
            Emu.press(choice, null);
            // The file chooser replaces the form page in the tab, so the test waits for the
            // current page to change.
            Emu.waitFor(() -> Emu.tab().getCurrentPage() != p, 5000);
            Emu.browser().onKeyPressed(Canvas.DOWN);
            // DOWN then FIRE in the listing picks f.bin, and the form page comes back with the
            // path stored in the field.
            Emu.browser().onKeyPressed(Canvas.FIRE);
            Emu.waitFor(() -> Emu.tab().getCurrentPage() == p, 5000);
            assertEquals("/c/up/f.bin", p.navigator.readValue(f));
            assertTrue(Emu.drawn(p).toString().contains("f.bin"));
        } finally {
            Labels.downloadDir = dir;
        }
        submit(p, "Up");
        // The boundary is whatever follows the fixed prefix of the Content-Type.
        String boundary = Emu.lastContentType.substring("multipart/form-data; boundary=".length());
        // The file part carries its bare name and application/octet-stream, the text part carries
        // only its name, and the body ends with the boundary followed by "--". ISO-8859-1 maps
        // each byte to one char, so the binary data compares exactly.
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + new String(data, "ISO-8859-1") + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\ntv\r\n"
                + "--" + boundary + "--\r\n", new String(Emu.lastBody, "ISO-8859-1"));
    }

    @Test
    public void anImageButtonSubmitsItsForm() throws Exception {
        BrowserPage p = Emu.open("f5.html", "<html><body><form action=\"/echo/i\"><input type=text name=i value=iv>"
                + "<input type=image name=pic src=none.png alt=Go></form></body></html>");
        submit(p, "pic");
        // An image button sends name.x and name.y. Both are 0 here because it is pressed by key,
        // not by pointer.
        assertEquals("i=iv&pic.x=0&pic.y=0", Emu.lastQuery);
    }

    @Test
    public void onlyEnabledNamedFieldsOfTheFormAndThePressedButtonAreSent() throws Exception {
        BrowserPage p = Emu.open("f6.html", "<html><body><form action=\"/echo/r\">"
                + "<input type=text name=off value=x disabled=true><input type=text value=unnamed>"
                + "<input type=checkbox name=c checked><input type=checkbox name=dc checked disabled=true>"
                + "<select name=none multiple><option>A</select><select name=lab><option>Label one</select>"
                + "<input type=text name=u value=\"\u00e4/\u20ac\"><input type=file name=fl>"
                + "<input type=submit name=b1 value=One><input type=submit name=b2 value=Two></form>"
                + "<input type=text name=outside value=o></body></html>");
        p.navigator.setValue(Emu.select(p, "fl"), "/c/up/f.bin");
        submit(p, "b2");
        // Left out are disabled fields, the unnamed field, the multiple select with nothing
        // selected, the other button b1 and the field outside the form. A checked checkbox without
        // a value sends "on", an option without a value sends its label, ä, / and € are UTF-8
        // percent-encoded, and the file field sends only its name.
        assertEquals("c=on&lab=Label+one&u=%C3%A4%2F%E2%82%AC&fl=f.bin&b2=Two", Emu.lastQuery);
    }

    @Test
    public void radioGroupsAndResetStayInTheirOwnForm() throws Exception {
        BrowserPage p = Emu.open("f7.html", "<html><body><form><input type=radio name=r value=1 checked>"
                + "<input type=text name=t value=t1><input type=reset value=R1></form>"
                + "<form><input type=radio name=r value=2><input type=reset value=R2></form></body></html>");
        byte[] r1 = Emu.select(p, "r");
        byte[] t = Emu.select(p, "t");
        p.navigator.setValue(t, "changed");
        byte[] r2 = Emu.select(p, "r");
        // Both forms have a radio named r, yet firing the second one leaves the first checked, so
        // radio groups are scoped to their form.
        fire(p);
        assertEquals("1", p.navigator.readValue(r1));
        assertEquals("1", p.navigator.readValue(r2));
        Emu.select(p, "R2");
        // R2 resets only its own form: r2 goes back to unchecked while t in the first form keeps
        // "changed".
        fire(p);
        assertEquals("0", p.navigator.readValue(r2));
        assertEquals("changed", p.navigator.readValue(t));
    }
}
