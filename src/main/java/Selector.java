// One node of a CSS selector tree built by CssParser: a simple selector (name) or a combinator (left, right).
final class Selector {
    Selector left;
    Selector right;
    String name;
    short type;

    Selector(String name, short type) {
        this.name = name;
        this.type = type;
    }

    /**
     * A combinator node: name stays null and the two operands hang on left and right.
     */
    Selector(Selector left, Selector right, short type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }
}
