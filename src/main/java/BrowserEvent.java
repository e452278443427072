/**
 * A WML card event: its type ("onenterforward", "onenterbackward", "ontimer" or an <onevent> type),
 * the page action to run when it fires, and mode 1 for an <onevent> holding a <refresh>.
 */
final class BrowserEvent {
    final String type;
    /**
     * Both start at 0. Action ids count from 1, so 0 names no action.
     */
    int actionId;
    int mode;

    BrowserEvent(String type) {
        this.type = type;
    }
}
