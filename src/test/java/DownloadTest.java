/*
 * Serves responses that are not pages from Emu's HTTP server, follows a link to them and checks
 * the download window, a tab whose handler is a Labels: its state, alerts, status text, menu and
 * the file written to the emulator's /c/dl/ folder. @Before starts the emulator, empties that
 * folder and points Labels.downloadDir at it. @After closes handler windows, restores the folder
 * and resets the browser. Follow clears any leftover download window before opening a one-link
 * page, and idle uses reflection to see whether a TaskThread still works for a given download.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Downloads: a response that is no page is saved into Labels.downloadDir in a window whose handler is the Labels. */
public class DownloadTest {
    /**
     * Shared static latch, released once by the slow-transfer test to let the server finish; a
     * CountDownLatch cannot be reset, so later awaits in the same JVM return at once.
     */
    static final CountDownLatch go = new CountDownLatch(1);
    String downloads;
    File dir;

    @Before
    public void folder() throws Exception {
        Emu.start();
        // Labels.downloadDir is static and shared across tests, so the old value is kept for
        // restore().
        downloads = Labels.downloadDir;
        // The phone path /c/dl/ maps to this directory under the emulator's home; the saved-bytes
        // check reads the download back from here.
        dir = new File(Emu.home, ".microemulator/filesystem/c/dl");
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        Labels.downloadDir = "/c/dl/";
    }

    @After
    public void restore() {
        Emu.closeHandlerWindows();
        Labels.downloadDir = downloads;
        Emu.browser().reset();
    }

    static Labels download() {
        return (Labels) Emu.tab().handler;
    }

    // follows the link of a page to path; the download's window opens
    static void follow(String path) throws Exception {
        // Each -7 closes one download window; the loop ends when the active tab has no handler
        // left.
        while (Emu.tab().handler != null) {
            Emu.keys(-7); // Back closes a download's window
        }
        Emu.open("dl/link-" + path + ".html", "<html><body><a href=\"" + path + "\">get</a></body></html>");
        // DOWN selects the page's only link and FIRE follows it.
        Emu.keys(Canvas.DOWN, Canvas.FIRE);
        Emu.waitFor(() -> Emu.tab().handler instanceof Labels, 10000);
    }

    // no TaskThread works for the download any more (saving, cancelling)
    static boolean idle(Labels d) {
        try {
            // TaskThread keeps its download in a private field named target, read here by
            // reflection for every live thread.
            java.lang.reflect.Field f = TaskThread.class.getDeclaredField("target");
            f.setAccessible(true);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof TaskThread && f.get(t) == d) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String status() {
        return Emu.text(Emu.tab().getCurrentPage());
    }

    @Test
    public void followingALinkToAFileSavesItsBytesInTheDownloadFolder() throws Exception {
        // 50000 bytes from a generator seeded with 1, so the content is the same on every run and
        // compared byte for byte.
        byte[] data = new byte[50000];
        new Random(1).nextBytes(data);
        Emu.pages.put("/dl/f.zip", new Object[] {"application/zip", data});
        follow("f.zip");
        Emu.waitFor(() -> download().getState() == 2, 10000);
        assertEquals("Saved /c/dl/f.zip", Emu.alert());
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "f.zip").toPath()));
        // The status text ends with the saved path followed by the size, shown as 49K for 50000
        // bytes.
        assertTrue(status(), status().endsWith("/c/dl/f.zipSaved 49K"));
    }

    @Test
    public void theMenuCancelsWhileRunningAndOpensWhenDone() throws Exception {
        // Announces 20000 bytes, sends and flushes 10000, then blocks on the latch for up to ten
        // seconds before sending the rest, so the download stays half done while the test works
        // its menu.
        Emu.server.createContext("/dl/slow.zip", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, 20000);
            ex.getResponseBody().write(new byte[10000]);
            ex.getResponseBody().flush();
            try {
                go.await(10, TimeUnit.SECONDS);
                ex.getResponseBody().write(new byte[10000]);
            } catch (Exception e) {
            }
            ex.close();
        });
        follow("slow.zip");
        // Either status is accepted, since the window may show the size before or after the first
        // chunk is counted.
        Emu.waitFor(() -> status().endsWith("Saving 10K/20K") || status().endsWith("Saving 0B/20K"), 10000);
        assertTrue(new File(dir, "slow.zip").exists());
        Emu.keys(-6);
        assertEquals("+-", Emu.enabled(Emu.tab().overlay)); // Cancel, Open
        // '1' runs the first menu row, Cancel.
        Emu.keys('1');
        Emu.waitFor(() -> status().endsWith("Cancelled"), 10000);
        // Releasing the latch lets the handler finish, so the saving thread's blocked read
        // returns.
        go.countDown();
        Labels d = download();
        Emu.waitFor(() -> idle(d), 10000); // the saving thread ends the download again when its read returns
        assertEquals(3, d.getState());
        // Cancelling removes the partial file that existed while saving.
        assertFalse(new File(dir, "slow.zip").exists());
        Emu.keys(-6);
        assertEquals("-", Emu.enabled(Emu.tab().overlay)); // only Open, off
        Emu.keys(-7);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4×4 PNG made with ImageIO, so Open has an image it can show.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        Emu.pages.put("/dl/p.png", new Object[] {"image/png", png.toByteArray()});
        follow("p.png");
        Emu.waitFor(() -> download().getState() == 2, 10000);
        Emu.alert();
        Emu.keys(-6);
        assertEquals("+", Emu.enabled(Emu.tab().overlay));
        // '1' now runs Open, the only row, which loads the saved file by its file URL.
        Emu.keys('1');
        Emu.waitUrl("file:///c/dl/p.png");
        assertNull(Emu.tab().handler); // in the window the link was followed in
    }

    @Test
    public void aMissingFolderOrACutTransferShowsTheErrorAndLeavesNoFile() throws Exception {
        Emu.pages.put("/dl/g.zip", new Object[] {"application/zip", new byte[100]});
        // A folder that does not exist, so saving must fail with an alert and state 3.
        Labels.downloadDir = "/c/dl/missing/";
        follow("g.zip");
        assertTrue(Emu.alert().startsWith("Download failed: "));
        assertEquals(3, download().getState());
        Labels.downloadDir = "/c/dl/";
        Emu.server.createContext("/dl/cut.zip", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            // Promises 1000 bytes but sends 10 and closes; the short transfer must fail too.
            ex.sendResponseHeaders(200, 1000);
            ex.getResponseBody().write(new byte[10]);
            ex.close(); // 990 bytes short
        });
        follow("cut.zip");
        assertTrue(Emu.alert().startsWith("Download failed: "));
        assertEquals(3, download().getState());
        // Neither failure leaves a file behind, not even g.zip from the missing-folder case.
        assertEquals(0, dir.list().length);
    }
}
