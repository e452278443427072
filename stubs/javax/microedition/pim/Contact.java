// Stub standing in for JSR-75 javax.microedition.pim.Contact (MicroEmulator 2.0.4 lacks PIM); only
// the members the browser uses.
package javax.microedition.pim;

public interface Contact extends PIMItem {

    int TEL = 115;
}
