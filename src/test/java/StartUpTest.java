/*
 * Checks startup: the first screen shown is a LoadingCanvas in mode 0, the first request served is
 * /index.html, and the browser screen becomes current within ten seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void startsOnTheLoadingScreenLoadsTheHomePageThenShowsTheBrowser() throws Exception {
        Emu.start();
        Emu.waitFor(() -> Emu.firstShown != null, 10000);
        assertTrue(String.valueOf(Emu.firstShown), Emu.firstShown instanceof LoadingCanvas);
        assertEquals(0, ((LoadingCanvas) Emu.firstShown).mode);
        assertEquals("/index.html", Emu.firstServed);
        Emu.waitFor(() -> Emu.current() == Emu.browser(), 10000);
    }
}
