import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// File manager session. Mode 0 browses and manages files,
// mode 1 picks a folder, mode 2 picks a file.
public final class FileBrowser extends ViewHandler {

    // Commands shown while the rename form or the attribute page is open.
    private SoftCommand renameCommand = null;
    private SoftCommand backCommand = null;
    // Arguments for the rename worker thread: String[] {newName, fullPath}
    private Object renameArgs = null;

    // Copy state: the source path and the short name of the copied file.
    private String copySourcePath = null;
    private String copyName = null;

    // Last directory shown in browse mode, shared by all instances.
    public static String rootPath = "/";

    private byte mode = 0;
    private byte variant = 0;

    // Well-known device folders shown at the root level.
    private Vector rootEntries;

    public FileBrowser(Browser app, TabGroup tabGroup, int mode, int variant) {
        super(app, tabGroup);
        this.mode = (byte) mode;
        this.variant = (byte) variant;
        this.title = "/";
        if (this.mode == 0) {
            if (this.variant == 0) {
                this.title = FileBrowser.rootPath;
            } else if (this.variant == 1) {
                this.title = Labels.cacheDir;
            }
            this.header = new SoftCommand(WebClient.commandLabels[0], (short) -1);
            this.footer = new SoftCommand(WebClient.commandLabels[7], (short) -1);
            this.renameCommand = new SoftCommand(WebClient.commandLabels[5], (short) -1);
            this.backCommand = new SoftCommand(WebClient.commandLabels[1], (short) -1);
            String[] texts = WebClient.fileManagerText;
            this.layout = new ItemMenu(10, -121, this.app);
            // The open item appears only when files can be opened here, the same test
            // handleSelection uses.
            if (Browser.hasFileAccess() || this.variant == 1) {
                this.layout.appendItem(texts[3], (byte) 104, null);
            }
            this.layout.appendItem(texts[4], (byte) 21, null);
            this.layout.appendItem(texts[5], (byte) 23, null);
            this.layout.appendItem(texts[7], (byte) 24, null);
            this.layout.appendItem(texts[9], (byte) 25, null);
            this.layout.appendItem(texts[6], (byte) 3, null);
            this.layout.appendItem(texts[20], (byte) 101, null);
            this.setNeighbors(header, footer);
        } else if (this.mode == 1) {
            if (this.variant == 0) {
                this.title = Labels.downloadDir;
            } else if (this.variant == 1) {
                this.title = Labels.cacheDir;
            }
            this.header = new SoftCommand(WebClient.commandLabels[0], (short) -1);
            this.footer = new SoftCommand(WebClient.commandLabels[7], (short) -1);
            buildMenu(1);
            this.setNeighbors(header, footer);
        } else if (this.mode == 2) {
            this.title = Labels.downloadDir;
            this.header = new SoftCommand(WebClient.commandLabels[0], (short) -1);
            this.footer = new SoftCommand(WebClient.commandLabels[7], (short) -1);
            buildMenu(2);
            this.setNeighbors(header, footer);
        }

        // The device folders are read once per session, not on every listing.
        this.rootEntries = FileBrowser.defaultRoots();
    }

    // At the root level no left command is shown.
    public final void setNeighbors(SoftCommand newheader, SoftCommand newfooter) {
        // At the root there is no parent to go up to, so the left command is hidden.
        if (isRoot()) {
            this.page.setCommands(null, newfooter);
            return;
        }
        this.page.setCommands(newheader, newfooter);
    }

    // --- Navigation ------------------------------------------------------

    // Fills the given page with the listing of the current directory.
    public final void showPage(BrowserPage page) {
        loadDirectory(page, this.title);
    }

    private final boolean isRoot() {
        return ("/".equals(title));
    }

