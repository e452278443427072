// Stub standing in for JSR-75 javax.microedition.pim.ContactList (MicroEmulator 2.0.4 lacks PIM).
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
