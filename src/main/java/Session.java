/**
 * Base for page elements; handlers do nothing by default and isReady() is always true, so
 * subclasses override only what they use.
 */
public class Session {

  Command2 header = null;
  ItemMenu layout = null;
  BrowserPage store = null;

  public void bindStore(BrowserPage o) {};

  public void bindHeader(Command2 cmd) {};

  public void handleEvent(int key, int[] params) {};

  public void handleKey(byte action) {};

  public void handleKeyData(byte action, Object arg) {};

  /**
   * Links this element into a chain with the ones before and after it.
   */
  public void setNeighbors(Command2 o, Command2 n) {
    this.previous = o;
    this.next = n;
  };

  public boolean isReady() {
    return true;
  }

  public void reset() {};

  public Session() {};

  public Session(Browser b, TabGroup s) {
    this.app = b;
    this.page = s;
  };

  Browser app = null;
  TabGroup page = null;
  Command2 footer = null;

  String title = null;

  short code = -1;

  Command2 previous = null;
  Command2 next = null;

  int index = 0, selected = -1;
}