    /**
     * Populate (or refresh) a page with the contents of the
     * supplied directory. If the directory cannot be listed
     * we fall back to the list of roots ("/").
     *
     * @param page BrowserPage to be filled with directory listing, or null to create one
     * @param curDir Current directory we are attempting to navigate to
     */
    private void loadDirectory(BrowserPage page, String curDir) {
        FileBase fb = null;              // the current directory
        String[] curDirFilesList = null; // current directory listing

        try {
            // Any path other than "/" is opened and listed. If it cannot be listed, it falls back
            // to the roots rather than showing an empty page.
            if (!"/".equals(curDir)) {
                fb = FileBase.open(curDir, Connector.READ_WRITE);
                try {
                    if (fb != null) {
                        curDirFilesList = fb.list();
                    }
                } catch (Exception e) {
                    curDir = "/";
                }

                if (curDirFilesList == null) {
                    // directory could not be listed: fall back to the roots
                    curDir = "/";
                }
            }

            // The root view lists the filesystem roots, and the device folders from rootEntries
            // are added in front of them below.
            if ("/".equals(curDir)) {
                FileBase roots = FileBase.open(null, -1);
                curDirFilesList = (roots != null) ? roots.listRoots() : null;
            }

            // With no listing even at the root, the session closes. The message is shown unless
            // errors are set to stay quiet.
            if (curDirFilesList == null) {
                if (!Browser.quietErrors()) {
                    app.showMessage(WebClient.errorText[50] + WebClient.fileManagerText[33]);
                } else {
                    app.showFailure();
                }
                close();
                return;
            }

            int file_icon_padding = 2;    // padding within each item
            // The title is set before the ".." or roots entries are chosen, because isRoot() reads
            // it.
            this.title = curDir;
            if (page == null) {
                page = new BrowserPage();
            }
            page.setState(1);
            page.setUrl("ext:fls");
            page.setFeature(10);
            page.setFeature(9);
            page.setFeature(15);
            page.loadFlags |= 8;
            page.addDisplayFlag(2);
            page.loadDefault();
            page.prepare();

            // Each item spans the page width minus both margins and is one text line tall plus 2
            // px padding above and below.
            int itemWidth = Browser.screenWidth - (page.margin << 1); // items fill the page width
            int itemHeight = Util.fontHeight(Browser.defaultFont);
            itemHeight += (file_icon_padding << 1);
            page.pageType = 0;

            // below the root a ".." entry leads up, at the root the device folders are listed
            if (!isRoot()) {
                TabGroup.appendItem(
                        page,
                        57,
                        itemWidth, itemHeight,
                        new Object[] {
                            "..",
                            "..",
                            new byte[] {1, 3}
                        });
            } else {
                for (int i = 0; i < rootEntries.size(); i++) {
                    TabGroup.appendItem(
                            page,
                            57,
                            itemWidth, itemHeight,
                            (Object[]) rootEntries.elementAt(i));
                }
            }

            if (variant == 1) {
                // directories and .uhtml entries only
                for (int fi = 0; curDirFilesList != null && fi < curDirFilesList.length; fi++) {
                    String fileItem = curDirFilesList[fi];
                    // Entries ending in '/' are directories. The slash is removed for display, and
                    // navigateTo appends it again.
                    int isFile = (!fileItem.endsWith("/")) ? 1 : 0; // directory or file
                    int slashPos;
                    // only add this to list if:
                    //  entry has a file name without '/' or entry has '/' but is at the end of the file name
                    if ((isFile == 0 || fileItem.endsWith(".uhtml"))
                            && ((slashPos = fileItem.indexOf('/', 0)) < 0 || slashPos >= (fileItem.length() - 1))) {
                        if (isFile == 0) {
                            fileItem = fileItem.substring(0, fileItem.length() - 1);
                        }

                        TabGroup.appendItem(
                                page,
                                57,
                                itemWidth, itemHeight,
                                new Object[] {
                                    fileItem,
                                    fileItem,
                                    new byte[] {(isFile != 0) ? (byte) 0 : (byte) 1,
                                            (isFile != 0) ? (byte) 0 : (byte) 1}
                                });
                    }
                }
            } else {
                // directories first, then files
                for (int i = 0; i < 2; i++) {
                    for (int fi = 0; curDirFilesList != null && fi < curDirFilesList.length; fi++) {
                        String fileItem = curDirFilesList[fi];
                        int isFile = (!fileItem.endsWith("/")) ? 1 : 0; // directory or file
                        if ((isFile == 0 && i == 0) || (isFile != 0 && i == 1)) {
                            int slashPos = fileItem.indexOf('/', 0);
                            // only add this to list if:
                            //  entry has a file name without '/' or entry has '/' but is at the end of the file name
                            if ((slashPos < 0 || slashPos >= (fileItem.length() - 1))) {
                                if (isFile == 0) {
                                    fileItem = fileItem.substring(0, fileItem.length() - 1);
                                }

                                TabGroup.appendItem(
                                        page,
                                        57,
                                        itemWidth, itemHeight,
                                        new Object[] {
                                            fileItem,
                                            fileItem,
                                            new byte[] {(isFile != 0) ? (byte) 0 : (byte) 1,
                                                    (isFile != 0) ? (byte) 0 : (byte) 1}
                                        });
                            }
                        }
                    }
                }
            }

            page.flushNode();
            page.finish();
            page.reflow(true, -1);
            this.page.openPage(page);
            setNeighbors(header, footer);

        } catch (Exception e) {
            // possible security exception
            this.close();
            // Errors are told apart only by the exception text. A security exception shows the
            // access message; anything else shows a plain failure.
            if (e.toString().toLowerCase().indexOf("securityexception") != -1) {
                app.showMessage(WebClient.errorText[50] + WebClient.fileManagerText[33]);
            } else {
                app.showFailure();
            }
            return;
        } finally {
            try {
                // The directory handle is closed on every exit path, including the early return
                // when nothing could be listed.
                if (fb != null && !fb.isClosed()) fb.close();
            } catch (Exception e) {}
        }
    }

