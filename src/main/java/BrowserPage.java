import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/*
 * One document: the root LayoutBox and the node builder the parsers call, the node codec and
 * field tables LayoutBox reads, selection, scrolling, reflow and paint.
 *
 * Node record (every leaf byte[] and every LayoutBox.attributes):
 *   [0] type, [1..4] packed position x<<20|y (relative to the containing box), [5..8] packed
 *   size w<<20|h, [9..10] short L, [11..11+L) typed attributes [code][value] (size class from
 *   typeTable), then the fields of the type's table (LayoutBox.findAttribute / readText).
 *   Strings are [len:2][UTF-8 bytes]. Common form-field indexes: 3 name, 4 initial value, 5 id,
 *   6 form/action id (0 none), 7 disabled.
 *
 *   type  what                        table           fields
 *   0     text                        textRefTable    0 chunk index (textChunks), 1 runs index (tagTable, -1)
 *   1     block box (div, p, form, embed, WML alignment)
 *   2     line break
 *   3     image                       imageTable      0 resource index, 1 alt
 *   4/5   checkbox / radio            checkTable      3..7, 8 checked initially
 *   6     file upload                 urlTable        1 capture mode (1 camera, 2 file), 2 display text, 3..7
 *   7     text input / textarea       textInputTable  0 max length, 1 line mode (1 single, 2 multi),
 *                                                     2 input mode (3 password, 2 numeric), 3..7
 *   9     select                      selectTable     0 index into selectOptions, 1 multiple, 3 name, 6, 7
 *   10    hidden field / postfield    hiddenTable     3..6
 *   12    hr
 *   13    button                      valueTable      0 kind (1 submit, 2 reset, 3 WML action), 2 label, 3..7
 *   14    link start                  colorTable      0 url ("img" = pseudo link of a bare image), 1 confirm,
 *                                                     3 style level (1 while the link is focused)
 *   15    link end
 *   16    named anchor                anchorTable     0 name
 *   17    image input / object        objectTable     0 resource index, 1 alt, 3..7 (form 0 for embed)
 *   19/20/21 table / row / cell boxes statusTable(19) 0 status, 1 = complete (written at tableField)
 *   57    file-manager row            TabGroup.fileRowTable
 *
 * Stores: images[i] = URL of resource i, resources[i] = its size (Util.decodeIntArray, null while
 * unknown); selectOptions[i] = Vector of {label, value, onpick, Boolean selected} of select i;
 * forms[id - 1] = Form of form / WML action id.
 */
public final class BrowserPage {
    // size class of each typed attribute code: 1 byte, 2 short, 3 24-bit colour, 4 int
    static final byte[] typeTable = new byte[128];
    static {
        // Every code defaults to a 4-byte int; the lines below list the codes stored in 1, 2 or 3
        // bytes.
        for (int i = 0; i < 128; i++)
            typeTable[i] = 4;
        typeTable[0] = typeTable[1] = typeTable[5] = typeTable[7] = typeTable[8] = typeTable[26] = 1;
        typeTable[4] = typeTable[6] = typeTable[13] = typeTable[14] = typeTable[15] = 2;
        typeTable[24] = typeTable[25] = typeTable[27] = 2;
        typeTable[2] = typeTable[3] = typeTable[16] = typeTable[17] = typeTable[18] = typeTable[19] = 3;
    }
    /**
     * A field table gives each field index its width in the record: 0 absent, 1 byte, 2 short, 5
     * length-prefixed string. The add methods below must write their fields in exactly this order.
     */
    static final byte[] textRefTable = { 2, 2 };
    static final byte[] imageTable = { 2, 5 };
    static final byte[] objectTable = { 2, 5, 0, 5, 5, 5, 2, 1 };
    static final byte[] checkTable = { 0, 0, 0, 5, 5, 5, 2, 1, 1 };
    static final byte[] urlTable = { 0, 1, 5, 5, 5, 5, 2, 1 };
    static final byte[] textInputTable = { 2, 1, 1, 5, 5, 5, 2, 1 };
    static final byte[] attrName = textInputTable;
    static final byte[] selectTable = { 2, 1, 0, 5, 0, 0, 2, 1 };
    static final byte[] hiddenTable = { 0, 0, 0, 5, 5, 5, 2 };
    static final byte[] valueTable = { 1, 0, 5, 5, 5, 5, 2, 1 };
    static final byte[] colorTable = { 5, 5, 0, 1 };
    static final byte[] anchorTable = { 5 };
    static final byte[] statusTable = { 2 };
    static final byte[] spanTable = { 2, 1 };
    // HtmlPageParser writes the int 1 here on </table>: L becomes 0 and status (short at 11) 1
    static final int tableField = 9;
    static final int F_NAME = 3, F_VALUE = 4, F_FORM = 6, F_DISABLED = 7;

    // WML variables
    static Hashtable variables = new Hashtable();

    /** A form (HTML) or an action (WML go / prev / refresh). */
    static final class Form {
        String action;
        int method;
        int encType;
        String charset;
        String confirm;
        boolean back;
        Vector vars = new Vector();
    }

    String url;
    String title;
    Navigator navigator;
    Object handler;
    int backAction;                 // WML onenterbackward action (0 none), run by TabGroup.goBack
    LayoutBox root;
    LayoutBox currentNode;
    byte[] attributes;
    LayoutBox selectedNode;
    int selectedIndex = -1;

