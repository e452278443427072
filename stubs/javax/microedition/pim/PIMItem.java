// Stub standing in for JSR-75 javax.microedition.pim.PIMItem (MicroEmulator 2.0.4 lacks PIM); only
// the members the browser uses.
package javax.microedition.pim;

public interface PIMItem {

    int countValues(int field);

    String getString(int field, int index);
}
