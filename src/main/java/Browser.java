import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;

/**
 * The main screen: the windows (TabGroup) and their pages, the soft keys, the menus and the
 * key dispatch. WebClient makes the one instance; startUp() runs on a TaskThread.
 */
public final class Browser extends BufferedCanvas implements CommandListener, Runnable {

    private static Browser instance = null;

    /** The page area: the screen above the soft key bar. */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /** [0] the bottom of the page area, where menus stand. */
    public static int[] screenSize = new int[2];
    /** Menus right-aligned and cascading leftwards (ItemMenu). */
    public static boolean compact = false;
    /** Font codes (Util): menus and soft keys, page text, the key binding list. */
    public static byte fontSize = 0;
    public static byte defaultFont = 0;
    public static byte displayMode = 0;
    /** Images wider than this count as large (menu code 36). */
    public static int pageLimit = 0;
    /** Status line: the alt texts of images while images are off. */
    public static StringBuffer statusText = new StringBuffer();
    public static long lastPaintTime = 0;
    /** Recent addresses (menu code 8). */
    public static Vector recentItems = new Vector();

    Display display;
    /** The open windows; currentSession is the one shown. */
    Vector pageStack = new Vector();
    TabGroup currentSession = null;
    /** 1: any window may be closed while two or more are open. */
    int pageMode = 1;
    /** The copied text of the text menu (-126). */
    String clipboard = "";
    int inputMode = 0;
    /** The file field a file picker writes to; Navigator sets it before opening the picker. */
    Navigator uploadTarget = null;

    SoftCommand menuCommand = new SoftCommand(WebClient.commandLabels[0], (short) -1);
    SoftCommand backCommand = new SoftCommand(WebClient.commandLabels[7], (short) -1);
    /** The right soft command while a menu is open: it closes the menu. */
    SoftCommand defaultCommand = new SoftCommand(WebClient.commandLabels[1], (short) -1);

    ItemMenu mainMenu = null;
    /** The options of the bookmarks page (mode -120, run by its Hints). */
    ItemMenu bookmarkMenu = null;
    private ItemMenu textMenu = null;
    private ItemMenu functionsMenu = null;

    private TextBox addressBox = null;
    private TextBox fieldBox = null;
    private BrowserPage fieldPage = null;
    private byte[] fieldNode = null;
    private Command okCommand = new Command(WebClient.labels[2], Command.OK, 1);
    private Command cancelCommand = new Command(WebClient.labels[1], Command.CANCEL, 2);
    /** On the field's TextBox: lists the contacts' phone numbers to insert one. */
    private Command numbersCommand = new Command(WebClient.labels[3], Command.SCREEN, 3);
    private List numberList = null;
    /** The screen the last action showed; a tip (openPage) returns to it. */
    private Displayable shown = this;

    /* '#' was pressed: the next key is looked up as a '#' combination */
    private boolean hashPending = false;
    /* long press: the key held down, and whether its long action has run */
    private int heldKey = 0;
    private boolean holdFired = false;
    private Timer holdTimer = null;
    /* the folder a folder picker sets: 0 downloads, 1 saved pages */
    private int pickVariant = 0;
    private int barHeight = 0;

    public Browser(WebClient client) {
        instance = this;
        display = client.display;
        // Full-screen mode comes before updateMetrics, so that getHeight already covers the whole
        // display, soft key bar included.
        setFullScreenMode(true);
        updateMetrics();
        // One window exists from construction on, so currentSession is never null for the code
        // below.
        newWindow(null);
    }

    public static Browser getInstance() {
        return instance;
    }

    /** Start-up (TaskThread 0): settings, menus, the home page; progress on the loading screen. */
    static void startUp() {
        Browser b = instance;
        LoadingCanvas screen = WebClient.loader.pending;
        // progress ignores a null screen, so start-up also runs when no loading screen is pending.
        progress(screen, 1);
        Settings.load();
        progress(screen, 2);
        // Measured again after Settings.load, because barHeight, and so screenHeight, derive from
        // fontSize.
        b.updateMetrics();
        progress(screen, 3);
        progress(screen, 20);
        b.buildMainMenu();
        progress(screen, 21);
        b.buildTextMenu();
        progress(screen, 22);
        b.buildFunctionsMenu();
        b.buildBookmarkMenu();
        progress(screen, 23);
        // The repaint thread starts only once the menus exist, since a paint may show one. It
        // starts before the home page request so that loading is painted.
        new Thread(b).start();
        if (Util.hasText(Settings.homeUrl)) {
            progress(screen, 50);
            b.requestUrl(Settings.homeUrl);
            progress(screen, 51);
            try {
                // Polls every 100 ms until the home page load is done, so state 99 follows the
                // page. An interrupt ends the wait early.
                while (b.currentSession.isBusy()) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
            }
        }
        b.markDirty();
        progress(screen, 99);
    }