    // layout stores read by LayoutBox
    Vector layoutItems = new Vector();
    Vector pendingRuns = new Vector();
    Vector textChunks;
    Vector tagTable;
    Vector resources;
    Vector images;
    int lineGap = 0;
    int paragraphGap = 1;
    int layoutFlags;
    int pageType;
    int scrollDirection;
    int scaleFactor = 256;
    int originX;
    int originY;
    byte styleFlags;
    byte defaultFont;
    byte font;
    int charset;
    int viewWidth;
    int viewHeight;
    int pageHeight;
    int scrollY;
    int margin = 2;

    // current form-field values (node -> String, absent = the node's initial value), kept by Navigator
    Hashtable stringTable;
    Vector forms;
    Vector selectOptions;
    Vector pendingNodes;
    Vector frames;

    int features;
    int loadFlags;
    boolean fastMode;

    private boolean dirty;
    private final ByteArrayOutputStream rec = new ByteArrayOutputStream();
    private final ByteArrayOutputStream staged = new ByteArrayOutputStream();
    private byte[] openLink;
    private byte[] lastLink;
    private byte[] openSelect;
    private Vector styleStack = new Vector();
    private int pendingColor = -1;

    public BrowserPage() {
        navigator = new Navigator(this);
        viewHeight = Browser.screenHeight;
        loadDefault();
        prepare();
    }

    // ---- codec ----

    static int getShort(byte[] b, int off) {
        // The short cast sign-extends: bytes FF FF read as -1, which is how the -1 runs index of a
        // fresh text record comes back.
        return (short) ((b[off] & 255) << 8 | b[off + 1] & 255);
    }

    static int getInt(byte[] b, int off) {
        return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | b[off + 3] & 255;
    }

