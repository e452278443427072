import javax.microedition.midlet.MIDlet;

// Settings fixed by the build or the application properties.
public final class Config {

    // Prefix of a file-upload value whose label is the field's display text.
    public static final String GOT_ICON = "icon://";

    // Feature ids; extras[2] is the feature that hides the send-page action when present.
    public static String[] extras = {"", "", ""};

    // 1 enables opening a finished download with the platform.
    public static int profile = 0;

    // Server-inserted ads: null server (no Ad-Server property) means ad markers are skipped.
    public static String ucadServer = null;
    public static String ucadId = null;
    public static int ucadLimit = 0;
    public static int maxUcadRequests = 0;

    public static void load(MIDlet m) {
        ucadServer = m.getAppProperty("Ad-Server");
        // A blank Ad-Server value counts as absent, so ad markers are skipped then too.
        if (ucadServer != null && ucadServer.trim().length() == 0) {
            ucadServer = null;
        }
        if (ucadServer == null) {
            return;
        }
        ucadId = m.getAppProperty("Ad-Id");
        if (ucadId == null || ucadId.trim().length() == 0) {
            ucadId = "0";
        }
        // Ad-Limit defaults to 3 when it is missing or not a number; both limits start at the same
        // value.
        int limit = 3;
        try {
            String s = m.getAppProperty("Ad-Limit");
            if (s != null) {
                limit = Integer.parseInt(s.trim());
            }
        } catch (NumberFormatException e) {
        }
        ucadLimit = limit;
        maxUcadRequests = limit;
    }
}
