import java.util.Hashtable;

/**
 * Store of a WML script-mode parse: Labels.evaluate puts the text of each element under the
 * element's lower-cased name.
 */
final class ScriptContext {
    private final Hashtable entries = new Hashtable();

    void put(String name, String value) {
        // Hashtable rejects null values, so a missing text is stored as "".
        entries.put(name, value == null ? "" : value);
    }
}
