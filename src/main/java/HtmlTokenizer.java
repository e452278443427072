import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Forgiving pull tokenizer for HTML and WML (XmlPull token codes: 1 end of document, 2 start tag,
 * 3 end tag, 4 text, 9 comment). Tags are balanced: every start tag gets an end tag (empty and void
 * elements at once, unclosed elements when an enclosing one ends or the document ends), stray end
 * tags are dropped. Entities are decoded into the text, so entity tokens (6) are never delivered.
 */
final class HtmlTokenizer {

    // Elements that never have content.
    private static final String VOID_TAGS =
        ",br,img,input,meta,link,hr,base,area,col,param,embed,frame,wbr,source,keygen,";
    // Elements whose content is text up to their own end tag; the last two decode entities.
    private static final String RAW_TAGS = ",script,style,textarea,title,";
    // Inline elements: an implied </p> may close through them; white space between them is kept.
    private static final String INLINE_TAGS =
        ",a,b,i,u,em,strong,span,font,small,big,del,s,strike,code,tt,label,sub,sup,img,input,select,textarea,button,anchor,";
    // Start tags that end an open paragraph.
    private static final String P_CLOSERS =
        ",p,div,ul,ol,dl,h1,h2,h3,h4,h5,h6,form,pre,blockquote,center,hr,address,";

    /**
     * Parallel to ENTITY_CHARS: name i decodes to character i, so both arrays must keep the same
     * order and length.
     */
    private static final String[] ENTITY_NAMES = {
        "amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "shy"
    };
    private static final char[] ENTITY_CHARS = {
        '&', '<', '>', '"', '\'', '\u00a0', '\u00a9', '\u00ae', '\u00ad'
    };

    /** Charset forced by the response header or the user; blocks a meta charset switch. */
    String charsetOverride;
    /** Encoding the remaining input is decoded with. */
    String pageEncoding;

    private byte[] data;
    private int dataStart;
    private char[] buf;
    private int pos;

    private int type;
    private String name;
    private String text;

    // The last start tag read from the input.
    private String tagName;
    private String[] attrNames = new String[8];
    private String[] attrValues = new String[8];
    private int attrCount;
    private boolean emptyTag;

    /**
     * Names of the open elements, innermost last.
     */
    private final Vector open = new Vector();
    /**
     * End tags to deliver before any more input is read; delivering each one pops the top of open.
     */
    private final Vector endQueue = new Vector();
    /**
     * A start tag has been parsed but is delivered only after the implied end tags it queued.
     */
    private boolean held;
    /**
     * Name of the raw-text element whose content is read next, or null.
     */
    private String rawEnd;
    /**
     * Name of the last delivered start or end tag; decides whether white space is kept.
     */
    private String lastTag;
    private final StringBuffer sb = new StringBuffer();

    // The callers pass 0.
    HtmlTokenizer(int unused) {
    }

