// One row of an ItemMenu, and one entry of the bookmark list (Hints).
public final class MenuItem {

    public String   text;
    public int      id;
    public byte     code;

    // Tree links: siblings form a circular list, firstChild != null means a submenu.
    public MenuItem parent;
    public MenuItem firstChild;
    public MenuItem next;
    public MenuItem prev;

    /**
     * Rows start enabled until this flag is cleared.
     */
    public boolean  enabled = true;

    // Screen bounds of the painted row, -1 when not painted.
    public short    left   = -1;
    public short    top    = -1;
    public short    width  = -1;
    public short    height = -1;

    // Menu column: 1 = the column under this item scrolled. Bookmark: bit 1 protected, bit 2 placeholder.
    public byte     flags;

    // Bookmark group, -1 = top level.
    public int      group = -1;

    // Bookmark URL.
    public String   data;
}
