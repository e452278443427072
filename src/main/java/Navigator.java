import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Form fields and links of one page: current field values (kept in page.stringTable, keyed by the
 * node), activation of controls, form submission, WML actions and WML variable substitution.
 */
final class Navigator implements CommandListener {

    // Field indexes shared by the form-field tables of BrowserPage.
    private static final int F_NAME = BrowserPage.F_NAME;
    private static final int F_VALUE = BrowserPage.F_VALUE;
    private static final int F_FORM = BrowserPage.F_FORM;
    private static final int F_DISABLED = BrowserPage.F_DISABLED;
    /**
     * Not taken from BrowserPage. The checked flag of checkboxes and radios is read at index 8 of
     * the field table.
     */
    private static final int F_CHECKED = 8;

    /**
     * The body from writeFormData is sent under this fixed boundary.
     */
    private static final String MULTIPART = "multipart/form-data; boundary=----------izQ290kHh6g3Yn2IeyJCoc";
    private static final String URLENCODED = "application/x-www-form-urlencoded";

    private final BrowserPage page;

    // State of the screen shown over the page (confirm prompt, option list, upload choice).
    private Displayable dialog;
    private byte[] dialogNode;
    private ResourceRequest toConfirm;
    private Command ok;
    private Command cancel;
    // The file field the file picker writes into (setValue(String)).
    private byte[] uploadNode;

    Navigator(BrowserPage page) {
        this.page = page;
    }

    // ---- values ----------------------------------------------------------------------------

    private static String field(byte[] node, int idx) {
        String s = BrowserPage.field(node, idx);
        // Absent fields read as "", so callers never get null.
        return s == null ? "" : s;
    }

    private static int intField(byte[] node, int idx) {
        byte[] table = BrowserPage.fieldTable(node[0]);
        // -1 when the node type has no field table. -1 never equals 1, so such nodes count as
        // unchecked and enabled.
        return table == null ? -1 : LayoutBox.findAttribute(node, table, idx);
    }

    /**
     * Current state of a field: the stored value, else the initial one. Checkbox and radio give
     * "1" or "0", a select the indexes of its selected options separated by ','.
     */
    private static String state(Object table, byte[] node, BrowserPage page) {
        // A stored value wins even when it is "" (a cleared field). A null table gives only
        // initial values.
        Object v = table == null ? null : ((Hashtable) table).get(node);
        if (v != null) {
            return (String) v;
        }
        int type = node[0];
        if (type == 4 || type == 5) {
            return intField(node, F_CHECKED) == 1 ? "1" : "0";
        }
        // Without a page (readAttributeBytes), a select falls through to its F_VALUE field.
        if (type == 9 && page != null) {
            StringBuffer b = new StringBuffer();
            Vector options = page.navigator.options(node);
            for (int i = 0; i < options.size(); i++) {
                if (((Boolean) ((Object[]) options.elementAt(i))[3]).booleanValue()) {
                    // For example, options 0 and 2 selected give "0,2".
                    b.append(b.length() > 0 ? "," : "").append(i);
                }
            }
            return b.toString();
        }
        return field(node, F_VALUE);
    }

    /** Bytes of attribute idx of a node: 1 the current value or checked state, else the string field idx. */
    static byte[] readAttributeBytes(Object table, byte[] node, int idx) {
        return Util.toBytes(idx == 1 ? state(table, node, null) : field(node, idx));
    }

    String readAttribute(Object table, byte[] node, int idx) {
        return idx == 1 ? state(table, node, page) : field(node, idx);
    }

    /** Current text of a text input. */
    String readInputText(Object table, byte[] node) {
        return state(table, node, page);
    }

    /** Current value of a field (text, chosen file path or photo://UC_Photo_N.png). */
    String readValue(byte[] node) {
        return node == null ? "" : state(page.stringTable, node, page);
    }

    /** Sets the current value of a field. */
    void setValue(byte[] node, String v) {
        if (node == null) {
            return;
        }
        // null is stored as "", so state() sees a stored value and does not fall back to the
        // initial one.
        page.stringTable.put(node, v == null ? "" : v);
        page.invalidate();
    }

    /** Writes the path chosen in the file picker (or "" to clear) into the upload field that opened it. */
    void setValue(String path) {
        setValue(uploadNode, path);
    }

