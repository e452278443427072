// Stub standing in for JSR-75 javax.microedition.pim.PIMException, which MicroEmulator 2.0.4 lacks.
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
