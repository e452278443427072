import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared static helpers: fonts and text metrics, strings, flags, the node string codec,
 * platform detection and resource images.
 *
 * A font code is a byte: MIDP style bits (bold 1, italic 2, underlined 4) or'ed with a MIDP size
 * (medium 0, small 8, large 16); getFont(code) turns it into a system font.
 */
public final class Util {

    /** Device family: -1 unknown, 1 a generic MIDP device; 0, 2, 3 and 4 have key quirks. */
    public static int platform = -1;
    public static int platformVariant = 0;
    /** -1: no or unknown network type (local), images load at once. */
    public static int networkType = -1;
    /** The loaders return this image for "not available"; compared by identity. */
    public static Image placeholderImage = null;

    private static final Font[] fonts = new Font[32];

    private Util() {
    }

    // --- platform and resources ---

    public static void init() {
        String p = getProperty("microedition.platform");
        // Any non-empty microedition.platform gives 1; the quirk families 0, 2, 3 and 4 are never
        // chosen here.
        platform = isEmpty(p) ? -1 : 1;
    }

    public static void loadResources() {
        if (placeholderImage == null) {
            // Made once and kept; the loaders' identity comparison depends on this staying the
            // same instance.
            placeholderImage = Image.createImage(1, 1);
        }
    }

    public static String getProperty(String name) {
        try {
            return System.getProperty(name);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Loads "/<name>.png"; a missing image gives a blank 1x1 one, never null. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            // A fresh blank image is returned here, not placeholderImage, so the identity check
            // against the placeholder does not match a missing file.
            return Image.createImage(1, 1);
        }
    }

    public static Image createImage(byte[] data, int len) {
        return Image.createImage(data, 0, len);
    }

    public static void cleanup() {
        System.gc();
    }

    /** A key name that says nothing about the key, so the raw-code tables decide. */
    public static boolean isIgnoredKeyName(String name) {
        // A null name throws; only an empty name or one starting "unknown" in any case is ignored.
        return name.length() == 0 || name.toLowerCase().startsWith("unknown");
    }

    /** A platform feature named by a system property. */
    public static boolean isSupported(String feature) {
        return isNotEmpty(feature) && getProperty(feature) != null;
    }

    // --- fonts ---

    public static Font getFont(int code) {
        // Keeps the index inside the 32-entry cache: style bits 0..7 plus size bits 8 and 16.
        code &= 31;
        Font f = fonts[code];
        if (f == null) {
            // If both size bits are set (code 24 and up), large wins; e.g. code 9 gives bold at
            // size small.
            int size = (code & Font.SIZE_LARGE) != 0 ? Font.SIZE_LARGE : code & Font.SIZE_SMALL;
            f = Font.getFont(Font.FACE_SYSTEM, code & 7, size);
            fonts[code] = f;
        }
        return f;
    }

    public static int fontOf(Font f) {
        // MIDP style and size constants use the same bits as a font code, so or'ing them gives the
        // cache index back.
        return f.getStyle() | f.getSize();
    }

    /** Font code for MIDP style bits and size; sizes other than small and large give medium. */
    public static byte getFontOption(int style, int size) {
        // & binds tighter than |, so this is (style & 7) | size; e.g. bold with SIZE_LARGE gives
        // 17.
        return (byte) (style & 7 | (size == Font.SIZE_SMALL || size == Font.SIZE_LARGE ? size : 0));
    }

    public static byte styleOf(int weight, int size) {
        return getFontOption(weight, size);
    }

    /** The user's default font code. */
    public static int getFontSetting() {
        return Browser.defaultFont;
    }

    public static int fontHeight(int code) {
        return getFont(code).getHeight();
    }

    public static int measureText(int code, String s) {
        return getFont(code).stringWidth(s);
    }

    public static int charWidth(int code, char c) {
        return getFont(code).charWidth(c);
    }

