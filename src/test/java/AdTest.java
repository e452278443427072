/*
 * Checks that ad markers in HTML and WML pages served by Emu are replaced by the ad server's
 * answers, and that the Ad-Server and Ad-Limit app properties control this. Each test starts the
 * emulator and registers two pages. It also snapshots the app attributes, which the @After method
 * restores before reloading Config, so a test's set() calls do not leak into the next test.
 */
import static org.junit.Assert.*;

import java.util.jar.Attributes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Server-inserted ads: ad markers in HTML and WML pages, answered by the ad server stand-in (stubs/AdServer) that
 * the harness's JAD names (Ad-Server, Ad-Id 42, Ad-Limit 2), as the README's start does.
 */
public class AdTest {
    /**
     * Three markers. With the default limit of 2, ads 5 and 6 are shown and ad 4 is dropped.
     */
    static final String WML = "<?xml version=\"1.0\"?><wml><card id=\"c\"><p>Card before</p>"
            + "<!--UCAD[v=1;ad=5]--><!--UCAD[v=1;ad=6]--><!--UCAD[v=1;ad=4]--><p>Card after</p></card></wml>";
    Attributes jad, saved;

    @Before
    public void pages() throws Exception {
        Emu.start();
        Emu.page("ad/one.html", "text/html", "<html><body><p>Before</p><!--UCAD[v=1;ad=7]--><p>After</p></body></html>");
        Emu.page("ad/card.wml", "text/vnd.wap.wml", WML);
        jad = Emu.appProperties();
        // A copy taken before any set(), so restore() can put the original properties back.
        saved = (Attributes) jad.clone();
    }

    @After
    public void restore() {
        jad.clear();
        jad.putAll(saved);
        // Reloads so the running configuration matches the restored properties again.
        Config.load(WebClient.app);
    }

    // the app properties changed, read again as at start
    void set(String name, String value) {
        // A null value removes the property altogether instead of setting it to an empty string.
        if (value == null) {
            jad.remove(new Attributes.Name(name));
        } else {
            jad.putValue(name, value);
        }
        Config.load(WebClient.app);
    }

    /**
     * Ends each text chunk with '|', e.g. "Before|After|", so chunk boundaries show in the
     * assertion strings.
     */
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
        // Markers 1 and 2 fill the limit of 2, so the third marker gives no ad.
        assertTrue(t, t.startsWith("Ad 1|") && t.contains("Ad 2|") && !t.contains("Ad 3") && t.endsWith("End|"));
        t = text(Emu.open("ad/card.wml"));
        assertTrue(t, t.startsWith("Card before|Ad 5|") && t.contains("Ad 6|") && !t.contains("Ad 4") && t.endsWith("Card after|"));
    }

    @Test
    public void withoutAServerSettingOrWithTheServerDownThePageLoadsWithoutAds() throws Exception {
        set("Ad-Server", null);
        assertEquals("Before|After|", text(Emu.open("ad/one.html")));
        assertEquals("Card before|Card after|", text(Emu.open("ad/card.wml")));
        set("Ad-Server", "http://127.0.0.1:1/ads");
        assertEquals("Before|After|", text(Emu.open("ad/one.html")));
        assertEquals("Card before|Card after|", text(Emu.open("ad/card.wml")));
    }

    @Test
    public void aMarkerInsideAnAdIsSkippedAndThePageFinishes() throws Exception {
        Emu.page("ad/nest.html", "text/html", "<p>Outer</p><!--UCAD[v=1;ad=9]-->");
        set("Ad-Server", Emu.base + "ad/nest.html");
        assertEquals("Before|Outer|After|", text(Emu.open("ad/one.html")));
    }

    @Test
    public void rejectedMarkersAreSkippedButCountTowardsTheLimit() throws Exception {
        // The v=2 marker and the malformed one are rejected, yet they use up the limit of 2, so
        // ads 2 and 3 are not fetched. With Ad-Limit 3, one more marker is allowed: ad 2 shows and
        // ad 3 does not.
        assertEquals("End|", text(Emu.open("ad/bad.html", "<html><body><!--UCAD[v=2;ad=1]--><!--UCAD[v=1]x-->"
                + "<!--UCAD[v=1;ad=2]--><!--UCAD[v=1;ad=3]--><p>End</p></body></html>")));
        set("Ad-Limit", "3");
        assertEquals("Ad 2|: an advertisement from the ad server.|End|", text(Emu.open("ad/bad.html")));
    }
}
