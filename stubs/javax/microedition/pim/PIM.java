// Stub standing in for JSR-75 javax.microedition.pim.PIM, which MicroEmulator 2.0.4 lacks. It has one
// contact list, read from the plain text file that -Dpim.contacts=<path> names: one contact a line,
// "Name;number;number...". No property, no file or an empty file gives no contacts. With -Dpim.denied=true
// opening the list throws SecurityException, as when the user refuses the access.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final String LIST_NAME = "Contacts";

    public static PIM getInstance() {
        return new PIM() {};
    }

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] {LIST_NAME} : new String[0];
    }

    /**
     * The mode is ignored and items stay read only; JSR-75 throws IllegalArgumentException on an
     * invalid mode.
     */
    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("No list " + name);
        }
        if (Boolean.getBoolean("pim.denied")) {
            throw new SecurityException("Access to the contacts refused");
        }
        final Vector contacts = new Vector();
        String path = System.getProperty("pim.contacts");
        if (path != null && new java.io.File(path).exists()) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
                for (String line; (line = in.readLine()) != null;) {
                    if (line.trim().length() > 0) {
                        // the name, then the numbers
                        contacts.addElement(line.trim().split("\\s*;\\s*"));
                    }
                }
                in.close();
            } catch (IOException e) {
                throw new PIMException(e.toString());
            }
        }
        return new ContactList() {
            public boolean isSupportedField(int field) {
                return field == Contact.TEL;
            }

            public Enumeration items() {
                Vector items = new Vector();
                for (int i = 0; i < contacts.size(); i++) {
                    final String[] fields = (String[]) contacts.elementAt(i);
                    items.addElement(new Contact() {
                        public int countValues(int field) {
                            return field == TEL ? fields.length - 1 : 0;
                        }

                        public String getString(int field, int index) {
                            if (field != TEL || index < 0 || index >= fields.length - 1) {
                                throw new IndexOutOfBoundsException(field + "/" + index);
                            }
                            return fields[index + 1];
                        }
                    });
                }
                return items.elements();
            }

            public void close() {}
        };
    }
}