    static void putShort(byte[] b, int off, short v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    static int packArgb(int a, int b, int c, int d) {
        // Only the low 8 bits of a survive the shift. packArgb(2, 2, 2, 2) gives 0x02020202, the
        // four-side padding value.
        return a << 24 | (b & 255) << 16 | (c & 255) << 8 | d & 255;
    }

    static int packColor(int a, int b, int c, int d) {
        // Each part keeps 2 bits (0 to 3): packColor(3, 0, 1, 2) = 0xC6.
        return (a & 3) << 6 | (b & 3) << 4 | (c & 3) << 2 | d & 3;
    }

    static byte[] nodeBytes(LayoutBox box, int i) {
        // An index out of range or a null box gives null. A box child yields its attributes, so
        // callers read the type byte the same way for leaves and boxes.
        if (box == null || i < 0 || i >= box.childCount)
            return null;
        Object c = box.children[i];
        return c instanceof byte[] ? (byte[]) c : ((LayoutBox) c).attributes;
    }

    // the node types whose child object is a LayoutBox
    static boolean isListTag(byte t) {
        // Nodes of these types are LayoutBox children; every other type is a plain byte[] leaf.
        return t == 1 || t == 19 || t == 20 || t == 21 || t == 25 || t == 51;
    }

    // takes part in layout
    static boolean isBlockTag(byte t) {
        switch (t) {
            case 0: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
            case 12: case 13: case 17: case 22: case 28: case 52: case 57: case 61:
                return true;
            default:
                return isListTag(t);
        }
    }

    // painted leaves
    static boolean isInlineTag(byte t) {
        // Line breaks (2), type 8 and boxes take part in layout but are not painted leaves.
        return t != 2 && t != 8 && isBlockTag(t) && !isListTag(t);
    }

    static boolean isImageTag(byte t) {
        return t == 3 || t == 17;
    }

    static boolean isWideTag(byte t) {
        return t == 12 || t == 22 || t == 28;
    }

    static boolean isFormTag(byte t) {
        return t == 6 || t == 7 || t == 9 || t == 13 || t == 52 || t == 61;
    }

    static boolean isTextTag(byte t) {
        return t == 0;
    }

    static byte[] fieldTable(int type) {
        switch (type) {
            case 0: return textRefTable;
            case 3: return imageTable;
            case 4: case 5: return checkTable;
            case 6: return urlTable;
            case 7: return textInputTable;
            case 9: return selectTable;
            case 10: return hiddenTable;
            case 13: return valueTable;
            case 14: return colorTable;
            case 16: return anchorTable;
            case 17: return objectTable;
            case 19: return statusTable;
            default: return null;
        }
    }

    /** String field idx of a node, null when the type has no such string field. */
    static String field(byte[] node, int idx) {
        byte[] table = fieldTable(node[0]);
        // Also null when the field exists but is not a string (width code 5).
        if (table == null || idx >= table.length || table[idx] != 5)
            return null;
        return LayoutBox.readText(node, table, idx);
    }

    // page position of a node of box (or of the box itself when node is its attributes)
    private static void locate(LayoutBox box, byte[] node, int[] out) {
        out[0] = LayoutBox.getPackedWidth(node, 1);
        out[1] = LayoutBox.getPackedHeight(node, 1);
        // For a box's own record the walk starts at its parent, so the box's offset is not added
        // twice.
        for (LayoutBox b = node == box.attributes ? box.parent : box; b != null; b = b.parent) {
            out[0] += LayoutBox.getPackedWidth(b.attributes, 1);
            out[1] += LayoutBox.getPackedHeight(b.attributes, 1);
        }
    }

    static void locateChildNode(LayoutBox grand, LayoutBox parent, byte[] node, int[] out) {
        // Only parent and node decide the position; grand does not enter.
        locate(parent, node, out);
    }

    void locateNode(LayoutBox box, byte[] node, int[] out) {
        locate(box, node, out);
    }

    // ---- page state ----

    boolean isFixedOrZoomed() {
        // scaleFactor is 8.8 fixed point: 256 is 1.0.
        return scaleFactor < 256;
    }

    boolean isZoomable() {
        return scaleFactor != 256;
    }

    int scaleExtent(int v) {
        // 100 at scaleFactor 128 gives 100 * 128 >> 8 = 50.
        return v * scaleFactor >> 8;
    }

    int plainBackgroundColor() {
        return 0xffffff;
    }

    // no page is shown in a frame or opened with a target
    boolean isFrame() {
        return false;
    }

    boolean isNested() {
        return false;
    }

    boolean isTargetParent() {
        return false;
    }

    boolean isTargetBlank() {
        return false;
    }

    boolean isSecure() {
        return url != null && url.startsWith("https:");
    }

    // no page holds back its image fetches (HtmlPageParser asks)
    boolean isSubmitGet() {
        return false;
    }

    void setFastMode() {
        fastMode = true;
    }

    // the page state and display flags are read by nobody
    void setState(int s) {
    }

    void setUrl(String u) {
        url = u;
    }

    void setFeature(int bit) {
        features |= 1 << bit;
    }

    boolean hasFeature(int bit) {
        return (features & 1 << bit) != 0;
    }

    void addDisplayFlag(int f) {
    }

    void setTitle(String t) {
        title = t;
    }

    /** Sets the value of the selected form field (a camera photo name). */
    void setSelectedValue(char[] c) {
        byte[] n = (byte[]) currentData();
        if (n != null)
            navigator.setValue(n, new String(c));
    }

    Form form(int id) {
        // Ids count from 1, as addForm returns them; 0 and ids past the end give null.
        return id > 0 && id <= forms.size() ? (Form) forms.elementAt(id - 1) : null;
    }

    /** Marks the page for a new layout on the next paint. */
    void invalidate() {
        dirty = true;
    }

    // ---- building ----

    /** Default style of a new page. */
    synchronized void loadDefault() {
        defaultFont = font = Browser.defaultFont;
        charset = defaultFont;
        styleStack.removeAllElements();
        pendingColor = -1;
        staged.reset();
    }

    /** Starts an empty document. */
    synchronized void prepare() {
        // All stores are replaced together, since records hold indexes into them.
        textChunks = new Vector();
        tagTable = new Vector();
        resources = new Vector();
        images = new Vector();
        forms = new Vector();
        selectOptions = new Vector();
        frames = new Vector();
        stringTable = new Hashtable();
        root = new LayoutBox();
        // Staged attributes of an earlier document are dropped, so the root takes only the margin
        // padding.
        staged.reset();
        // Code 10 is the padding; a margin of 2 pads all four sides by 2.
        addTagPair(10, packArgb(margin, margin, margin, margin));
        begin(1, true);
        // The root's one short field, 0.
        s(0);
        root.attributes = end(0, 0);
        attributes = root.attributes;
        currentNode = root;
        selectedNode = null;
        selectedIndex = -1;
        openLink = lastLink = openSelect = null;
        scrollY = pageHeight = 0;
        dirty = true;
    }

    /** Stages a typed attribute for the next node. */
    synchronized void addTagPair(int code, int value) {
        // The value follows its code big-endian, in the width typeTable gives. A colour 0x336699
        // under code 2 stages 02 33 66 99.
        staged.write(code);
        switch (typeTable[code]) {
            case 1:
                staged.write(value);
                break;
            case 2:
                staged.write(value >> 8);
                staged.write(value);
                break;
            case 3:
                staged.write(value >> 16);
                staged.write(value >> 8);
                staged.write(value);
                break;
            default:
                staged.write(value >> 24);
                staged.write(value >> 16);
                staged.write(value >> 8);
                staged.write(value);
        }
    }

    // starts a record; typed = it takes the staged attributes (markers leave them for the next node)
    private void begin(int type, boolean typed) {
        rec.reset();
        rec.write(type);
        // Eight zero bytes reserve the packed position and size; end writes the size.
        for (int i = 0; i < 8; i++)
            rec.write(0);
        // L counts only the staged bytes taken. An untyped marker writes L = 0 and leaves them
        // staged for the next typed node.
        int n = typed ? staged.size() : 0;
        s(n);
        if (typed) {
            byte[] a = staged.toByteArray();
            rec.write(a, 0, a.length);
            staged.reset();
        }
    }

    private void b(int v) {
        rec.write(v);
    }

    private void s(int v) {
        rec.write(v >> 8);
        rec.write(v);
    }

    private void str(String v) {
        str(Util.toBytes(v));
    }

    private void str(byte[] d) {
        // Null and empty both write length 0, so a reader cannot tell them apart.
        int n = d == null ? 0 : d.length;
        s(n);
        if (n > 0)
            rec.write(d, 0, n);
    }

    private byte[] end(int w, int h) {
        byte[] n = rec.toByteArray();
        // Offset 5 is the packed size w<<20|h.
        LayoutBox.setPackedValue(n, 5, w, h);
        return n;
    }

    static String text(byte[] d) {
        if (d == null)
            return null;
        StringBuffer b = new StringBuffer();
        Util.appendString(d, 0, d.length, b);
        return b.toString();
    }

    private void append(Object child) {
        LayoutBox b = currentNode;
        // A full array is replaced by one twice the child count.
        if (b.childCount == b.children.length) {
            Object[] c = new Object[b.childCount * 2];
            System.arraycopy(b.children, 0, c, 0, b.childCount);
            b.children = c;
        }
        b.children[b.childCount++] = child;
        if (child instanceof LayoutBox)
            ((LayoutBox) child).parent = b;
        // A height of 1 marks the page as non-empty before its first layout.
        if (pageHeight == 0)
            pageHeight = 1;
        dirty = true;
    }

    /** Appends a leaf record to the current box (TabGroup.appendItem). */
    synchronized void addItem(byte[] node) {
        append(node);
    }

    // opens a box of the type whose record holds the short v, and makes it the current box
    private void openBox(int type, boolean typed, int v) {
        begin(type, typed);
        // The box record holds the single short v after its typed attributes.
        s(v);
        LayoutBox box = new LayoutBox();
        box.attributes = end(0, 0);
        append(box);
        currentNode = box;
    }

    synchronized void beginBlock() {
        openBox(1, true, 0);
    }

    synchronized void popNode() {
        // The root is never left; extra pops stay at it.
        if (currentNode.parent != null)
            currentNode = currentNode.parent;
    }

    /** Opens a table box; it carries no typed attributes so that tableField meets statusTable. */
    synchronized void beginTable(int status) {
        openBox(19, false, status);
    }

    /** Opens a table row box. */
    synchronized void beginRow() {
        openBox(20, true, 0);
    }

    /** Opens a table cell box. */
    synchronized void beginCell() {
        // default cell padding; a padding the parser staged comes first and wins
        addTagPair(10, packArgb(1, 2, 1, 2));
        openBox(21, true, 0);
    }

    // true when nothing is on the current line of the current box
    private boolean atLineStart() {
        LayoutBox b = currentNode;
        if (b.childCount == 0)
            return true;
        byte t = nodeBytes(b, b.childCount - 1)[0];
        // A line break, a rule or a box ends the line.
        return t == 2 || t == 12 || isListTag(t);
    }

    synchronized void appendText(char[] chars) {
        if (chars == null || chars.length == 0)
            return;
        boolean blank = true;
        for (int i = 0; i < chars.length && blank; i++)
            blank = chars[i] <= ' ';
        // Whitespace at a line start is dropped with its staged attributes, so they do not land on
        // the next node.
        if (blank && atLineStart()) {
            staged.reset();
            return;
        }
        // The colour made current by pushStyle is staged for each text record until popStyle.
        if (pendingColor != -1)
            addTagPair(2, pendingColor);
        begin(0, true);
        // The chunk index is the text's position in textChunks; the runs index -1 means no runs
        // yet.
        s(textChunks.size());
        s(-1);
        textChunks.addElement(chars);
        append(end(0, 0));
    }

    synchronized void newLine() {
        begin(2, false);
        append(end(0, 0));
    }

    /** Horizontal rule. */
    synchronized void addLineBreak() {
        begin(12, false);
        append(end(0, 6));
    }

    /** Colour for the text between pushStyle and popStyle (only the text colour slot is used). */
    synchronized void setTextColor(int slot, int rgb) {
        // The slot is not stored; each call pushes one colour.
        styleStack.addElement(new Integer(rgb));
    }

    synchronized void pushStyle() {
        if (!styleStack.isEmpty())
            pendingColor = ((Integer) styleStack.lastElement()).intValue();
    }

    synchronized void popStyle() {
        if (!styleStack.isEmpty())
            styleStack.removeElementAt(styleStack.size() - 1);
        // Back to the colour below, or -1 (none) when the stack is empty.
        pendingColor = styleStack.isEmpty() ? -1 : ((Integer) styleStack.lastElement()).intValue();
    }

    /** Closes any open link and box. */
    synchronized void flushNode() {
        endLink();
        // Open boxes are not popped one by one: the next node goes straight into the root.
        currentNode = root;
    }

    /** End of the document. */
    synchronized void finish() {
        flushNode();
        staged.reset();
        // A page with focusable nodes opens with the first one selected, unless a selection was
        // made during loading.
        if (selectedNode == null) {
            Vector f = new Vector();
            collect(root, f);
            if (f.size() > 0)
                select(f, 0);
        }
        dirty = true;
    }

    synchronized void addRawTag(String name) {
        if (name == null || name.length() == 0)
            return;
        begin(16, false);
        str(name);
        append(end(0, 0));
    }

    synchronized void beginLink(String linkUrl, String confirm) {
        // Links do not nest: a new link ends the open one.
        endLink();
        begin(14, false);
        str(linkUrl);
        str(confirm);
        // The style level field (index 3) is -1 while unfocused; paint sets it to 1 for the
        // focused link.
        b(-1);
        // lastLink stays after endLink, so getCurrentLink returns the most recent link even once
        // it is closed.
        lastLink = openLink = end(0, 0);
        append(openLink);
    }

    byte[] getCurrentLink() {
        return lastLink;
    }

    synchronized void endLink() {
        if (openLink == null)
            return;
        begin(15, false);
        append(end(0, 0));
        openLink = null;
    }

    /** Adds an image URL to the page's resources; returns its index. */
    synchronized int registerImage(String src) {
        // images and resources grow together, so one index addresses both. The size stays null
        // until known.
        images.addElement(src);
        resources.addElement(null);
        return images.size() - 1;
    }

    synchronized void addImage(byte[] src, byte[] alt, Object extra) {
        int ref = registerImage(text(src));
        begin(3, true);
        s(ref);
        str(alt);
        append(end(0, 0));
    }

    /** The object of an embed box. */
    synchronized void addData(byte[] src) {
        // Form id 0 makes the object record unfocusable (isFocusable, type 17).
        addImageInput(0, null, null, src, null, 0, 0, false);
    }

    synchronized void addImageInput(int formId, byte[] name, byte[] id, byte[] src, byte[] alt,
            int width, int height, boolean disabled) {
        int ref = registerImage(text(src));
        begin(17, true);
        s(ref);
        str(alt);
        str(name);
        str((byte[]) null);
        str(id);
        s(formId);
        b(disabled ? 1 : 0);
        // shown at the image's own size, as <img> is
        append(end(0, 0));
    }

    synchronized int addForm(String action, int method, int encType, String cs, String confirm) {
        Form f = new Form();
        f.action = action;
        f.method = method;
        f.encType = encType;
        f.charset = cs;
        f.confirm = confirm;
        forms.addElement(f);
        // The new size is the 1-based id of the form.
        return forms.size();
    }

    /** A WML action (task target); the same record as a form. */
    int addAction(byte[] target, int method, int encType, byte[] cs, byte[] confirm) {
        return addForm(text(target), method, encType, text(cs), text(confirm));
    }

    synchronized void setRequest(byte[] target, int method, byte[] cs, int actionId) {
        Form f = form(actionId);
        if (f != null) {
            f.action = text(target);
            f.method = method;
            f.charset = text(cs);
            f.back = false;
        }
    }

    synchronized void addBackAction(byte[] target, int method, byte[] cs, int actionId) {
        // setRequest clears back, so back must be set after it.
        setRequest(target, method, cs, actionId);
        Form f = form(actionId);
        if (f != null)
            f.back = true;
    }

    synchronized void addVariable(int actionId, byte[] name, byte[] value) {
        Form f = form(actionId);
        if (f != null)
            f.vars.addElement(new String[] { text(name), text(value) });
    }

    synchronized void addTextInput(int formId, String name, String id, String value, byte fontCode,
            int rows, int maxLength, int size, int lineMode, int inputMode, boolean disabled) {
        // The font is staged as attribute 1 before begin, so it lands in this field's record.
        addTagPair(1, fontCode);
        int fh = Util.fontHeight(fontCode);
        // Multi-line fields take the width 4095, the largest 12-bit packed width. A single line is
        // size characters of 'x' (16 when no size) plus 10: with 'x' 6 wide, 6 * 16 + 10 = 106.
        int w = lineMode == 2 ? 4095 : Util.charWidth(fontCode, 'x') * (size > 0 ? size : 16) + 10;
        // At least two rows: three rows of a 14 pixel font give 3 * 14 + 6 = 48.
        int h = lineMode == 2 ? Math.max(rows, 2) * fh + 6 : fh + 6;
        begin(7, true);
        s(maxLength);
        b(lineMode);
        b(inputMode);
        str(name);
        str(value);
        str(id);
        s(formId);
        b(disabled ? 1 : 0);
        append(end(Math.min(w, 4095), h));
    }

    private void addCheck(int type, int formId, byte[] name, byte[] id, byte[] value, int w, int h,
            boolean checked, boolean disabled) {
        begin(type, true);
        str(name);
        str(value);
        str(id);
        s(formId);
        b(disabled ? 1 : 0);
        // checked comes after disabled, as field 8 of checkTable.
        b(checked ? 1 : 0);
        append(end(w, h));
    }

    synchronized void addCheckbox(int formId, byte[] name, byte[] id, byte[] value, int w, int h,
            boolean checked, boolean disabled, boolean b1, boolean b2) {
        addCheck(4, formId, name, id, value, w, h, checked, disabled);
    }

    synchronized void addRadio(int formId, byte[] name, byte[] id, byte[] value, int w, int h,
            boolean checked, boolean disabled, boolean b1, boolean b2) {
        addCheck(5, formId, name, id, value, w, h, checked, disabled);
    }

    synchronized void addFileInput(int formId, String name, String id, String value, byte fontCode,
            int captureMode, boolean disabled) {
        addTagPair(1, fontCode);
        begin(6, true);
        b(captureMode);
        // The display text is the part after the last '/': "a/b/photo.jpg" shows "photo.jpg". A
        // value with no '/' is kept whole.
        str(value == null ? null : value.substring(value.lastIndexOf('/') + 1));
        str(name);
        str(value);
        str(id);
        s(formId);
        b(disabled ? 1 : 0);
        append(end(4095, Util.fontHeight(fontCode) + 6));
    }

    synchronized void addHiddenField(byte[] name, byte[] id, byte[] value, int formId) {
        begin(10, true);
        str(name);
        str(value);
        str(id);
        s(formId);
        append(end(0, 0));
    }

    synchronized void addButton(int formId, int width, int height, String name, String id,
            String label, int kind, boolean disabled) {
        begin(13, true);
        b(kind);
        // The label is written twice, as display label (field 2) and as value (field 4).
        str(label);
        str(name);
        str(label);
        str(id);
        s(formId);
        b(disabled ? 1 : 0);
        append(end(width, height));
    }

    /** WML do / anchor button bound to an action. */
    synchronized void addButton(int actionId, String kind, String label, byte fontCode, boolean disabled) {
        if (label == null)
            label = "";
        addTagPair(1, fontCode);
        // Text width plus 10 by font height plus 6; kind 3 marks a WML action button.
        addButton(actionId, Util.measureText(fontCode, label) + 10, Util.fontHeight(fontCode) + 6,
                kind, null, label, 3, disabled);
    }

    synchronized void addSelectBox(int formId, String name, byte fontCode, boolean multiple) {
        addTagPair(1, fontCode);
        selectOptions.addElement(new Vector());
        begin(9, true);
        // The select's index into selectOptions; addOption fills the last of them.
        s(selectOptions.size() - 1);
        b(multiple ? 1 : 0);
        str(name);
        s(formId);
        // disabled is always 0 here.
        b(0);
        // Width 40 stands until endSelect measures the options.
        openSelect = end(40, Util.fontHeight(fontCode) + 6);
        append(openSelect);
    }

    /** Adds an option to the select box being built; a missing value falls back to the label. */
    synchronized void addOption(int formId, byte[] label, byte[] value, byte[] onpick, boolean selected) {
        if (openSelect == null)
            return;
        String l = text(label);
        String v = text(value);
        if (l == null)
            l = "";
        if (v == null)
            v = l;
        ((Vector) selectOptions.lastElement()).addElement(
                new Object[] { l, v, text(onpick), selected ? Boolean.TRUE : Boolean.FALSE });
    }

    /** Ends the select box: sizes it to its widest option and preselects the first of a single select. */
    synchronized void endSelect(int formId) {
        byte[] n = openSelect;
        if (n == null)
            return;
        openSelect = null;
        Vector opts = (Vector) selectOptions.elementAt(LayoutBox.findAttribute(n, selectTable, 0));
        int f = LayoutBox.findAttributeValue(n, 1);
        // -1 means no font attribute was staged; the page default applies.
        if (f == -1)
            f = defaultFont;
        int w = 0;
        boolean any = false;
        for (int i = 0; i < opts.size(); i++) {
            Object[] o = (Object[]) opts.elementAt(i);
            w = Math.max(w, Util.measureText(f, (String) o[0]));
            any |= ((Boolean) o[3]).booleanValue();
        }
        // Only a single select with no option selected gets its first option preselected.
        if (!any && opts.size() > 0 && LayoutBox.findAttribute(n, selectTable, 1) != 1)
            ((Object[]) opts.elementAt(0))[3] = Boolean.TRUE;
        // Widest label plus 10 and 22: a widest label of 60 gives 92. The width is kept between 40
        // and 4095, and the height stays as it was.
        LayoutBox.setPackedValue(n, 5, Math.min(4095, Math.max(40, w + 10 + 22)), LayoutBox.getHeight(n));
        dirty = true;
    }

    // ---- layout and paint ----

    /** Lays the page out for the given width (-1: the current or screen width). */
    synchronized void reflow(boolean full, int width) {
        if (width <= 0)
            width = viewWidth > 0 ? viewWidth : Browser.screenWidth;
        // Skips the layout when nothing changed, the width is the same and the root's limit is
        // Short.MAX_VALUE.
        if (!full && !dirty && width == viewWidth && root.limit == Short.MAX_VALUE)
            return;
        viewWidth = width;
        layoutItems.removeAllElements();
        pendingRuns.removeAllElements();
        // measure pass, then the table pass (complete tables read the cell widths of the first)
        root.invalidate(0, null);
        root.layout(-1, 0, this);
        root.invalidate(0, null);
        root.layout(-1, 1, this);
        pageHeight = LayoutBox.getHeight(root.attributes);
        dirty = false;
    }

    /** Paints the viewport at screen rectangle (x, y, w, h). */
    synchronized void paint(Painter p, int x, int y, int w, int h) {
        viewHeight = h;
        reflow(false, w);
        // Clamps scrollY again, since the reflow may have changed pageHeight.
        scrollTo(scrollY);
        p.pushClip();
        p.clipRect(x, y, w, h);
        p.drawGradient(new int[] { plainBackgroundColor() }, x, y, w, h, true, 0, 1);
        p.translate(x, y - scrollY);
        styleFlags = 0;
        byte[] sel = (byte[]) currentData();
        boolean textLink = false;
        if (sel != null && sel[0] == 14) {
            // The focused link carries style level 1 only while root.paint runs; it is put back to
            // -1 below.
            LayoutBox.writeAttribute(sel, colorTable, 3, 1);
            textLink = linkHasText(selectedNode, selectedIndex);
        }
        root.paint(p, this, 0, scrollY, w, h, 2);
        if (sel != null) {
            if (sel[0] == 14)
                LayoutBox.writeAttribute(sel, colorTable, 3, -1);
            int[] r = new int[4];
            // Links with text show focus through their style. A rectangle outlines other
            // selections, except file-manager rows (57).
            if (!textLink && sel[0] != 57 && bounds(selectedNode, selectedIndex, r)) {
                p.setColor(0x3366cc);
                p.drawRect(r[0] - 1, r[1] - 1, r[2] + 2, r[3] + 2);
            }
        }
        p.translate(-x, scrollY - y);
        p.popClip();
    }

    private boolean linkHasText(LayoutBox b, int i) {
        for (int j = i + 1; j < b.childCount; j++) {
            // Scans only up to the next link start or end.
            byte t = nodeBytes(b, j)[0];
            if (t == 15 || t == 14)
                break;
            if (t == 0)
                return true;
        }
        return false;
    }

    /** Scrolls the named anchor (addRawTag) to the top of the view; no-op when absent. */
    synchronized void scrollToAnchor(String name) {
        reflow(false, -1);
        int[] r = new int[4];
        if (findAnchor(root, name, r))
            scrollTo(r[1]);
    }

    // r[1] = page y of the first placed content after the anchor, or of its box
    private boolean findAnchor(LayoutBox b, String name, int[] r) {
        // Depth-first, so the first anchor in document order wins.
        for (int i = 0; i < b.childCount; i++) {
            byte[] n = nodeBytes(b, i);
            if (b.children[i] instanceof LayoutBox) {
                if (findAnchor((LayoutBox) b.children[i], name, r))
                    return true;
            } else if (n[0] == 16 && name.equals(field(n, 0))) {
                // The first following sibling with a size gives the position; with none, the box's
                // own position is used.
                for (int j = i + 1; j < b.childCount; j++)
                    if (bounds(b, j, r))
                        return true;
                locate(b, b.attributes, r);
                return true;
            }
        }
        return false;
    }

    private void scrollTo(int y) {
        // Clamped to 0..pageHeight - viewHeight, with 0 winning for a page shorter than the view.
        // pageHeight 500, viewHeight 300 and y 400 give 200.
        scrollY = Math.max(0, Math.min(y, pageHeight - viewHeight));
    }

    // ---- selection ----

    Object currentData() {
        return nodeBytes(selectedNode, selectedIndex);
    }

    String selectedLink() {
        byte[] n = (byte[]) currentData();
        return n != null && n[0] == 14 ? field(n, 0) : null;
    }

    private static boolean isFocusable(byte[] n) {
        switch (n[0]) {
            case 4: case 5: case 6: case 7: case 9: case 13: case 14: case 57:
                return true;
            case 17:
                // Objects and image inputs are focusable only when they belong to a form.
                return LayoutBox.findAttribute(n, objectTable, F_FORM) != 0;
            default:
                return false;
        }
    }

    // focusable leaves in document order, as pairs (box, Integer index)
    private static void collect(LayoutBox b, Vector out) {
        for (int i = 0; i < b.childCount; i++) {
            Object c = b.children[i];
            if (c instanceof LayoutBox)
                collect((LayoutBox) c, out);
            else if (isFocusable((byte[]) c)) {
                // Two entries per node: the k-th focusable node's box is at 2k and its index at 2k
                // + 1.
                out.addElement(b);
                out.addElement(new Integer(i));
            }
        }
    }

    private void select(Vector f, int k) {
        selectedNode = (LayoutBox) f.elementAt(k * 2);
        selectedIndex = ((Integer) f.elementAt(k * 2 + 1)).intValue();
    }

    // unites the page rectangle of node (with its text runs) into r = {x1, y1, x2, y2}
    private boolean unite(byte[] n, int[] o, int[] r, boolean any) {
        byte[][] runs = null;
        if (n[0] == 0) {
            int k = LayoutBox.findAttribute(n, textRefTable, 1);
            // A runs index of -1 means the text record itself gives the rectangle.
            if (k != -1)
                runs = (byte[][]) tagTable.elementAt(k);
        }
        int count = runs == null ? 1 : runs.length;
        for (int i = 0; i < count; i++) {
            byte[] m = runs == null ? n : runs[i];
            int x = o[0] + LayoutBox.getPackedWidth(m, 1);
            int y = o[1] + LayoutBox.getPackedHeight(m, 1);
            int w = LayoutBox.getWidth(m);
            int h = LayoutBox.getHeight(m);
            // Zero-sized pieces do not widen the rectangle.
            if (w == 0 && h == 0)
                continue;
            if (!any) {
                r[0] = x;
                r[1] = y;
                r[2] = x + w;
                r[3] = y + h;
                any = true;
            } else {
                r[0] = Math.min(r[0], x);
                r[1] = Math.min(r[1], y);
                r[2] = Math.max(r[2], x + w);
                r[3] = Math.max(r[3], y + h);
            }
        }
        return any;
    }

    /** Page rectangle {x, y, w, h} of child i of box b; for a link the union of its content. */
    private boolean bounds(LayoutBox b, int i, int[] r) {
        int[] o = new int[2];
        locate(b, b.attributes, o);
        byte[] n = nodeBytes(b, i);
        boolean any = false;
        // A link's rectangle is the union of its inline content and boxes up to the next link
        // start or end.
        if (n[0] != 14)
            any = unite(n, o, r, false);
        else
            for (int j = i + 1; j < b.childCount; j++) {
                byte[] c = nodeBytes(b, j);
                if (c[0] == 15 || c[0] == 14)
                    break;
                if (isInlineTag(c[0]) || isListTag(c[0]))
                    any = unite(c, o, r, any);
            }
        // Converted from corners to width and height; when false is returned, r holds no
        // rectangle.
        r[2] -= r[0];
        r[3] -= r[1];
        return any;
    }

    boolean isVisible(LayoutBox b, int i) {
        int[] r = new int[4];
        // True when the node overlaps the view vertically.
        return b != null && i >= 0 && i < b.childCount && bounds(b, i, r)
                && r[1] < scrollY + viewHeight && r[1] + r[3] > scrollY;
    }

    /** Up/down move the selection between focusable nodes and scroll; left/right page. */
    boolean handleKey(int gameAction) {
        if (gameAction == Canvas.FIRE) {
            // FIRE with nothing selected returns false, so the caller can handle it.
            if (currentData() == null)
                return false;
            activate();
            return true;
        }
        return move(gameAction);
    }

    private synchronized boolean move(int gameAction) {
        reflow(false, -1);
        // A quarter of the view, at least 16. A 300 pixel view steps 75, and LEFT or RIGHT page by
        // 225.
        int step = Math.max(viewHeight >> 2, 16);
        int old = scrollY;
        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            scrollTo(scrollY + (gameAction == Canvas.LEFT ? step - viewHeight : viewHeight - step));
            return scrollY != old;
        }
        int dir = gameAction == Canvas.UP ? -1 : gameAction == Canvas.DOWN ? 1 : 0;
        if (dir == 0)
            return false;
        Vector f = new Vector();
        collect(root, f);
        int n = f.size() / 2;
        int[] r = new int[4];
        int cur = -1;
        for (int k = 0; k < n; k++)
            if (f.elementAt(k * 2) == selectedNode && ((Integer) f.elementAt(k * 2 + 1)).intValue() == selectedIndex)
                cur = k;
        // a selection scrolled out of view: continue from the view
        if (cur != -1 && !isVisible(selectedNode, selectedIndex))
            cur = -1;
        int next = -1;
        for (int k = cur == -1 ? (dir > 0 ? 0 : n - 1) : cur + dir; k >= 0 && k < n; k += dir) {
            if (!bounds((LayoutBox) f.elementAt(k * 2), ((Integer) f.elementAt(k * 2 + 1)).intValue(), r))
                continue;
            // Starting from the view, nodes entirely above it (moving down) or below it (moving
            // up) are skipped.
            if (cur == -1 && (dir > 0 ? r[1] + r[3] <= scrollY : r[1] >= scrollY + viewHeight))
                continue;
            next = k;
            break;
        }
        if (next != -1) {
            // select it when it is within one step of the view, keeping it visible
            if (dir > 0 ? r[1] < scrollY + viewHeight + step : r[1] + r[3] > scrollY - step) {
                select(f, next);
                // Scrolls just enough to bring the node in. Moving down, a node taller than the
                // view shows its top; moving up, its bottom.
                if (r[1] + r[3] > scrollY + viewHeight)
                    scrollTo(Math.min(r[1], r[1] + r[3] - viewHeight));
                else if (r[1] < scrollY)
                    scrollTo(Math.max(r[1], r[1] + r[3] - viewHeight));
                return true;
            }
        }
        // With no node within a step, the view scrolls one step instead; this returns false when
        // already at the end.
        scrollTo(scrollY + dir * step);
        return scrollY != old;
    }

