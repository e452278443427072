/*
 * Feeds style sheets to CssParser and checks the keys of the Hashtable it fills, plus the static
 * conversions toColor, parseColor and toBackgroundPosition. Parse gives every call its own parser
 * and table, and color parses one inline declaration and converts its color value. Most cases
 * check that the parser recovers: rules after at-rules, attribute selectors, escapes and vendor
 * prefixes must still land in the table.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

/** CSS rules: the rule table CssParser builds and the values it converts. */
public class CssTest {

    /**
     * A fresh table per call, so keys from one sheet never show up in another test's checks.
     */
    static Hashtable parse(String css) {
        Hashtable t = new Hashtable();
        CssParser c = new CssParser();
        c.setResultTable(t);
        c.parseStyleSheet(css);
        return t;
    }

    static int color(String inline) {
        return CssParser.toColor(new CssParser().parseInlineStyle(inline).get("color"));
    }

    @Test
    public void atRulesAndAttributeSelectorsKeepTheRulesAfterThem() {
        // At-rules and attribute selectors sit between ordinary rules; only .a, .c and .d are
        // checked, so each rule after an odd construct must still be read, including .c grouped
        // with input[type=text].
        Hashtable t = parse("@import url(x.css); .a { color: blue } @page { margin: 1cm } .c, input[type=text] { color: red }"
                + " a[href] { color: red } .d { color: red }");
        assertTrue(t.containsKey(".a"));
        assertTrue(t.containsKey(".c"));
        assertTrue(t.containsKey(".d"));
    }

    @Test
    public void anEscapeBeforeTheClosingQuoteAndAVendorPrefixKeepTheRestAndAFractionalPositionGivesZero() {
        // The Java literal yields the CSS string "x\\", an escaped backslash right before the
        // closing quote; .b after it must still be found.
        assertTrue(parse(".a { font-family: \"x\\\\\" } .b { color: red }").containsKey(".b"));
        // A vendor-prefixed property ahead of color must not drop the declaration after it: red
        // converts to 0xff0000.
        assertEquals(0xff0000, CssParser.toColor(((Hashtable) parse(".v { -webkit-border-radius: 4px; color: red }")
                .get(".v")).get("color")));
        // A fractional value such as 1.5px gives 0 rather than a rounded offset.
        assertEquals(0, CssParser.toBackgroundPosition(new CssParser().parseInlineStyle("background-position: 1.5px")
                .get("background-position")));
    }

    @Test
    public void selectorsGiveTheKeysThePageLooksUp() {
        Hashtable t = parse("P { color: red } #i, div#m { color: red } p.a.b { color: red } ul .x { color: red }"
                + " div #m { color: red } .menu li a { color: red } .menu li b { color: red } a:hover { color: red }");
        // Expected keys: element names lower-cased (P gives p), one key per selector in a group,
        // p.a.b keyed as p.b, descendant parts joined by '-', and pseudo-classes kept.
        for (String k : new String[] {"p", "#i", "div#m", "p.b", "ul-.x", "div-#m", ".menu-li-a", "a:hover"}) {
            assertTrue(k, t.containsKey(k));
        }
        // The rule .menu li b yields no key, and the size check shows no key beyond the eight
        // listed.
        assertFalse(t.containsKey(".menu-li-b"));
        assertEquals(8, t.size());
    }

    @Test
    public void coloursByNameAndRgb() {
        assertEquals(0x800000, CssParser.parseColor("maroon"));
        assertEquals(0x808000, CssParser.parseColor("olive"));
        // An unknown colour name gives -1.
        assertEquals(-1, CssParser.parseColor("nocolour"));
        // rgb(1, 2, 3) packs each component into one byte: 0x010203.
        assertEquals(0x010203, color("color: rgb(1, 2, 3)"));
        assertEquals(0x008000, color("color: green"));
    }
}
