import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.Consumer;

import javax.microedition.lcdui.*;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Camera photos for upload fields: camera screen, review form, the page's field and the multipart upload. */
public class CameraTest {
    static final String FORM = "<html><body><form action=\"/echo\" method=\"post\" enctype=\"multipart/form-data\">"
            + "<input type=\"file\" name=\"pic\" extend=\"cameraModel\"><input type=\"file\" name=\"doc\">"
            + "<input type=\"submit\" value=\"Send\"></form></body></html>";
    static final String CANCEL = WebClient.commandLabels[1], USE = WebClient.commandLabels[5],
            SHOT = WebClient.commandLabels[12], RETAKE = WebClient.commandLabels[13];

    static BrowserPage openForm(String path) throws Exception {
        Emu.start();
        Emu.page(path, "text/html", FORM);
        return Emu.open(path);
    }

    // DOWN until a node of this type is selected
    static byte[] select(BrowserPage p, int type) {
        for (int i = 0; i < 20; i++) {
            p.handleKey(Canvas.DOWN);
            byte[] n = (byte[]) p.currentData();
            if (n != null && n[0] == type) {
                return n;
            }
        }
        throw new AssertionError("no node of type " + type);
    }

    static Displayable current() {
        return WebClient.app.display.getCurrent();
    }

    static CameraCanvas fire(BrowserPage p) throws Exception {
        p.handleKey(Canvas.FIRE);
        Emu.waitFor(() -> current() instanceof CameraCanvas, 5000);
        return (CameraCanvas) current();
    }

