import java.io.UnsupportedEncodingException;

/**
 * URL helpers: resolving a reference against a base URL and simple tests on link targets.
 */
final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * Absolute form of href against base. Empty href gives "", absolute URLs (any scheme, ext: too)
     * and WML variable references ($...) are returned as they are.
     */
    static String resolve(String base, String href) {
        if (href == null) {
            return "";
        }
        href = href.trim();
        // Without a base, a relative href comes back only trimmed.
        if (href.length() == 0 || href.charAt(0) == '$' || hasScheme(href) || base == null || base.length() == 0) {
            return href;
        }
        // -1 when the base has no scheme; a "//" href then stays unchanged.
        int schemeEnd = base.indexOf(':');
        if (href.startsWith("//")) {
            return base.substring(0, schemeEnd + 1) + href;
        }
        int fragment = base.indexOf('#');
        // The base fragment never carries over to the result.
        String noFragment = fragment < 0 ? base : base.substring(0, fragment);
        if (href.charAt(0) == '#') {
            return noFragment + href;
        }
        int query = noFragment.indexOf('?');
        String path = query < 0 ? noFragment : noFragment.substring(0, query);
        if (href.charAt(0) == '?') {
            return path + href;
        }
        // start of the path: after "scheme://authority"
        int root = path.length();
        if (path.startsWith("//", schemeEnd + 1)) {
            int slash = path.indexOf('/', schemeEnd + 3);
            root = slash < 0 ? path.length() : slash;
        } else if (schemeEnd >= 0) {
            // A base such as "mailto:x" has no authority, so the path starts right after the
            // colon.
            root = schemeEnd + 1;
        }
        String prefix = path.substring(0, root);
        String dir = path.substring(root);
        if (href.charAt(0) == '/') {
            dir = href;
        } else {
            // Keeps the directory part: dir "/a/b" with href "c" gives "/a/c"; an empty directory
            // becomes "/".
            dir = dir.substring(0, dir.lastIndexOf('/') + 1);
            dir = (dir.length() == 0 ? "/" : dir) + href;
        }
        return prefix + normalize(dir);
    }

    /** The same as resolve(base, href) (HtmlPageParser's name). */
    static String resolveUrl(String base, String href) {
        return resolve(base, href);
    }

    // Removes "." and ".." segments from a path that may carry a query or fragment.
    private static String normalize(String path) {
        int end = path.length();
        int q = path.indexOf('?');
        int f = path.indexOf('#');
        if (q >= 0) {
            end = q;
        }
        // When the fragment comes before the query, the path ends at the fragment.
        if (f >= 0 && f < end) {
            end = f;
        }
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < end) {
            // Segments are taken as "/name" runs, so the path is expected to start with '/'.
            int next = path.indexOf('/', i + 1);
            if (next < 0 || next > end) {
                next = end;
            }
            String seg = path.substring(i, next);   // "/name"
            if (seg.equals("/..")) {
                int cut = out.toString().lastIndexOf('/');
                // ".." never climbs above the root: with nothing left to remove, the output is
                // emptied.
                out.setLength(cut < 0 ? 0 : cut);
                // A trailing ".." or "." leaves a trailing slash: "/a/b/.." gives "/a/".
                if (next == end) {
                    out.append('/');
                }
            } else if (seg.equals("/.")) {
                if (next == end) {
                    out.append('/');
                }
            } else {
                out.append(seg);
            }
            i = next;
        }
        if (out.length() == 0) {
            out.append('/');
        }
        // The query and fragment are appended unchanged.
        return out.append(path.substring(end)).toString();
    }

    // "scheme:" with a letter first and letters, digits, '+', '-' or '.' up to the colon.
    private static boolean hasScheme(String url) {
        int colon = url.indexOf(':');
        // A colon at index 0, or no colon at all, means there is no scheme.
        char first = colon > 0 ? Character.toLowerCase(url.charAt(0)) : ' ';
        if (first < 'a' || first > 'z') {
            return false;
        }
        for (int i = 1; i < colon; i++) {
            char ch = url.charAt(i);
            // Example: "page.html?t=1:2" is not a scheme because of the '?'.
            if (!(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9'
                    || ch == '+' || ch == '-' || ch == '.')) {
                return false;
            }
        }
        return true;
    }

    /** Whether a link target can be opened: not empty, not a bare fragment, no script, not the image placeholder. */
    static boolean isLinkable(String url) {
        // The "javascript:" test ignores case.
        return url != null && url.length() > 0 && url.charAt(0) != '#' && !url.equals("img")
            && !url.toLowerCase().startsWith("javascript:");
    }

    /** UTF-8 bytes of the object's text, at least one byte long. */
    static byte[] toBytes(Object o) {
        if (o == null || o.toString().length() == 0) {
            // Null or empty text gives a single zero byte, never an empty array.
            return new byte[1];
        }
        try {
            return o.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding.
            return o.toString().getBytes();
        }
    }

    /** Whether data starting with byte b names a local file or an internal page (file path, file:, ext:). */
    static boolean isFileLike(byte b) {
        // Only the first byte is tested: '/' a file path, 'f' for file:, 'e' for ext:.
        return b == '/' || b == 'f' || b == 'e';
    }
}
