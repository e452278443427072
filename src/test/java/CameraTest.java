import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.Test;

/** Camera photos for upload fields: camera screen, review form, the page's field and the multipart upload. */
public class CameraTest {
    static final String FORM = "<html><body><form action=\"/echo\" method=\"post\" enctype=\"multipart/form-data\">"
            + "<input type=\"file\" name=\"pic\" extend=\"cameraModel\"><input type=\"file\" name=\"doc\">"
            + "<input type=\"submit\" value=\"Send\"></form></body></html>";
    /**
     * Taken from the label table, so the tests find the commands by the same strings the screens
     * use.
     */
    static final String CANCEL = WebClient.commandLabels[1], USE = WebClient.commandLabels[5],
            SHOT = WebClient.commandLabels[12], RETAKE = WebClient.commandLabels[13];

    static CameraCanvas fire(BrowserPage p) throws Exception {
        p.handleKey(Canvas.FIRE);
        return Emu.shown(CameraCanvas.class);
    }

    // key 5 once the preview runs, then the review form
    static Form shoot(CameraCanvas cam) throws Exception {
        // Waits up to 5 s; pressing key 5 before the Capture command appears would not shoot.
        Emu.waitFor(() -> Emu.command(cam, SHOT) != null, 5000);
        cam.keyPressed(Canvas.KEY_NUM5);
        return Emu.shown(Form.class);
    }

    static void use(Form review) throws Exception {
        Emu.press(review, USE);
        Emu.waitFor(() -> Emu.current() == Emu.browser(), 5000);
    }

    @Test
    public void fireOnACameraFieldShootsRetakesAndUsesThePhoto() throws Exception {
        BrowserPage page = Emu.open("cam1.html", FORM);
        byte[] field = Emu.select(page, "pic");
        CameraCanvas cam = fire(page);
        Form review = shoot(cam);
        assertEquals(320, ((ImageItem) review.get(0)).getImage().getWidth());
        Emu.press(review, RETAKE);
        // Retake opens a new CameraCanvas rather than reusing cam, which the second condition
        // checks.
        Emu.waitFor(() -> Emu.current() instanceof CameraCanvas && Emu.current() != cam, 5000);
        CameraCanvas again = (CameraCanvas) Emu.current();
        Emu.waitFor(() -> Emu.command(again, SHOT) != null, 5000);
        // The Capture command shoots just as key 5 does and returns to the same review form.
        Emu.press(again, SHOT);
        Emu.waitFor(() -> Emu.current() == review, 5000);
        // Read before use() leaves the form. The title is "Photo " followed by the stored photo's
        // size, checked below.
        String title = review.getTitle();
        use(review);
        assertEquals("photo://UC_Photo_0.png", page.navigator.readValue(field));
        byte[] photo = (byte[]) page.pendingNodes.elementAt(0);
        assertEquals(WebClient.messages[106] + Util.formatSize(photo.length), title);
        assertTrue(Emu.drawn(page).contains("UC_Photo_0.png"));
    }

    @Test
    public void cancelLeavesTheCameraWithOrWithoutACamera() throws Exception {
        BrowserPage page = Emu.open("cam3.html", FORM);
        byte[] field = Emu.select(page, "pic");
        CameraCanvas cam = fire(page);
        Emu.waitFor(() -> Emu.command(cam, SHOT) != null, 5000);
        Emu.press(cam, CANCEL);
        Emu.waitFor(() -> Emu.current() == Emu.browser(), 5000);
        assertEquals("", page.navigator.readValue(field));
        // Set only after the first capture, so the first screen had a working camera.
        System.setProperty("camera.off", "true");
        try {
            CameraCanvas off = fire(page);
            Emu.waitFor(() -> Emu.command(off, CANCEL) != null, 5000);
            // Without a camera, key 5 does nothing. After 700 ms the same screen is still shown,
            // with messages[108] drawn on it.
            off.keyPressed(Canvas.KEY_NUM5);
            Thread.sleep(700);
            assertSame(off, Emu.current());
            assertTrue(Emu.drawn(off::paint).contains(WebClient.messages[108]));
            Emu.press(off, CANCEL);
            Emu.waitFor(() -> Emu.current() == Emu.browser(), 5000);
        } finally {
            System.clearProperty("camera.off");
        }
        assertEquals("", page.navigator.readValue(field));
        assertSame(page, Emu.tab().getCurrentPage());
    }

    @Test
    public void photosAreNumberedInOrderAndAnotherShotReplacesTheFieldsPhoto() throws Exception {
        BrowserPage page = Emu.open("cam4.html", FORM);
        byte[] pic = Emu.select(page, "pic");
        use(shoot(fire(page)));
        // Kept to check, by identity, that a later shot for the same field replaces this array.
        byte[] first = (byte[]) page.pendingNodes.elementAt(0);
        // the plain file field offers the camera in a list
        byte[] doc = Emu.select(page, "doc");
        page.handleKey(Canvas.FIRE);
        List choice = Emu.shown(List.class);
        // Index 1 of the choice list is the camera entry for the plain field.
        choice.setSelectedIndex(1, true);
        Emu.press(choice, null);
        use(shoot(Emu.shown(CameraCanvas.class)));
        assertEquals("photo://UC_Photo_1.png", page.navigator.readValue(doc));
        // UP moves the selection back to the pic field above doc.
        page.handleKey(Canvas.UP);
        use(shoot(fire(page)));
        // Reshooting pic keeps its name and slot 0 and adds no entry, so there are still 2 photos,
        // but the array in slot 0 is new.
        assertEquals("photo://UC_Photo_0.png", page.navigator.readValue(pic));
        assertEquals(2, page.pendingNodes.size());
        assertNotSame(first, page.pendingNodes.elementAt(0));
        // the form sends each photo as the file of its field
        Emu.lastBody = null;
        Emu.select(page, "Send");
        page.handleKey(Canvas.FIRE);
        Emu.waitFor(() -> Emu.lastBody != null, 10000);
        assertTrue(Emu.lastContentType.startsWith("multipart/form-data"));
        // ISO-8859-1 maps each byte to one char, so the binary photo bytes can be compared inside
        // the body text exactly.
        String body = new String(Emu.lastBody, "ISO-8859-1");
        for (int i = 0; i < 2; i++) {
            assertTrue(body.contains("name=\"" + (i == 0 ? "pic" : "doc") + "\"; filename=\"UC_Photo_" + i + ".png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n" + new String((byte[]) page.pendingNodes.elementAt(i), "ISO-8859-1") + "\r\n--"));
        }
    }

    @Test
    public void aPageReadWithoutACameraOffersNoCapture() throws Exception {
        System.setProperty("camera.off", "true");
        try {
            BrowserPage page = Emu.open("cam5.html", FORM);
            byte[] pic = Emu.select(page, "pic");
            // Read from a page laid out while camera.off was set: the field's camera attribute is
            // 0, so FIRE offers no capture.
            assertEquals(0, LayoutBox.findAttribute(pic, BrowserPage.fieldTable(6), 1));
        } finally {
            System.clearProperty("camera.off");
        }
    }
}