    public final void bindHeader(SoftCommand cmd) {
        if (cmd == null) return;

        if (cmd == this.header) {
            this.page.overlay.show(this.page);
            this.page.requestRepaint();
            return;
        }
        if (cmd == this.footer) {
            // The right command first closes an open overlay. Otherwise it goes up one folder, and
            // at the root it leaves the session.
            if (this.page.overlay != null && this.page.overlay.active == 1) {
                this.page.overlay.close();
                this.page.requestRepaint();
                return;
            }

            if (!this.isRoot()) {
                this.navigateTo(null);
                return;
            }
            this.close();
            this.app.reset();
            return;
        }
        if (cmd == this.backCommand) {
            this.setNeighbors(this.header, this.footer);
            this.page.performAction((byte) -1);
            return;
        }
        if (cmd == this.renameCommand) {
            BrowserPage page = this.page.getCurrentPage();
            String[][] params = page.navigator.getFields();

            // Field names are expected in row 0 and their values in row 1: params[1][0] is the new
            // name from "n", params[1][1] is the old path from "h". The url check makes sure the
            // command acts only on the rename form.
            if (page.url.equals("ext:fls-rename") &&
                    params != null &&
                    params[0][0] != null && params[0][0].equals("n") &&
                    params[0][1] != null && params[0][1].equals("h") &&
                    params[1][0] != null &&
                    params[1][1] != null) {

                String newName = params[1][0];
                String oldPath = params[1][1];

                // do the rename operation in a separate thread
                this.renameArgs = new String[] {newName, oldPath};
                new TaskThread(1, this).start();

                // now jump to the file list page
                this.navigateTo("");
            }
            return;
        }
        if (cmd != null && this.page != null) {
            this.page.onCommandPressed(cmd);
        }
    }

    public final void close() {
        // Saving the title on close lets the next browse-mode session in variant 0 reopen at the
        // last folder. Every mode writes it, not only browsing.
        rootPath = this.title;
        this.page.dispose();
    }

    private final boolean hasSelection() {
        BrowserPage page = this.page.getCurrentPage();
        return (page.selectedNode != null && page.selectedIndex != -1);
    }

    private final String selectedFullPath() {
        // return the full path of the currently selected item
        return this.title + this.selectedName();
    }

    private final String selectedName() {
        // return the file name of the currently selected item
        return (String) ((Object[]) this.resolveEntry(this.getSelectedRecord()))[0];
    }

