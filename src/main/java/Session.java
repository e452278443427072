/**
 * Holds the shared state of a session: browser, tab group, header and footer commands, neighbours,
 * title, code and index with selection. Its hook methods have empty bodies and isReady returns
 * true; only setNeighbors and the two-argument constructor store anything.
 */
public class Session {

  SoftCommand header = null;
  ItemMenu layout = null;
  BrowserPage store = null;

  public void bindStore(BrowserPage o) {};

  public void bindHeader(SoftCommand cmd) {};

  public void handleEvent(int key, int[] params) {};

  public void handleKey(byte action) {};

  public void handleKeyData(byte action, Object arg) {};

  public void setNeighbors(SoftCommand o, SoftCommand n) {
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
  SoftCommand footer = null;

  String title = null;

  short code = -1;

  SoftCommand previous = null;
  SoftCommand next = null;

  int index = 0, selected = -1;
}
