import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// User settings, theme colours and icons. The user settings, the key bindings and the
// bookmarks are kept in one record of the "settings" record store.
public final class Settings {

    /**
     * Everything lives in a single record of this store, read and written as record 1.
     */
    private static final String STORE = "settings";

    // Rotation used by BufferedCanvas when offscreen is on: 0 = 90 degrees, else 270.
    public static int orientation = 0;
    // 0 = images off (alt text only), 1 = images on.
    public static int imageMode = 1;
    // Image placeholder mode: non-zero shows the "not requested" icon.
    public static int mode = 0;
    // Extra image actions (view large image, save linked image): 0 = off.
    public static int extendedMode = 0;
    public static int layout = 0;
    // 1 = plain view: page colours, backgrounds and borders are ignored (isFastMode).
    public static int viewStyle = 0;
    public static int sortOrder = 0;
    // Home page, from the application property Home-URL (null if absent).
    public static String homeUrl = null;

    // Menu colours (ItemMenu).
    public static int[] colors = new int[57];
    // Page theme colours (LayoutBox, FileBrowser).
    public static int[] palette = new int[302];

    private static Image[] icons = new Image[33];

    static {
        // Only the slots listed here get a default; all others stay 0, which paints as black.
        int[] c = colors;
        c[26] = 0xF4F7FB; c[30] = 0xDDE3EA;             // background focused / unfocused
        c[27] = 0xFFFFFF; c[37] = 0xC8D0DA;             // inner border
        c[28] = 0x4A5B6D; c[38] = 0x8A97A5;             // outer border
        c[29] = 0x5A8EE6; c[53] = 0x4A80DE; c[54] = 0x3C72D4; c[55] = 0x3266C6; c[56] = 0x2A5AB6; // selection bar
        c[31] = 0xA0A8B0; c[39] = 0x98A0A8;             // disabled text
        c[32] = 0xFFFFFF; c[52] = 0xFFFFFF;             // selected text
        c[33] = 0x1E2A38; c[34] = 0x4A5663;             // text and arrows
        c[43] = 0x2A303F; c[44] = 0x5A6378; c[45] = 0xFFFFFF; // key cap, normal row
        c[46] = 0xFFFFFF; c[47] = 0xDDE6F6; c[48] = 0x2A5AB6; // key cap, selected row
        c[49] = 0xB0B6BE; c[50] = 0xC8CDD3; c[51] = 0xF0F0F0; // key cap, disabled row

        int[] p = palette;
        p[133] = 0xFFFFFF; p[134] = 0x7F9DB9;           // file field fill / border
        p[135] = 0xF6F6F6; p[136] = 0xE8E8E8; p[137] = 0xDADADA; p[138] = 0xCCCCCC; // file button
        p[139] = 0x7F9DB9; p[140] = 0x000000;           // file button frame / text
        p[141] = 0x000000; p[142] = 0x0000EE;           // text / link
        p[146] = 0x000000; p[147] = 0xFFFFFF; p[148] = 0x7F9DB9; // text input
        p[226] = 0xFFFFFF; p[227] = 0x7F9DB9;           // select fill / border
        p[228] = 0xF6F6F6; p[229] = 0xE8E8E8; p[230] = 0xDADADA; p[231] = 0xCCCCCC; // select button
        p[232] = 0x7F9DB9; p[233] = 0x000000; p[234] = 0x000000; p[235] = 0xFFFFFF;
        p[236] = 0xF6F6F6; p[237] = 0xE8E8E8; p[238] = 0xDADADA; p[239] = 0xCCCCCC; // submit button
        p[240] = 0xFFFFFF; p[241] = 0x707070; p[242] = 0x000000;
        p[250] = 0x000000;                              // file list text
        p[299] = 0x999999; p[300] = 0x666666; p[301] = 0xE0E0E0; // image placeholder, hr
    }

    public static boolean isFastMode() {
        return viewStyle == 1;
    }

    // Built-in icon n, loaded once (Util.loadImage of "<n>").
    public static Image getIcon(int n) {
        // An out-of-range index gives null instead of throwing.
        if (n < 0 || n >= icons.length) {
            return null;
        }
        // A failed load leaves the slot null, so it is tried again on the next call.
        if (icons[n] == null) {
            try {
                icons[n] = Util.loadImage(String.valueOf(n));
            } catch (Exception e) {
            }
        }
        return icons[n];
    }

    /**
     * Synchronized with load so the two never interleave on the static fields or the record store.
     */
    public static synchronized void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order below is the record layout and must match load() exactly; the record
            // carries no version tag.
            out.writeInt(orientation);
            out.writeBoolean(BufferedCanvas.offscreen);
            out.writeUTF(Util.nonNull(Labels.downloadDir));
            out.writeUTF(Util.nonNull(Labels.cacheDir));
            // key bindings as (slot, key) pairs
            Object[] items = KeyBindingCanvas.items;
            int n = items == null ? 0 : items.length;
            // Written as a short and read back signed by load.
            out.writeShort(n);
            for (int i = 0; i < n; i++) {
                // Each row is an Object[] whose element 1 is a short[] {slot, key}.
                short[] pair = (short[]) ((Object[]) items[i])[1];
                out.writeShort(pair[0]);
                out.writeShort(pair[1]);
            }
            // bookmarks
            n = Hints.entries.size();
            out.writeShort(n);
            for (int i = 0; i < n; i++) {
                MenuItem e = (MenuItem) Hints.entries.elementAt(i);
                out.writeUTF(Util.nonNull(e.text));
                out.writeUTF(Util.nonNull(e.data));
            }
            out.close();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            // The first save adds the record; later saves overwrite record 1, the one load reads.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            // Closed in every case, including after a swallowed error.
            close(rs);
        }
    }

    // Restores the stored settings; the key bindings start from KeyBindingCanvas's defaults.
    public static synchronized void load() {
        // Defaults first, so an empty or truncated record still leaves usable bindings.
        KeyBindingCanvas.initItems();
        // Cleared before reading, otherwise each load would append the bookmarks again.
        Hints.entries.removeAllElements();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            // A new, empty store keeps all the defaults.
            if (rs.getNumRecords() == 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            orientation = in.readInt();
            BufferedCanvas.offscreen = in.readBoolean();
            String s = in.readUTF();
            // An empty stored directory keeps the current value.
            if (s.length() > 0) {
                Labels.downloadDir = s;
            }
            s = in.readUTF();
            if (s.length() > 0) {
                Labels.cacheDir = s;
            }
            Object[] items = KeyBindingCanvas.items;
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                short slot = in.readShort();
                short key = in.readShort();
                // matched on the slot: the row order depends on the device
                for (int j = 0; j < items.length; j++) {
                    short[] pair = (short[]) ((Object[]) items[j])[1];
                    if (pair[0] == slot) {
                        pair[1] = key;
                        break;
                    }
                }
            }
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                String title = in.readUTF();
                // The title is read into its own variable so it is read before the URL, the order
                // save wrote them.
                Hints.append(title, in.readUTF());
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
