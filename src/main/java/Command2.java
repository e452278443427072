// A soft-key command of a session: its label. Commands are compared by identity; no caller
// reads the code they pass.
public final class Command2 {

    public String label;

    public Command2(String label, short code) {
        this.label = label;
    }
}
