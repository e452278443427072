/*
 * The MIDlet entry point. startApp reads the configuration and the Home-URL property, shows a
 * loading screen, builds one Browser and hands start-up to a background TaskThread. The class also
 * holds the UI strings as static arrays read by fixed index elsewhere, as the tests read
 * messages[22] or commandLabels[5]. The static block fills messages, errorText and statusText with
 * "" before setting the slots that have text, so unset slots are empty strings, not null.
 * destroyApp shuts the browser down only when startApp got as far as creating it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the browser and holds the UI string tables.
public final class WebClient extends MIDlet {

    /**
     * Set in startApp before Config.load, which the tests also call with this instance to reread
     * the app properties.
     */
    public static WebClient app = null;
    // Both the main browser screen.
    public static Browser canvas = null;
    /**
     * Always the same object as canvas; startApp assigns the one Browser to both.
     */
    public static Browser tabGroup = null;
    // The main loader: the shown window's (Browser.setWindow sets it).
    public static ResourceLoader loader = null;

    /**
     * Also serves as a started flag. startApp returns at once when this is set, so a call after
     * pauseApp does not build a second browser.
     */
    public Display display = null;
    // Set when the start-up screen has finished.
    public boolean stopped = false;

    /**
     * Positions are fixed indices, so entries must not be inserted or removed. The blank slots
     * keep later labels at their numbers, e.g. "Browse" sits at 51.
     */
    public static String[] labels = {
        "", "Cancel", "OK", "Phone numbers", "Saved pages folder", "", "", "Back", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "Browse", "Windows", "Tools", "Add bookmark", "Open link in new window", "Functions",
        "Text", "Copy link address", "Copy page address", "Open copied address", "Paste into field",
        "Clear copied text", "Yes", "No", "Show bookmarks"
    };

    /**
     * The camera screens use index 1 Cancel, 5 OK, 12 Capture and 13 Retake.
     */
    public static String[] commandLabels = {
        "Options", "Cancel", "", "Shortcut keys saved.", "", "OK", "", "Back", "", "",
        "", "", "Capture", "Retake"
    };

    /**
     * 114 slots. The static block sets only some of them, so slots such as 9, 25 to 104 and 107
     * stay "".
     */
    public static String[] messages = new String[114];

    /**
     * 32 entries, one per shortcut function number. Unused numbers read "(no function)".
     */
    public static String[] keyLabels = {
        "Go to address", "Home page", "Up", "Next window", "Left",
        "Select", "Right", "Back", "Down", "Forward",
        "Reload", "Bookmarks", "Copy selected text", "Saved pages", "Previous window",
        "Download folder", "Shortcut keys", "Close window", "File manager", "Edit text field",
        "(no function)", "(no function)", "(no function)", "(no function)", "(no function)",
        "Rotate screen", "(no function)", "Exit", "(no function)", "(no function)",
        "(no function)", "(no function)"
    };

    public static String[] fileManagerText = {
        "", "", "", "Open", "Delete", "Copy", "Paste", "Rename", "", "Properties",
        "Folder", "Size", "Modified", "Readable", "Writable", "Hidden", "Name",
        "File copied. Open the target folder and choose Paste.",
        "Nothing to paste. Copy a file first.",
        "Use this folder", "Exit", "Choose file", "", "", "", "", "", "", "", "",
        "", "", "", " Check that a memory card is present and that file access is allowed.",
        "", "", "", "", "", "", "",
        "Pictures", "Music", "Ringtones", "Photos", "Videos", "Clear"
    };

    public static String[] buttonLabels = {"Submit", "Reset"};

    /**
     * All slots are "" except 50, which the static block sets.
     */
    public static String[] errorText = new String[51];

    /**
     * All slots are "" except 24, "Uploading file".
     */
    public static String[] statusText = new String[25];

    // Tips shown once, the first time one of these menu actions is chosen (ItemMenu).
    public static String[] introPages = {
        "Tip: key 0 opens the address field.",
        "Tip: key 9 goes forward.",
        "Tip: key 7 goes back.",
        "Tip: key * reloads the page.",
        "",
        "Tip: key 3 switches to the next window.",
        "Tip: # then 2 opens the saved pages.",
        "",
        "Tip: # then 4 opens the download folder."
    };

    static {
        // fill must run before the assignments below, or it would overwrite them with "".
        String[] m = messages;
        fill(m);
        m[0] = "Opening: ";
        m[1] = "reading settings";
        m[2] = "loading resources";
        m[3] = "creating the window";
        m[4] = "connecting";
        m[5] = "opening the page";
        m[6] = "ready";
        m[7] = "Cancelling...";
        m[8] = "loading ";
        m[10] = "Starting: ";
        m[11] = "home page loaded";
        m[12] = "Loading page, please wait...";
        m[13] = "step ";
        m[14] = "/4";
        m[15] = "Done.";
        m[16] = "The operation failed.";
        m[17] = "Are you sure?";
        m[18] = "Address";
        m[19] = "Not enough memory: loading stopped.";
        m[20] = "Bookmark added.";
        m[21] = "Bookmarks";
        m[22] = "No bookmarks yet.";
        m[23] = "Move up";
        m[24] = "Move down";
        m[105] = "Starting camera...";
        m[106] = "Photo ";
        m[108] = "Camera not available";
        m[109] = "Taking photo...";
        m[110] = "The photo could not be taken.";
        m[111] = "The camera may be in use by another application.";
        m[112] = "Close other applications and try again.";
        m[113] = "Choose Cancel to go back.";
        fill(errorText);
        errorText[50] = "The file system cannot be opened.";
        fill(statusText);
        statusText[24] = "Uploading file";
    }

    private static void fill(String[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] = "";
        }
    }

    protected void startApp() {
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        app = this;
        // The configuration and the home URL are in place before the Browser is constructed.
        Config.load(this);
        Settings.homeUrl = getAppProperty("Home-URL");
        LoadingCanvas loading = new LoadingCanvas(this);
        // Shown before the Browser is built, so it stays visible during construction and start-up.
        display.setCurrent(loading);
        Browser browser = new Browser(this);
        canvas = browser;
        tabGroup = browser;
        // loader is null until it is assigned, so this line needs the Browser construction above
        // to have set it. If it were still null, this would throw.
        loader.pending = loading;
        // Browser.startUp() runs off the UI thread and ends the loading screen with setState(99).
        new TaskThread(0, browser).start();
    }

    protected void pauseApp() {
    }

    /**
     * canvas is null if startApp never ran or stopped before the Browser was made. In that case
     * there is nothing to shut down.
     */
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            Browser.shutDown();
        }
    }
}
