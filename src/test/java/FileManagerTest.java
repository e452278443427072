/*
 * Drives the file manager, the saved pages list and the folder and file pickers. Each runs as a
 * tab whose handler is a FileBrowser, and the tests steer it with soft keys and menu digits.
 * @Before saves FileBrowser.rootPath, Labels.downloadDir and Labels.cacheDir, then rebuilds /c/fm/
 * with sub/, a.txt, page.html and saved.uhtml. @After closes handler windows, puts the three
 * values back and calls Settings.save, so the stored settings hold the restored folders again.
 * Names sorts the listing's titles, selected maps the selected row to its title, and select moves
 * the selection onto a named entry.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** File manager, saved pages and the folder and file pickers (FileBrowser on FileAccess) in the folder /c/fm/. */
public class FileManagerTest {
    File dir;
    String root, downloads, cache;

    @Before
    public void folder() throws Exception {
        Emu.start();
        root = FileBrowser.rootPath;
        downloads = Labels.downloadDir;
        cache = Labels.cacheDir;
        dir = new File(Emu.home, ".microemulator/filesystem/c/fm");
        if (dir.exists()) {
            // Reverse order puts children before their parents, since File.delete fails on a
            // folder that is not empty.
            Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        new File(dir, "sub").mkdirs();
        // Five bytes: the Properties case later expects sub to report 5B after this file is copied
        // into it and renamed.
        Emu.write(new File(dir, "a.txt"), "hello".getBytes());
        Emu.write(new File(dir, "page.html"), "<html><body><p>Local page</p></body></html>".getBytes());
        Emu.write(new File(dir, "saved.uhtml"), "<html><head><title>Saved</title></head><body>S</body></html>".getBytes());
    }

    @After
    public void restore() {
        Emu.closeHandlerWindows();
        FileBrowser.rootPath = root;
        Labels.downloadDir = downloads;
        Labels.cacheDir = cache;
        Settings.save();
        Emu.browser().reset();
    }

    static FileBrowser fb() {
        return (FileBrowser) Emu.tab().handler;
    }

    // the entries of the listing in name order
    static String names() {
        // Sorting makes the result independent of listing order; ".." comes first because '.'
        // sorts before letters.
        String[] n = Emu.titles(Emu.tab().getCurrentPage()).split(",");
        java.util.Arrays.sort(n);
        return String.join(",", n);
    }

    static String selected() {
        BrowserPage p = Emu.tab().getCurrentPage();
        Object n = p.currentData();
        // Only a byte[] node of the kind checked here is a file row; its row index, found through
        // TabGroup.fileRowTable, picks the frame whose first element is the title. Anything else
        // gives null.
        return n instanceof byte[] && ((byte[]) n)[0] == 57 ? (String) ((Object[]) p.frames
                .elementAt(LayoutBox.findAttribute((byte[]) n, TabGroup.fileRowTable, 0)))[0] : null;
    }

    // moves the selection onto the entry called name
    static void select(String name) {
        // Up to ten DOWN presses, then up to twenty UP, reach an entry above or below the start;
        // the assert fails if thirty keys don't find it.
        for (int i = 0; i < 30 && !name.equals(selected()); i++) {
            Emu.keys(i < 10 ? Canvas.DOWN : Canvas.UP);
        }
        assertEquals(name, selected());
    }

    static void enter(String name) {
        select(name);
        Emu.keys(Canvas.FIRE);
    }

    @Test
    public void listRootsEnterAndLeaveFoldersAndOpenTheMenu() throws Exception {
        // With root "/", the listing shows the roots, here just c.
        FileBrowser.rootPath = "/";
        Emu.browser().runAction((byte) 44); // main menu: File manager
        assertEquals("/", fb().title);
        assertEquals("c", names());
        enter("c");
        // Other folders may exist in /c/, so only the ".." row and fm are required.
        assertTrue(names(), names().startsWith("..,") && names().contains("fm"));
        enter("fm");
        assertEquals("/c/fm/", fb().title);
        assertEquals("..,a.txt,page.html,saved.uhtml,sub", names());
        Emu.keys(-6);
        assertEquals("+++++-+", Emu.enabled(Emu.tab().overlay)); // Paste off: nothing copied
        Emu.keys(-7, -7); // closes the menu, goes up
        assertEquals("/c/", fb().title);
        // ".." in /c/ goes up to the root listing.
        enter("..");
        assertEquals("/", fb().title);
        // Back at the root closes the window, leaving the tab without a handler.
        Emu.keys(-7);
        assertNull(Emu.tab().handler);
    }

    @Test
    public void openAFileAndASavedPage() throws Exception {
        FileBrowser.rootPath = "/c/fm/";
        Emu.browser().runAction((byte) 44);
        enter("page.html");
        Emu.waitUrl("file:///c/fm/page.html");
        assertNull(Emu.tab().handler); // shown in the web window
        assertTrue(Emu.text(Emu.tab().getCurrentPage()).contains("Local page"));
        // Saved pages lists the cache folder: only saved.uhtml and the folders appear, not a.txt
        // or page.html.
        Labels.cacheDir = "/c/fm/";
        Emu.browser().runAction((byte) 4); // Saved pages
        assertEquals("..,saved.uhtml,sub", names());
        enter("saved.uhtml");
        Emu.waitUrl("file:///c/fm/saved.uhtml");
        assertEquals("Saved", Emu.tab().getCurrentPage().title);
    }

    @Test
    public void copyPasteRenamePropertiesAndDelete() throws Exception {
        FileBrowser.rootPath = "/c/fm/";
        Emu.browser().runAction((byte) 44);
        select("a.txt");
        // -6 opens the menu and '3' runs Copy, which confirms with fileManagerText[17].
        Emu.keys(-6, '3'); // Copy
        assertEquals(WebClient.fileManagerText[17], Emu.alert());
        Emu.keys(-6, '6'); // Paste onto itself: refused, the file kept
        assertEquals("The operation failed.", Emu.alert());
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));
        enter("sub");
        Emu.keys(-6, '6'); // Paste
        assertEquals("Done.", Emu.alert());
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "sub/a.txt").toPath())));
        select("a.txt");
        Emu.keys(-6, '4'); // Rename: the form, then its left soft key
        BrowserPage form = Emu.tab().getCurrentPage();
        // Rename shows an internal form page with this address; its selected node is the new-name
        // field.
        assertEquals("ext:fls-rename", form.url);
        byte[] field = (byte[]) form.currentData();
        assertEquals(7, field[0]);
        // The value is set directly in the field, then the left soft key submits the form.
        form.navigator.setValue(field, "b.txt");
        Emu.keys(-6);
        assertEquals("Done.", Emu.alert());
        assertTrue(new File(dir, "sub/b.txt").exists() && !new File(dir, "sub/a.txt").exists());
        // The listing may refresh after the alert, so poll until it shows the renamed file.
        Emu.waitFor(() -> names().equals("..,b.txt"), 5000);
        enter("..");
        select("sub");
        Emu.keys(-6, '5'); // Properties of a folder: its size is what it holds
        String t = Emu.text(Emu.tab().getCurrentPage());
        // sub holds only b.txt, five bytes, hence Size:5B; the date is built with Util.formatDate
        // from the folder's lastModified, so it matches the format the page uses.
        assertTrue(t, t.startsWith("Name:subFolder:/c/fm/Size:5BModified:"
                + Util.formatDate(-1, 0, new File(dir, "sub").lastModified())));
        assertTrue(t, t.endsWith("Readable:YESWritable:YESHidden:NO"));
        Emu.keys(-7);
        enter("sub");
        select("..");
        Emu.keys(-6, '2'); // Delete is refused on ".."
        // With ".." selected, Delete leaves no menu active.
        assertNull(Emu.tab().activeMenu());
        select("b.txt");
        Emu.keys(-6, '2');
        assertEquals(1, Emu.tab().dialogMode); // the question first
        // Nothing is removed until the question is answered.
        assertTrue(new File(dir, "sub/b.txt").exists());
        Emu.keys('2'); // Yes
        assertEquals("Done.", Emu.alert());
        assertFalse(new File(dir, "sub/b.txt").exists());
    }

    @Test
    public void pickTheDownloadAndTheSavedPagesFolder() throws Exception {
        Labels.downloadDir = "/c/";
        Emu.browser().runAction((byte) 13); // Download folder
        enter("fm");
        enter("sub");
        Emu.keys(-6, '1'); // Use this folder
        // Choosing a folder closes the picker window.
        assertNull(Emu.tab().handler);
        Labels.cacheDir = "/c/fm/";
        Emu.browser().runAction((byte) 15); // Saved pages folder
        enter("sub");
        Emu.keys(-6, '1');
        assertEquals("/c/fm/sub/", Labels.downloadDir);
        assertEquals("/c/fm/sub/", Labels.cacheDir);
        // Overwrites both in memory; Settings.load must bring back the picked folders, showing the
        // picks were stored.
        Labels.downloadDir = Labels.cacheDir = "/x/";
        Settings.load();
        assertEquals("/c/fm/sub/", Labels.downloadDir);
        assertEquals("/c/fm/sub/", Labels.cacheDir);
    }

    @Test
    public void clearTheFileOfAnUploadField() throws Exception {
        // A multipart form posting to /echo with one file field.
        BrowserPage p = Emu.open("fm/up.html", "<html><body><form action=\"/echo\" method=\"post\" "
                + "enctype=\"multipart/form-data\"><input type=\"file\" name=\"f\"><input type=\"submit\"></form></body></html>");
        Labels.downloadDir = "/c/fm/";
        byte[] field = Emu.select(p, "f");
        // A path goes in first, so Clear has something to empty.
        p.navigator.setValue(field, "/c/fm/a.txt");
        Emu.keys(Canvas.FIRE);
        Emu.press(Emu.shown(List.class), null); // file or camera: the file
        Emu.waitFor(() -> fb() != null, 5000);
        // The picker opens at /c/fm/, the folder of both the field's file and Labels.downloadDir.
        assertEquals("/c/fm/", fb().title);
        Emu.keys(-6, '2'); // Clear
        // '2' ran Clear: the field is empty and the form page stays the current one.
        assertEquals("", p.navigator.readValue(field));
        assertSame(p, Emu.tab().getCurrentPage());
    }

    @Test
    public void copyWithTheSelectionScrolledOutOfViewFails() throws Exception {
        // Thirty files make the listing longer than one screen.
        for (int i = 0; i < 30; i++) {
            Emu.write(new File(dir, "many/f" + i + ".txt"), "x".getBytes());
        }
        FileBrowser.rootPath = "/c/fm/many/";
        Emu.browser().runAction((byte) 44);
        Emu.keys(Canvas.RIGHT, Canvas.RIGHT); // pages down, the selection stays on ".."
        Emu.keys(-6, '3');
        assertEquals("The operation failed.", Emu.alert());
        // The failed copy leaves nothing pending to paste.
        assertFalse(fb().hasPendingCopy());
    }

    @Test
    public void pasteWithNothingCopiedOrAtTheRootChangesNothing() throws Exception {
        FileBrowser.rootPath = "/c/fm/";
        Emu.browser().runAction((byte) 44);
        Emu.browser().startAction((byte) -121, (byte) 3, null); // Paste
        // Paste with nothing copied shows fileManagerText[18].
        assertEquals(WebClient.fileManagerText[18], Emu.alert());
        select("a.txt");
        Emu.keys(-6, '3');
        Emu.alert();
        Emu.keys(-7, -7); // up to the root, where the menu has no left key
        assertEquals("/", fb().title);
        // At the root, the window offers no left soft key.
        assertNull(Emu.tab().getLeftCommand());
        // Paste is started directly, since at the root no key reaches it; with a copy pending it
        // must still fail.
        Emu.browser().startAction((byte) -121, (byte) 3, null);
        assertEquals("The operation failed.", Emu.alert());
        assertEquals("c", names());
        // /c/fm/ still holds its four original entries and sub is empty, so no paste wrote
        // anything.
        assertEquals(4, dir.list().length);
        assertEquals(0, new File(dir, "sub").list().length);
    }
}
