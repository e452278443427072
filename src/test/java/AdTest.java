import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Server-inserted ads: ad markers in HTML and WML pages, answered by the ad server stand-in (stubs/AdServer). */
public class AdTest {
    static final String WML = "<?xml version=\"1.0\"?><wml><card id=\"c\"><p>Card before</p>"
            + "<!--UCAD[v=1;ad=5]--><!--UCAD[v=1;ad=6]--><!--UCAD[v=1;ad=4]--><p>Card after</p></card></wml>";
    HttpServer ads;
    String server;

    @Before
    public void startAdServer() throws Exception {
        Emu.start();
        Emu.page("ad/one.html", "text/html", "<html><body><p>Before</p><!--UCAD[v=1;ad=7]--><p>After</p></body></html>");
        Emu.page("ad/card.wml", "text/vnd.wap.wml", WML);
        ads = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ads.createContext("/", new AdServer());
        ads.start();
        // what Config.load makes of Ad-Server, Ad-Id and Ad-Limit
        Config.ucadServer = server = "http://127.0.0.1:" + ads.getAddress().getPort() + "/ads";
        Config.ucadId = "42";
        Config.ucadLimit = Config.maxUcadRequests = 2;
    }

    @After
    public void restore() {
        if (ads != null) {
            ads.stop(0);
        }
        Config.load(WebClient.app);
    }

    static String text(BrowserPage p) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p.textChunks.size(); i++) {
            b.append(new String((char[]) p.textChunks.elementAt(i))).append('|');
        }
        return b.toString();
    }

    @Test
    public void markersShowTheServedAdUpToTheLimit() throws Exception {
        assertEquals("Before|Ad 7|: an advertisement from the ad server.|After|", text(Emu.open("ad/one.html")));
        String t = text(Emu.open("ad/three.html",
                "<html><body><!--UCAD[v=1;ad=1]--><!--UCAD[v=1;ad=2]--><!--UCAD[v=1;ad=3]--><p>End</p></body></html>"));
        assertTrue(t, t.startsWith("Ad 1|") && t.contains("Ad 2|") && !t.contains("Ad 3") && t.endsWith("End|"));
        t = text(Emu.open("ad/card.wml"));
        assertTrue(t, t.startsWith("Card before|Ad 5|") && t.contains("Ad 6|") && !t.contains("Ad 4") && t.endsWith("Card after|"));
    }

    @Test
    public void withoutAServerSettingOrWithTheServerDownThePageLoadsWithoutAds() throws Exception {
        Config.load(WebClient.app); // the test JAD has no Ad-Server
        assertNull(Config.ucadServer);
        assertEquals("Before|After|", text(Emu.open("ad/one.html")));
        assertEquals("Card before|Card after|", text(Emu.open("ad/card.wml")));
        ads.stop(0);
        ads = null;
        Config.ucadServer = server;
        Config.ucadId = "42";
        assertEquals("Before|After|", text(Emu.open("ad/one.html")));
        assertEquals("Card before|Card after|", text(Emu.open("ad/card.wml")));
    }

    @Test
    public void rejectedMarkersAreSkippedButCountTowardsTheLimit() throws Exception {
        assertEquals("End|", text(Emu.open("ad/bad.html", "<html><body><!--UCAD[v=2;ad=1]--><!--UCAD[v=1]x-->"
                + "<!--UCAD[v=1;ad=2]--><!--UCAD[v=1;ad=3]--><p>End</p></body></html>")));
        Config.ucadLimit = 3;
        assertEquals("Ad 2|: an advertisement from the ad server.|End|", text(Emu.open("ad/bad.html")));
    }
}
