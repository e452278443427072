// One CSS value of a declaration; the values of a declaration are chained through next.
final class CssValue {
    short type;
    String text;
    /**
     * Null ends the chain of a declaration's values.
     */
    CssValue next;

    CssValue(short type, String text) {
        this.type = type;
        this.text = text;
    }
}
