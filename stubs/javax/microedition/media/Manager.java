// Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager (JSR-135), which it replaces by
// coming earlier on the class path: "capture://" locators get the simulated camera (CapturePlayer),
// everything else behaves as MicroEmulator's Manager. -Dcamera.off=true means there is no camera.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    // MicroEmulator lists no protocol; the camera stand-in adds "capture" while the camera is on.
    public static String[] getSupportedProtocols(String contentType) {
        return Boolean.getBoolean("camera.off") ? new String[0] : new String[] {"capture"};
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null || !locator.startsWith("capture://")) {
            return null;
        }
        if (Boolean.getBoolean("camera.off")) {
            throw new MediaException("No camera");
        }
        return new CapturePlayer();
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
