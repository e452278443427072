import static org.junit.Assert.*;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void startsToTheBrowserScreenWithSettingsAndHomePage() throws Exception {
        Emu.start();
        Emu.waitFor(() -> WebClient.app.display.getCurrent() == Emu.browser(), 10000);
        assertEquals(Emu.base + "index.html", Settings.homeUrl);
        assertTrue(Emu.served.contains("/index.html"));
        assertNotNull(KeyBindingCanvas.items);
    }

    @Test
    public void savedSettingsComeBackOnLoad() throws Exception {
        Emu.start();
        int old = Settings.orientation;
        Settings.orientation = 2;
        Settings.save();
        Settings.orientation = 0;
        Settings.load();
        assertEquals(2, Settings.orientation);
        Settings.orientation = old;
        Settings.save();
    }
}
