import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * One window of the browser: its page history, its loader, the session shown in it (a file
 * manager, or null for web pages), its menus and its two soft commands.
 */
public final class TabGroup {

    /**
     * Field table of file list entries (node type 57): field 0 is a short, the index of the
     * entry array in page.frames.
     */
    static byte[] fileRowTable = {2};

    Browser host;
    /** The window's main loader. */
    ResourceLoader loader;
    /** The session running in this window, null for web pages. */
    Session handler = null;
    /** The session's own option menu. */
    ItemMenu overlay = null;
    /** A menu shown over the window for a moment (main menu, confirm question...). */
    ItemMenu popup = null;
    /** The window this one was opened from; it is shown again when this one closes. */
    TabGroup opener = null;
    /** 1 while a session (file manager) runs in this window. */
    byte kind = 0;
    /** 1 while a confirm question is open. */
    byte dialogMode = 0;

    private Vector history = new Vector();
    /**
     * -1 means an empty history; getCurrentPage then returns the blank page.
     */
    private int position = -1;
    private BrowserPage blank = null;

    private SoftCommand left = null;
    private SoftCommand right = null;

    /* the question waiting for an answer, and whether it was answered yes */
    private byte askMode = 0;
    private byte askCode = 0;
    private Object askArg = null;
    private boolean confirmed = false;

    public TabGroup(Browser b) {
        host = b;
        loader = new ResourceLoader(this);
        // A new window starts with the browser's menu and back commands.
        left = b.menuCommand;
        right = b.backCommand;
    }

    /** Runs a session in this window; its option menu becomes the overlay. */
    void attach(Session s) {
        handler = s;
        // The session's menu replaces any overlay the window had.
        overlay = s.layout;
        kind = 1;
    }

    // --- history ---

    public BrowserPage getCurrentPage() {
        if (position >= 0) {
            return (BrowserPage) history.elementAt(position);
        }
        if (blank == null) {
            blank = new BrowserPage();
        }
        return blank;
    }

    /** Shows p as a new history entry; forward entries are dropped. */
    public void openPage(BrowserPage p) {
        // Example: 5 entries at position 2: entries 3 and 4 go, and p becomes entry 3.
        while (history.size() > position + 1) {
            history.removeElementAt(history.size() - 1);
        }
        history.addElement(p);
        position = history.size() - 1;
        show();
    }

    /** Shows p in place of the current entry (reload). */
    public void replacePage(BrowserPage p) {
        // With an empty history there is no entry to replace, so p is opened as the first one.
        if (position < 0) {
            openPage(p);
            return;
        }
        history.setElementAt(p, position);
        show();
    }

    /** History index one step back (-1) or forward (+1), or -1 when there is none. */
    public int peekAdjacentIndex(int dir) {
        int i = position + dir;
        // Example: with 3 entries at position 2, dir +1 gives -1 and dir -1 gives 1.
        return (i >= 0 && i < history.size()) ? i : -1;
    }

    public void goBack() {
        if (peekAdjacentIndex(-1) != -1) {
            // The position moves and the page is shown before the back action runs, so the action
            // runs on the page just entered.
            position--;
            show();
            // a WML card entered backward runs its onenterbackward action
            if (getCurrentPage().backAction != 0) {
                // A backAction of 0 means the card has none.
                getCurrentPage().navigator.runAction(getCurrentPage().backAction);
            }
        }
    }

    public void goForward() {
        if (peekAdjacentIndex(1) != -1) {
            position++;
            show();
        }
    }

    /** Drops every cached page but the current one (low memory). */
    void trimHistory() {
        if (position < 0) {
            return;
        }
        // Only the current page is kept; it becomes index 0, so back and forward find nothing
        // afterwards.
        Object p = history.elementAt(position);
        history.removeAllElements();
        history.addElement(p);
        position = 0;
    }

    private void show() {
        // Every page change clears the status line.
        Browser.statusText.setLength(0);
        host.markDirty();
    }

    // --- state ---

    public boolean isBusy() {
        return loader.isBusy();
    }

    /** Stops the window's load, if one runs. */
    void stop() {
        if (isBusy()) {
            // Only raises the flag; the loader has to notice it and stop itself.
            loader.setCancelled(true);
        }
    }

    public boolean isReadyToSwap() {
        // A web page is always ready; a running session decides for itself.
        return handler == null || handler.isReady();
    }

    public boolean hasCustomKind() {
        return kind != 0;
    }

    /** State 0, the only one set: idle after a cancelled load; open menus and questions go. */
    public void setState(int state) {
        // Only an open popup is closed; the overlay stays as it is.
        if (popup != null && popup.active == 1) {
            popup.close();
        }
        dialogMode = 0;
        host.markDirty();
    }

    /** Window actions: -1 and 12 back, 11 forward. */
    public void performAction(byte code) {
        switch (code) {
            case -1:
            case 12:
                goBack();
                break;
            case 11:
                goForward();
                break;
            default:
                break;
        }
    }

    /** Lays the current page out again at the screen width (TaskThread action 3). */
    BrowserPage loadContent() {
        BrowserPage p = getCurrentPage();
        p.reflow(true, Browser.screenWidth);
        return p;
    }

    /** Reloads the current page through the loader (TaskThread action 4). */
    void reload() {
        loader.reload(true);
    }

    public void dispose() {
        host.closeWindow(this);
    }

    public void requestRepaint() {
        host.markDirty();
    }

    // --- soft commands and keys ---

