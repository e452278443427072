/**
 * A session whose option menu (ItemMenu mode -121) asks it which entries are enabled;
 * FileBrowser is the one, answering through isWritable() and hasPendingCopy().
 */
public abstract class ViewHandler extends Session {

    public ViewHandler(Browser b, TabGroup s) {
        super(b, s);
    }

    public abstract boolean isWritable();

    public abstract boolean hasPendingCopy();

    /**
     * Choose file (102): an entry is selected and it may be written.
     */
    public boolean isPrimaryActionEnabled() {
        BrowserPage p = page.getCurrentPage();
        // A selected node and row are needed as well as write access; with no selection Choose
        // file stays disabled.
        return p.selectedNode != null && p.selectedIndex != -1 && isWritable();
    }
}
