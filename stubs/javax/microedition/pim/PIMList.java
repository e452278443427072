// Stub standing in for JSR-75 javax.microedition.pim.PIMList (MicroEmulator 2.0.4 lacks PIM); only
// the members the browser uses.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    boolean isSupportedField(int field);

    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