    private static void progress(LoadingCanvas screen, int state) {
        if (screen != null) {
            screen.setState(state);
        }
    }

    /** Exit (TaskThread 1): saves the settings, stops the loaders, ends the MIDlet. */
    static void shutDown() {
        Settings.save();
        // Every window's loader is stopped before notifyDestroyed ends the MIDlet.
        Vector windows = instance.pageStack;
        for (int i = 0; i < windows.size(); i++) {
            ((TabGroup) windows.elementAt(i)).stop();
        }
        WebClient.app.notifyDestroyed();
    }

    /** Lays out the current page of every window again for the screen size (TaskThread 2). */
    void update() {
        updateMetrics();
        for (int i = 0; i < pageStack.size(); i++) {
            ((TabGroup) pageStack.elementAt(i)).loadContent();
        }
        markDirty();
    }

    void showDocument(BrowserPage page) {
        // A page in a window that is not shown paints later, when setWindow makes that window
        // current.
        if (page == currentSession.getCurrentPage()) {
            markDirty();
        }
    }

    /** Repaints whatever the loaders and parsers marked dirty. */
    public void run() {
        while (true) {
            try {
                // The 100 ms sleep caps repaints at about ten per second, however often pages mark
                // themselves dirty.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            repaintIfDirty();
        }
    }

    // --- device ---

    static boolean isTall() {
        return screenHeight > screenWidth;
    }

    static boolean supportsCapture() {
        try {
            // A null content type asks for the protocols of every type. Any Throwable from the
            // media API counts as no capture.
            String[] p = Manager.getSupportedProtocols(null);
            for (int i = 0; i < p.length; i++) {
                if ("capture".equals(p[i])) {
                    return true;
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /** Devices that do not report video capture take photos through capture://image. */
    static boolean useImageCapture() {
        return !"true".equals(Util.getProperty("supports.video.capture"));
    }

    /** No device key beyond the keypad is known. */
    static boolean hasExtraKey() {
        return false;
    }

    /** MIDP 2 devices have soft keys for Commands. */
    static boolean hasCommandKeys() {
        return true;
    }

    static boolean hasFileAccess() {
        // The FileConnection (JSR 75) version property is set only where that optional package is
        // present.
        return Util.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    static boolean canOpen(String path) {
        return path != null && hasFileAccess();
    }

    /** Nothing detects a missing network: pages and images are always fetched. */
    static boolean isOnline() {
        return true;
    }

    static boolean isOffline() {
        return false;
    }

    static boolean quietErrors() {
        return false;
    }

    /** The loader LayoutBox asks for images. */
    static ResourceLoader imageLoader() {
        return instance.currentSession.loader;
    }

    // --- windows ---

    public TabGroup getActiveTab() {
        return currentSession;
    }

    int getSessionId() {
        return pageStack.indexOf(currentSession);
    }

    private TabGroup newWindow(TabGroup opener) {
        // A new window goes to the end of pageStack and is shown at once.
        TabGroup t = new TabGroup(this);
        t.opener = opener;
        pageStack.addElement(t);
        setWindow(t);
        return t;
    }

    private void setWindow(TabGroup t) {
        currentSession = t;
        // WebClient.loader always follows the shown window, so code that reads it works on
        // currentSession.
        WebClient.loader = t.loader;
        markDirty();
    }

    private void switchWindow(int dir) {
        int n = pageStack.size();
        // Adding n keeps the index non-negative when dir is -1: with three windows, index 0 steps
        // to (0 - 1 + 3) % 3 = 2.
        setWindow((TabGroup) pageStack.elementAt((pageStack.indexOf(currentSession) + dir + n) % n));
    }

    /** Removes a window; the one it was opened from (or its neighbour) is shown. */
    void closeWindow(TabGroup t) {
        int i = pageStack.indexOf(t);
        if (i < 0) {
            return;
        }
        // Stopped before removal, so its loader no longer writes into a window nobody can see.
        t.stop();
        pageStack.removeElementAt(i);
        // The last window is never left closed: an empty one takes its place.
        if (pageStack.size() == 0) {
            newWindow(null);
        } else if (t == currentSession) {
            // The opener is shown only while it is still open. Otherwise the left neighbour is
            // shown, or, after removing index 0, the window that moved into slot 0. Closing a
            // window that is not shown leaves the current one in place.
            setWindow(pageStack.contains(t.opener) ? t.opener
                    : (TabGroup) pageStack.elementAt(i > 0 ? i - 1 : 0));
        }
    }

    /** Opens a file manager or picker (FileBrowser modes) in a new window. */
    void openFileBrowser(int mode, int variant) {
        // Remembered for setFolder. The picker's window has the current one as opener, so closing
        // it returns there.
        pickVariant = variant;
        TabGroup t = newWindow(currentSession);
        FileBrowser fb = new FileBrowser(this, t, mode, variant);
        t.attach(fb);
        fb.showPage(null);
        reset();
    }

    /** Runs a download in a window of its own; its handler, the download, answers the download menu (-122). */
    TabGroup openDownload(Labels d) {
        TabGroup t = newWindow(currentSession);
        t.attach(d);
        return t;
    }

    /**
     * Shows the window a local file opens in: the nearest one without a session that the current
     * window was opened from, else a new one.
     */
    TabGroup webWindow() {
        TabGroup t = currentSession;
        // Climbs the opener chain past windows that run a session handler, giving up at a window
        // whose opener is already closed.
        while (t != null && t.handler != null) {
            t = pageStack.contains(t.opener) ? t.opener : null;
        }
        if (t == null) {
            return newWindow(currentSession);
        }
        setWindow(t);
        return t;
    }

    /** The folder picker's choice. */
    void setFolder(String path) {
        // Variant 0 picks the download folder and any other value the saved-page folder; the
        // choice is saved at once.
        if (pickVariant == 0) {
            Labels.downloadDir = path;
        } else {
            Labels.cacheDir = path;
        }
        Settings.save();
    }

    Navigator getUploadTarget() {
        return uploadTarget;
    }

    /** Leaves a session screen: back to the browser with the window now current. */
    // --- menus ---

    private void buildMainMenu() {
        String[] k = WebClient.keyLabels;
        String[] l = WebClient.labels;
        ItemMenu m = new ItemMenu(this);
        m.appendItem(k[0], (byte) 1, null);
        m.appendItem(k[1], (byte) 102, null);
        m.appendItem(k[7], (byte) 12, null);
        m.appendItem(k[9], (byte) 11, null);
        m.appendItem(k[10], (byte) 14, null);
        // The item returned here is the parent of the entries appended with it; -128 is the code
        // these parent entries carry. The codes -101 and -102 open the functions and text menus.
        MenuItem sub = m.appendItem(k[11], (byte) -128, null);
        m.appendItem(l[65], (byte) 2, sub);
        m.appendItem(l[54], (byte) 31, sub);
        sub = m.appendItem(l[52], (byte) -128, null);
        m.appendItem(k[3], (byte) 21, sub);
        m.appendItem(k[14], (byte) 22, sub);
        m.appendItem(k[17], (byte) 24, sub);
        m.appendItem(l[55], (byte) 28, sub);
        sub = m.appendItem(l[53], (byte) -128, null);
        m.appendItem(k[18], (byte) 44, sub);
        m.appendItem(k[13], (byte) 4, sub);
        m.appendItem(k[15], (byte) 13, sub);
        m.appendItem(l[4], (byte) 15, sub);
        m.appendItem(k[19], (byte) 30, sub);
        m.appendItem(l[57], (byte) -102, sub);
        m.appendItem(l[56], (byte) -101, sub);
        m.appendItem(k[16], (byte) 5, sub);
        m.appendItem(k[25], (byte) 33, sub);
        m.appendItem(k[27], (byte) 45, null);
        mainMenu = m;
    }

    private void buildTextMenu() {
        String[] l = WebClient.labels;
        ItemMenu m = new ItemMenu(5, -126, this);
        // The codes are read by startAction mode -126: 2 copies the link, 4 copies the page
        // address, 1 opens the clipboard, 3 pastes into the field, 5 clears.
        m.appendItem(l[58], (byte) 2, null);
        m.appendItem(l[59], (byte) 4, null);
        m.appendItem(l[60], (byte) 1, null);
        m.appendItem(l[61], (byte) 3, null);
        m.appendItem(l[62], (byte) 5, null);
        textMenu = m;
    }

    private void buildBookmarkMenu() {
        String[] m = WebClient.messages;
        // Mode -120: startAction hands these codes to the session of the bookmarks page.
        ItemMenu menu = new ItemMenu(4, -120, this);
        menu.appendItem(WebClient.fileManagerText[3], (byte) 8, null);
        menu.appendItem(m[23], (byte) 2, null);
        menu.appendItem(m[24], (byte) 3, null);
        menu.appendItem(WebClient.fileManagerText[4], (byte) 9, null);
        bookmarkMenu = menu;
    }

    /** One row per '#' shortcut slot whose action the browser performs; the row id is the slot. */
    private void buildFunctionsMenu() {
        ItemMenu m = new ItemMenu(12, -125, this);
        Object[] items = KeyBindingCanvas.items;
        for (int i = 0; i < items.length; i++) {
            Object[] row = (Object[]) items[i];
            short slot = ((short[]) row[1])[0];
            // Only slots of -1001 and below with a positive action get a row; menu-opening actions
            // such as -101 are negative and are left out.
            if (slot <= -1001 && actionOf(slot) > 0) {
                m.insertItem((String) row[0], slot, (byte) 0, null);
            }
        }
        functionsMenu = m;
    }

    /** Shows a menu over the current window. */
    void showMenu(ItemMenu m) {
        TabGroup tab = currentSession;
        // A menu never opens over one already active, and a menu not yet built (null) is ignored.
        if (m == null || tab.activeMenu() != null) {
            return;
        }
        tab.popup = m;
        m.show(tab);
        markDirty();
    }

    // --- actions ---

    /* slot (KeyBindingCanvas game code) -> menu action, through KeyBindingCanvas.keyMap */
    private static int actionOf(int slot) {
        short[][] map = KeyBindingCanvas.keyMap;
        // The first matching row wins; 0 means the slot is unbound.
        for (int i = 0; i < map.length; i++) {
            if (map[i][0] == slot) {
                return map[i][1];
            }
        }
        return 0;
    }

    /** Runs the action a shortcut slot maps to. */
    void runSlot(int slot) {
        int action = actionOf(slot);
        if (action != 0) {
            runAction((byte) action);
        }
    }

    /** A key the page did not use: '#' arms a combination, other keys run their shortcut. */
    void runKey(int key) {
        // A first '#' only arms; a second '#' while armed is looked up as the '#' '#' combination.
        if (key == '#' && !hashPending) {
            hashPending = true;
            return;
        }
        short slot = KeyBindingCanvas.findKey(key, hashPending);
        // Cleared after any lookup, so a combination covers exactly one key. -9999 means nothing
        // is bound.
        hashPending = false;
        if (slot != -9999) {
            runSlot(slot);
        }
    }

    /** Main menu actions (ItemMenu modes 0/1, shortcut keys). */
    public void runAction(byte code) {
        TabGroup tab = currentSession;
        BrowserPage page = tab.getCurrentPage();
        switch (code) {
            case 1:
                enterAddress();
                break;
            case 102:
                openHome();
                break;
            case 2:
                showBookmarks();
                break;
            case 31:
                // Pages without an address cannot be bookmarked.
                if (page.url != null) {
                    Hints.add(page.title, page.url);
                    showMessage(WebClient.messages[20]);
                }
                break;
            case 4:
                // The second argument is the folder variant (0 downloads, 1 saved pages); the
                // first is the FileBrowser mode.
                openFileBrowser(0, 1);
                break;
            case 13:
                openFileBrowser(1, 0);
                break;
            case 15:
                openFileBrowser(1, 1);
                break;
            case 44:
                openFileBrowser(0, 0);
                break;
            case 5:
                show(new KeyBindingCanvas(display, this));
                break;
            case 33:
                // The orientation changes first; TaskThread 2 then runs update() to lay out every
                // window for it.
                rotate();
                new TaskThread(2, this).start();
                break;
            case 45:
                new TaskThread(1, this).start();
                break;
            case 11:
            case 12:
                tab.performAction(code);
                break;
            case 14:
                new TaskThread(4, this).start();
                break;
            case 21:
                switchWindow(1);
                break;
            case 22:
                switchWindow(-1);
                break;
            case 24:
                // The last remaining window is never closed from the menu.
                if (pageStack.size() > 1) {
                    closeWindow(tab);
                }
                break;
            case 28: {
                String link = page.selectedLink();
                // The link is resolved against the page address and opened in a new window whose
                // opener is this one.
                if (link != null && UrlUtil.isLinkable(link)) {
                    ResourceRequest r = new ResourceRequest(UrlUtil.resolve(page.url, link));
                    r.page = page;
                    newWindow(tab).loader.open(r);
                }
                break;
            }
            case 30: {
                Object node = page.currentData();
                // Type 7 is a text input or textarea record; other fields have no text editor.
                if (node instanceof byte[] && ((byte[]) node)[0] == 7) {
                    editField(page, (byte[]) node);
                }
                break;
            }
            case -101:
                showMenu(functionsMenu);
                break;
            case -102:
                showMenu(textMenu);
                break;
            default:
                break;
        }
        // Runs for unknown codes too, so any menu choice repaints.
        markDirty();
    }

    /**
     * Actions of the other menus: -127 the answer to a confirm question, -126 the text menu,
     * the rest (-120 bookmarks, -121 file manager, -122 downloads) go to the session.
     */
    public void startAction(byte mode, byte code, Object arg) {
        TabGroup tab = currentSession;
        BrowserPage page = tab.getCurrentPage();
        if (mode == -127) {
            // Code 1 is the yes answer; every other code answers no.
            tab.answer(code == 1);
        } else if (mode == -126) {
            switch (code) {
                case 2: {
                    String link = page.selectedLink();
                    if (link != null) {
                        clipboard = UrlUtil.resolve(page.url, link);
                    }
                    break;
                }
                case 4:
                    if (page.url != null) {
                        clipboard = page.url;
                    }
                    break;
                case 1:
                    requestUrl(clipboard);
                    break;
                case 3: {
                    Object node = page.currentData();
                    if (node instanceof byte[] && ((byte[]) node)[0] == 7) {
                        page.navigator.setValue((byte[]) node, clipboard);
                    }
                    break;
                }
                case 5:
                    clipboard = "";
                    break;
                default:
                    break;
            }
        } else {
            Session s = tab.handler;
            // The window's own session comes first. When the window has none, a page whose handler
            // is a Session stands in.
            if (s == null && page.handler instanceof Session) {
                s = (Session) page.handler;
            }
            if (s != null) {
                if (arg == null) {
                    s.handleKey(code);
                } else {
                    s.handleKeyData(code, arg);
                }
            }
        }
        markDirty();
    }

    private void enterAddress() {
        String url = currentSession.getCurrentPage().url;
        if (url == null || url.startsWith("ext:")) {
            url = "http://";
        }
        // The maximum size is never below the current address length, since a TextBox rejects
        // initial text longer than its maximum.
        addressBox = new TextBox(WebClient.messages[18], url, Math.max(1024, url.length()), TextField.URL);
        addressBox.addCommand(okCommand);
        addressBox.addCommand(cancelCommand);
        addressBox.setCommandListener(this);
        show(addressBox);
    }

    /** The home page behind the one-shot loading screen (LoadingCanvas mode 1). */
    private void openHome() {
        LoadingCanvas screen = new LoadingCanvas(WebClient.app, 1);
        currentSession.loader.pending = screen;
        show(screen);
    }

    /** The bookmarks page; its handler is a Hints. */
    private void showBookmarks() {
        currentSession.openPage(Hints.buildPage(0));
    }

    /** Rotation cycles: upright, rotated 90 degrees, rotated 270 degrees; the page lays out again. */
    private void rotate() {
        // Cycles three states: off becomes on with orientation 0, orientation 0 becomes 1, and
        // from 1 it turns off again. The next turn on resets orientation to 0.
        if (!offscreen) {
            offscreen = true;
            Settings.orientation = 0;
        } else if (Settings.orientation == 0) {
            Settings.orientation = 1;
        } else {
            offscreen = false;
        }
        clearBuffer();
        Settings.save();
    }

    /** A TextBox for a text, password or textarea field; OK writes the value back. */
    public void editField(BrowserPage page, byte[] node) {
        String v = page.navigator.readValue(node);
        if (v == null) {
            v = "";
        }
        int c = TextField.ANY;
        int type = LayoutBox.findAttribute(node, BrowserPage.textInputTable, 2);
        // Input mode 3 adds PASSWORD to ANY.
        if (type == 3) {
            c |= TextField.PASSWORD;
        }
        // WML format "N": digits only; maxlength caps the text
        if (type == 2 && (v.length() == 0 || Util.isNumeric(v))) {
            // NUMERIC replaces the constraints outright. It is chosen only when the current text
            // is empty or numeric, since a numeric TextBox refuses other initial text.
            c = TextField.NUMERIC;
        }
        int max = LayoutBox.findAttribute(node, BrowserPage.textInputTable, 0);
        fieldPage = page;
        fieldNode = node;
        // Without a maxlength (0 or less) the field allows 1024 characters; the limit never falls
        // below the current value's length.
        fieldBox = new TextBox(null, v, Math.max(max > 0 ? max : 1024, v.length()), c);
        fieldBox.addCommand(okCommand);
        fieldBox.addCommand(cancelCommand);
        fieldBox.addCommand(numbersCommand);
        fieldBox.setCommandListener(this);
        show(fieldBox);
    }

    public void commandAction(Command c, Displayable d) {
        // Checked before the screen, since this command sits on the field's TextBox.
        if (c == numbersCommand) {
            showNumbers();
            return;
        }
        if (d == numberList) {
            // the chosen number goes into the text at the caret; back to the text box either way
            int i = numberList.getSelectedIndex();
            if (c != cancelCommand && i >= 0) {
                fieldBox.insert(numberList.getString(i), fieldBox.getCaretPosition());
            }
            numberList = null;
            show(fieldBox);
            return;
        }
        // The browser comes back for OK and cancel alike; the TextBox can still be read
        // afterwards.
        reset();
        if (c == okCommand) {
            String s = ((TextBox) d).getString();
            if (d == addressBox) {
                if (s.length() > 0 && s.indexOf("://") == -1 && !s.startsWith("ext:")) {
                    s = "http://" + s;
                }
                if (s.length() > 7) {
                    requestUrl(s);
                }
            } else if (d == fieldBox) {
                fieldPage.navigator.setValue(fieldNode, s);
            }
        }
        // Both editors are dropped after either command, so a later OK never writes to a stale
        // field.
        addressBox = null;
        fieldBox = null;
        fieldPage = null;
        fieldNode = null;
    }

    /** Lists the phone numbers of all contacts, each once; a refused access is shown as an error. */
    private void showNumbers() {
        // The Hashtable keys hold each number once. The list follows the table's enumeration
        // order, not the contacts' order.
        Hashtable numbers = new Hashtable();
        try {
            FileAccess.collectContactValues(numbers);
        } catch (SecurityException e) {
            // the text box comes back after the alert
            String text = e.getMessage() != null ? e.getMessage() : e.toString();
            display.setCurrent(new Alert(null, text, null, AlertType.ERROR));
            return;
        }
        numberList = new List(WebClient.labels[3], Choice.IMPLICIT);
        for (Enumeration e = numbers.keys(); e.hasMoreElements();) {
            numberList.append((String) e.nextElement(), null);
        }
        numberList.addCommand(cancelCommand);
        numberList.setCommandListener(this);
        show(numberList);
    }

    // --- loading ---

    /** Opens an address in the active window. */
    public void requestUrl(String url) {
        currentSession.loader.open(new ResourceRequest(url));
    }

    /** LoadingCanvas mode 1: "home.example" is the home page setting. */
    public void requestUrl(String url, int x, int y, int sessionId, int kind) {
        if ("home.example".equals(url)) {
            url = Settings.homeUrl;
        }
        // An empty home page setting loads nothing and moves the loading screen to its final state
        // 99.
        if (!Util.hasText(url)) {
            Displayable d = display.getCurrent();
            if (d instanceof LoadingCanvas) {
                ((LoadingCanvas) d).setState(99);
            }
            return;
        }
        requestUrl(url);
    }

    /** Frees memory after an OutOfMemoryError: cached pages go, the load stops. */
    public void onOutOfMemory() {
        // Cached pages of every window go first, then the current load stops and Util.cleanup
        // runs; the error shows last.
        for (int i = 0; i < pageStack.size(); i++) {
            ((TabGroup) pageStack.elementAt(i)).trimHistory();
        }
        currentSession.stop();
        Util.cleanup();
        showError(WebClient.messages[19]);
    }

    // --- screens and messages ---

    private void show(Displayable d) {
        // Recorded so that openPage returns to the screen last shown.
        shown = d;
        display.setCurrent(d);
    }

    protected void showNotify() {
        // When the canvas comes back by any route, a tip returns to it rather than to an older
        // screen.
        shown = this;
        markDirty();
    }

    /** Back to the browser screen, fully repainted. */
    public void reset() {
        show(this);
        markDirty();
    }

    private void alert(String text, AlertType type, final Displayable next) {
        // Empty text skips the alert and switches screens directly.
        if (!Util.hasText(text)) {
            display.setCurrent(next);
            return;
        }
        final Alert a = new Alert(null, text, null, type);
        // after the screen changes still queued: a loading screen set just before would cover it
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(a, next);
            }
        });
    }

    public void showError(String text) {
        alert(text, AlertType.ERROR, this);
    }

    void showMessage(String text) {
        alert(text, AlertType.INFO, this);
    }

    void showSuccess() {
        showMessage(WebClient.messages[15]);
    }

    void showFailure() {
        showError(WebClient.messages[16]);
    }

    /** A short message (a tip), then the screen the last action showed. */
    void openPage(String text) {
        alert(text, AlertType.INFO, shown);
    }

    void openPage(String text, Displayable next) {
        alert(text, AlertType.INFO, next);
    }

    // --- keys and pointer ---

    protected void onKeyPressed(int key) {
        TabGroup tab = currentSession;
        // Any new press cancels the long action of an earlier held key.
        heldKey = 0;
        ItemMenu m = tab.activeMenu();
        // Dispatch order: a session handler takes every key, then an open menu, then the soft
        // keys, then the page.
        if (tab.handler != null) {
            tab.handler.handleEvent(key, new int[1]);
        } else if (m != null) {
            m.handleKey(key);
        } else if (key == -6) {
            tab.onCommandPressed(tab.getLeftCommand());
        } else if (key == -7) {
            tab.onCommandPressed(tab.getRightCommand());
        } else {
            // a long press opens the text menu (FIRE) or the functions menu ('#')
            if (key == Canvas.FIRE || key == '#' && !hashPending) {
                startHold(key);
            }
            // FIRE is not sent on press. onKeyReleased sends it only when the hold did not fire,
            // so a long press opens the text menu without also activating.
            if (key != Canvas.FIRE) {
                tab.dispatchCommandSimple(key, null);
            }
        }
        // dialogMode is reset whenever no popup remains after the key.
        if (tab.popup == null) {
            tab.dialogMode = 0;
        }
        markDirty();
    }

    protected void onKeyReleased(int key) {
        // any release ends the hold: MicroEmulator reports '#' typed on a PC keyboard released as '3'
        if (heldKey != 0) {
            cancelHold();
            // The held key replaces the released one, since the released code may differ from the
            // pressed one.
            key = heldKey;
            heldKey = 0;
            if (!holdFired && key == Canvas.FIRE) {
                currentSession.dispatchCommandSimple(key, null);
            }
        }
    }

    protected void onKeyRepeated(int key) {
        // Only UP and DOWN repeat as presses; a repeated FIRE or '#' would restart the hold timer.
        if (key == Canvas.UP || key == Canvas.DOWN) {
            onKeyPressed(key);
        }
    }

    protected void onPointerPressed(int x, int y) {
        ItemMenu m = currentSession.activeMenu();
        if (m != null) {
            m.handlePointer(x, y);
        } else if (y >= screenHeight) {
            // A tap in the soft key bar acts as the left soft key (-6) on the left half and the
            // right one (-7) on the right half. Taps on the page area are not handled here.
            onKeyPressed(x < screenWidth / 2 ? -6 : -7);
        }
    }

    private void startHold(int key) {
        heldKey = key;
        holdFired = false;
        // The earlier timer is cancelled so only the latest press can fire; cancelHold leaves
        // heldKey, set just above, untouched.
        cancelHold();
        holdTimer = new Timer();
        // The task runs on the Timer thread after 800 ms and calls onHoldTimer.
        holdTimer.schedule(new KeyHoldTask(0, this), 800L);
    }

    private void cancelHold() {
        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
        }
    }

    /** A key held for 800 ms (KeyHoldTask 0). */
    void onHoldTimer() {
        int key = heldKey;
        // Zero when the key was released, or another key was pressed, before the timer ran.
        if (key == 0) {
            return;
        }
        holdFired = true;
        if (key == '#') {
            // Clears a combination the '#' press may have armed, so the next key acts alone.
            hashPending = false;
            showMenu(functionsMenu);
        } else {
            showMenu(textMenu);
        }
    }

    // --- painting ---

    private void updateMetrics() {
        int w = getWidth();
        // The bar adds 2 pixels above and below the text: with a 16 pixel font on a 320 pixel
        // display, the bar is 20 high and the page area 300.
        barHeight = Util.fontHeight(fontSize) + 4;
        screenWidth = w;
        screenHeight = getHeight() - barHeight;
        screenSize[0] = screenHeight;
    }

    protected void onPaintBuffer(Painter g) {
        // Measured on every paint, so a size change shows at once.
        updateMetrics();
        TabGroup tab = currentSession;
        Graphics gr = g.graphics;
        Font font = Util.getFont(fontSize);
        int w = screenWidth;
        int h = screenHeight;
        // The finally block paints the soft key bar and menus even when the page paint throws.
        try {
            gr.setClip(0, 0, w, h);
            gr.setColor(0xFFFFFF);
            gr.fillRect(0, 0, w, h);
            tab.getCurrentPage().paint(g, 0, 0, w, h);
        } finally {
            // soft key bar: left and right command, the status text or the window number between
            gr.setClip(0, 0, w, h + barHeight);
            gr.setColor(0x2A303F);
            gr.fillRect(0, h, w, barHeight);
            gr.setColor(0xFFFFFF);
            gr.setFont(font);
            SoftCommand left = tab.getLeftCommand();
            SoftCommand right = tab.getRightCommand();
            int lw = 0;
            int rw = 0;
            if (left != null) {
                gr.drawString(left.label, 2, h + 2, Graphics.LEFT | Graphics.TOP);
                // The 6 pixels add the 2 pixel margin plus a gap before the middle text.
                lw = font.stringWidth(left.label) + 6;
            }
            if (right != null) {
                gr.drawString(right.label, w - 2, h + 2, Graphics.RIGHT | Graphics.TOP);
                rw = font.stringWidth(right.label) + 6;
            }
            String s = statusText.toString();
            s = s.substring(s.lastIndexOf('\u7f2c') + 1).trim();
            // The window number counts from 1: "2/3" is the second of three windows.
            if (s.length() == 0 && pageStack.size() > 1) {
                s = (pageStack.indexOf(tab) + 1) + "/" + pageStack.size();
            }
            // else the page title
            if (s.length() == 0 && tab.getCurrentPage().title != null) {
                s = tab.getCurrentPage().title;
            }
            gr.setClip(lw, h, w - lw - rw, barHeight);
            // centred in the space between the commands; too long, it starts at the left
            boolean wide = font.stringWidth(s) > w - lw - rw;
            // The shift binds after the subtraction: w 240, lw 40 and rw 50 centre the text at 40
            // + 75 = 115.
            gr.drawString(s, wide ? lw : lw + (w - lw - rw >> 1), h + 2,
                    (wide ? Graphics.LEFT : Graphics.HCENTER) | Graphics.TOP);
            gr.setClip(0, 0, w, h + barHeight);
            g.setFont(font);
            // The popup paints after the overlay, so a menu stays on top.
            if (tab.overlay != null && tab.overlay.active == 1) {
                tab.overlay.paint(g);
            }
            if (tab.popup != null && tab.popup.active == 1) {
                tab.popup.paint(g);
            }
            // The dirty flags clear only once every part is painted.
            dirtyFlags = 0;
            lastPaintTime = System.currentTimeMillis();
        }
    }
}