    /** Reads the document and decodes it with charset, or with the detected one when charset is empty. */
    void setInput(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b, 0, b.length)) != -1) {
            out.write(b, 0, n);
        }
        setInput(out.toByteArray(), charset);
    }

    /** The same for a document the caller already holds. */
    void setInput(byte[] d, String charset) throws UnsupportedEncodingException {
        data = d;
        // An empty charset counts as none, so the encoding is detected.
        charsetOverride = charset != null && charset.length() > 0 ? charset : null;
        open.removeAllElements();
        endQueue.removeAllElements();
        held = false;
        rawEnd = null;
        lastTag = null;
        type = 0;
        try {
            decode(0, charsetOverride != null ? charsetOverride : detect());
        } catch (UnsupportedEncodingException e) {
            // An unsupported forced charset is dropped and the detected one is used instead.
            charsetOverride = null;
            decode(0, detect());
        }
    }

    /** Decodes the rest of the input with toEncoding, from the current position on. */
    void redecode(String fromEncoding, String toEncoding) throws UnsupportedEncodingException {
        // Maps the char position back to a byte offset by encoding the decoded prefix again: "aé"
        // in UTF-8 is 3 bytes, so decoding restarts at dataStart + 3. This holds only when that
        // encoding gives back the original bytes.
        int at = dataStart + new String(buf, 0, pos).getBytes(fromEncoding != null ? fromEncoding : pageEncoding).length;
        decode(at, toEncoding);
    }

    private void decode(int from, String enc) throws UnsupportedEncodingException {
        // A UTF-8 byte order mark is skipped so it never shows up as a character; dataStart is the
        // byte offset of buf[0].
        if (from + 3 <= data.length && (data[from] & 0xff) == 0xef && (data[from + 1] & 0xff) == 0xbb
                && (data[from + 2] & 0xff) == 0xbf) {
            from += 3;
        }
        buf = new String(data, from, data.length - from, enc).toCharArray();
        dataStart = from;
        pos = 0;
        pageEncoding = enc;
    }

    // A UTF-8 byte order mark, an encoding/charset declaration near the start, valid UTF-8, or Latin-1.
    private String detect() {
        byte[] d = data;
        // Only the first byte is checked, so any input starting with 0xEF is read as UTF-8.
        if (d.length >= 3 && (d[0] & 0xff) == 0xef) {
            return "UTF-8";
        }
        int end = Math.min(d.length, 1024);
        // Decoded with the platform default only to find an ASCII declaration within the first
        // 1024 bytes.
        String head = new String(d, 0, end).toLowerCase();
        int k = head.startsWith("<?xml") ? head.indexOf("encoding=") : -1;
        int skip = 9;
        // An XML encoding= counts only before "?>"; when "?>" is missing, indexOf gives -1 and
        // charset= is searched instead.
        if (k < 0 || k > head.indexOf("?>")) {
            k = head.indexOf("charset=");
            skip = 8;
        }
        if (k >= 0) {
            int s = k + skip;
            while (s < end && (head.charAt(s) == '"' || head.charAt(s) == '\'')) {
                s++;
            }
            int e = s;
            // The name ends at a quote, ';', space, '>', '/' or '?'.
            while (e < end && "\"'; >/?".indexOf(head.charAt(e)) < 0) {
                e++;
            }
            if (e > s) {
                String enc = head.substring(s, e);
                try {
                    // Decoding an empty array tests whether the name is supported; an unsupported
                    // one falls through to the byte check.
                    new String(new byte[0], enc);
                    return enc;
                } catch (UnsupportedEncodingException ex) {
                }
            }
        }
        for (int i = 0; i < d.length; i++) {
            int c = d[i] & 0xff;
            if (c < 0x80) {
                continue;
            }
            // Lead bytes 0xC2-0xDF take one continuation byte, 0xE0-0xEF two, 0xF0-0xF7 three;
            // 0x80-0xC1 cannot lead, and neither can 0xF8 and above.
            int more = c >= 0xf0 && c < 0xf8 ? 3 : c >= 0xe0 ? 2 : c >= 0xc2 ? 1 : -1;
            if (more < 0 || c >= 0xf8) {
                return "ISO-8859-1";
            }
            while (more-- > 0) {
                // A sequence cut off at the end of the data also means Latin-1.
                if (++i >= d.length || (d[i] & 0xc0) != 0x80) {
                    return "ISO-8859-1";
                }
            }
        }
        // Pure ASCII input also gives UTF-8.
        return "UTF-8";
    }

    /** The parsers pass 0 at the start and 3 before stepping past an end tag; balanced tokens need no lexer state. */
    void setMode(int m) {
    }

    int getTokenType() {
        return type;
    }

    String getTagName() {
        return name;
    }

    String getText() {
        return text;
    }

    String getCharset() {
        return pageEncoding;
    }

    boolean isEmptyElement() {
        return type == 2 && emptyTag;
    }

    int getAttributeCount() {
        return type == 2 ? attrCount : 0;
    }

    String getAttributeName(int i) {
        return attrNames[i];
    }

    /** Value of attribute i; a valueless attribute gives its name. */
    String getAttributeValue(int i) {
        return attrValues[i];
    }

    String getAttribute(String n) {
        // The search runs from the last attribute, so for a duplicate name the last value wins.
        for (int i = getAttributeCount() - 1; i >= 0; i--) {
            if (attrNames[i].equals(n)) {
                return attrValues[i];
            }
        }
        return null;
    }

    void close() {
        data = null;
        buf = null;
        open.removeAllElements();
        endQueue.removeAllElements();
    }

    // The same members under the names HtmlPageParser uses.
    int attributeCount() { return getAttributeCount(); }
    String attributeName(int i) { return getAttributeName(i); }
    String attributeValue(int i) { return getAttributeValue(i); }

    /** Moves to the next token and returns its type. */
    int nextToken() {
        text = null;
        while (true) {
            // Queued end tags go first, then the held start tag, so implied closes come before the
            // tag that caused them.
            if (endQueue.size() > 0) {
                name = lastTag = (String) endQueue.elementAt(0);
                endQueue.removeElementAt(0);
                open.removeElementAt(open.size() - 1);
                return type = 3;
            }
            if (held) {
                held = false;
                name = lastTag = tagName;
                open.addElement(name);
                // An empty element's end tag is delivered on the very next call.
                if (emptyTag) {
                    endQueue.addElement(name);
                } else if (RAW_TAGS.indexOf("," + name + ",") >= 0) {
                    rawEnd = name;
                }
                return type = 2;
            }
            if (buf == null || pos >= buf.length) {
                // At the end of input every open element is closed before type 1 is returned.
                if (open.size() > 0) {
                    closeTo(0);
                    continue;
                }
                name = null;
                return type = 1;
            }
            // Raw content is read before looking for markup, so '<' inside a script stays text.
            if (rawEnd != null) {
                String t = readRaw();
                if (t.length() > 0) {
                    text = t;
                    name = null;
                    return type = 4;
                }
                // Empty raw content gives no text token; its end tag is read as markup next.
                continue;
            }
            if (buf[pos] == '<' && isMarkup(pos)) {
                char d = buf[pos + 1];
                if (d == '!') {
                    if (readMarkup()) {
                        name = null;
                        return type;
                    }
                } else if (d == '?') {
                    // Processing instructions are skipped without a token.
                    skipPast(">");
                } else if (d == '/') {
                    readEndTag();
                } else {
                    readStartTag();
                }
                continue;
            }
            String t = readText();
            if (t != null) {
                text = t;
                name = null;
                return type = 4;
            }
        }
    }

    private static boolean isNameStart(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
    }

    // Queues end tags for the open elements from the top down to index i (inclusive).
    private void closeTo(int i) {
        // Tags are queued from the top down: with open [html, body, p, b], closeTo(2) queues b and
        // then p.
        for (int k = open.size() - 1; k >= i; k--) {
            endQueue.addElement(open.elementAt(k));
        }
    }

    // Index of the open element named n, searched from the top; stops at a boundary element.
    private int findOpen(String n, String boundaries, String passable) {
        for (int k = open.size() - 1; k >= 0; k--) {
            String o = (String) open.elementAt(k);
            // n is a comma-wrapped list, so ",td,th," matches either name.
            if (n.indexOf("," + o + ",") >= 0) {
                return k;
            }
            // Without a match the search stops at a boundary element or, when passable is given,
            // at any element not in it. With open [div, p, b] a new div closes b and p; with open
            // [p, div] it closes nothing.
            if (boundaries != null && boundaries.indexOf("," + o + ",") >= 0
                    || passable != null && passable.indexOf("," + o + ",") < 0) {
                return -1;
            }
        }
        return -1;
    }

    private void readStartTag() {
        pos++;
        tagName = readName();
        attrCount = 0;
        emptyTag = false;
        while (pos < buf.length) {
            char c = buf[pos];
            if (c == '>') {
                pos++;
                break;
            } else if (c == '/') {
                pos++;
                // '/' marks the tag empty only right before '>'; anywhere else it is skipped.
                if (pos < buf.length && buf[pos] == '>') {
                    emptyTag = true;
                }
            } else if (isSpace(c) || c == '=' || c == '"' || c == '\'') {
                pos++;
            } else {
                readAttribute();
            }
        }
        // Void elements are always empty, whether or not they end in "/>".
        if (VOID_TAGS.indexOf("," + tagName + ",") >= 0) {
            emptyTag = true;
        }
        // implied end tags of unclosed list items, options, cells, rows and paragraphs
        int k = -1;
        String t = tagName;
        if (t.equals("li")) {
            // An li closes an earlier li only up to the nearest ul or ol, so the outer item of a
            // nested list stays open.
            k = findOpen(",li,", ",ul,ol,", null);
        } else if (t.equals("option")) {
            k = findOpen(",option,", ",select,", null);
        } else if (t.equals("td") || t.equals("th")) {
            k = findOpen(",td,th,", ",tr,table,", null);
        } else if (t.equals("tr")) {
            k = findOpen(",tr,", ",table,", null);
        } else if (P_CLOSERS.indexOf("," + t + ",") >= 0) {
            k = findOpen(",p,", null, INLINE_TAGS);
        }
        if (k >= 0) {
            closeTo(k);
        }
        // Not delivered yet: nextToken first sends the end tags that closeTo queued.
        held = true;
    }

    private void readEndTag() {
        // Steps past "</".
        pos += 2;
        String n = readName();
        skipPast(">");
        // Without boundaries an end tag closes everything above its match; an end tag with no open
        // match is dropped.
        int k = findOpen("," + n + ",", null, null);
        if (k >= 0) {
            closeTo(k);
        }
    }

    private String readName() {
        int s = pos;
        while (pos < buf.length) {
            char c = buf[pos];
            if (isSpace(c) || c == '>' || c == '/' || c == '=') {
                break;
            }
            pos++;
        }
        return new String(buf, s, pos - s).toLowerCase();
    }

    private void readAttribute() {
        String n = readName();
        if (n.length() == 0) {
            pos++;
            return;
        }
        int p = pos;
        while (p < buf.length && isSpace(buf[p])) {
            p++;
        }
        // A valueless attribute takes its own name as its value.
        String v = n;
        if (p < buf.length && buf[p] == '=') {
            p++;
            while (p < buf.length && isSpace(buf[p])) {
                p++;
            }
            pos = p;
            sb.setLength(0);
            if (pos < buf.length && (buf[pos] == '"' || buf[pos] == '\'')) {
                char q = buf[pos++];
                while (pos < buf.length && buf[pos] != q) {
                    appendChar(false);
                }
                // Skips the closing quote; an unclosed quote runs to the end of the input.
                pos++;
            } else {
                while (pos < buf.length && !isSpace(buf[pos]) && buf[pos] != '>') {
                    appendChar(false);
                }
            }
            v = sb.toString();
        }
        // The arrays double when they are full, starting from 8.
        if (attrCount == attrNames.length) {
            String[] a = new String[attrCount * 2];
            String[] b = new String[attrCount * 2];
            System.arraycopy(attrNames, 0, a, 0, attrCount);
            System.arraycopy(attrValues, 0, b, 0, attrCount);
            attrNames = a;
            attrValues = b;
        }
        attrNames[attrCount] = n;
        attrValues[attrCount++] = v;
    }

    // Appends buf[pos] to sb, decoding an entity reference; advances pos.
    private void appendChar(boolean collapse) {
        char c = buf[pos];
        if (c == '&') {
            int e = pos + 1;
            // The reference name is scanned for at most 11 characters and stops at ';', '&' or
            // white space; without a ';' the '&' stays literal.
            while (e < buf.length && e - pos < 12 && buf[e] != ';' && buf[e] != '&' && !isSpace(buf[e])) {
                e++;
            }
            if (e < buf.length && buf[e] == ';' && e > pos + 1) {
                int ch = -1;
                String ref = new String(buf, pos + 1, e - pos - 1);
                try {
                    if (ref.charAt(0) == '#') {
                        // "#x41" is hex and "#65" decimal, and both give 'A'.
                        ch = ref.length() > 1 && (ref.charAt(1) == 'x' || ref.charAt(1) == 'X')
                            ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                    } else {
                        for (int i = 0; i < ENTITY_NAMES.length; i++) {
                            if (ENTITY_NAMES[i].equals(ref)) {
                                ch = ENTITY_CHARS[i];
                            }
                        }
                    }
                } catch (NumberFormatException ex) {
                }
                // Zero, unknown names (-1), and values beyond 0xFFFF leave the '&' as a literal
                // character.
                if (ch > 0 && ch < 0x10000) {
                    sb.append((char) ch);
                    pos = e + 1;
                    return;
                }
            }
        } else if (collapse && isSpace(c)) {
            // A run of white space collapses to one space.
            if (sb.length() == 0 || sb.charAt(sb.length() - 1) != ' ') {
                sb.append(' ');
            }
            pos++;
            return;
        }
        sb.append(c);
        pos++;
    }

    // Text up to the next markup with white space collapsed. Leading white space stays (as one
    // space) only after an inline element; text that is only white space stays only between two
    // inline elements. Returns null when nothing is left.
    private String readText() {
        sb.setLength(0);
        int start = pos;
        while (pos < buf.length) {
            // The first character is always consumed, so a '<' that starts no markup still
            // advances pos.
            if (buf[pos] == '<' && pos > start && isMarkup(pos)) {
                break;
            }
            appendChar(true);
        }
        boolean inlineBefore = lastTag != null && INLINE_TAGS.indexOf("," + lastTag + ",") >= 0;
        if (sb.length() == 1 && sb.charAt(0) == ' ') {
            // Text that is only white space becomes " " only between inline elements: in "<b>x</b>
            // <i>" the space is kept.
            return inlineBefore && inlineAt(pos) ? " " : null;
        }
        if (sb.length() > 0 && sb.charAt(0) == ' ' && !inlineBefore) {
            sb.deleteCharAt(0);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    // Whether a start or end tag of an inline element begins at p.
    private boolean inlineAt(int p) {
        if (p >= buf.length || !isMarkup(p)) {
            return false;
        }
        // Takes the name after "</" as well as after "<".
        int s = buf[p + 1] == '/' ? p + 2 : p + 1;
        int e = s;
        while (e < buf.length && (isNameStart(buf[e]) || buf[e] >= '0' && buf[e] <= '9')) {
            e++;
        }
        return INLINE_TAGS.indexOf("," + new String(buf, s, e - s).toLowerCase() + ",") >= 0;
    }

    // Whether the '<' at p starts a tag, end tag, comment, declaration or processing instruction.
    private boolean isMarkup(int p) {
        if (p + 1 >= buf.length) {
            return false;
        }
        char d = buf[p + 1];
        // "</" counts as markup only before a letter, so "</ " and "<3" are text.
        return d == '!' || d == '?' || isNameStart(d) || d == '/' && p + 2 < buf.length && isNameStart(buf[p + 2]);
    }

    // Content of a raw-text element up to its end tag; entities decoded in textarea and title.
    private String readRaw() {
        int s = pos;
        int e = s;
        int n = rawEnd.length();
        while (e < buf.length) {
            // The end tag is matched case-insensitively; without one the content runs to the end
            // of the input.
            if (buf[e] == '<' && e + n + 1 < buf.length && buf[e + 1] == '/'
                    && new String(buf, e + 2, n).toLowerCase().equals(rawEnd)) {
                break;
            }
            e++;
        }
        boolean decode = rawEnd.equals("textarea") || rawEnd.equals("title");
        // A newline right after the textarea start tag is dropped.
        if (rawEnd.equals("textarea") && s < e && buf[s] == '\n') {
            s++;
        }
        // Cleared so the next call reads the end tag as markup.
        rawEnd = null;
        if (!decode) {
            pos = e;
            return new String(buf, s, e - s);
        }
        sb.setLength(0);
        pos = s;
        while (pos < e) {
            appendChar(false);
        }
        pos = e;
        return sb.toString();
    }

    // Comment (9), CDATA section (delivered as text) or declaration (skipped); true when a token was read.
    private boolean readMarkup() {
        if (startsWith("<!--")) {
            int e = indexOf("-->", pos + 4);
            // An unclosed comment runs to the end of the input.
            text = new String(buf, pos + 4, (e < 0 ? buf.length : e) - pos - 4);
            pos = e < 0 ? buf.length : e + 3;
            type = 9;
            return true;
        }
        if (startsWith("<![CDATA[")) {
            int e = indexOf("]]>", pos + 9);
            text = new String(buf, pos + 9, (e < 0 ? buf.length : e) - pos - 9);
            pos = e < 0 ? buf.length : e + 3;
            type = 4;
            // An empty CDATA section gives no token.
            return text.length() > 0;
        }
        // Declarations such as DOCTYPE are skipped.
        skipPast(">");
        return false;
    }

    private boolean startsWith(String s) {
        int n = s.length();
        if (pos + n > buf.length) {
            return false;
        }
        for (int j = 0; j < n; j++) {
            if (buf[pos + j] != s.charAt(j)) {
                return false;
            }
        }
        return true;
    }

    private int indexOf(String s, int from) {
        int n = s.length();
        for (int i = from; i + n <= buf.length; i++) {
            int j = 0;
            while (j < n && buf[i + j] == s.charAt(j)) {
                j++;
            }
            if (j == n) {
                return i;
            }
        }
        return -1;
    }

    private void skipPast(String s) {
        int e = indexOf(s, pos);
        pos = e < 0 ? buf.length : e + s.length();
    }
}
