/*
 * Builds and drives a popup menu of nested items. Items sit in circular, doubly linked sibling
 * lists under a hidden root, and the selection is a single current item. show binds the menu to a
 * TabGroup, swaps its soft commands and works out which items are enabled. paint then draws one
 * column per level, from the top level down to current's column, and records each row's screen
 * bounds. handlePointer hit-tests those bounds and turns hits into key codes for handleKey, which
 * moves current, opens submenus, or closes the menu and runs the chosen action on the host.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class ItemMenu {

    /**
     * Every item created by insertItem, kept so reset can unlink them all; the tree itself lives
     * in the firstChild/next/prev links.
     */
    private Vector items = null;

    /**
     * Receives the chosen actions and the repaint requests; set once by the constructor.
     */
    private Browser host = null;
    /**
     * Tab group the menu is shown on; show sets it and close clears it, and updateSelectable and
     * close both read it, so they need a shown menu.
     */
    private TabGroup session = null;

    /* left and right command state at time of opening the menu */
    SoftCommand savedLeftCommand = null;
    /**
     * close restores both; show captures them before it replaces the right command.
     */
    SoftCommand savedRightCommand = null;

    /**
     * Direct-selection keys for mode -125, where '0' picks the first item; other modes use
     * "123456789", so there '1' picks the first item.
     */
    private static String keyChars = "0123456789*#";

    /**
     * Menu kind, fixed at construction: -125 hides row numbers and runs commands by item id, 0 and
     * 1 show key caps, and several negative values pick their own enabling rules in
     * updateSelectable; the sign decides between runAction and startAction.
     */
    private byte mode = 0;
    /**
     * 1 while shown (set by show), 0 after close or reset; handleKey closes on any key when this
     * is 1 but nothing is current.
     */
    byte active = 0;

    /**
     * Hidden head of the tree: top-level items are its children, it is never painted, and
     * navigating back to it closes the menu.
     */
    private MenuItem root = null;
    /**
     * Selected item; its chain of ancestors up to the root decides which columns paint shows and
     * which column has focus.
     */
    private MenuItem current = null;

    /* true when no item of the current column can be selected */
    private boolean noSelectable = false;

    /* initial render position, -1 when not set */
    int lastX=-1;
    /**
     * paint copies these into posX/posY at the start of every paint, so -1 leaves the first
     * column's placement to paintItem.
     */
    int lastY=-1;

    /* render position of the top-left of the column being painted, absolute to the canvas */
    private int posX=-1;
    /**
     * paintItem moves these after each column so the next, deeper column starts beside the
     * highlighted row.
     */
    private int posY=-1;

    /**
     * Cleared once an intro page has been opened from mode 0, so each menu instance opens at most
     * one.
     */
    private boolean firstRun = true;

    /**
     * Overwritten with the width of a sample word on every paintItem call, so the value set here
     * only holds until the first paint.
     */
    public static int minWidth = 60;

    /**
     * Defaults to an initial capacity of 40 items and mode 0.
     */
    public ItemMenu(Browser host) {
        this(40, 0, host);
    }

    public ItemMenu(int menuSize, int type, Browser host, byte reserved) {
        items = new Vector(menuSize);
        root = new MenuItem();
        this.host = host;
        mode = (byte) type;
        root.text = "root";
    }

    public ItemMenu(int menuSize, int type, Browser host) {
        this(menuSize, type, host, (byte) 0);
    }

    /**
     * Same as insertItem with id 0; the id is only read when running mode -125 commands and in
     * checkFunctionItem.
     */
    public final MenuItem appendItem(String text, byte code, MenuItem parent) {
        return insertItem(text, 0, code, parent);
    }

    /**
     * Adds item to current menu. item is linked to the last
     * item in the menu. Function returns the item.
     */

    public final MenuItem insertItem(String text, int id, byte code, MenuItem parent) {

        MenuItem item = new MenuItem();
        item.text = text;
        item.id = id;
        item.code = code;

        // A null parent means the top level, under the hidden root.
        if (parent == null)
            parent = root;

        item.parent = parent;

        if (parent.firstChild != null) {

            MenuItem tmp = parent.firstChild;

            // Walks to the tail, the child whose next wraps back to the first child; the cost
            // grows with the number of siblings.
            while (tmp.next != tmp.parent.firstChild)
                tmp = tmp.next;

            // Appends at the tail. Example: with children A and B, adding C links B.next=C,
            // A.prev=C, C.prev=B and C.next=A, so numbering and painting follow insertion order.
            tmp.next = item;
            parent.firstChild.prev = item;
            item.prev = tmp;
            item.next = parent.firstChild;
        } else {
            /* parent firstChild doesn't exist, so new
             item is circularly linked to itself */
            parent.firstChild = item;
            item.next = item;
            item.prev = item;
        }

        items.addElement(item);

        return item;
    }

    public final void paint(Painter graphics) {
        clearBounds(root);

        // Each paint restarts from the stored origin, because paintItem moves posX/posY as it
        // draws.
        posX = lastX;
        posY = lastY;

        Stack stack = new Stack();

        // A fresh menu starts at the first top-level item.
        if (current == null) {
            current = root.firstChild;
        }

        MenuItem tmp = current;

        // Pushes current and its ancestors, stopping before the root. Popping then yields the
        // top-level column first, so outer columns are drawn under inner ones. Only the last one
        // popped, current's column, is painted with focus.
        do {
            stack.push(tmp);
            tmp = tmp.parent;

        } while (tmp != null && tmp != root);

        MenuItem parent = null;

        /* paint from the outermost column to the one holding the selection */
        while (stack.size() != 0) {
            parent = (MenuItem) stack.pop();
            paintItem(parent, graphics, stack.size()==0);
        }
    }

    /**
     * @param selectedItem The item selected inside list
     * @param focus        Set to true if list is focused
     */

    private final void paintItem(MenuItem selectedItem, Painter graphics, boolean focus) {
        // Draws the whole sibling column of selectedItem and highlights it. It stores each painted
        // row's bounds in its item and leaves posX/posY where the next column should start.
        if (selectedItem==null)
            return;

        // The column is the circular sibling list, walked once from the parent's first child.
        MenuItem first = selectedItem.parent.firstChild;
        MenuItem tmp = first;

        /* Get ItemMenus into local vector */
        Vector items = new Vector(8);

        /* get height from font */
        int    fontId    = Util.fontOf(graphics.getFont());
        int fontHeight = Util.fontHeight(fontId);

        /* a little space around each row */
        fontHeight += 2;

        /* which row to highlight */
        int highLight = 99999;

        /* measure the widest string inside items vector */
        int width = 0;
        int rowWidth = 0;

        // Room reserved for the row-number prefix, measured on a two-character sample.
        int numberWidth = Util.measureText(fontId, "9.");
        // Room reserved for key caps in modes 0 and 1: a sample word's width plus 7 pixels.
        int keyCodeWidth = Util.measureText(fontId, "State")+7;

        // One pass measures the widest row and records the selected row's index in highLight.
        // Example: a 40-pixel label with a 9-pixel number prefix and a submenu arrow needs 40+9+7
        // = 56 pixels.
        do {
            rowWidth = Util.measureText(fontId, tmp.text);

            /* add some more space to place number too */
            if(mode != -125)
                rowWidth += numberWidth;

            if((mode == 0 || mode == 1) && KeyBindingCanvas.keyToText(tmp.code)!=null)
                rowWidth += keyCodeWidth;

            if(tmp.firstChild != null)
                rowWidth += 7; /* submenu arrow */

            if(width < rowWidth)
                width = rowWidth;

            if (tmp == selectedItem)
                highLight=items.size();

            items.addElement(tmp);

            tmp=tmp.next;
        } while (tmp != selectedItem.parent.firstChild);

        /* the menu is never narrower than this sample text */
        minWidth = Util.measureText(fontId, "Valerian");

        if(width < minWidth)
            width = minWidth;

        /* add 5 pixels padding on left and right, 5 on each left and right. */
        width += 5 + 5;

        /* add 1 pixel padding on top and bottom. */
        fontHeight += 1;


        /* Find out how many rows that is rendered */
        int visibleRows = items.size();

        /* each item (row) is fontHeight pixels high, so multiply it to get a splendid height */
        int height = fontHeight * visibleRows;

        /* vars to find out if we should likely scroll (limited by available screen real estate) */
        boolean compact = Browser.compact && !Browser.isTall();
        // In compact mode on a short screen, 10 fewer pixels of vertical space are allowed before
        // the column scrolls.
        int screen = 0;

        if(compact)
            screen = Browser.screenSize[0] - 10;
        else
            screen = Browser.screenSize[0];

        // Row height is now the font height plus 3. Example: a 12-pixel font gives 15-pixel rows;
        // 10 items need 150 pixels, so with 128 pixels available the column scrolls.
        boolean doScroll = height > screen;
        int maxVisibleRows = screen / fontHeight;

        /* If scrolling enabled, we will use calculated number of rows
         and not really all of them. */
        if(doScroll) {
            // Continuing the example, 128/15 = 8 rows fit. 7 of them show items, and the eighth
            // row's height is split into arrow strips half a row above and below, giving height
            // 120. hitTest reads the flag set below to enable those strips.
            visibleRows = maxVisibleRows - 1;
            height = (visibleRows + 1) * fontHeight;

            /* make a note that we DID scroll, and that we NEED lo/hi graphics */
            selectedItem.parent.flags = 1;
        }

        /* set up x */
        if(compact) {
            // Compact menus grow leftward. The first column hugs the right edge, and each submenu
            // column is moved left by its own width minus 2, overlapping its parent's border.
            if(posX == -1)
                posX = Browser.screenWidth - width - 1;
            else
                posX -= width-2;
        } else {
            // Otherwise the first column starts at x=1, and later columns use the x the previous
            // column left, just inside its right edge.
            if(posX == -1)
                posX = 1;
        }

        /* set up y */
        if(posY == -1)
            posY = Browser.screenSize[0] - height;
        else if(posY + height > Browser.screenSize[0] - 4)
            posY = Browser.screenSize[0] - 4 - height;

        // Without a start y the column sits on the bottom edge; otherwise it is lifted so its
        // bottom stays 4 pixels above the screen bottom. These clamps then pull it back on screen,
        // with the left and top clamps applied last.
        if (posX<0)
            posX=0;

        if(posX + width>Browser.screenWidth)
            posX=Browser.screenWidth-width;

        if(posY < 0)
            posY = 0;

        /* define menu area (colored rect) */
        int[] col = Settings.colors;

        // The fill, inner border and outer border each use one color index for the focused column
        // and another for outer, unfocused columns.
        graphics.graphics.setColor(focus?col[26]:col[30]);
        graphics.graphics.fillRect(posX, posY, width, height);

        /* define menu borders */
        graphics.graphics.setColor(focus?col[27]:col[37]);

        graphics.graphics.drawRect(posX+1, posY+1, width-2, height-2);

        /* last border includes highlight/shadow */
        graphics.graphics.setColor(focus?col[28]:col[38]);

        graphics.graphics.drawRect(posX, posY, width, height);

        // This local lastY shadows the field and tracks the top of the highlighted row, so the
        // next column is drawn level with it.
        int lastY = posY;

        int row;
        // 49 is the character code of '1', so the first row is numbered 1.
        int numericIndex = 49;
        int firstRow = 0;

        /* draw up-arrow if we did scroll */
        if(doScroll) {
            // The up arrow is four lines widening downward, centred in the top half-row strip. The
            // window then scrolls so the highlighted row is the last visible one: with 7 visible
            // rows and highLight 9, firstRow is 3 and rows 3 to 9 show; with highLight 4 it stays
            // 0.
            int x_arrow = posX + (width>>1);
            int y_arrow = posY + (fontHeight>>2);

            graphics.graphics.setColor(focus?col[33]:col[34]);
            graphics.graphics.drawLine(x_arrow, y_arrow, x_arrow, y_arrow);
            graphics.graphics.drawLine(x_arrow-1, y_arrow + 1, x_arrow+1, y_arrow + 1);
            graphics.graphics.drawLine(x_arrow-2, y_arrow + 2, x_arrow+2, y_arrow + 2);
            graphics.graphics.drawLine(x_arrow-3, y_arrow + 3, x_arrow+3, y_arrow + 3);

            /* draw first row below arrows */
            posY += (fontHeight>>1);

            /* keep the highlighted row inside the visible rows */
            if((highLight - (visibleRows-1)) > 0)
                firstRow = highLight - (visibleRows-1);
            else
                firstRow = 0;
        }

        /* numbering starts at '1' for the first visible row */
        numericIndex += firstRow;

        /* print visible rows */
        for (row = firstRow; row < visibleRows + firstRow; row++) {

            /* get MenuItem */
            MenuItem item = (MenuItem) items.elementAt(row);

            /* set focusable area for later on-screen click tracking and text centering  */
            item.left = (short) posX;
            // hitTest tests against these bounds; rows not drawn in this pass keep the -1 set by
            // clearBounds.
            item.top = (short) posY;
            item.width = (short) width;
            item.height = (short) fontHeight;

            // A disabled selected row gets no background and leaves lastY unchanged, so its
            // submenu column would start at this column's top edge.
            boolean isSelected = row == highLight;

            /* paint the selection background */
            if(isSelected && item.enabled) {

                lastY = posY;

                int boxColors[] = new int[5];
                boxColors[0] = col[29];
                boxColors[1] = col[53];
                boxColors[2] = col[54];
                boxColors[3] = col[55];
                boxColors[4] = col[56];

                /* store, set and restore context aside, like a stack */
                graphics.saveState();

                // The gradient fills the row inside the 2-pixel border; saveState and restoreState
                // bracket it so the painter state is restored before the text is drawn.
                graphics.drawGradient(boxColors, posX+2, posY+2, width-3, fontHeight-3, false, 0, 5);

                graphics.restoreState();
            }

            /* set text color */
            if (!item.enabled) {
                graphics.setColor(focus?col[31]:col[39]);
            } else if(isSelected) {
                graphics.setColor(focus?col[32]:col[52]);
            } else {
                graphics.setColor(focus?col[33]:col[34]);
            }

            String text;

            /* prefix with the row number, except in mode -125 */
            if(mode != -125) {
                // Builds the prefix from two bytes, the row's character code and a dot, so 49
                // gives "1.". Because numericIndex was offset by firstRow, each number is the
                // row's position in the whole column, which is what handleKey's digit keys select.
                // The text box height fontHeight-3 is the bare font height.
                String prefix = new String(new byte[] {(byte) numericIndex, '.' });
                text = Util.concat(prefix, item.text);
            } else
                text = item.text;

            /* print text */
            graphics.drawText(text, posX + 4, posY+2, width-3, fontHeight-3, 1, 2, false);

            /* check for corresponding keys */
            char[] keyCaps = null;

            /* draw ext. menu keys */
            if((mode == 0 || mode == 1) && (keyCaps = KeyBindingCanvas.keyToText(item.code))!=null) {

                // Each key cap is as wide as one sample character. The row leaves room for two
                // caps at its right edge: boxX starts two cap widths plus 6 pixels in from the
                // right, and each further cap steps keyWidth+3 to the right.
                int keyWidth = Util.charWidth(fontId, '\u56fd');
                int keyHeight = fontHeight-5;
                int boxX = posX + width - (keyWidth<<1)-6;
                int boxY = posY+3;
                int[] boxColors = new int[3];

                // Cap colors follow the disabled, selected or plain state, in that order of
                // precedence.
                if(!item.enabled) {
                    boxColors[0] = col[49];
                    boxColors[1] = col[50];
                    boxColors[2] = col[51];
                } else {

                    if(isSelected) {
                        boxColors[0] = col[46];
                        boxColors[1] = col[47];
                        boxColors[2] = col[48];
                    } else {
                        boxColors[0] = col[43];
                        boxColors[1] = col[44];
                        boxColors[2] = col[45];
                    }
                }

                for (int keyIndex = 0; keyIndex < keyCaps.length; keyIndex++) {

                    /* key cap background, frame, highlight line and label */
                    graphics.setColor(boxColors[0]);
                    graphics.graphics.fillRect(boxX+1, boxY+1, keyWidth-2, keyHeight-2);

                    graphics.drawBox(boxX, boxY, keyWidth, keyHeight, 0, false);

                    graphics.setColor(boxColors[1]);
                    graphics.graphics.drawLine(boxX+1, boxY+1, boxX+keyWidth-2, boxY+1);

                    graphics.setColor(boxColors[2]);
                    graphics.drawText(new String(keyCaps, keyIndex, 1), boxX, boxY, keyWidth, keyHeight, 2, 2, false);
                    boxX += keyWidth+3;
                }
            }

            // Counts every painted row, so the numbers stay in step with row positions.
            numericIndex++;

            /* see if there are submenu items to create arrow for */
            int arrowX = 0;
            int arrowY = 0;

            if (item.firstChild != null) {
                /* draw arrow */
                arrowX = posX + width - 6+3;
                // The submenu arrow is a right-pointing triangle whose tip sits 3 pixels inside
                // the right edge, centred vertically on the row.
                arrowY = posY + (fontHeight>>1);

                graphics.saveState();

                graphics.setColor((isSelected)? col[32]:
                        (focus)?col[33]:col[34]);

                graphics.graphics.fillTriangle(arrowX , arrowY, arrowX-4, arrowY-4, arrowX-4, arrowY+4);

                graphics.restoreState();
            }

            /* step one row further down */
            posY += fontHeight;
        }

        /* draw down-arrow if we DID scroll */
        if(doScroll) {
            // posY now lies below the last visible row. The down arrow's tip sits a quarter row
            // into the bottom strip, with lines widening upward.
            int x_arrow = posX + (width>>1);
            int y_arrow = posY + (fontHeight>>2);

            graphics.setColor(focus?col[33]:col[34]);

            graphics.graphics.drawLine(x_arrow, y_arrow, x_arrow, y_arrow);
            graphics.graphics.drawLine(x_arrow-1, y_arrow - 1, x_arrow+1, y_arrow - 1);
            graphics.graphics.drawLine(x_arrow-2, y_arrow - 2, x_arrow+2, y_arrow - 2);
            graphics.graphics.drawLine(x_arrow-3, y_arrow - 3, x_arrow+3, y_arrow - 3);
        }

        // Hands the next column its start: level with the highlighted row and, outside compact
        // mode, 2 pixels inside this column's right edge. Compact mode keeps posX, which the next
        // call moves left.
        if(compact == false) {
            posY = lastY;
            posX += width - 2;
        } else
            posY = lastY;

        // Only the local row vector is emptied; the items field it shadows is untouched.
        items.removeAllElements();
    }

    /**
     * Function called when pointer is pressed or released.
     *
     * @param x pointer x-position
     * @param y pointer y-position
     */

    public final void handlePointer(int x, int y) {
        // With no selection the pointer is ignored.
        if(current == null)
            return;

        // path holds current's column first and the top-level column last, so the innermost
        // column, drawn on top, gets the first chance at the hit.
        Vector path = new Vector();
        MenuItem tmp = current;

        do {
            path.addElement(tmp);
            tmp = tmp.parent;
        } while (tmp != null && tmp != root);

        int n=-1;
        // Stops at the first column that reports a hit; if none does, n stays -1.
        while(path.size() != 0 && (n=hitTest((MenuItem)path.elementAt(0), x, y))<0) {
            path.removeElementAt(0);
        }

        path.removeAllElements();

        // A press outside every column closes the menu. Codes 1001 and 10001 do nothing. For 1000,
        // hitTest has already made the row current, so FIRE activates it.
        if (n==-1) {
            /* nothing was hit, close the menu */
            close();
            return;
        }

        /* fake user actions for scroll areas and items */
        if (n==998)
            handleKey(Canvas.UP);
        else if (n==999)
            handleKey(Canvas.DOWN);
        else if (n==1000)
            handleKey(Canvas.FIRE);
    }


    /**
     * Finds out what part of the column holding the given item was hit.
     *
     * @param mx   X-coord of the pointer.
     * @param my   Y-coord of the pointer.
     * @return -1 if nothing was hit, 998/999 for the scroll areas above/below,
     *         1000 for an enabled item (which becomes current), 1001 for a disabled one,
     *         10001 for a scroll area while a submenu is shown
     */

    private final int hitTest(MenuItem menuItem, int mx, int my) {

        if(menuItem == null)
            return -1;

        int ret = -1;

        // Once the column's first row has been painted, a click outside its horizontal span is
        // rejected early. The same check is not done for y; the scroll areas check both.
        if(menuItem.parent.firstChild.left >= 0) {
            if( (mx < menuItem.parent.firstChild.left || mx > (menuItem.parent.firstChild.left + menuItem.parent.firstChild.width)) )
                return -1;
        }

        // scrolled reads the flag paintItem sets on the parent when the column needed scrolling.
        MenuItem tmp = menuItem.parent.firstChild;

        /* the parent's flags tell if the column was scrolled */
        boolean scrolled = tmp.parent.flags == 1;
        boolean firstRow = true;
        tmp = menuItem.parent.firstChild;

        // The scroll strips are half the height of the font at Browser.fontSize.
        int scrollAreaHeight = Util.fontHeight(Browser.fontSize)>>1;

        // Walks the column once and tests only painted rows (top >= 0). firstRow is cleared after
        // the first painted row, so only that row has the strip above it tested.
        do {

            /* rows with negative top were not painted */
            if(tmp.top >= 0) {

                if(scrolled==true) {
                    /* the areas above the first and below the last visible row scroll */
                    if(firstRow==true && Util.hitRect(mx, my, tmp.left, tmp.top - scrollAreaHeight, tmp.width, scrollAreaHeight)) {
                        // When this item's submenu column is on screen, a strip hit is reported as
                        // 10001, which handlePointer ignores, so an unfocused column does not
                        // scroll.
                        if(menuItem.firstChild != null && menuItem.firstChild.left >= 0)
                            ret = 10001;
                        else
                            ret = 998;
                        break;
                    }

                    // The last painted row is the one whose next row has no bounds; the strip
                    // below it scrolls down.
                    if(tmp.next.left<0 && Util.hitRect(mx, my, tmp.left, tmp.top + tmp.height, tmp.width, scrollAreaHeight)) {
                        if(menuItem.firstChild != null && menuItem.firstChild.left >= 0)
                            ret = 10001;
                        else
                            ret = 999;
                        break;
                    }

                    firstRow=false;
                }

                // A hit on an enabled row makes it current right here, a side effect handlePointer
                // relies on; a disabled row reports 1001 and changes nothing.
                if(Util.hitRect(mx, my, tmp.left, tmp.top, tmp.width, tmp.height)) {
                    if(tmp.enabled) {
                        ret = 1000;
                        current = tmp;
                        noSelectable = false;
                        break;
                    } else {
                        ret = 1001;
                        break;
                    }
                }
            }

            tmp = tmp.next;
        } while(tmp != menuItem.parent.firstChild);

        return ret;
    }

    public final void handleKey(int key) {

        // With nothing current an open menu just closes. This return, like the early returns
        // below, skips the repaint request.
        if (current==null) {
            if (active == 1) {
                /* Close menu no matter what keypress we had */
                close();
            }
            return;
        }

        // When doUpdate is false, the helper that ran has already set 0x10; otherwise 0x1e is set
        // at the end.
        boolean doUpdate = true;

        // With nothing selectable, only the back keys (LEFT or '*') and -7 are handled. Every other
        // key is ignored, though the screen is still refreshed.
        if(noSelectable==true) {

            if (key==Canvas.LEFT || key=='*') {
                navigate(-1);
                noSelectable = false;
            }

            if (-7 == key) {
                close();
                noSelectable = false;
            }
        } else if (BufferedCanvas.isNumericKey(key)) {

            if(mode != -125 && (key=='#' || key=='*'))
                navigate((key == '*')?-1:1);
            else {

                // Siblings come back in the order paintItem numbers them, so a digit maps to the
                // row it labels.
                Vector peerItems = collectSiblings(current);

                // Example: in mode 0, key '3' gives index 2, the third row; in mode -125, '3'
                // gives index 3 and '0' the first row. A key outside the string, or one past the
                // last sibling, is ignored.
                int num = (mode == -125)? ItemMenu.keyChars.indexOf(key):"123456789".indexOf(key);
                if (num == -1||num>=peerItems.size()) {
                    return;
                } else {
                    MenuItem tmp = (MenuItem) peerItems.elementAt(num);
                    if(!tmp.enabled)
                        return;

                    // Selection moves before the leaf/submenu decision, so a submenu item becomes
                    // current and is then opened.
                    current=tmp;

                    // Mode -125 closes first, which restores the saved soft commands, then runs
                    // the item's id as a command on the active tab.
                    if(mode==-125) {
                        close();
                        host.getActiveTab().runCommand(current.id);
                    } else {
                        byte code = current.code;

                        // A leaf closes the menu before its action runs, and code -128 closes
                        // without running anything. Non-negative modes run the code directly;
                        // negative modes pass the mode along to startAction.
                        if (tmp.firstChild==null) {
                            close();
                            if (code != -128) {
                                if (mode>=0)
                                    host.runAction(code);
                                else
                                    host.startAction(mode, code, null);
                            }
                        } else
                            navigate(1);
                    }
                    peerItems.removeAllElements();
                }
            }
        } else {

            // -7 closes. -6, FIRE and KEY_NUM5 activate current the way digit selection does, plus
            // the intro page check. UP/DOWN scroll, and LEFT/RIGHT leave or enter a submenu.
            switch (key) {
            case -7:
                close();
                break;

            case -6:
            case Canvas.FIRE:
            case Canvas.KEY_NUM5: {
                    if(current != null && current.enabled) {

                        if(mode==-125) {
                            close();
                            host.getActiveTab().runCommand(current.id);
                            break;
                        }

                        byte code=current.code;
                        if (current.firstChild==null) {
                            close();
                            if (code!=-128) {
                                if (mode>=0)
                                    host.runAction(code);
                                else
                                    host.startAction(mode, code, null);
                                // On the first activation in mode 0 of a listed code, the intro
                                // page at the same index opens. For example, code 14 at index 3
                                // opens introPages[3]; after that, firstRun stays false.
                                if (mode == 0 && firstRun) {

                                    /* first use of one of these commands opens the matching page once */
                                    int[] codes = {1, 11, 12, 14, 23, 21, 4, 28, 13};

                                    boolean found = false;
                                    int match = -1;

                                    for (int i=0; i<codes.length; i++) {

                                        if (code == codes[i]) {
                                            found = true;
                                            match = i;
                                            break;
                                        }
                                    }

                                    if (found) {
                                        host.openPage(WebClient.introPages[match]);
                                        firstRun = false;
                                    }
                                }
                            }
                            break;
                        }
                        /* Treat menu items with submenu triggers
                         * active event and show submenu. */
                        navigate(1);
                    }
                    break;
                }

            case Canvas.UP:
            case Canvas.KEY_NUM2:
                scroll(-1);
                // scroll already set 0x10, so the wider 0x1e flags are skipped.
                doUpdate = false;
                break;

            // doUpdate stays true here, because navigate(-1) sets no dirty flags of its own unless
            // it closes the menu.
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                navigate(-1);
                break;

            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                navigate(1);
                // navigate(1) always sets 0x10 itself.
                doUpdate = false;
                break;

            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                scroll(1);
                doUpdate = false;
                break;
            }
        }

        // 0x1e is a wider set of dirty bits than the 0x10 the helpers set; every path that reaches
        // here asks for a repaint.
        if(doUpdate)
            host.dirtyFlags |= 0x1e;

        host.requestRepaint();
    }

    /** navigates into a submenu (+1) or back to the parent (-1) */
    private void navigate(int dir)
    {
        // Any value other than -1 or +1 is ignored.
        if(dir !=-1 && dir !=+1)
            return;

        if (current == null)
            return;

        if(dir==1)
        {
            /* Select FIRST menuitem, (drop down) */
            // Moves current to the first enabled item of the new column. If none exists,
            // noSelectable is set so that only back and close keys work. A leaf stays selected.
            if(current.firstChild != null) {
                current = current.firstChild;
                updateSelectable();
            }
            // Set even when current is a leaf and nothing moved.
            host.dirtyFlags |= 0x10;
        }
        else if(dir==-1 && current.parent != null)
        {
            /* Select PARENT menuitem () */
            if(current.parent != root)
                current = current.parent;
            else
            {
                // Backing out of the top level closes the menu rather than selecting the hidden
                // root.
                close();
                host.dirtyFlags |= 0x1e;
            }
        }
    }

    /** moves the selection to the next (+1) or previous (-1) enabled item */
    private void scroll(int dir)
    {
        // The loop below only ends on an enabled item, so it relies on noSelectable being false
        // only when the column has one; without this guard, an all-disabled column would loop
        // forever.
        if(noSelectable)
            return;

        if(dir !=-1 && dir !=+1)
            return;

        if (current == null)
            return;

        // The sibling list is circular, so moving past the last row wraps to the first and back,
        // skipping disabled rows: with rows A, B (disabled) and C, and A current, +1 lands on C.
        do
        {
            if(dir ==+1)
                current = current.next;
            else if(dir ==-1)
                current = current.prev;

        } while (current.enabled==false);

        host.dirtyFlags |= 0x10;
    }

    public final void close() {
        active = 0;
        // Restores the commands show captured. The menu detaches itself as the tab's popup only if
        // it still is that popup, and session is cleared until the next show.
        session.setCommands(savedLeftCommand, savedRightCommand);

        if (session.popup == this)
            session.popup = null;
        session = null;
    }

    public final void show(TabGroup session) {
        // session must be set before updateSelectable, which reads the current page from it.
        this.session = session;
        // Every show restarts at the first top-level item; updateSelectable may move it to the
        // first enabled one.
        current = root.firstChild;
        savedLeftCommand = session.getLeftCommand();
        savedRightCommand = session.getRightCommand();
        // The left command stays as it was; the right one is the host's default command until
        // close.
        session.setCommands(savedLeftCommand, host.defaultCommand);
        active = 1;
        updateSelectable();
    }

    /**
     * Clears the stored bounds of the item, its submenus and
     * following siblings. Done before painting the menu.
     */

    private final void clearBounds(MenuItem menuItem) {
        if(menuItem==null)
            return;

        /* If it has firstChild (submenu)  */
        if (menuItem.firstChild != null)
            clearBounds(menuItem.firstChild);

        /* If menuitem has next we step horizontally */
        if (menuItem.next != null && menuItem.next != menuItem.parent.firstChild)
            clearBounds(menuItem.next);

        // Recursion covers children first, then the next sibling, until the list wraps to the
        // parent's first child. The root has no next link, so starting at the root covers the
        // whole tree. Depth grows with the number of siblings, since each sibling is a nested
        // call.
        menuItem.width = -1;
        menuItem.height = -1;

        menuItem.top = -1;
        menuItem.left = -1;
    }

    /**
     * An open menu is closed first, which restores the saved commands.
     */
    public final void reset() {
        if (active == 1)
            close();
        // Unlinks text, next, firstChild and parent of every item ever inserted. The root keeps
        // its text and loses its children, so insertItem can fill the menu again.
        for (int i=0; i<items.size();i++) {
            MenuItem mi=(MenuItem) items.elementAt(i);
            mi.text=null;
            mi.next=null;
            mi.firstChild=null;
            mi.parent=null;
        }

        items.removeAllElements();
        root.firstChild=null;

        active = 0;
    }


    /**
     * Returns item's column in list order from the parent's first child, which is also paint
     * order; item must have a parent.
     */
    private static Vector collectSiblings(MenuItem item) {
        Vector vec = new Vector(10);
        MenuItem tmp = item.parent.firstChild;
        do {
            vec.addElement(tmp);
            tmp = tmp.next;
        } while (tmp != item.parent.firstChild);
        return vec;
    }


    /**
     * Recomputes enabled for current's column using the rule set chosen by mode, then selects the
     * first enabled item. Modes without a case keep whatever enabled values the items had.
     */
    private final void updateSelectable() {
        BrowserPage pg = null;

        Vector v = collectSiblings(current);

        pg = session.getCurrentPage();

        for (int i=0; i<v.size(); i++) {
            MenuItem mi = (MenuItem) v.elementAt(i);

            switch (mode) {
            case -126:
                mi.enabled = true;
                switch (mi.code) {
                case 1:
                case 3:
                case 5:
                    // Codes 1, 3 and 5 need clipboard content unless inputMode is 2.
                    if (host.clipboard.length() <= 0 && host.inputMode != 2)
                        mi.enabled = false;
                }
                break;
            case -125:
                checkFunctionItem(mi, pg);
                break;
            case -122:
                {
                    mi.enabled = true;
                    // The state comes from the current session's handler, cast to Labels; state -2
                    // disables codes 1, 3, 10, 11, 12 and 13.
                    byte state = ((Labels) host.currentSession.handler).getState();
                    switch (mi.code) {
                    case 1:
                    case 3:
                    case 13:
                        if (state == -2)
                            mi.enabled = false;
                        break;

                    // Code 10 is off in states -2, 1 and 3; codes 11 and 12 are off in states -2,
                    // -1 and 0.
                    case 10:
                        if (state == -2 || state == 1 || state == 3)
                            mi.enabled = false;
                        break;

                    case 11:
                    case 12:
                        if (state == -2 || state == -1 || state == 0)
                            mi.enabled = false;
                        break;

                    // Code 34 needs state 2 together with isAllowed(null) or offline mode.
                    case 34:
                        if (!(state == 2 && (((Labels) host.currentSession.handler).isAllowed(null) ||
                                Browser.isOffline())))
                            mi.enabled = false;
                        break;

                    // Code 63 needs profile 1 and a path that Browser.canOpen accepts.
                    case 63:
                        if (Config.profile != 1)
                            mi.enabled = false;

                        if (!Browser.canOpen(((Labels) host.currentSession.handler).getPath()))
                            mi.enabled = false;
                        break;
                    }
                    break;
                }
            // Codes 0 and 102 follow the active tab handler's primary action; code 3 follows its
            // pending copy.
            case -121:
                mi.enabled = true;
                switch (mi.code) {
                case 0:
                case 102:
                    if (!((ViewHandler) host.getActiveTab().handler).isPrimaryActionEnabled())
                        mi.enabled = false;
                    break;
                case 3:
                    if (!((ViewHandler) host.getActiveTab().handler).hasPendingCopy())
                        mi.enabled = false;
                    break;
                }
                break;
            case -120:
                checkBookmarkItem(mi, pg);
                break;

            case 0:
            case 1:
                {
                    BrowserPage me = pg;
                    mi.enabled = true;
                    // nodeBytes is evaluated for each item before its code is checked. Code 47
                    // tests its first byte, and code 36 replaces it for that item with the first
                    // collected node.
                    byte[] data = BrowserPage.nodeBytes(me.selectedNode, me.selectedIndex);

                    switch(mi.code)
                    {
                    // -104 needs a tab group that is ready to swap.
                    case -104:
                        if(!session.isReadyToSwap())
                            mi.enabled=false;
                        break;
                    case 8:
                        if (Browser.recentItems.size() <= 0)
                            mi.enabled = false;
                        break;
                    case 9:
                        if(me.url==null || me.url.startsWith("ext:") ||
                                Util.isSupported(Config.extras[2]))
                        {
                            mi.enabled = false;
                        }
                        break;
                    case 11:
                        // 11 and 12 need an idle session with an adjacent entry in the +1 or -1
                        // direction respectively.
                        if (session.isBusy() || session.peekAdjacentIndex(1) == -1)
                            mi.enabled = false;
                        break;
                    case 12:
                        if (session.isBusy() || session.peekAdjacentIndex(-1) == -1)
                            mi.enabled = false;
                        break;
                    case 14:
                    case 64:
                        if(session.isBusy()||me==null||me.attributes==null)
                        {
                            mi.enabled = false;
                        }
                        break;
                    // 21 and 22 need more than one page in the stack.
                    case 21:
                    case 22:
                        if (host.pageStack.size()<=1)
                            mi.enabled = false;
                        break;
                    case 24:
                        {
                            int size = host.pageStack.size();
                            // Example: with pageMode 0 and a two-entry stack whose second entry is
                            // currentSession, 24 is off even though the stack holds more than one
                            // page.
                            if (size<=1||host.pageMode==0&&size==2&&host.pageStack.elementAt(1).equals(host.currentSession))
                                mi.enabled = false;
                        }
                        break;
                    case 25:
                        if (host.pageStack.size() <= 1 || host.getActiveTab() == host.currentSession)
                            mi.enabled = false;
                        break;
                    case 28:
                        {
                            String link = me.selectedLink();
                            if (link == null || !UrlUtil.isLinkable(link))
                                mi.enabled = false;
                        }
                        break;
                    case 30:
                        {
                            Object pageData = me.currentData();
                            // 30 is disabled only when the current data is a byte array starting
                            // with 7 whose attribute lookup gives 3; any other data leaves it
                            // enabled.
                            if((pageData!=null)&&(pageData instanceof byte[])&&((byte[])pageData)[0]==7)
                            {
                                if(LayoutBox.findAttribute((byte[])pageData, BrowserPage.attrName, 2)==3)
                                    mi.enabled = false;
                            }
                        }
                        break;

                    case 31:
                        // 31 needs a URL containing neither "ext:" nor "command/", on a page that
                        // is not nested and does not target parent or blank; 63 below checks only
                        // the URL part.
                        if (!(me.url!=null && me.url.indexOf("ext:")==-1 && me.url.indexOf("command/")==-1 &&
                                !me.isNested() && !me.isTargetParent() && !me.isTargetBlank()))
                        {
                            mi.enabled = false;
                        }
                        break;
                    case 36:
                        if(me!=null && me.selectedNode != null && me.selectedIndex != -1)
                        {
                            Vector vec=me.collectNodes(me.selectedNode, me.selectedIndex, 0);

                            if(vec!=null && vec.size()>0)
                            {
                                data = (byte[])vec.elementAt(0);

                                int len = LayoutBox.getPackedWidth(data, 5);

                                // && binds tighter than ||, so the last test reads isFrame(), or
                                // no custom kind with a packed width over Browser.pageLimit. Every
                                // other term must also hold for 36 to stay on.
                                if(!(BrowserPage.isImageTag(data[0]) && !me.hasFeature(3) && Settings.extendedMode != 0
                                        && (me.isFrame() || !session.hasCustomKind() && len > Browser.pageLimit)))
                                {
                                    mi.enabled = false;
                                }
                            }
                            else
                            {
                                mi.enabled = false;
                            }
                        }
                        else
                        {
                            mi.enabled = false;
                        }
                        break;
                    // 47 needs a selection whose node bytes start with 14, and a session without a
                    // custom kind.
                    case 47:
                        if(!(me!=null && me.selectedNode != null && me.selectedIndex != -1 &&
                                data[0] == 14 && !session.hasCustomKind()))
                            mi.enabled = false;
                        break;
                    case 48:
                        if ((me.url==null)||me.selectedNode==null || me.selectedIndex==-1||me.url.startsWith("ext:"))
                            mi.enabled = false;
                        break;
                    // 56, 57 and 58 are each off for one Settings.layout value: 2, 1 and 0
                    // respectively.
                    case 56:
                        if (Settings.layout==2)
                            mi.enabled = false;
                        break;
                    case 57:
                        if (Settings.layout==1)
                            mi.enabled = false;
                        break;
                    case 58:
                        if (Settings.layout==0)
                            mi.enabled = false;
                        break;
                    case 61:
                        // 61 needs extendedMode on and a selected node whose bytes start with 14
                        // and carry image data.
                        if (Settings.extendedMode != 0 && me != null && me.selectedNode != null && me.selectedIndex != -1) {
                            if (!(BrowserPage.nodeBytes(me.selectedNode, me.selectedIndex)[0] == 14 &&
                                    me.hasImageData(me.selectedNode, me.selectedIndex)))
                                mi.enabled = false;
                        } else
                            mi.enabled = false;
                        break;
                    case 63:
                        if (!(me.url!=null && me.url.indexOf("ext:")==-1 && me.url.indexOf("command/")==-1))
                            mi.enabled = false;
                        break;
                    // Likewise 67/68 are off for viewStyle 0/1, and 72/73 for sortOrder 0/1.
                    case 67:
                        if (Settings.viewStyle == 0)
                            mi.enabled = false;
                        break;
                    case 68:
                        if (Settings.viewStyle == 1)
                            mi.enabled = false;
                        break;
                    case 72:
                        if (Settings.sortOrder == 0)
                            mi.enabled = false;
                        break;
                    case 73:
                        if (Settings.sortOrder == 1)
                            mi.enabled = false;
                        break;
                    }
                    break;
                }
            }
        }

        // Picks the first enabled item in list order as current, so the selection can move away
        // from the item a caller set: with A disabled and B enabled, current becomes B.
        boolean found = false;

        for(int i=0; i < v.size(); i++) {

            MenuItem mi = (MenuItem) v.elementAt(i);

            if (mi.enabled) {
                current = (MenuItem)v.elementAt(i);
                found = true;
                break;
            }
        }

        // When true, handleKey accepts only the back and close keys, and scroll does nothing.
        noSelectable = !found;
        v.removeAllElements();
    }

    /**
     * Mode -120 rules, based on the item selected in the page's Hints handler. c stays null when
     * the handler is not a Hints, nothing is selected, or the selected entry has flag 2, and most
     * codes then turn off.
     */
    private final void checkBookmarkItem(MenuItem mi, BrowserPage pg) {
        mi.enabled = true;
        MenuItem c = null;

        if (pg.handler instanceof Hints &&
                (c = ((Hints)pg.handler).selectedItem()) != null &&
                Util.hasFlag(c.flags, 2)) {
            c = null;
        }


        switch (mi.code) {
        case 2:
        case 13:
            // Needs c and more than one child, plus selectedIndex above 1 for an entry in a group
            // (group != -1) or above 0 at the top level. Example: group 5 at index 1 is off, group
            // -1 at index 1 is on.
            if (!(c != null &&
                    pg.selectedNode.childCount > 1 &&
                    (c.group != -1 || pg.selectedIndex > 0) &&
                    (c.group == -1 || pg.selectedIndex > 1))) {

                mi.enabled = false;
            }
            break;

        // Example with 5 children: at the top level selectedIndex must be below 3, inside a group
        // below 4.
        case 3:
        case 14:
            // Moving down needs a row below. At the top level (group -1), the page's last row is
            // fixed, so it is excluded as well.
            if (!(c != null &&
                    pg.selectedNode.childCount > 1 &&
                    ((pg.selectedIndex < pg.selectedNode.childCount - 1) || c.group == -1)
                    && (pg.selectedIndex < (pg.selectedNode.childCount - 2) || c.group != -1)
                 )) {

                mi.enabled = false;
            }
            break;

        case 4:
            // 4 needs at least two entries in Hints.entries.
            if(Hints.entries.size() < 2)
                mi.enabled = false;
            break;

        case 6:
        case 9:
            // 6 and 9 need c, a selection, and no flag 1 on c.
            if (c == null || pg.selectedIndex==-1||Util.hasFlag(c.flags, 1))
                mi.enabled = false;
            break;

        case 7:
            // 7 depends on the tab group's idle state and its -1 neighbor, not on the bookmark
            // selection.
            if (this.session.isBusy() || this.session.peekAdjacentIndex(-1) ==-1)
            {
                mi.enabled=false;
            }
            break;

        case 8:
            // 8 also needs the first byte of c's data, as converted by UrlUtil.toBytes, to not
            // count as file-like.
            if (c != null && pg.selectedIndex != -1 && !Util.hasFlag(c.flags, 1)) {
                if (UrlUtil.isFileLike(UrlUtil.toBytes(c.data)[0]))
                    mi.enabled = false;
            } else
                mi.enabled = false;
            break;

        case 11:
        case 12:
        case 15:
            // 11, 12 and 15 only need c and a node with children.
            if (c == null || pg.selectedNode.childCount <= 0)
            {
                mi.enabled = false;
            }
            break;
        }
    }

    /**
     * Mode -125 rules, keyed on item.id rather than code and checked against the session's state
     * and pages.
     */
    private final void checkFunctionItem(MenuItem item, BrowserPage page) {
        item.enabled = true;
        BrowserPage cur = session.getCurrentPage();

        switch (item.id) {
        case -1021:
        case -1020:
        case -1013:
        case -1012:
        case -1011:
        case -1009:
        case -1006:
        case -1005:
        case -1003:
        case -1001:
        	// These ids are off when the session kind is positive, the session has a custom kind,
        	// the page is secure, or dialogMode is 1.
        	if (session.kind > 0 || session.hasCustomKind() ||
                page.isSecure() ||
                session.dialogMode == 1) {
        		item.enabled = false;
        	}
			break;

        // -1008 adds a file access requirement to the same four tests.
        case -1008:
            if (!Browser.hasFileAccess())
                item.enabled = false;
        	if (session.kind > 0 || session.hasCustomKind() ||
                page.isSecure() ||
                session.dialogMode == 1) {
        		item.enabled = false;
        	}
			break;

        // -1007 and -1004 need more than one page in the host's stack.
        case -1007:
        case -1004:
        	if (host.pageStack.size() <= 1)
        		item.enabled = false;
			break;

        case -1002:
        	// -1002 needs a selected node in the current page whose bytes begin with a text tag.
        	if(cur.selectedNode != null && cur.selectedIndex != -1) {
        		byte[] data = BrowserPage.nodeBytes(cur.selectedNode, cur.selectedIndex);

        		if (!BrowserPage.isTextTag(data[0]))
        			item.enabled = false;
        	} else
        		item.enabled = false;
			break;
        }
    }

}
