/*
 * Drives the emulated browser through a one-field form: firing on the field gives its TextBox, and
 * the numbers command of that box gives a List of contact phone numbers. The tests check what the
 * List holds and what a chosen row writes back into the field. Contacts come from a temporary
 * UTF-8 file whose path goes into the pim.contacts system property, and pim.denied turns the same
 * command into a refusal. The @After method clears both properties and resets the browser, so no
 * test sees another's contacts.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Phone numbers of the contacts (FileAccess.collectContactValues) offered while editing a text field. */
public class ContactsTest {
    /**
     * Label of the TextBox command that opens the numbers list; Emu.press finds a command by exact
     * label, so this must match what the box shows.
     */
    static final String NUMBERS = WebClient.labels[3];

    // a text field's TextBox, open on a page of its own
    static TextBox editField(String path) throws Exception {
        BrowserPage p = Emu.open(path, "<html><body><form><input type=text name=tel></form></body></html>");
        // Select presses DOWN until the selected node is the field named tel, so the FIRE below
        // opens that field's editor.
        Emu.select(p, "tel");
        p.handleKey(Canvas.FIRE);
        return Emu.shown(TextBox.class);
    }

    static List numbers(TextBox box) throws Exception {
        Emu.press(box, NUMBERS);
        return Emu.shown(List.class);
    }

    static File contacts(String text) throws Exception {
        File f = File.createTempFile("contacts", ".txt");
        // The file goes when the JVM exits, but the property keeps pointing at it only until
        // clear() runs after the test.
        f.deleteOnExit();
        Emu.write(f, text.getBytes("UTF-8"));
        System.setProperty("pim.contacts", f.getPath());
        return f;
    }

    @After
    public void clear() {
        System.clearProperty("pim.contacts");
        System.clearProperty("pim.denied");
        Emu.browser().reset();
    }

    @Test
    public void eachNumberIsListedOnceAndTheChosenOneGoesIntoTheField() throws Exception {
        // Carl repeats Ann's first number, so four numbers in the file must show as three rows.
        contacts("Ann;+15550001;+15550002\nBob;+15550003\nCarl;+15550001\n");
        TextBox box = editField("c1.html");
        List list = numbers(box);
        String[] shown = new String[list.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = list.getString(i);
        }
        // Compared as sets so the row order does not matter; with the length check below, this
        // also proves no number appears twice.
        assertEquals(new TreeSet<String>(Arrays.asList("+15550001", "+15550002", "+15550003")),
                new TreeSet<String>(Arrays.asList(shown)));
        assertEquals(3, shown.length);
        // The row is picked by its index among the shown strings, so the test works in whatever
        // order the list puts the numbers.
        list.setSelectedIndex(Arrays.asList(shown).indexOf("+15550003"), true);
        // A null label makes Emu.press send List.SELECT_COMMAND, as choosing a row does.
        Emu.press(list, null);
        // The return to the TextBox may not be immediate, so poll for up to five seconds.
        Emu.waitFor(() -> Emu.current() == box, 5000);
        assertEquals("+15550003", box.getString());
        // labels[2] commits the box; the number must then be the field's stored value and appear
        // in the page's painted strings.
        Emu.press(box, WebClient.labels[2]);
        BrowserPage p = Emu.tab().getCurrentPage();
        assertEquals("+15550003", p.navigator.readValue((byte[]) p.currentData()));
        assertTrue(Emu.drawn(p).contains("+15550003"));
    }

    @Test
    public void noContactsFileGivesAnEmptyListAndARefusalIsShown() throws Exception {
        // A path under Emu.home that no test writes, so the contacts file is absent.
        System.setProperty("pim.contacts", new File(Emu.home, "none.txt").getPath());
        TextBox box = editField("c2.html");
        List list = numbers(box);
        assertEquals(0, list.size());
        // labels[1] leaves the empty list and should bring back the same TextBox.
        Emu.press(list, WebClient.labels[1]);
        Emu.waitFor(() -> Emu.current() == box, 5000);
        // With pim.denied set, the same command must show an Alert of type ERROR instead of a
        // list.
        System.setProperty("pim.denied", "true");
        Emu.press(box, NUMBERS);
        assertEquals(AlertType.ERROR, Emu.shown(Alert.class).getType());
    }
}