    /**
     * How many characters of s from off fit in width. With wordWrap a cut line ends after the
     * last space, and at least one character is taken.
     */
    private static int fit(String s, int off, int width, Font f, boolean wordWrap) {
        int len = s.length();
        int w = 0;
        int i = off;
        // w also counts the char that overflows, and i stops on it; with 5-pixel chars and width
        // 12, two chars fit.
        while (i < len && (w += f.charWidth(s.charAt(i))) <= width) {
            i++;
        }
        if (wordWrap && i < len) {
            // The search starts at the overflowing char itself, so a space there ends the line
            // just after it.
            int sp = s.lastIndexOf(' ', i);
            if (sp >= off) {
                i = sp + 1;
            }
            // Only reached when the first char alone is wider than width; taking it anyway keeps
            // wrapText moving forward.
            if (i == off) {
                i++;
            }
        }
        return i - off;
    }

    public static int fitText(String s, int width, int code) {
        return fit(s, 0, width, getFont(code), false);
    }

    public static int fitTextWrapped(String s, int width, Object unused, int code, boolean wordWrap) {
        return fit(s, 0, width, getFont(code), wordWrap);
    }

    /** Word-wraps text to a pixel width; '\n' also breaks. One char[] per line, never null. */
    public static char[][] wrapText(String s, int width, Font f) {
        Vector lines = new Vector();
        if (s != null) {
            int start = 0;
            // <= lets a trailing '\n' give a final empty line, so "a\n" wraps to two lines and ""
            // to one.
            while (start <= s.length()) {
                int nl = s.indexOf('\n', start);
                String para = s.substring(start, nl == -1 ? s.length() : nl);
                int off = 0;
                // do-while so an empty paragraph still adds one empty line.
                do {
                    int n = fit(para, off, width, f, true);
                    // trim drops the space a word-wrapped line keeps at its end, and leading
                    // spaces.
                    lines.addElement(para.substring(off, off + n).trim().toCharArray());
                    off += n;
                } while (off < para.length());
                if (nl == -1) {
                    break;
                }
                start = nl + 1;
            }
        }
        char[][] out = new char[lines.size()][];
        lines.copyInto(out);
        return out;
    }

    // --- strings ---

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean hasText(String s) {
        return !isEmpty(s);
    }

