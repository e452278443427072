// A soft-key command of a session: its label. Commands are compared by identity; no caller
// reads the code they pass.
public final class SoftCommand {

    public String label;

    /**
     * The code is not stored, so two commands with the same label are still different.
     */
    public SoftCommand(String label, short code) {
        this.label = label;
    }
}
