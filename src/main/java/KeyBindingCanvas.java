/*
 * Shows and edits the static table of key bindings, where each entry pairs a fixed default code
 * with the key code currently assigned to it, and answers lookups on that table for the rest of
 * the program. The constructor builds the default table on first use. keyPressed swaps assigned
 * codes between the selected entry and whichever entry already holds the pressed key, and paint
 * draws one row per entry. A '#' press followed by another key is stored as the negative code
 * -key-1000, which keyToChars turns back into two characters. findKey maps a pressed key to a
 * default code, and keyToText maps an action id through keyMap to the text of its assigned key.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// 快捷键设置页面。
// 左侧是绑定按键，右侧是动作名称；按下已被其他项占用的按键时与当前项交换。
public final class KeyBindingCanvas
        extends Canvas
        implements CommandListener {

    private Display     display;
    private Browser     owner;
    private int         selected;   // 当前选中的绑定项
    /**
     * Pixel offset of the list's top edge above the screen; rows are drawn at i * rowHeight -
     * scrollY.
     */
    private int         scrollY;
    /**
     * Display mode copied from the owner and passed to Util for font height, text measuring and
     * font choice.
     */
    private int         mode;
    /**
     * Row pitch in pixels: font height plus 1.
     */
    private int         rowHeight;
    /**
     * Set by a '#' press; the next key is then read as shifted, unless more than 50000 ms have
     * passed since hashTime.
     */
    private boolean     hashPending;
    private long        hashTime;

    // 每个条目保存为 Object[]{名称, short[]{DEF_CODE, MAPPED_CODE}}。
    public static Object[] items = null;

    /**
     * Set by any pointer drag and cleared at the end of pointerReleased, so a release can tell a
     * swipe from a tap.
     */
    private boolean     dragged;
    /**
     * Y of the last pointer press, compared with the release Y to measure a swipe.
     */
    private int         pressY;
    /**
     * Screen size read once in the constructor and used by paint for the background and row width.
     */
    private int         width;
    private int         height;

    /**
     * Pairs of {default code, action id}; keyToText finds the action id in the second column and
     * then looks for the entry whose default code is in the first. For example, action 4 leads to
     * default code -1003, which the default table binds to -1050.
     */
    static short[][] keyMap = {
        {'0',      1}, {-1001,   2}, {-1003,   4},
        {-1006,    5}, {'*',     14}, {'9',    11},
        {'7',     12}, {-1005,  13}, {-1004,  22},
        {-1007,   24}, {-1009,  30}, {-1015,  33},
        {-1008,   44}, {-1017,  45}, {-1013,-100},
        {'1',    102}, {'3',    21}
    };

    /**
     * Builds and saves the default table only when no table exists yet, so assignments kept in the
     * static items persist when the page is opened again. Row height and the three commands are
     * fixed here; OK, HELP and CANCEL are routed to commandAction.
     */
    public KeyBindingCanvas(Display display, Browser owner) {
        selected    = 0;
        scrollY     = 0;
        mode        = 0;
        rowHeight   = 0;
        hashPending = false;
        dragged     = false;
        pressY      = 0;

        this.display = display;
        this.owner   = owner;
        if (KeyBindingCanvas.items == null) {
            initItems();
            Settings.save();
        }
        this.mode      = this.owner.displayMode;
        this.rowHeight = Util.fontHeight(this.mode) + 1;
        setFullScreenMode(false);
        width  = getWidth();
        height = getHeight();
        addCommand(new Command(WebClient.labels[2], Command.OK, 1));
        addCommand(new Command(WebClient.commandLabels[0], Command.HELP, 1));
        addCommand(new Command(WebClient.labels[7], Command.CANCEL, 2));
        setCommandListener(this);
    }

    // 初始化绑定列表。条目顺序决定页面显示顺序。
    public static void initItems() {
        // Rebuilds the table from scratch, discarding every current assignment. Digits and '*'
        // start bound to themselves, the next twelve entries start bound to '#' plus a key (for
        // example -1048 shows as '#','0' and -1035 as '#','#'), and the rest start unbound as
        // -1111. The entry for keyLabels[29] exists only when Browser.hasExtraKey() is true, so
        // the table has 31 or 32 entries and the later indices depend on that check.
        Vector v = new Vector();
        v.addElement(new Object[]{WebClient.keyLabels[0],  new short[]{'0',     '0'}});
        v.addElement(new Object[]{WebClient.keyLabels[1],  new short[]{'1',     '1'}});
        v.addElement(new Object[]{WebClient.keyLabels[2],  new short[]{'2',     '2'}});
        v.addElement(new Object[]{WebClient.keyLabels[3],  new short[]{'3',     '3'}});
        v.addElement(new Object[]{WebClient.keyLabels[4],  new short[]{'4',     '4'}});
        v.addElement(new Object[]{WebClient.keyLabels[5],  new short[]{'5',     '5'}});
        v.addElement(new Object[]{WebClient.keyLabels[6],  new short[]{'6',     '6'}});
        v.addElement(new Object[]{WebClient.keyLabels[7],  new short[]{'7',     '7'}});
        v.addElement(new Object[]{WebClient.keyLabels[8],  new short[]{'8',     '8'}});
        v.addElement(new Object[]{WebClient.keyLabels[9],  new short[]{'9',     '9'}});
        v.addElement(new Object[]{WebClient.keyLabels[10], new short[]{'*',     '*'}});
        v.addElement(new Object[]{WebClient.keyLabels[11], new short[]{-1001, -1048}});
        v.addElement(new Object[]{WebClient.keyLabels[12], new short[]{-1002, -1049}});
        v.addElement(new Object[]{WebClient.keyLabels[13], new short[]{-1003, -1050}});
        v.addElement(new Object[]{WebClient.keyLabels[14], new short[]{-1004, -1051}});
        v.addElement(new Object[]{WebClient.keyLabels[15], new short[]{-1005, -1052}});
        v.addElement(new Object[]{WebClient.keyLabels[16], new short[]{-1006, -1053}});
        v.addElement(new Object[]{WebClient.keyLabels[17], new short[]{-1007, -1054}});
        v.addElement(new Object[]{WebClient.keyLabels[18], new short[]{-1008, -1055}});
        v.addElement(new Object[]{WebClient.keyLabels[19], new short[]{-1009, -1056}});
        v.addElement(new Object[]{WebClient.keyLabels[20], new short[]{-1010, -1057}});
        v.addElement(new Object[]{WebClient.keyLabels[21], new short[]{-1011, -1042}});
        v.addElement(new Object[]{WebClient.keyLabels[22], new short[]{-1012, -1035}});
        v.addElement(new Object[]{WebClient.keyLabels[23], new short[]{-1013,  -1111}});
        v.addElement(new Object[]{WebClient.keyLabels[24], new short[]{-1014,  -1111}});
        v.addElement(new Object[]{WebClient.keyLabels[25], new short[]{-1015,  -1111}});
        v.addElement(new Object[]{WebClient.keyLabels[26], new short[]{-1016,  -1111}});
        v.addElement(new Object[]{WebClient.keyLabels[27], new short[]{-1017,  -1111}});
        v.addElement(new Object[]{WebClient.keyLabels[28], new short[]{-1018,  -1111}});
        if (Browser.hasExtraKey()) {
            v.addElement(new Object[]{WebClient.keyLabels[29], new short[]{-1019,  -1111}});
        }
        v.addElement(new Object[]{WebClient.keyLabels[30], new short[]{-1020,  -1111}});
        v.addElement(new Object[]{WebClient.keyLabels[31], new short[]{-1021,  -1111}});
        KeyBindingCanvas.items = new Object[v.size()];
        v.copyInto(KeyBindingCanvas.items);
        v.removeAllElements();
    }

    /**
     * Persists through Settings.save and marks the tab group dirty, but does neither when the
     * table is missing or empty.
     */
    private static void save() {
        if (KeyBindingCanvas.items == null || KeyBindingCanvas.items.length <= 0) {
            return;
        }
        Settings.save();
        WebClient.tabGroup.markDirty();
    }

    /**
     * Restores the default bindings and persists them; it needs no open canvas.
     */
    public static void reset() {
        initItems();
        save();
    }

    /**
     * Returns the assigned code of an entry; a missing table or an index outside 0..length-1 gives
     * -1111, the same value as an unbound entry.
     */
    private static short keyCodeOf(int index) {
        if (KeyBindingCanvas.items == null || KeyBindingCanvas.items.length <= 0) {
            return -1111;
        }
        if (index < 0 || index > KeyBindingCanvas.items.length - 1) {
            return -1111;
        }
        return ((short[])((Object[])KeyBindingCanvas.items[index])[1])[1];
    }

    /**
     * Writes the assigned code of an entry; a missing table or an out-of-range index is ignored.
     */
    private static void setKeyCode(short code, int index) {
        if (KeyBindingCanvas.items == null || KeyBindingCanvas.items.length <= 0) {
            return;
        }
        if (index >= 0 && index <= KeyBindingCanvas.items.length - 1) {
            ((short[])((Object[])KeyBindingCanvas.items[index])[1])[1] = code;
        }
    }

    /**
     * Turns an assigned code into the characters shown in the key column: -1111 gives null, a
     * positive code gives that one character, and a negative code gives '#' plus the character
     * -(code + 1000). For example, -1053 gives '#','5'.
     */
    private static char[] keyToChars(short code) {
        if (code == -1111) {
            return null;
        }
        if (code > 0) {
            return new char[]{(char)code};
        }
        return new char[]{'#', (char)-(code + 1000)};
    }

    /**
     * Returns the name of the first entry whose assigned code equals mappedCode, or null when no
     * entry matches or the table is missing or empty.
     */
    public static String getItemName(short mappedCode) {
        if (KeyBindingCanvas.items == null || KeyBindingCanvas.items.length <= 0) {
            return null;
        }
        boolean found = false;
        int i = 0;
        while (i < KeyBindingCanvas.items.length) {
            if (mappedCode == ((short[])((Object[])KeyBindingCanvas.items[i])[1])[1]) {
                found = true;
                break;
            }
            i++;
        }
        if (found) {
            return (String)((Object[])KeyBindingCanvas.items[i])[0];
        }
        return null;
    }

    /**
     * Converts a pressed key to the default code of the entry bound to it, or -9999 when no entry
     * holds it. With shifted set, the key is first encoded the same way keyPressed does: '5' (53)
     * becomes -1053, which in the default table belongs to the entry with default code -1006.
     */
    public static short findKey(int keyCode, boolean shifted) {
        short code = shifted ? (short)(-keyCode - 1000) : (short)keyCode;
        boolean found = false;
        int j = 0;
        while (KeyBindingCanvas.items != null && j < KeyBindingCanvas.items.length) {
            if (keyCodeOf(j) == code) {
                found = true;
                break;
            }
            j++;
        }
        if (found) {
            return getGameCode(j);
        }
        return -9999;
    }

    /**
     * Returns the fixed default code of an entry, or -9999 for a missing table or an out-of-range
     * index, matching findKey's not-found value.
     */
    private static short getGameCode(int index) {
        if (KeyBindingCanvas.items == null || KeyBindingCanvas.items.length <= 0) {
            return -9999;
        }
        if (index < 0 || index > KeyBindingCanvas.items.length - 1) {
            return -9999;
        }
        return ((short[])((Object[])KeyBindingCanvas.items[index])[1])[0];
    }

    /**
     * Two lookups: the action id selects a default code from keyMap, then the first entry with
     * that default code supplies its assigned key as characters. Null comes back when the action
     * is not in keyMap, no entry has that default code, or the entry is unbound.
     */
    public static char[] keyToText(short action) {
        short gameCode = 0;
        boolean found = false;
        for (int k = 0; k < KeyBindingCanvas.keyMap.length; k++) {
            if (action == KeyBindingCanvas.keyMap[k][1]) {
                found = true;
                gameCode = KeyBindingCanvas.keyMap[k][0];
                break;
            }
        }
        if (!found) {
            return null;
        }
        found = false;
        int i = 0;
        while (i < KeyBindingCanvas.items.length) {
            if (getGameCode(i) == gameCode) {
                found = true;
                break;
            }
            i++;
        }
        if (found) {
            char[] ch = keyToChars(keyCodeOf(i));
            if (ch != null) {
                return ch;
            }
        }
        return null;
    }

    protected final void paint(Graphics g) {
        // Nothing is drawn until the table exists.
        if (KeyBindingCanvas.items == null) {
            return;
        }
        g.setColor(0xEEF4F8);
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < KeyBindingCanvas.items.length; i++) {
            int y = i * rowHeight;
            // Rows whose top lies below the visible area are skipped; rows above it are still
            // drawn and fall outside the canvas.
            if (y - 1 >= scrollY + getHeight()) {
                continue;
            }
            int x = 0;
            int rowY = y - scrollY;
            int w    = width;
            int rowH = rowHeight + 1;
            // The selected row's highlight starts one pixel above the row and is rowHeight + 2
            // pixels tall.
            if (i == selected) {
                g.setColor(0x2F63D8);
                g.fillRect(0, rowY - 1, w, rowH + 1);
            }
            char[] keyCh = keyToChars(((short[])((Object[])KeyBindingCanvas.items[i])[1])[1]);
            String name = (String)((Object[])KeyBindingCanvas.items[i])[0];
            x += 2;
            rowY += 1;
            // The key column is as wide as the text "State" in the current font. An unbound or
            // single-character key uses one cell, and a '#' code uses two half-width cells.
            int keyColumnW = Util.measureText(mode, "State");
            int cellCount = (keyCh != null) ? keyCh.length : 1;
            for (int j = 0; j < cellCount; j++) {
                g.setColor(0x2A303F);
                // For a 30 px column, one cell is 27 px wide and two cells are 28 / 2 - 1 = 13 px
                // each; x moves by the cell width plus 1 after each cell.
                int cellW = (cellCount < 2) ? (keyColumnW - 3) : ((keyColumnW - 2) / 2 - 1);
                // Two overlapping rectangles, one inset horizontally and one vertically, give the
                // cell cut corners.
                g.fillRect(x, rowY + 1, cellW, rowH - 5);
                g.fillRect(x + 1, rowY, cellW - 2, rowH - 3);
                g.setColor(0xFFFFFF);
                g.setFont(Util.getFont(mode));
                if (keyCh == null) {
                    g.drawString("- -", x + cellW / 2, rowY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(new String(keyCh, j, 1), x + cellW / 2, rowY, Graphics.HCENTER | Graphics.TOP);
                }
                x += cellW + 1;
            }
            // The name starts 5 px past the key column, drawn white on the highlighted row and
            // dark elsewhere.
            x = keyColumnW + 5;
            if (i == selected) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x2A303F);
            }
            g.drawString(" " + name, x, rowY, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void commandAction(Command cmd, Displayable disp) {
        // OK persists and hands off to owner.openPage. HELP restores the defaults in place and
        // stays on this page. CANCEL saves settings and returns to the owner without marking the
        // tab group dirty.
        if (cmd.getCommandType() == Command.OK) {
            save();
            owner.openPage(WebClient.commandLabels[3], owner);
            return;
        }
        if (cmd.getCommandType() == Command.HELP) {
            initItems();
            save();
            repaint();
            return;
        }
        if (cmd.getCommandType() == Command.CANCEL) {
            Settings.save();
            display.setCurrent(owner);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Whether this key follows a '#' is taken before the timeout check; a '#' older than 50000
        // ms no longer counts.
        boolean shifted = hashPending;
        if (System.currentTimeMillis() - hashTime > 50000L) {
            hashPending = false;
            shifted = false;
        }
        // A '#' starts the shifted state and is consumed. A second '#' while shifted falls through
        // and is encoded as -35 - 1000 = -1035.
        if (!hashPending && keyCode == Canvas.KEY_POUND) {
            hashPending = true;
            hashTime    = System.currentTimeMillis();
            return;
        }
        // Any other key ends the shifted state, whether or not the shift was used.
        hashPending = false;
        int code = keyCode;
        // Only non-positive codes are mapped to game actions, so digit keys keep their own codes
        // and reach the binding branch.
        if (code <= 0) {
            code = getGameAction(code);
        }
        if (code == Canvas.DOWN) {
            moveSelection(1);
        } else if (code == Canvas.UP) {
            moveSelection(-1);
        } else if (code == Canvas.LEFT) {
            scrollPage(-1);
        } else if (code == Canvas.RIGHT) {
            scrollPage(1);
        } else if (keyCode > 0) {
            if (shifted) {
                keyCode = -keyCode - 1000;
            }
            boolean found = false;
            int idx = 0;
            while (idx < KeyBindingCanvas.items.length) {
                if (keyCodeOf(idx) == keyCode) {
                    found = true;
                    break;
                }
                idx++;
            }
            // Swaps the two assigned codes. If the selected entry holds '3' and the pressed '7'
            // belongs to another entry, the selected entry gets '7' and the other gets '3'.
            // Pressing the selected entry's own key leaves both unchanged.
            if (found && idx != selected) {
                int sel = selected;
                int tgt = idx;
                if (tgt >= 0 && tgt <= KeyBindingCanvas.items.length - 1
                        && sel >= 0 && sel <= KeyBindingCanvas.items.length - 1
                        && tgt != sel) {
                    short tmp = keyCodeOf(tgt);
                    setKeyCode(keyCodeOf(sel), tgt);
                    setKeyCode(tmp, sel);
                }
            }
        }
        // Runs after every handled key, including moves and swaps, to keep the selection on
        // screen.
        clampScroll();
        repaint();
    }

    private void clampScroll() {
        // Keeps the selected row visible: a row above the view becomes the top row, and a row past
        // the bottom also becomes the top row rather than the bottom one. With 20 px rows on a 200
        // px screen and scrollY 0, selecting row 12 gives 240 + 20 > 200, so scrollY becomes 240.
        if (selected * rowHeight < scrollY) {
            scrollY = selected * rowHeight;
        }
        if (selected * rowHeight + rowHeight > getHeight() + scrollY) {
            scrollY = selected * rowHeight;
        }
    }

    protected final void pointerPressed(int px, int py) {
        pressY = py;
    }

    protected final void pointerDragged(int px, int py) {
        dragged = true;
    }

    protected final void pointerReleased(int px, int py) {
        // After a drag, a release more than 15 px from the press turns a page, with downward
        // movement going to the next page. Otherwise the release acts as a tap that selects a row.
        if (dragged && Math.abs(py - pressY) > 15) {
            scrollPage((py - pressY > 1) ? 1 : -1);
        } else {
            // The view's first row plus the tapped row offset; with scrollY 240, 20 px rows and py
            // 45, this is 12 + 2 = 14.
            int row = scrollY / rowHeight + py / rowHeight;
            if (row > KeyBindingCanvas.items.length - 1) {
                // Taps past the last row leave the selection and the view unchanged.
                return;
            }
            selected = row;
            // A negative row wraps to the last entry.
            if (selected < 0) {
                selected = KeyBindingCanvas.items.length - 1;
            }
            clampScroll();
            repaint();
        }
        dragged = false;
    }

    private void moveSelection(int dir) {
        // Steps the selection one row, with wrap-around at both ends; the caller handles scrolling
        // and repainting.
        if (dir == -1) {
            if (--selected < 0) {
                selected = KeyBindingCanvas.items.length - 1;
            }
        } else if (dir == 1) {
            if (++selected > KeyBindingCanvas.items.length - 1) {
                selected = 0;
            }
        }
    }

    private void scrollPage(int dir) {
        // Moves the selection one screen of rows up or down from the view's first row and then
        // scrolls to it. With 20 px rows on a 200 px screen and scrollY 0, a forward page selects
        // row 10 and clampScroll sets scrollY to 200.
        if (dir != -1 && dir != 1) {
            return;
        }
        int first   = scrollY / rowHeight;
        int visible = getHeight() / rowHeight;
        selected = (dir == -1) ? (first - visible) : (first + visible);
        // Paging back before the start jumps to the first row of the last screenful of rows.
        if (selected < 0) {
            // Example: 31 rows of 20 px on a 200 px screen gives 619 / 200 = 3, then 600 / 20 =
            // 30; 30 rows give 599 / 200 = 2, then 400 / 20 = 20.
            selected = (KeyBindingCanvas.items.length * rowHeight - 1) / getHeight()
                       * getHeight() / rowHeight;
        } else if (selected > KeyBindingCanvas.items.length - 1) {
            // Paging forward past the end wraps to the first row.
            selected = 0;
        }
        clampScroll();
        repaint();
    }
}