    public static boolean isValid(String s) {
        return !isEmpty(s);
    }

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** A signed decimal number; -1 for null, malformed or too large text. */
    public static int parseIntSafe(String s) {
        try {
            // Surrounding blanks are allowed; the text "-1" gives the same result as an error.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Splits at each occurrence of sep; empty pieces are skipped. */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        // e.g. split("a;;b;", ";") gives {"a", "b"}; s and sep must not be null.
        while ((at = s.indexOf(sep, start)) != -1) {
            if (at > start) {
                parts.addElement(s.substring(start, at));
            }
            start = at + sep.length();
        }
        if (start < s.length()) {
            parts.addElement(s.substring(start));
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** UTF-8 bytes; null gives null. */
    public static byte[] toBytes(String s) {
        return s == null ? null : encodeField(s, "UTF-8");
    }

    /** The bytes of s in charset; an empty or unsupported charset falls back to UTF-8. */
    public static byte[] encodeField(String s, String charset) {
        try {
            return s.getBytes(isEmpty(charset) ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException e) {
            try {
                return s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e2) {
                // Last resort: the platform's default charset.
                return s.getBytes();
            }
        }
    }

    /** "text/html; charset=gb2312" gives {"text/html", "gb2312"}; [1] is null without charset. */
    public static String[] splitContentType(String s) {
        String[] out = new String[2];
        String[] parts = split(s, ";");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            if (i == 0) {
                // The media type is lowercased; the charset keeps its case.
                out[0] = p.toLowerCase();
            } else if (p.toLowerCase().startsWith("charset=")) {
                p = p.substring(8).trim();
                // Only the first char is checked, but both ends are dropped, so "\"utf-8\"" gives
                // utf-8.
                if (p.length() > 1 && (p.charAt(0) == '"' || p.charAt(0) == '\'')) {
                    p = p.substring(1, p.length() - 1);
                }
                out[1] = p;
            }
        }
        return out;
    }

    /** A short size such as "512B", "40K" or "1.5M". */
    public static String formatSize(long n) {
        if (n < 1024) {
            return n + "B";
        }
        if (n < 1024 * 1024) {
            // + binds before >>, so this rounds to the nearest K: 1535 gives "1K", 1536 gives
            // "2K".
            return (n + 512 >> 10) + "K";
        }
        // Tenths of a MiB, rounded by adding half a MiB (1 << 19): 1572864 gives 15, shown as
        // "1.5M".
        long tenths = (n * 10 + (1 << 19)) >> 20;
        return tenths / 10 + "." + tenths % 10 + "M";
    }

    /** "yyyy-mm-dd hh:mm" of a time in ms, shifted by offset minutes; 0 (unknown) gives "-". */
    public static String formatDate(int format, int offset, long millis) {
        if (millis == 0) {
            return "-";
        }
        Calendar c = Calendar.getInstance();
        // format is not read; the minute offset is added before Calendar applies its default time
        // zone.
        c.setTime(new Date(millis + offset * 60000L));
        StringBuffer b = new StringBuffer();
        b.append(c.get(Calendar.YEAR)).append('-');
        // Calendar months count from 0.
        pad2(b, c.get(Calendar.MONTH) + 1).append('-');
        pad2(b, c.get(Calendar.DAY_OF_MONTH)).append(' ');
        pad2(b, c.get(Calendar.HOUR_OF_DAY)).append(':');
        pad2(b, c.get(Calendar.MINUTE));
        return b.toString();
    }

    private static StringBuffer pad2(StringBuffer b, int v) {
        if (v < 10) {
            b.append('0');
        }
        return b.append(v);
    }

    // --- status text buffer (alt text of images not loaded) ---

    public static void appendChar(StringBuffer buf, char c) {
        buf.append(c);
    }

    public static void appendNewline(StringBuffer buf) {
        buf.append('\n');
    }

    public static void appendString(StringBuffer buf, String s) {
        buf.append(s);
    }

    // --- node codec: strings are [len:2 big-endian][UTF-8 bytes] ---

    public static int readLength(byte[] data, int off) {
        // Masked with 0xff because Java bytes are signed; bytes 0x01 0x2C give 300.
        return (data[off] & 0xff) << 8 | data[off + 1] & 0xff;
    }

    /** The string whose length prefix is at off. */
    public static String readString(byte[] data, int off) {
        StringBuffer b = new StringBuffer();
        // The text starts after the 2-byte prefix, and the length counts UTF-8 bytes, not chars.
        appendString(data, off + 2, readLength(data, off), b);
        return b.toString();
    }

    public static void appendString(byte[] data, int off, int len, StringBuffer out) {
        try {
            out.append(new String(data, off, len, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            out.append(new String(data, off, len));
        }
    }

    /** Ints as 4 big-endian bytes each, e.g. an image size {w, h} for page.resources. */
    public static byte[] encodeIntArray(int[] v) {
        byte[] b = new byte[v.length << 2];
        for (int i = 0; i < v.length; i++) {
            BrowserPage.putInt(b, i << 2, v[i]);
        }
        return b;
    }

    public static int[] decodeIntArray(byte[] b) {
        // Bytes past the last whole group of 4 are ignored.
        int[] v = new int[b.length >> 2];
        for (int i = 0; i < v.length; i++) {
            v[i] = BrowserPage.getInt(b, i << 2);
        }
        return v;
    }

    /** Image-cache key of resource index with record info, at size w x h. */
    public static Long cacheKey(byte[] info, int index, int w, int h) {
        long hash = 0;
        for (int i = 0; i < info.length; i++) {
            hash = hash * 31 + info[i];
        }
        // h takes bits 0..19 and w bits 20..39, each masked to 20 bits; index from bit 40 and hash
        // from bit 52 are xored and can overlap.
        return new Long(hash << 52 ^ (long) index << 40 ^ (long) (w & 0xfffff) << 20 ^ h & 0xfffff);
    }

    // --- flags and geometry ---

    public static boolean hasFlag(int v, int mask) {
        return (v & mask) != 0;
    }

    public static int setFlag(int v, int mask) {
        return v | mask;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Strict < means rectangles that only touch do not intersect, and one with zero width or
        // height never does.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static boolean hitRect(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges are outside the rectangle.
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