    public void setCommands(SoftCommand l, SoftCommand r) {
        left = l;
        right = r;
        host.markDirty();
    }

    public SoftCommand getLeftCommand() {
        return left;
    }

    public SoftCommand getRightCommand() {
        return right;
    }

    /** The menu that takes the keys now, or null. */
    ItemMenu activeMenu() {
        if (popup != null && popup.active == 1) {
            return popup;
        }
        if (overlay != null && overlay.active == 1) {
            return overlay;
        }
        return null;
    }

    public void onCommandPressed(SoftCommand cmd) {
        // A null command does nothing, not even a repaint.
        if (cmd == null) {
            return;
        }
        // Commands are matched by identity against the browser's own instances.
        if (cmd == host.defaultCommand) {
            ItemMenu m = activeMenu();
            if (m != null) {
                m.close();
            }
        } else if (cmd == host.menuCommand) {
            // A bookmark page gets the bookmark menu instead of the main menu.
            host.showMenu(getCurrentPage().handler instanceof Hints ? host.bookmarkMenu : host.mainMenu);
        } else if (cmd == host.backCommand) {
            performAction((byte) 12);
        }
        host.markDirty();
    }

    /** The page's own key handling: scrolling, selection, FIRE, then the shortcut keys. */
    public void dispatchCommandSimple(int key, int[] params) {
        BrowserPage p = getCurrentPage();
        switch (key) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
                // The arrow keys scroll or move the selection inside the page; every other key
                // except FIRE goes to the browser's shortcuts.
                p.handleKey(key);
                break;
            case Canvas.FIRE:
                p.activate();
                break;
            default:
                host.runKey(key);
                break;
        }
        host.markDirty();
    }

    /** Runs the function of a shortcut slot (mode -125 menu rows). */
    public void runCommand(int slot) {
        host.runSlot(slot);
    }

    /**
     * Asks a yes/no question before an action. Returns true while the answer is awaited; a yes
     * sends (mode, code, arg) to Browser.startAction again, and that second call returns false.
     */
    public boolean confirm(byte mode, byte code, Object arg) {
        // This is the second call, coming from answer() after a yes: the flag is consumed and
        // false lets the action go ahead.
        if (confirmed) {
            confirmed = false;
            return false;
        }
        askMode = mode;
        askCode = code;
        askArg = arg;
        dialogMode = 1;
        // Mode -127 sends the chosen row back through Browser.startAction; row codes 1 and 0
        // become yes and no.
        ItemMenu m = new ItemMenu(3, -127, host);
        // The first row holds the question text and is disabled so it cannot be chosen.
        m.appendItem(WebClient.messages[17], (byte) -128, null).enabled = false;
        m.appendItem(WebClient.labels[63], (byte) 1, null);
        m.appendItem(WebClient.labels[64], (byte) 0, null);
        popup = m;
        m.show(this);
        host.markDirty();
        return true;
    }

    /** The answer to the open question (Browser.startAction mode -127). */
    void answer(boolean yes) {
        dialogMode = 0;
        if (yes) {
            // Set before the re-entrant call so confirm() sees the question as answered.
            confirmed = true;
            host.startAction(askMode, askCode, askArg);
            // Reset afterwards so a later action asks again even if confirm() was not reached.
            confirmed = false;
        }
    }

    // --- special nodes ---

    /**
     * Adds one file list entry: a focusable node of the given type and size whose field 0 is
     * the index of entry in page.frames.
     */
    public static void appendItem(BrowserPage page, int type, int width, int height, Object[] entry) {
        // Node layout: byte 0 the type, from byte 5 the packed width and height, from byte 11 the
        // short entry index.
        byte[] node = new byte[13];
        node[0] = (byte) type;
        LayoutBox.setPackedValue(node, 5, width, height);
        // The entry is added first so that size() - 1 is its index; indexes above 32767 do not fit
        // the short.
        page.frames.addElement(entry);
        BrowserPage.putShort(node, 11, (short) (page.frames.size() - 1));
        page.addItem(node);
    }

    /** Paints the leaf types LayoutBox does not know: file list entries. */
    public static void paintNode(Painter p, byte[] node, BrowserPage page) {
        // Only file list entries (type 57) are painted here; other types are ignored.
        if (node[0] != 57) {
            return;
        }
        // The focused entry gets the selected-row colour behind it.
        if (page.currentData() == node) {
            p.setColor(Settings.colors[47]);
            p.fillRect(LayoutBox.getPackedWidth(node, 1), LayoutBox.getPackedHeight(node, 1),
                    LayoutBox.getWidth(node), LayoutBox.getHeight(node));
        }
        // Field 0 of the node gives the index of its entry in page.frames.
        FileBrowser.paintFileItem(p, page, node,
                page.frames.elementAt(LayoutBox.findAttribute(node, fileRowTable, 0)));
    }

    /** Paints the background of a box of type 51 (its colour attribute 3). */
    public static void paintBox(Painter p, byte[] box) {
        int bg = LayoutBox.getAttribute(box, 3);
        // -1 means the box has no background colour, so nothing is filled.
        if (bg != -1) {
            p.setColor(bg);
            p.fillRect(LayoutBox.getPackedWidth(box, 1), LayoutBox.getPackedHeight(box, 1),
                    LayoutBox.getWidth(box), LayoutBox.getHeight(box));
        }
    }

    /** Hook for the header of a freshly prepared WML page; the browser adds none. */
    public static void appendInfo(BrowserPage page) {
    }
}
