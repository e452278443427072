import static org.junit.Assert.*;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void startsToTheBrowserScreenWithSettingsAndHomePage() throws Exception {
        Emu.start();
        Emu.waitFor(() -> Emu.current() == Emu.browser(), 10000);
        assertEquals(Emu.base + "index.html", Settings.homeUrl);
        assertTrue(Emu.served.contains("/index.html"));
        assertNotNull(KeyBindingCanvas.items);
    }
}
