/*
 * Wraps an optional FileConnection and forwards each file operation to it, plus a static helper
 * that gathers phone numbers from the device's contact lists. Only the two-argument constructor
 * opens a connection, and isClosed treats a missing one as closed. listRoots and
 * collectContactValues do not use the connection, so they also work on an instance from the
 * no-argument constructor.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public final class FileAccess extends FileBase {
	  /**
	   * Stays null for the no-argument constructor; the forwarding methods other than listRoots
	   * rely on it being set.
	   */
	  private FileConnection connection;

	  public FileAccess() {}

	  /**
	   * The mode is a Connector mode such as Connector.READ; here the connection is still unset,
	   * so the check passes and the URL is opened.
	   */
	  public FileAccess(String url, int mode) throws IOException {
	    if (isClosed()) {
	      connection = (FileConnection) Connector.open(url, mode);
	    }
	  }

	  public final boolean isClosed() {
	    if (connection == null) {
	      return true;
	    }
	    return !connection.isOpen();
	  }

	  public final String[] list() throws IOException {
	    return toStringArray(connection.list());
	  }

	  public final boolean exists() {
	    return connection.exists();
	  }

	  public final long fileSize() throws IOException {
	    return connection.fileSize();
	  }

	  public final InputStream openInputStream() throws IOException {
	    return connection.openInputStream();
	  }

	  public final OutputStream openOutputStream() throws IOException {
	    return connection.openOutputStream();
	  }

	  /**
	   * Writing starts at the given byte offset instead of at the start of the file.
	   */
	  public final OutputStream openOutputStreamAt(long offset) throws IOException {
	    return connection.openOutputStream(offset);
	  }

	  public final void close() throws IOException {
	    connection.close();
	  }

	  public final void delete() throws IOException {
	    connection.delete();
	  }

	  public final void create() throws IOException {
	    connection.create();
	  }

	  public final long directorySize() throws IOException {
	    // The true argument includes the sizes of subdirectories in the total.
	    return connection.directorySize(true);
	  }

	  public final boolean isDirectory() {
	    return connection.isDirectory();
	  }

	  public final boolean canRead() {
	    return connection.canRead();
	  }

	  public final boolean canWrite() {
	    return connection.canWrite();
	  }

	  public final boolean isHidden() {
	    return connection.isHidden();
	  }

	  public final long lastModified() {
	    return connection.lastModified();
	  }

	  public final void rename(String name) throws IOException {
	    connection.rename(name);
	  }

	  public final String[] listRoots() {
	    return toStringArray(FileSystemRegistry.listRoots());
	  }

	  public final long availableSize() {
	    return connection.availableSize();
	  }

	  /**
	   * For each contact list that supports TEL fields, every phone number of every contact that
	   * passes Util.isValid is stored as both key and value, so a duplicate number leaves one
	   * entry. A SecurityException is rethrown at each level so a denied permission reaches the
	   * caller. Other errors are dropped at the narrowest level: a bad value skips that value, a
	   * bad contact skips that contact, and a bad list skips that list.
	   */
	  public static void collectContactValues(Hashtable table) {
	    try {

	      String[] pimLists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
	      for (int i = 0; i < pimLists.length; i++) {
	        ContactList contactList = null;
	        try {

	          // Read-only is enough, since the numbers are only read.
	          contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY,
	            pimLists[i]);
	          if (contactList.isSupportedField(Contact.TEL)) {
	            Enumeration values = contactList.items();
	            while (values.hasMoreElements()) {
	              try {

	                Contact contact = (Contact) values.nextElement();
	                String key = "";
	                int countValues = contact.countValues(Contact.TEL);
	                for (int j = 0; j < countValues; j++) {
	                  try {
	                    key = contact.getString(Contact.TEL, j);
	                  } catch (SecurityException exception) {
	                    throw exception;
	                  } catch (Exception e) {}
	                  if (Util.isValid(key)) {
	                    table.put(key, key);
	                  }
	                }
	              } catch (SecurityException secure) {
	                throw secure;
	              } catch (Exception e) {}
	            }
	          }
	        } catch (SecurityException securex) {
	          throw securex;
	        } catch (Exception e) {
	        } finally {
	          // Every opened list is closed, also one without phone numbers or one that failed.
	          try {
	            if (contactList != null) contactList.close();
	          } catch (Exception e) {}
	        }
	      }
	    } catch (SecurityException secure) {
	      throw secure;
	    } catch (Exception e) {}
	  }
}