    /** FIRE on the selected node: follow a link or act on a form field. */
    void activate() {
        byte[] n = (byte[]) currentData();
        if (n == null)
            return;
        // File-manager rows go to the session as FIRE; other nodes go to the Navigator.
        if (n[0] == 57 && handler instanceof Session)
            ((Session) handler).handleEvent(Canvas.FIRE, null);
        else
            navigator.activate(n);
    }

    /** Content records of child index of box: a link's content, a box's leaves, or the node itself. */
    Vector collectNodes(LayoutBox box, int index, int filter) {
        Vector v = new Vector();
        byte[] n = nodeBytes(box, index);
        if (n == null)
            return v;
        // A link yields its content up to the next link start or end, with boxes flattened to
        // their inline leaves.
        if (n[0] == 14) {
            for (int j = index + 1; j < box.childCount; j++) {
                byte[] c = nodeBytes(box, j);
                if (c[0] == 15 || c[0] == 14)
                    break;
                if (box.children[j] instanceof LayoutBox)
                    leaves((LayoutBox) box.children[j], v);
                else if (isInlineTag(c[0]))
                    v.addElement(c);
            }
        } else if (box.children[index] instanceof LayoutBox)
            leaves((LayoutBox) box.children[index], v);
        else
            v.addElement(n);
        return v;
    }

    private static void leaves(LayoutBox b, Vector v) {
        for (int i = 0; i < b.childCount; i++)
            if (b.children[i] instanceof LayoutBox)
                leaves((LayoutBox) b.children[i], v);
            else if (isInlineTag(((byte[]) b.children[i])[0]))
                v.addElement(b.children[i]);
    }

    /** The selected link holds an image whose data (size) has arrived. */
    boolean hasImageData(LayoutBox box, int index) {
        Vector v = collectNodes(box, index, 0);
        for (int i = 0; i < v.size(); i++) {
            byte[] n = (byte[]) v.elementAt(i);
            if (isImageTag(n[0])) {
                int ref = LayoutBox.findAttribute(n, n[0] == 3 ? imageTable : objectTable, 0);
                // A null resource means the image's size has not arrived yet; an index outside
                // resources counts the same.
                Object res = ref >= 0 && ref < resources.size() ? resources.elementAt(ref) : null;
                if (res != null)
                    return true;
            }
        }
        return false;
    }
}
