/**
 * Image loading policy read by HtmlPageParser: 0 = images off (nodes are still added, nothing is
 * fetched). The loader copies Settings.imageMode into it before every page is parsed.
 */
final class ImageSettings {
    /**
     * Starts non-zero, so images are not off before the first copy from Settings.imageMode.
     */
    static int loadPolicy = 1;
}
