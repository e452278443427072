// Stub standing in for JSR-135 javax.microedition.media.control.VideoControl, which MicroEmulator 2.0.4
// lacks; only the members CameraCanvas uses.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

    int USE_DIRECT_VIDEO = 1;

    void setVisible(boolean visible);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    byte[] getSnapshot(String imageType) throws MediaException;
}
