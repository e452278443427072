// Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager (JSR-135), which it replaces by
// coming earlier on the class path: "capture://" locators get the simulated camera (CapturePlayer),
// other locators get null as from MicroEmulator's Manager. Only the members the browser calls.
// -Dcamera.off=true means there is no camera.
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    // MicroEmulator lists no protocol; the camera stand-in adds "capture" while the camera is on.
    public static String[] getSupportedProtocols(String contentType) {
        return Boolean.getBoolean("camera.off") ? new String[0] : new String[] {"capture"};
    }

    /**
     * A null locator gives null here; JSR-135 throws IllegalArgumentException.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null || !locator.startsWith("capture://")) {
            return null;
        }
        if (Boolean.getBoolean("camera.off")) {
            throw new MediaException("No camera");
        }
        return new CapturePlayer();
    }
}
