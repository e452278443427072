// Stub standing in for JSR-135 javax.microedition.media.control.GUIControl, which MicroEmulator 2.0.4
// lacks; only the member the browser uses.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

    Object initDisplayMode(int mode, Object arg);
}