    static Command command(Displayable d, String label) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector<?>) m.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    return (Command) c;
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // the soft key of the command with this label
    static void press(Displayable d, String label) throws Exception {
        press(d, command(d, label));
    }

    static void press(Displayable d, Command c) throws Exception {
        Method l = Displayable.class.getDeclaredMethod("getCommandListener");
        l.setAccessible(true);
        ((CommandListener) l.invoke(d)).commandAction(c, d);
    }

    // key 5 once the preview runs, then the review form
    static Form shoot(CameraCanvas cam) throws Exception {
        Emu.waitFor(() -> command(cam, SHOT) != null, 5000);
        cam.keyPressed(Canvas.KEY_NUM5);
        Emu.waitFor(() -> current() instanceof Form, 5000);
        return (Form) current();
    }

    static void use(Form review) throws Exception {
        press(review, USE);
        Emu.waitFor(() -> current() == Emu.browser(), 5000);
    }

    // the strings a paint draws
    static Vector<String> drawn(Consumer<Graphics> paint) {
        J2SEMutableImage img = new J2SEMutableImage(Browser.screenWidth, Browser.screenHeight);
        Vector<String> out = new Vector<String>();
        java.awt.Graphics awt = img.getImage().getGraphics();
        awt.setClip(0, 0, img.getWidth(), img.getHeight());
        paint.accept(new J2SEDisplayGraphics((java.awt.Graphics2D) awt, img) {
            public void drawString(String s, int x, int y, int anchor) {
                out.add(s);
                super.drawString(s, x, y, anchor);
            }
        });
        return out;
    }

    @Test
    public void fireOnACameraFieldShootsRetakesAndUsesThePhoto() throws Exception {
        BrowserPage page = openForm("cam1.html");
        byte[] field = select(page, 6);
        CameraCanvas cam = fire(page);
        Form review = shoot(cam);
        assertEquals(320, ((ImageItem) review.get(0)).getImage().getWidth());
        press(review, RETAKE);
        Emu.waitFor(() -> current() instanceof CameraCanvas && current() != cam, 5000);
        CameraCanvas again = (CameraCanvas) current();
        Emu.waitFor(() -> command(again, SHOT) != null, 5000);
        press(again, SHOT);
        Emu.waitFor(() -> current() == review, 5000);
        String title = review.getTitle();
        use(review);
        assertEquals("photo://UC_Photo_0.png", page.navigator.readUrl(field));
        byte[] photo = (byte[]) page.pendingNodes.elementAt(0);
        assertEquals(WebClient.messages[106] + Util.formatSize(photo.length), title);
        assertTrue(drawn(g -> page.paint(new Painter(g), 0, 0, Browser.screenWidth, Browser.screenHeight))
                .contains("UC_Photo_0.png"));
    }

    @Test
    public void submittingTheFormSendsThePhotoAsTheFile() throws Exception {
        BrowserPage page = openForm("cam2.html");
        select(page, 6);
        use(shoot(fire(page)));
        byte[] photo = (byte[]) page.pendingNodes.elementAt(0);
        Emu.lastBody = null;
        select(page, 13);
        page.handleKey(Canvas.FIRE);
        Emu.waitFor(() -> Emu.lastBody != null, 10000);
        assertTrue(Emu.lastContentType.startsWith("multipart/form-data"));
        String body = new String(Emu.lastBody, "ISO-8859-1");
        assertTrue(body.contains("name=\"pic\"; filename=\"UC_Photo_0.png\"\r\nContent-Type: image/png\r\n\r\n"
                + new String(photo, "ISO-8859-1") + "\r\n--"));
    }

    @Test
    public void cancelLeavesTheCameraWithOrWithoutACamera() throws Exception {
        BrowserPage page = openForm("cam3.html");
        byte[] field = select(page, 6);
        CameraCanvas cam = fire(page);
        Emu.waitFor(() -> command(cam, SHOT) != null, 5000);
        press(cam, CANCEL);
        Emu.waitFor(() -> current() == Emu.browser(), 5000);
        System.setProperty("camera.off", "true");
        try {
            CameraCanvas off = fire(page);
            Emu.waitFor(() -> command(off, CANCEL) != null, 5000);
            off.keyPressed(Canvas.KEY_NUM5);
            Thread.sleep(700);
            assertNull(command(off, SHOT));
            assertSame(off, current());
            assertTrue(drawn(off::paint).contains(WebClient.messages[108]));
            press(off, CANCEL);
            Emu.waitFor(() -> current() == Emu.browser(), 5000);
        } finally {
            System.clearProperty("camera.off");
        }
        assertEquals("", page.navigator.readUrl(field));
    }

    @Test
    public void photosAreNumberedInOrderAndAnotherShotReplacesTheFieldsPhoto() throws Exception {
        BrowserPage page = openForm("cam4.html");
        byte[] pic = select(page, 6);
        use(shoot(fire(page)));
        byte[] first = (byte[]) page.pendingNodes.elementAt(0);
        // the plain file field offers the camera in a list
        byte[] doc = select(page, 6);
        page.handleKey(Canvas.FIRE);
        Emu.waitFor(() -> current() instanceof List, 5000);
        List choice = (List) current();
        choice.setSelectedIndex(1, true);
        press(choice, List.SELECT_COMMAND);
        Emu.waitFor(() -> current() instanceof CameraCanvas, 5000);
        use(shoot((CameraCanvas) current()));
        assertEquals("photo://UC_Photo_1.png", page.navigator.readUrl(doc));
        page.handleKey(Canvas.UP);
        use(shoot(fire(page)));
        assertEquals("photo://UC_Photo_0.png", page.navigator.readUrl(pic));
        assertEquals(2, page.pendingNodes.size());
        assertNotSame(first, page.pendingNodes.elementAt(0));
    }

    @Test
    public void aPageReadWithoutACameraOffersNoCapture() throws Exception {
        System.setProperty("camera.off", "true");
        try {
            BrowserPage page = openForm("cam5.html");
            byte[] pic = select(page, 6);
            assertEquals(0, LayoutBox.findAttribute(pic, BrowserPage.fieldTable(6), 1));
        } finally {
            System.clearProperty("camera.off");
        }
    }
}
