// A soft-key command of a session: a label and a code. Commands are compared by identity.
public final class Command2 {

    public String label;
    public short  code;

    public Command2(String label, short code) {
        this.label = label;
        this.code  = code;
    }
}