    public final void handleKey(byte keyVal) {
        switch (keyVal) {
            case 1:
                this.handleEvent(Canvas.FIRE, new int[1]);
                return;
            case 3:
                // paste
                if (!this.hasPendingCopy()) {
                    this.app.showMessage(WebClient.fileManagerText[18]);
                    return;
                }
                // Paste runs on task 0 of a TaskThread, which is expected to call back into
                // finishPaste off the UI thread.
                new TaskThread(0, this).start();
                return;
            case 21:
                // delete
                if (!this.hasSelection()) {
                    return;
                }
                if (!this.isWritable()) {
                    return;
                }
                // The delete runs on a worker thread only when confirm returns false. When it
                // returns true the key falls through to break and nothing is deleted here.
                if (!this.page.confirm((byte) -121, keyVal, null)) {
                    new TaskThread(2, this).start();
                    return;
                }
                break;
            case 23: {
                // copy
                int fileProps = this.getAttributes();
                // The file can be copied if the attribute byte lacks flag 1. The fileProps == -1
                // branch does not change copyable, so only the flag test decides.
                int copyable = 0;
                if (fileProps == -1) {
                    copyable = 0;
                }
                if (!Util.hasFlag(fileProps, 1)) {
                    copyable = 1;
                }
                if (copyable != 0) {
                    // Only the path and name are stored; nothing is read until paste. A source
                    // renamed or deleted in the meantime makes the paste fail.
                    this.copySourcePath = this.selectedFullPath();
                    this.copyName = this.selectedName();
                    this.app.showMessage(WebClient.fileManagerText[17]);
                    return;
                }
                this.app.showFailure();
                return;
            }
            case 24: {
                // rename form
                if (!this.hasSelection()) {
                    return;
                }
                if (!this.isWritable()) {
                    return;
                }
                BrowserPage page = new BrowserPage();
                try {
                    page.setUrl("ext:fls" + "-rename");
                    page.setState(1);
                    page.loadDefault();
                    page.prepare();
                    page.setTitle(WebClient.fileManagerText[7]);
                    page.appendText(this.selectedFullPath().toCharArray());
                    page.newLine();
                    page.addTextInput(0, "n", null, this.selectedName(), Browser.defaultFont, 4, 512, -1, 2, 1, false);
                    // The hidden field "h" carries the full old path so the rename command can
                    // read it back from the form. The command checks that the field order is
                    // exactly "n" then "h".
                    page.addHiddenField(Util.toBytes("h"), null, Util.toBytes(this.selectedFullPath()), 0);
                    page.reflow(true, -1);
                    page.popStyle();
                    page.finish();
                    this.page.openPage(page);
                    this.page.setCommands(this.renameCommand, this.backCommand);
                } catch (Exception e) {
                    return;
                } finally {
                    this.page.requestRepaint();
                }
                return;
            }
            case 25: {
                // attributes page
                if (!this.hasSelection()) {
                    return;
                }
                if (!this.isWritable()) {
                    return;
                }
                BrowserPage page = new BrowserPage();
                page.setState(1);
                FileBase fb = null;
                try {
                    page.setUrl("ext:fls" + "-attribute");
                    page.loadDefault();
                    page.prepare();
                    page.setTitle(WebClient.fileManagerText[9]);
                    page.setTextColor(3, 1602765);
                    page.pushStyle();
                    page.appendText(Util.concat(WebClient.fileManagerText[16], ":").toCharArray());
                    page.popStyle();
                    page.appendText(this.selectedName().toCharArray());
                    page.newLine();
                    page.setTextColor(3, 1602765);
                    page.pushStyle();
                    page.appendText(Util.concat(WebClient.fileManagerText[10], ":").toCharArray());
                    page.popStyle();
                    page.appendText(this.title.toCharArray());
                    page.newLine();
                    // Opened after the name and folder lines are written. If the open fails, the
                    // catch reports the failure and this partly built page is never shown.
                    fb = FileBase.open(this.selectedFullPath(), Connector.READ_WRITE);
                    page.setTextColor(3, 6535423);
                    page.pushStyle();
                    page.appendText(Util.concat(WebClient.fileManagerText[11], ":").toCharArray());
                    page.popStyle();
                    page.appendText(Util.formatSize(fb.isDirectory() ? fb.directorySize() : fb.fileSize()).toCharArray());
                    page.newLine();
                    page.appendText(Util.concat(WebClient.fileManagerText[12], ":").toCharArray());
                    page.appendText(Util.formatDate(-1, 0, fb.lastModified()).toCharArray());
                    page.newLine();
                    page.appendText(Util.concat(WebClient.fileManagerText[13], ":").toCharArray());
                    page.appendText((fb.canRead() ? "YES" : "NO").toCharArray());
                    page.newLine();
                    page.appendText(Util.concat(WebClient.fileManagerText[14], ":").toCharArray());
                    page.appendText((fb.canWrite() ? "YES" : "NO").toCharArray());
                    page.newLine();
                    page.appendText(Util.concat(WebClient.fileManagerText[15], ":").toCharArray());
                    page.appendText((fb.isHidden() ? "YES" : "NO").toCharArray());
                    page.newLine();
                    page.popStyle();
                    page.finish();
                    this.page.openPage(page);
                    this.page.setCommands(null, this.backCommand);
                } catch (Exception e) {
                    this.app.showFailure();
                    return;
                } finally {
                    try {
                        if (fb != null && !fb.isClosed()) {
                            fb.close();
                        }
                    } catch (Exception e) {}
                    this.page.requestRepaint();
                }
                return;
            }
            case 100:
                // folder chosen
                if (this.mode == 1) {
                    // The folder picker returns the folder being shown, not the selection. Variant
                    // 0 stores it as the download folder and variant 1 as the cache folder.
                    this.page.host.setFolder(this.title);
                    this.close();
                    if (this.variant == 0) {
                        Labels.downloadDir = this.title;
                    } else if (this.variant == 1) {
                        Labels.cacheDir = this.title;
                    }
                }
                this.app.reset();
                return;
            case 101:
                this.close();
                this.app.reset();
                return;
            case 102: {
                // file chosen
                if (!this.hasSelection()) {
                    return;
                }
                if (!this.isWritable()) {
                    return;
                }
                int fileProps = this.getAttributes();
                boolean selectable;
                // -1 means the selection could not be read. Otherwise a file with flag 1 set in
                // its attribute byte cannot be chosen.
                if (fileProps == -1) {
                    selectable = false;
                } else {
                    selectable = !Util.hasFlag(fileProps, 1);
                }
                if (!selectable) {
                    return;
                }
                if (this.mode == 2) {
                    if (this.app != null) {
                        // The picked path is written into the upload target. The folder is
                        // remembered as the download folder so the next picker opens there.
                        this.app.getUploadTarget().setValue(this.selectedFullPath());
                        Labels.downloadDir = this.title;
                    }
                    this.close();
                }
                this.app.reset();
                return;
            }
            case 103:
                // clear the chosen file
                if (this.app != null) {
                    this.app.getUploadTarget().setValue("");
                }
                this.close();
                return;
            case 104:
                this.handleSelection();
                break;
            default:
                break;
        }
    }

    public final void finishPaste() {
        // result of copy operation
        if (this.copyPendingFile()) {
            this.navigateTo("");
            this.app.showSuccess();
        } else {
            this.navigateTo("");
            this.app.showFailure();
        }
    }

    public final boolean hasPendingCopy() {
        // return true if an entry has been selected and is pending copied to another location
        return (this.copyName != null && this.copyName.length() > 0);
    }