    // Options of a select: Object[]{label, value, onpick, Boolean selected}.
    private Vector options(byte[] select) {
        // Field 0 of a select is its index into page.selectOptions.
        return (Vector) page.selectOptions.elementAt(intField(select, 0));
    }

    /** Indexes (Integer) of the selected options of a select. */
    Vector listValues(byte[] select) {
        Vector out = new Vector();
        String[] s = Util.split(state(page.stringTable, select, page), ",");
        for (int i = 0; i < s.length; i++) {
            out.addElement(new Integer(Integer.parseInt(s[i])));
        }
        return out;
    }

    /** The labels (what 2) or values (what 1) of the given option indexes, from index from on. */
    Vector resolveValues(Object table, Vector values, byte[] select, int from, int what) {
        Vector options = options(select);
        Vector out = new Vector();
        for (int i = from; i < values.size(); i++) {
            int k = ((Integer) values.elementAt(i)).intValue();
            // Stored indexes past the end of the option list are skipped.
            if (k < options.size()) {
                // an option's value is never empty (BrowserPage.addOption falls back to the label)
                out.addElement(((Object[]) options.elementAt(k))[what == 1 ? 1 : 0]);
            }
        }
        return out;
    }

    private String join(byte[] select, int what, String sep) {
        Vector v = resolveValues(null, listValues(select), select, 0, what);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            b.append(i > 0 ? sep : "").append(v.elementAt(i));
        }
        return b.toString();
    }

    /** Names (row 0) and current values (row 1) of all fields of the page, in document order. */
    String[][] getFields() {
        Vector names = new Vector();
        Vector values = new Vector();
        // With no submitter, no button is included: types 13 and 17 are only sent when they are
        // the submitter.
        collect(-1, null, names, values, false);
        String[][] r = new String[2][names.size()];
        names.copyInto(r[0]);
        values.copyInto(r[1]);
        return r;
    }

    /** Adds an image URL to the page's resources and returns its index. */
    int registerImage(byte[] url, Object unused) {
        return page.registerImage(BrowserPage.text(url));
    }

    /**
     * A camera photo named by an upload field is no longer in page.pendingNodes: the fields naming
     * missing photos are cleared, so the field shows no photo and nothing is uploaded.
     */
    void clearMissingPhotos(short id, Object unused, int mode) {
        Vector all = new Vector();
        nodes(page.root, all);
        for (int i = 0; i < all.size(); i++) {
            byte[] n = (byte[]) all.elementAt(i);
            String v = n[0] == 6 ? readValue(n) : "";
            if (v.startsWith("photo://UC_Photo_")) {
                int k = Integer.parseInt(v.substring(17, v.indexOf(".png")));
                // The field is cleared when there is no pending list, when the index is past its
                // end, or when that slot is null.
                if (page.pendingNodes == null || k >= page.pendingNodes.size() || page.pendingNodes.elementAt(k) == null) {
                    setValue(n, "");
                }
            }
        }
    }

    // ---- tree walks --------------------------------------------------------------------------

    // All leaf nodes under box, in document order.
    private static void nodes(LayoutBox box, Vector out) {
        if (box == null) {
            return;
        }
        for (int i = 0; i < box.childCount; i++) {
            Object c = box.children[i];
            if (c instanceof LayoutBox) {
                nodes((LayoutBox) c, out);
            } else if (c instanceof byte[]) {
                out.addElement(c);
            }
        }
    }

    /**
     * Next leaf after child indexInOut[0] of boxInOut[0] whose type bit is set in typeMask,
     * depth first; boxInOut/indexInOut are moved onto it. Never leaves the table cell (or the
     * root) the walk is in. Returns null at the end.
     */
    byte[] nextNode(LayoutBox from, Object a, long typeMask, Object b, LayoutBox[] boxInOut, int[] indexInOut, int dir) {
        // A null box starts the walk at from. indexInOut[0] is the last position visited, so -1
        // starts at the first child.
        LayoutBox box = boxInOut[0] != null ? boxInOut[0] : from;
        int i = indexInOut[0];
        while (true) {
            i++;
            if (i >= box.childCount) {
                // A box whose attribute 0 is 21 ends the walk just like the root does.
                if (box.parent == null || box.attributes != null && box.attributes[0] == 21) {
                    return null;
                }
                // Going up, i becomes the box's own index in its parent, so the next pass
                // continues with its following sibling.
                i = box.parent.indexOfChild(box);
                box = box.parent;
                continue;
            }
            Object c = box.children[i];
            if (c instanceof LayoutBox) {
                box = (LayoutBox) c;
                // -1 so the increment at the top of the loop lands on child 0.
                i = -1;
            } else if (c instanceof byte[]) {
                byte[] n = (byte[]) c;
                // 1L, not 1: an int shift would wrap at 32 and match the wrong types. Types
                // outside 0..63 never match.
                if (n[0] >= 0 && n[0] < 64 && (typeMask & (1L << n[0])) != 0) {
                    boxInOut[0] = box;
                    indexInOut[0] = i;
                    return n;
                }
            }
        }
    }

    // Names and values a form sends: the enabled named fields of form id (-1: every form), the
    // activated button's own name/value; files go as their path, or only the file name when not
    // multipart.
    private void collect(int id, byte[] submitter, Vector names, Vector values, boolean multipart) {
        Vector all = new Vector();
        nodes(page.root, all);
        for (int i = 0; i < all.size(); i++) {
            byte[] n = (byte[]) all.elementAt(i);
            int type = n[0];
            // Only these node types are form fields; everything else is skipped.
            if (type != 4 && type != 5 && type != 6 && type != 7 && type != 9 && type != 10
                    && type != 13 && type != 17) {
                continue;
            }
            // Parsed as (form mismatch while one is asked for) or disabled.
            if (id != -1 && intField(n, F_FORM) != id || intField(n, F_DISABLED) == 1) {
                continue;
            }
            String name = field(n, F_NAME);
            // A name that starts with char 0 counts as unnamed.
            boolean named = name.length() > 0 && name.charAt(0) != 0;
            if (type == 17) {
                if (n == submitter) {
                    // An image button sends a click at 0,0, as name.x/name.y, or x/y when unnamed,
                    // and only when it is the submitter.
                    names.addElement(named ? name + ".x" : "x");
                    values.addElement("0");
                    names.addElement(named ? name + ".y" : "y");
                    values.addElement("0");
                }
                continue;
            }
            // A button (13) sends its name only when it is the submitter and its field 0 is 1.
            if (!named || type == 13 && (n != submitter || intField(n, 0) != 1)) {
                continue;
            }
            if (type == 4 || type == 5) {
                if ("1".equals(state(page.stringTable, n, page))) {
                    names.addElement(name);
                    String v = field(n, F_VALUE);
                    // A checked box without a value sends "on".
                    values.addElement(v.length() > 0 ? v : "on");
                }
            } else if (type == 9) {
                // One pair per selected option, all under the same name.
                Vector v = resolveValues(null, listValues(n), n, 0, 1);
                for (int k = 0; k < v.size(); k++) {
                    names.addElement(name);
                    values.addElement(v.elementAt(k).toString());
                }
            } else {
                // A type 10 field sends its initial value with WML variables substituted, not a
                // stored state.
                String v = type == 10 ? vars(field(n, F_VALUE)) : state(page.stringTable, n, page);
                if (type == 6 && !multipart) {
                    // For example, "/c/photos/a.png" sends "a.png".
                    v = v.substring(v.lastIndexOf('/') + 1);
                }
                names.addElement(name);
                values.addElement(v);
            }
        }
    }

    // ---- user actions ----------------------------------------------------------------------

    /** Follows a link-start node: WML variables substituted, resolved against the page URL. */
    void followLink(byte[] node) {
        if (node == null || node[0] != 14) {
            return;
        }
        String href = field(node, 0);
        // Empty hrefs, "img" and javascript: links, in any case, do nothing.
        if (href.length() == 0 || href.equals("img") || href.toLowerCase().startsWith("javascript:")) {
            return;
        }
        go(href, field(node, 1));
    }

    // Opens href (WML variables substituted) resolved against the page URL.
    private void go(String href, String prompt) {
        // Runs before vars(href), so the current input values are in the variables.
        syncVars();
        ResourceRequest req = new ResourceRequest(UrlUtil.resolve(page.url, vars(href)));
        req.page = page;
        open(req, prompt);
    }

    /** FIRE on a form control: edit, toggle, choose, pick a file, submit or reset. */
    void activate(byte[] node) {
        if (node == null || intField(node, F_DISABLED) == 1) {
            return;
        }
        switch (node[0]) {
            case 14:
                followLink(node);
                break;
            case 7:
                Browser.getInstance().editField(page, node);
                break;
            case 4:
                // Toggles between "1" and "0".
                setValue(node, "1".equals(readValue(node)) ? "0" : "1");
                break;
            case 5: {
                Vector all = new Vector();
                nodes(page.root, all);
                String name = field(node, F_NAME);
                int form = intField(node, F_FORM);
                for (int i = 0; i < all.size(); i++) {
                    byte[] n = (byte[]) all.elementAt(i);
                    // Other radios of the same name and form are cleared directly. The setValue
                    // below then redraws once.
                    if (n[0] == 5 && n != node && intField(n, F_FORM) == form && name.equals(field(n, F_NAME))) {
                        page.stringTable.put(n, "0");
                    }
                }
                setValue(node, "1");
                break;
            }
            case 9:
                showOptions(node);
                break;
            case 6:
                if (intField(node, 1) == 2) {
                    List l = new List(field(node, F_NAME), Choice.IMPLICIT);
                    // The order matters: commandAction takes index 1 as the camera.
                    l.append(WebClient.fileManagerText[21], null);
                    l.append(WebClient.commandLabels[12], null);
                    show(l, node);
                } else {
                    pickFile(node, intField(node, 1) == 1);
                }
                break;
            case 13:
                // Field 0 set to 2 marks a reset button; every other button submits.
                if (intField(node, 0) == 2) {
                    resetForm(intField(node, F_FORM));
                } else {
                    runAction(intField(node, F_FORM), node);
                }
                break;
            case 17:
                runAction(intField(node, F_FORM), node);
                break;
            default:
                break;
        }
        // Called after every activation, including the no-op default.
        Browser.getInstance().markDirty();
    }

    private void pickFile(byte[] node, boolean camera) {
        uploadNode = node;
        if (camera) {
            CameraCanvas.open();
        } else {
            // The file browser writes the chosen path back through setValue(String).
            Browser.getInstance().uploadTarget = this;
            Browser.getInstance().openFileBrowser(2, 0);
        }
    }

    private void resetForm(int id) {
        Vector all = new Vector();
        nodes(page.root, all);
        for (int i = 0; i < all.size(); i++) {
            byte[] n = (byte[]) all.elementAt(i);
            if (intField(n, F_FORM) == id) {
                // With the stored values gone, state() falls back to the initial ones.
                page.stringTable.remove(n);
            }
        }
        page.invalidate();
    }

    /** Runs the WML action id (or the HTML form id without a submitting button). */
    void runAction(int id) {
        runAction(id, null);
    }

    // Runs form/action id: WML setvars, then back, refresh, no navigation ("ext:"), or a request
    // with the form's fields (GET query, POST urlencoded or multipart).
    private void runAction(int id, byte[] submitter) {
        BrowserPage.Form f = page.form(id);
        if (f == null) {
            return;
        }
        syncVars();
        // Input variables are synced first, so setvars can override them.
        for (int i = 0; i < f.vars.size(); i++) {
            String[] v = (String[]) f.vars.elementAt(i);
            // a value left as $(var) at parse time (the variable was empty) takes it now
            BrowserPage.variables.put(v[0], substitute(v[1], 1));
        }
        TabGroup tab = Browser.getInstance().getActiveTab();
        String action = f.action == null ? "" : f.action;
        // back wins over any action.
        if (f.back || action.equals("ext:back")) {
            tab.goBack();
            return;
        }
        if (action.equals("ext:refresh")) {
            tab.loader.reload(false);
            return;
        }
        // "ext:" applies the setvars only.
        if (action.equals("ext:")) {
            return;
        }
        // An empty action submits to the page's own address.
        String url = action.length() == 0 ? page.url : UrlUtil.resolve(page.url, vars(action));
        String charset = f.charset == null || f.charset.length() == 0 ? "UTF-8" : f.charset;
        // Multipart only for method 1 with encType 1. Any other method ignores encType.
        boolean multipart = f.method == 1 && f.encType == 1;
        Vector names = new Vector();
        Vector values = new Vector();
        collect(id, submitter, names, values, multipart);
        ResourceRequest req;
        if (multipart) {
            String[] n = new String[names.size()];
            String[] v = new String[names.size()];
            names.copyInto(n);
            values.copyInto(v);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HtmlPageParser.writeFormData(n, v, charset, out, page, new ResourceLoader(page));
            req = new ResourceRequest(url);
            req.body = out.toByteArray();
            req.contentType = MULTIPART;
        } else {
            StringBuffer q = new StringBuffer();
            for (int i = 0; i < names.size(); i++) {
                q.append(i > 0 ? "&" : "");
                encode((String) names.elementAt(i), charset, q);
                q.append('=');
                encode((String) values.elementAt(i), charset, q);
            }
            if (f.method == 1) {
                req = new ResourceRequest(url);
                // After encode() q holds only ASCII, so the default charset gives the same bytes.
                req.body = q.toString().getBytes();
                req.contentType = URLENCODED;
            } else {
                // the query goes before the #card fragment, which stays
                int cut = url.indexOf('#');
                String frag = cut >= 0 ? url.substring(cut) : "";
                if (cut >= 0) {
                    url = url.substring(0, cut);
                }
                if (q.length() > 0) {
                    url += (url.indexOf('?') < 0 ? "?" : "&") + q;
                }
                req = new ResourceRequest(url + frag);
            }
        }
        req.page = page;
        open(req, f.confirm);
    }

    // Opens the request in the active window, after a yes from the user when there is a prompt.
    private void open(ResourceRequest req, String prompt) {
        if (prompt == null || prompt.length() == 0) {
            Browser.getInstance().getActiveTab().loader.open(req);
            return;
        }
        // Held until the alert's OK; commandAction then opens it with no prompt.
        toConfirm = req;
        Alert a = new Alert(null, prompt, null, AlertType.CONFIRMATION);
        a.setTimeout(Alert.FOREVER);
        show(a, null);
    }

    private void showOptions(byte[] select) {
        boolean multiple = intField(select, 1) == 1;
        List l = new List(field(select, F_NAME), multiple ? Choice.MULTIPLE : Choice.EXCLUSIVE);
        Vector options = options(select);
        for (int i = 0; i < options.size(); i++) {
            l.append((String) ((Object[]) options.elementAt(i))[0], null);
        }
        Vector sel = listValues(select);
        for (int i = 0; i < sel.size(); i++) {
            int k = ((Integer) sel.elementAt(i)).intValue();
            // Stored indexes past the list are ignored.
            if (k < l.size()) {
                l.setSelectedIndex(k, true);
            }
        }
        show(l, select);
    }

    private void show(Displayable d, byte[] node) {
        // Created once and shared by every dialog.
        if (ok == null) {
            ok = new Command(WebClient.commandLabels[5], Command.OK, 1);
            cancel = new Command(WebClient.commandLabels[1], Command.CANCEL, 2);
        }
        dialog = d;
        dialogNode = node;
        d.addCommand(ok);
        d.addCommand(cancel);
        d.setCommandListener(this);
        Browser.getInstance().display.setCurrent(d);
    }

    public void commandAction(Command c, Displayable d) {
        // Commands from a dialog that has been replaced are ignored.
        if (d != dialog) {
            return;
        }
        byte[] node = dialogNode;
        ResourceRequest req = toConfirm;
        // Cleared before acting, so a dialog opened by the action itself is not wiped.
        dialog = null;
        dialogNode = null;
        toConfirm = null;
        Browser.getInstance().reset();
        // Cancel leaves the field unchanged.
        if (c == cancel) {
            return;
        }
        // A node of null means a confirm alert.
        if (node == null) {
            if (req != null) {
                open(req, null);
            }
        } else if (node[0] == 6) {
            pickFile(node, ((List) d).getSelectedIndex() == 1);
        } else if (node[0] == 9) {
            List l = (List) d;
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < l.size(); i++) {
                if (l.isSelected(i)) {
                    b.append(b.length() > 0 ? "," : "").append(i);
                }
            }
            setValue(node, b.toString());
            // WML onpick of the chosen option of a single select
            int k = l.getSelectedIndex();
            Vector options = options(node);
            // onpick runs only for a single select.
            if (intField(node, 1) != 1 && k >= 0 && k < options.size()) {
                Object onpick = ((Object[]) options.elementAt(k))[2];
                if (onpick != null && onpick.toString().length() > 0) {
                    go(onpick.toString(), null);
                }
            }
        }
    }

    // ---- encoding and WML variables --------------------------------------------------------------

    // application/x-www-form-urlencoded form of s in charset, appended to out.
    private static void encode(String s, String charset, StringBuffer out) {
        byte[] b = Util.encodeField(s, charset);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            // Unreserved bytes are a-z, A-Z, 0-9 and "-_.*". A space becomes '+', anything else
            // %XX, so "a b/c" gives "a+b%2Fc".
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
                out.append((char) c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
    }

    /**
     * WML variable substitution from BrowserPage.variables: $name, $(name), $(name:e|escape),
     * $(name:u|unesc), $(name:n|noesc), $$ gives $; unknown variables give "". Mode 1 substitutes
     * now; mode 2 (values of a request, e.g. postfields) keeps the references, which are
     * substituted when the request is sent.
     */
    static String substitute(String text, int mode) {
        // Mode 2, a null text and a text without '$' come back unchanged.
        if (text == null || mode == 2 || text.indexOf('$') < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            // A trailing '$' is kept as is.
            if (c != '$' || i + 1 >= n) {
                out.append(c);
                i++;
                continue;
            }
            char d = text.charAt(i + 1);
            String name;
            String conv = "";
            if (d == '$') {
                out.append('$');
                i += 2;
                continue;
            } else if (d == '(') {
                // Without a closing ')', the '$' is copied and the rest is read as plain text.
                int e = text.indexOf(')', i);
                if (e < 0) {
                    out.append(c);
                    i++;
                    continue;
                }
                // Spaces are trimmed, so "$( x : e )" reads x with conversion e.
                name = text.substring(i + 2, e).trim();
                int colon = name.indexOf(':');
                if (colon >= 0) {
                    conv = name.substring(colon + 1).trim();
                    name = name.substring(0, colon).trim();
                }
                i = e + 1;
            } else {
                int e = i + 1;
                while (e < n && isNameChar(text.charAt(e), e == i + 1)) {
                    e++;
                }
                // "$1" or "$-" is not a name, so the '$' stays literal.
                if (e == i + 1) {
                    out.append(c);
                    i++;
                    continue;
                }
                name = text.substring(i + 1, e);
                i = e;
            }
            Object v = BrowserPage.variables.get(name);
            String value = v == null ? "" : v.toString();
            // Only the first letter of the conversion counts: e escapes in UTF-8, u unescapes,
            // anything else copies as is. With x = "a b", "$(x:e)" gives "a+b".
            if (conv.startsWith("e")) {
                encode(value, "UTF-8", out);
            } else if (conv.startsWith("u")) {
                out.append(unescape(value));
            } else {
                out.append(value);
            }
        }
        return out.toString();
    }

    // WML variables substituted on a WML page; other pages keep their text.
    private String vars(String s) {
        // fastMode marks a WML page; other pages keep "$" text.
        return page.fastMode ? substitute(s, 1) : s;
    }

    // On a WML page every named input and select sets the variable of its name to its value.
    private void syncVars() {
        if (!page.fastMode) {
            return;
        }
        Vector all = new Vector();
        nodes(page.root, all);
        for (int i = 0; i < all.size(); i++) {
            byte[] n = (byte[]) all.elementAt(i);
            String name = n[0] == 7 || n[0] == 9 ? field(n, F_NAME) : "";
            if (name.length() > 0) {
                // A select's values are joined with ';', e.g. "a;b".
                BrowserPage.variables.put(name, n[0] == 9 ? join(n, 1, ";") : readValue(n));
            }
        }
    }

    // Letters, '_' and (not first) digits make a WML variable name.
    private static boolean isNameChar(char c, boolean first) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || !first && c >= '0' && c <= '9';
    }

    // Reverses URL escaping (%XX of UTF-8 bytes, '+' for space).
    private static String unescape(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Needs two characters after '%'. Bad hex leaves the '%' as a plain character.
            if (c == '%' && i + 2 < s.length()) {
                try {
                    b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                }
            }
            if (c == '+') {
                b.write(' ');
            } else {
                // Other characters go in as their bytes from Util.toBytes, and the whole is
                // decoded once at the end.
                byte[] x = Util.toBytes(String.valueOf(c));
                b.write(x, 0, x.length);
            }
        }
        return BrowserPage.text(b.toByteArray());
    }
}
