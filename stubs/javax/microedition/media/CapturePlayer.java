// Host stand-in for a phone camera (no JSR-135 class of this name): the Player that the stand-in
// Manager returns for "capture://" locators. Its VideoControl paints a generated live picture (a
// moving gradient with a frame counter) over the Canvas given to initDisplayMode, and getSnapshot
// returns that picture as a real PNG (encoded with the host's ImageIO).
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

final class CapturePlayer implements Player, VideoControl, Runnable {

    static final int SOURCE_WIDTH = 320, SOURCE_HEIGHT = 240;

    // 3x5 pixel digits 0-9, rows of 3 bits from the top
    private static final int[] DIGITS = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf};

    // The player whose preview is painted over its canvas, or null.
    private static CapturePlayer shown;

    private int state = UNREALIZED;
    private Canvas canvas;
    private boolean fullScreen;
    private int frame;

    /**
     * On a closed player this does nothing; JSR-135 throws IllegalStateException.
     */
    public void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            new Thread(this).start();
        }
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        setVisible(false);
        state = CLOSED;
    }

    /**
     * The time asked for is ignored and 0 returned; a JSR-135 Player seeks and returns the time
     * reached.
     */
    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-raw";
    }

    public void setLoopCount(int count) {}

    /**
     * Listeners are dropped, so no events are sent; a JSR-135 Player sends them, such as STARTED
     * and STOPPED.
     */
    public void addPlayerListener(PlayerListener listener) {}

    public void removePlayerListener(PlayerListener listener) {}

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl") ? this : null;
    }

    // The preview runs while the player is started: about ten frames a second.
    public void run() {
        while (state == STARTED) {
            frame++;
            if (shown == this) {
                canvas.repaint();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
        }
    }

    // --- VideoControl ---

    public Object initDisplayMode(int mode, Object arg) {
        // The JSR-135 VideoControl also accepts USE_GUI_PRIMITIVE, on which this throws.
        if (mode != USE_DIRECT_VIDEO) {
            throw new IllegalArgumentException("Only USE_DIRECT_VIDEO");
        }
        canvas = (Canvas) arg;
        hookDisplay();
        return null;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            shown = this;
        } else if (shown == this) {
            shown = null;
        }
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
        fullScreen = fullScreenMode;
    }

    // PNG only, the default encoding.
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (imageType != null && imageType.indexOf("png") < 0) {
            throw new MediaException("Unsupported snapshot type " + imageType);
        }
        try {
            return png(picture(SOURCE_WIDTH, SOURCE_HEIGHT, frame), SOURCE_WIDTH, SOURCE_HEIGHT);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    /**
     * Puts a proxy in front of the MIDlet's DisplayAccess, once, so that the preview is painted
     * over the canvas after the canvas painted itself (direct video lies on top of the canvas).
     */
    private static void hookDisplay() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        final DisplayAccess display = access.getDisplayAccess();
        if (Proxy.isProxyClass(display.getClass())) {
            return;
        }
        access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
                new Class[] {DisplayAccess.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Object result;
                try {
                    result = method.invoke(display, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                CapturePlayer p = shown;
                if (method.getName().equals("paint") && p != null && display.getCurrent() == p.canvas) {
                    int w = p.fullScreen ? p.canvas.getWidth() : SOURCE_WIDTH;
                    int h = p.fullScreen ? p.canvas.getHeight() : SOURCE_HEIGHT;
                    // drawImage, as MicroEmulator's drawRGB ignores the canvas offset
                    ((Graphics) args[0]).drawImage(Image.createRGBImage(picture(w, h, p.frame), w, h, false),
                            0, 0, Graphics.TOP | Graphics.LEFT);
                }
                return result;
            }
        }));
    }

    /**
     * The camera's picture: a gradient that moves with the frame number, which is written in white
     * at the top left.
     */
    static int[] picture(int w, int h, int n) {
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                rgb[y * w + x] = ((x + 4 * n) % w * 255 / w) << 16 | (y * 255 / h) << 8 | 0x80;
            }
        }
        String digits = String.valueOf(n);
        int s = Math.max(2, h / 40);
        for (int i = 0; i < digits.length(); i++) {
            int bits = DIGITS[digits.charAt(i) - '0'];
            for (int b = 0; b < 15; b++) {
                if ((bits >> (14 - b) & 1) == 0) {
                    continue;
                }
                int x0 = s * (2 + 4 * i + b % 3), y0 = s * (2 + b / 3);
                for (int y = y0; y < y0 + s && y < h; y++) {
                    for (int x = x0; x < x0 + s && x < w; x++) {
                        rgb[y * w + x] = 0xFFFFFF;
                    }
                }
            }
        }
        return rgb;
    }

    static byte[] png(int[] rgb, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, rgb, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
