/**
 * One page request: the address, an optional POST body with its content type, whether the
 * result replaces the current history entry, and the page the request came from.
 */
final class ResourceRequest {
    String url;
    /**
     * Null when the request carries no POST body; contentType then goes unused.
     */
    byte[] body;
    String contentType;
    boolean replace;
    BrowserPage page;

    ResourceRequest(String url) {
        this.url = url;
    }
}