    /**
     * Copies a file, or a cached photo, into the given output stream.
     *
     * @param srcPath Path of the source file, or "photo://UC_Photo_N.png" for a cached photo
     * @param outStream stream to write to the destination file
     * @param loader ResourceLoader object that is used to report the progress of the copy operation
     *               and allow the user to cancel the copy operation.
     * @param page page holding the cached photo data
     * @param fileIndex index of this file among the files being copied
     * @param fileCount number of files being copied
     * @param cachedImage true when the source is a cached photo
     */
    public static final void copyData(String srcPath, OutputStream outStream,
            ResourceLoader loader, BrowserPage page, int fileIndex, int fileCount, boolean cachedImage) {
        FileBase fb = null;
        ByteArrayInputStream bis = null; // source is a cached image
        InputStream is = null;
        byte[] cachedImageData = null;
        int writeBytesSum = 0;

        try {
            if (cachedImage) {
                if (page != null && page.pendingNodes != null) {
                    String cacheName = srcPath.substring("photo://UC_Photo_".length(), srcPath.indexOf(".png"));
                    int photoIndex = Integer.parseInt(cacheName);
                    cachedImageData = (byte[]) (page.pendingNodes.elementAt(photoIndex));
                }
                // If no cached data is found, is stays null, nothing is written and the method
                // returns without an error. Callers cannot tell this case from success.
                if (cachedImageData != null) {
                    bis = new ByteArrayInputStream(cachedImageData);
                    is = new DataInputStream(bis);
                }
            } else {
                fb = FileBase.open(srcPath, Connector.READ_WRITE);
                // open source file
                if (!fb.isDirectory() && fb.exists()) is = fb.openInputStream();
            }
            if (is != null) {
                long totWriteBytes = 0;

                byte[] buf = new byte[10240];
                int len;
                long elapsed = 0;
                // report progress every second
                long reportTime = 1000;
                long lastTime = 0;

                StringBuffer copyingMessage = new StringBuffer(WebClient.statusText[24]);

                // The total for a cached photo is its byte array length. For a file it is the size
                // from FileBase, so the second figure is only what was known when the copy
                // started.
                if (cachedImage)
                    totWriteBytes = cachedImageData.length;
                else totWriteBytes = fb.fileSize();
                // Reading stops at end of stream or as soon as the loader is cancelled. A
                // cancelled copy leaves a partial destination and gives no separate signal.
                while ((len = is.read(buf)) != -1 && loader.isRunning()) {
                    outStream.write(buf, 0, len);
                    writeBytesSum += len;

                    // report our progress in copying the file to the UI
                    elapsed = System.currentTimeMillis() - lastTime;
                    if (elapsed > reportTime) {
                        // The buffer is cut back to the fixed prefix before each update, so only
                        // the latest progress text is shown. A message reads like "<prefix> [2/5]
                        // 40K/120K" when more than one file is copied.
                        copyingMessage.setLength(WebClient.statusText[24].length());
                        if (fileCount > 1) {
                            copyingMessage.append(" [").append(fileIndex + 1).append('/').append(fileCount).append("] ");
                        }
                        copyingMessage.append(Util.formatSize(writeBytesSum)).append('/').append(Util.formatSize(totWriteBytes));
                        String progressMessage = copyingMessage.toString();
                        if (loader.isRunning()) {
                            loader.setStatus(progressMessage);
                        }

                        lastTime = System.currentTimeMillis();
                    }
                }
                Util.cleanup();
            }
        } catch (Throwable ioe) {
            // errors end the copy; the streams are closed below
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex2) {
                    // ignore
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ioe) {}
            }
            if (fb != null && !fb.isClosed()) {
                try {
                    fb.close();
                } catch (IOException e) {}
            }
        }
    }

    private final boolean copyPendingFile() {
        // return true if file was copied successfully; a paste onto the source itself fails, as
        // opening it for writing would empty it before it is read
        if (this.copyName != null && this.copyName.length() != 0 && !this.isRoot()
                && !(this.title + this.copyName).equals(this.copySourcePath)) {
            FileBase srcFile = null, fb = null;
            OutputStream outStream = null;
            InputStream is = null;
            boolean copySuccessful;

            try {
                // create a destination file of the same file name in the current directory
                fb = FileBase.open(this.title + this.copyName, Connector.READ_WRITE);
                srcFile = FileBase.open(this.copySourcePath, Connector.READ_WRITE);

                // create destination file if it does not exist
                if (!fb.exists()) fb.create();

                is = srcFile.openInputStream();
                outStream = fb.openOutputStream();

                // read and write out data into destination file
                byte[] data = new byte[1024];
                int bytesRead;
                // Stops on a read of 0 as well as -1.
                while ((bytesRead = is.read(data, 0, data.length)) > 0) {
                    outStream.write(data, 0, bytesRead);
                }
                // The streams are closed here so a failed close counts as a failed copy. The
                // finally block closes them again, and those second-close errors are ignored.
                is.close();
                outStream.close();
                copySuccessful = true;
            } catch (Exception ioe) {
                copySuccessful = false;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ioe) {}
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (Exception ioe) {}
                try {
                    if (srcFile != null && !srcFile.isClosed()) srcFile.close();
                } catch (Exception e) {}
                try {
                    if (fb != null && !fb.isClosed()) fb.close();
                } catch (Exception e) {}
            }
            return copySuccessful;
        }
        // no file has been copied
        return false;
    }

    public final void finishRename() {
        String[] params = (String[]) this.renameArgs;
        if (renameFile(params[1], params[0])) {
            this.navigateTo("");
            this.app.showSuccess();
        } else {
            this.navigateTo("");
            this.app.showFailure();
        }
    }

    public static boolean renameFile(String oldPath, String newName) {
        boolean renameSuccessful = false;
        FileBase fb = null;

        try {
            if (Util.isValid(oldPath) && Util.isValid(newName)) {
                fb = FileBase.open(oldPath, Connector.READ_WRITE);
                fb.rename(newName);
                renameSuccessful = true;
            }
        } catch (Exception ioe) {
            renameSuccessful = false;
        } finally {
            try {
                if (fb != null && !fb.isClosed()) fb.close();
            } catch (Exception e) {}
        }
        return renameSuccessful;
    }

    public final void deleteSelected() {
        // delete the selected file and popup a success message if it could be deleted
        if (deleteFile(this.selectedFullPath())) {
            this.navigateTo("");
            this.app.showSuccess();
        } else {
            this.navigateTo("");
            this.app.showFailure();
        }
    }

    public static boolean deleteFile(String path) {
        FileBase fb = null;
        boolean deleteSuccessful = true;
        try {
            fb = FileBase.open(path, Connector.READ_WRITE);
            // delete the file
            fb.delete();
        } catch (Exception ioe) {
            deleteSuccessful = false;
        } finally {
            try {
                if (fb != null && !fb.isClosed()) fb.close();
            } catch (Exception e) {}
        }
        return deleteSuccessful;
    }

    public final void handleEvent(int actionType, int[] params) {
        // an open overlay or popup receives the events first
        if (this.page.overlay != null && this.page.overlay.active == 1) {
            this.page.overlay.handleKey(actionType);
            return;
        }
        if (this.page.popup != null && this.page.popup.active == 1) {
            this.page.popup.handleKey(actionType);
            return;
        }

        switch (actionType) {
            case -8:
                // Key -8 runs the delete path for the selection, then goes back. 0x15 is the same
                // code as the menu's delete item.
                this.handleKey((byte) 0x15);
                this.app.reset();
                return;
            case -7:
                this.bindHeader(page.getRightCommand());
                return;
            case -6:
                this.bindHeader(page.getLeftCommand());
                return;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                // Select keys are passed on to the page only when the selection is not a file list
                // entry.
                if (this.handleSelection()) return;
                break;
            default:
                break;
        }
        // let page handle specific event
        this.page.dispatchCommandSimple(actionType, params);
    }

    public final boolean isWritable() {
        int fileProps = getAttributes();
        if (fileProps == -1) return false;

        // Flag 2 marks entries that cannot be written. Delete, rename, attributes and file
        // choosing are refused for them.
        return !Util.hasFlag(fileProps, 2);
    }

    private final int getAttributes() {
        // Byte 1 of the entry's {type, flags} array, or -1 when no item is selected or it is out
        // of view.
        byte[] record = this.getSelectedRecord();
        return record == null ? -1 : (((byte[]) ((Object[]) this.resolveEntry(record))[2])[1]);
    }

    /**
     * Returns the record of the currently selected item.
     *
     * @return
     *	the currently selected entry record or null if no item is selected.
     */
    private byte[] getSelectedRecord() {
        BrowserPage page = this.page.getCurrentPage();
        LayoutBox box = page.selectedNode;
        int childIndex = page.selectedIndex;
        // The index is checked against the node's child count and visibility. An item scrolled out
        // of view counts as no selection.
        if (box != null && childIndex >= 0 && childIndex < box.childCount
                && page.isVisible(box, childIndex)) {
            byte record[] = null;
            if (box != null && childIndex != -1) {
                record = box.children[childIndex] instanceof byte[]
                        ? (byte[]) box.children[childIndex]
                        : ((LayoutBox) box.children[childIndex]).attributes;
            }
            return record;
        }
        return null;
    }

    /**
     * Gets the directory entry that belongs to the supplied item record
     * of the current page.
     *
     * @param entryRecord
     *	record of the list item.
     *
     * @return
     *	The entry array {name, name, {type, flags}}.
     */
    private Object resolveEntry(byte[] entryRecord) {
        BrowserPage page = this.page.getCurrentPage();
        // The record leads through TabGroup.fileRowTable to an index into page.frames, where
        // appendItem stored the entry array.
        int frameIndex = LayoutBox.findAttribute(entryRecord, TabGroup.fileRowTable, 0);
        return (Object[]) page.frames.elementAt(frameIndex);
    }

    /**
     * Handles the selection of an item in the file list. Directories are
     * entered (or left, for entries flagged with 2), files are chosen or
     * opened depending on the mode.
     *
     * @return
     *	true if the selection was handled here, false if the
     *	selected item is not a file list entry.
     */
    private boolean handleSelection() {
        this.page.getCurrentPage();

        byte[] attr = this.getSelectedRecord();
        if (attr == null) {
            return true; // nothing selected
        }

        // 57 is the item type given to every file list entry by appendItem. Anything else is left
        // to the page.
        if (attr[0] != 57) {
            return false;
        }

        Object[] entry = (Object[]) this.resolveEntry(attr);
        byte[] flags = (byte[]) entry[2];
        if (flags[0] == 1) {
            // entry is a directory
            if (Util.hasFlag(flags[1], 2)) {
                // A directory with flag 2 set is the ".." entry and goes to the parent; other
                // directories are entered by the name in entry[1].
                this.navigateTo(null);
            } else {
                this.navigateTo((String) entry[1]);
            }
        } else if (flags[0] == 0) {
            // entry is a file
            if (mode == 1) {
                this.handleKey((byte) 100);
            } else if (mode == 2) {
                this.handleKey((byte) 102);
            } else if (mode == 0 && (Browser.hasFileAccess() || variant == 1)) {
                // Files are opened only in browse mode, and only when the platform can open files
                // or this is the cache variant.
                new Labels(this.app).open(this.selectedFullPath(), this);
            }
        }
        return true;
    }

    /**
     * Navigate to the specified folder relative
     * to the current folder. If the string is
     * null, this navigates up to the parent
     * directory (as long as we are not at the
     * root level already).
     *
     * @param dirString
     *	folder name relative to current
     *	folder, or null to navigate to
     *	parent folder.
     */
    private void navigateTo(String dirString) {
        StringBuffer pathBuffer = new StringBuffer(30);
        if (dirString == null) {
            // navigate up to the parent folder
            if (this.isRoot())
                return;
            pathBuffer.append(FileBrowser.parentPath(this.title));
        } else {
            pathBuffer
            .append(this.title)
            .append(dirString);
            // An empty name reloads the current folder; any other name gets a trailing '/' so
            // later joins stay valid.
            if (!"".equals(dirString) && !dirString.endsWith("/")) {
                // if the given dir does not end in "/" add one
                pathBuffer.append('/');
            }
        }

        this.loadDirectory(null, pathBuffer.toString());
        this.page.requestRepaint();
    }

    /**
     * Returns the path up to and including the second "/" from the end.
     * With fewer separators the counter itself is used as the cut position.
     *
     * @param curDir
     *	String containing folder path
     *	to get parent folder for.
     *
     * @return
     *	The path of the parent folder
     *	to the specified folder.
     */
    private static String parentPath(String curDir) {
        String parPath = curDir;
        // counts separators, then holds the position of the second one from the end
        int prevSep = 0;
        // Paths in this browser end with '/', so the last separator is the trailing one and the
        // second from the end closes the parent folder.
        for (int i = curDir.length() - 1; i >= 0; i--) {
            if (curDir.charAt(i) == '/') {
                // The first '/' from the end only bumps the counter to 1; the second one stores
                // its index and stops. For "/a/b/" the scan meets index 4, then index 2, and the
                // result is "/a/".
                if (prevSep == 1) {
                    prevSep = i;
                    break;
                }
                prevSep++;
            }
        }

        if (prevSep >= 0) {
            parPath = parPath.substring(0, prevSep + 1);
        }
        // With fewer than two separators prevSep stays a count, so it is used as the cut index:
        // "a/" gives 1 and keeps "a/", "ab" gives 0 and keeps "a". The test is always true, so a
        // substring is always taken.
        return parPath;
    }

    /**
     * Paints one entry of a file list: its icon and its name,
     * shortened with ".." when it does not fit.
     *
     * @param painter The painter to draw with.
     * @param page The BrowserPage the entry belongs to.
     * @param attr Packed position and size of the item.
     * @param ref The entry array {name, name, {type, flags}}.
     */
    public static boolean paintFileItem(Painter painter, BrowserPage page,
            byte[] attr, Object ref) {

        int x = LayoutBox.getPackedWidth(attr, 1);
        int ty = LayoutBox.getPackedHeight(attr, 1) + 2;
        int w = LayoutBox.getPackedWidth(attr, 5);
        int h = LayoutBox.getPackedHeight(attr, 5);
        // The icon is drawn as 15 px tall and centred in the row. The label starts 13 + 2 px to
        // the right of x.
        int iconY = ty + (h - 15 >> 1); // centre the icon vertically

        Object[] entry = (Object[]) ref;
        String title = (String) entry[0];
        byte[] typeAttrs = (byte[]) entry[2];
        Image icon = null;

        if (typeAttrs[0] == 1) {
            // directory
            if (Util.hasFlag(typeAttrs[1], 2)) {
                icon = Settings.getIcon(27);
            } else {
                icon = Settings.getIcon(26);
            }
        } else if (typeAttrs[0] == 0) {
            // a regular file
            icon = Settings.getIcon(28);
        }

        if (icon != null) {
            painter.drawImage(icon, x, iconY, Graphics.TOP | Graphics.LEFT);
        }
        painter.setColor(Settings.palette[250]);

        String label = title;
        // When the name does not fit in the width left beside the icon, it is cut and ".." is
        // added. The added dots are not counted toward the fitted width.
        int len = Util.fitText(title, w - 13 - 2, page.font);
        if (len != label.length()) label = Util.concat(title.substring(0, len), "..");
        painter.setFont(Util.getFont(page.font));
        painter.drawText(label, x + 13 + 2, ty, w - 13 - 2, h, 1, 2, true);
        return true;
    }

    // --- Menu building -------------------------------------------------------

    /**
     * Builds the option list for the folder picker (1) or the file picker (2).
     */
    private final void buildMenu(int mode) {
        String[] texts = WebClient.fileManagerText;
        this.layout = new ItemMenu(10, -121, this.app);
        if (mode == 1) {
            this.layout.appendItem(texts[19], (byte) 100, null);
            this.layout.appendItem(texts[20], (byte) 101, null);
            return;
        }
        if (mode == 2) {
            this.layout.appendItem(texts[21], (byte) 102, null);
            this.layout.appendItem(texts[46], (byte) 103, null);
            this.layout.appendItem(texts[20], (byte) 101, null);
        }
    }

    /**
     * Return the list of well-known device folders shown at the root level.
     *
     * @return
     *	Entries {title, path, {1, 1}} of the folders found.
     */
    private static Vector defaultRoots() {
        Vector entries = new Vector(5);
        String[] titles = new String[5];
        String[] urls = new String[5];

        // Platforms 0 and 3 read the folder names and URLs from the file connection system
        // properties; all other platforms go to the first branch.
        if (Util.platform != 0 && Util.platform != 3) {
            // This test sits inside a branch that excludes platform 3, so it is never true here
            // and the fixed "Nand/" folders are never added.
            if (Util.platform == 3 && Util.platformVariant == 1) {
                titles[0] = WebClient.fileManagerText[41];
                urls[0] = "Nand/picture/";

                titles[1] = WebClient.fileManagerText[42];
                urls[1] = "Nand/music/";

                titles[2] = WebClient.fileManagerText[45];
                urls[2] = "Nand/video/";
            }
        } else {
            titles[0] = Util.getProperty("fileconn.dir.graphics.name");
            urls[0] = Util.getProperty("fileconn.dir.graphics");

            titles[1] = Util.getProperty("fileconn.dir.music.name");
            urls[1] = Util.getProperty("fileconn.dir.music");

            titles[2] = Util.getProperty("fileconn.dir.tones.name");
            urls[2] = Util.getProperty("fileconn.dir.tones");

            titles[3] = Util.getProperty("fileconn.dir.photos.name");
            urls[3] = Util.getProperty("fileconn.dir.photos");

            titles[4] = Util.getProperty("fileconn.dir.videos.name");
            urls[4] = Util.getProperty("fileconn.dir.videos");

            String fileRoot = "file://";
            try {
                for (int i = 0; i < titles.length; i++) {
                    titles[i] = baseName(titles[i]);
                    // A missing name, or one whose first character is at or below 0x100, is
                    // replaced by the default label fileManagerText[41 + i]. The order of the five
                    // slots must therefore match that block of labels.
                    if (titles[i] == null || (titles[i] != null && titles[i].charAt(0) <= 0x100)) {
                        // use default strings for directory names
                        titles[i] = WebClient.fileManagerText[i + 41];
                    }
                }

                // turn file URLs into file path by removing "file://"
                int prefixLen = fileRoot.length();
                for (int i = 0; i < urls.length; i++) {
                    if (urls[i] != null && urls[i].startsWith(fileRoot)) {
                        urls[i] = urls[i].substring(prefixLen + 1); // remove leading '/' too
                    }
                }
            } catch (Exception e) {
            }
        }

        // Slots whose URL is null are skipped, so on platforms other than 0 and 3 the list stays
        // empty unless entries were filled in above.
        for (int i = 0; i < titles.length; i++) {
            if (urls[i] != null) {
                entries.addElement(new Object[] {
                        titles[i], urls[i], new byte[] {1, 1}
                    });
            }
        }
        return entries;
    }

    private static String baseName(String url) {
        // Null and one-character values are returned as they are. Null then makes the caller fall
        // back to the default label.
        if (url == null || url.length() <= 1) {
            return url;
        }

        String baseName = url;
        try {
            // remove trailing "/" if necessary in order to locate the separator
            // before the last entry.
            if (baseName.endsWith("/")) {
                // Strips the trailing '/' first. Without it, "/e/photos/" would give an empty base
                // name instead of "photos".
                baseName = baseName.substring(0, baseName.length() - 1);
            }

            // keep only the part after the last separator
            int lastSep = baseName.lastIndexOf('/');
            // lastSep is always below the length once found, so only the lastSep >= 0 half of the
            // test matters. A name without '/' is returned unchanged.
            if (lastSep >= 0 && lastSep < baseName.length()) {
                baseName = baseName.substring(lastSep + 1);
            }
        } catch (Exception e) {
        }
        return baseName;
    }
}
