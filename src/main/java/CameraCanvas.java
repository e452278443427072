/*
 * Runs a full-screen camera preview, takes one photo and attaches the chosen photo's bytes to the
 * current browser page. The UI callbacks (commandAction, keyPressed), the polling loop in run and
 * the startCamera and takeSnapshot methods share the byte currentState and advance it in a fixed
 * order. The state goes from 11 to 12 or 13 in startCamera, from 12 to 21 on fire or shot, and
 * from 21 to 22 in the loop, which starts a TaskThread. takeSnapshot then sets 23 or 24, and on 23
 * the loop releases the player and shows the review form. The static image, form and instance
 * fields outlive each canvas, so a retake builds a new canvas but keeps the same form.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends Canvas implements Runnable, CommandListener {

	// State codes: 11 starting, 12 preview running, 13 camera unavailable, 21 shot requested,
	// 22 capturing, 23 snapshot taken, 24 capture failed, -10 cancelled, -11 finished
	private byte currentState = 11;
	/**
	 * Set by startCamera and nulled again by closePlayer.
	 */
	private Player camera = null;
	private VideoControl vc = null;
	  private Command shot = new Command(WebClient.commandLabels[12],
	    Command.OK, 1);
	  private Command cancel = new Command(WebClient.commandLabels[1],
	    Command.CANCEL, 1);
	  /**
	   * Read once in the constructor and used by paint to fill and centre.
	   */
	  private int width = 0;
	  private int height = 0;
	  private Command retake = new Command(WebClient.commandLabels[13],
	    Command.OK, 0);
	  private Command use = new Command(WebClient.commandLabels[5],
	    Command.CANCEL, 1);
	  /**
	   * Static so the snapshot bytes stay available to the review form after the capturing canvas
	   * is released; set to null once handed to a page.
	   */
	  private static byte[] image = null;
	  /**
	   * Built only while null, so every retake reuses it until clearForm drops it.
	   */
	  private static Form form = null;
	  private static CameraCanvas instance = null;

	  /**
	   * Each call builds a fresh canvas with its own player and threads; the retake command on the
	   * review form reuses this to retake the photo.
	   */
	  public static void open() {
	    instance = new CameraCanvas();
	    Browser.getInstance().display.setCurrent(instance);
	  }

	  /**
	   * Closes the player of the currently open canvas and forgets it; does nothing when none is
	   * open.
	   */
	  private static void release() {
	    if (instance != null) {
	      instance.closePlayer();
	      instance = null;
	    }
	  }

	  /**
	   * Used on cancel and on failure of the loop: frees the player and the form, then resets the
	   * browser.
	   */
	  private static void shutdown() {
	    release();
	    clearForm();
	    Browser.getInstance().reset();
	  }

	  private CameraCanvas() {
	    // Only the first canvas since the last clearForm builds the form and becomes its listener;
	    // later canvases reuse it, which works because "use" and "retake" act only on static
	    // fields and open().
	    if (form == null) {
	      form = new Form("");
	      form.addCommand(retake);
	      form.addCommand(use);
	      form.setCommandListener(this);
	    }
	    width = getWidth();
	    height = getHeight();
	    // Starts the 300 ms polling loop of run and a TaskThread with code 0.
	    new Thread(this).start();
	    new TaskThread(0, this).start();
	    setCommandListener(this);
	  }

	  /**
	   * getSnapshot(null) asks for the default encoding; the bytes become an Image shown on a
	   * cleared form titled with their size. If any step throws, the player is closed.
	   */
	  public final void takeSnapshot() {
	    if (vc != null) {
	      if (image != null) {
	        image = null;
	      }
	      try {
	        image = vc.getSnapshot(null);
	        Image img = Util.createImage(image, image.length);
	        form.deleteAll();
	        // The title is a message text followed by the formatted byte count.
	        form.setTitle(WebClient.messages[106] + Util.formatSize(image == null ? 0L : image.length));
	        form.append(img);
	        // A cancel pressed during the capture stands.
	        if (currentState == 22) {
	          // Only a capture still in state 22 moves on, so a cancel (-10) set meanwhile is not
	          // overwritten.
	          currentState = 23;
	        }
	      } catch (Throwable exception) {
	        closePlayer();
	        if (currentState == 22) {
	          currentState = 24;
	        }
	      }
	    }
	  }

	  /**
	   * Stops the player only if it is STARTED, then closes it; errors are dropped, and the
	   * finally block clears both fields even when close throws.
	   */
	  private void closePlayer() {
	    try {
	      if (vc != null) {
	        vc.setVisible(false);
	      }
	      if (camera != null) {
	        if (camera.getState() == Player.STARTED) {
	          camera.stop();
	        }
	        camera.close();
	      }
	    } catch (Throwable t) {}
	    finally {
	      vc = null;
	      camera = null;
	    }
	  }

	  protected final void paint(Graphics g) {
	    // Copied once so that a change from another thread cannot mix branches within one paint.
	    byte state = currentState;
	    byte fontSize = Browser.fontSize;
	    Font textFont = Util.getFont(Browser.fontSize);
	    g.setFont(textFont);
	    g.setColor(0x000000);
	    g.fillRect(0, 0, width, height);
	    g.setColor(0xFFFFFF);
	    String msg = null;
	    switch (state) {
	      case 11:
	        msg = WebClient.messages[105];
	        break;
	      case 13:
	        msg = WebClient.messages[108];
	        break;
	      case 22:
	        msg = WebClient.messages[109];
	        break;
	      default:
	    }
	    if (state == 11 || state == 22 || state == 13) {
	      // Subtraction binds tighter than the shift, so this is (width - textWidth) / 2; for
	      // example a width of 176 and text 100 wide give x = 38.
	      int x = width - Util.measureText(fontSize, msg) >> 1;
	      int y = height - Util.fontHeight(fontSize) >> 1;
	      g.drawString(msg, x, y, Graphics.LEFT | Graphics.TOP);
	    } else if (state == 24) {
	      // For a failed capture, messages 110 to 113 are wrapped to the width left of the 4 px
	      // margin, and each line moves down by the font height plus 4.
	      int lineHeight = textFont.getHeight();
	      int x = 4, y = 4;
	      // first paragraph in red, the rest in white
	      for (int i = 0; i < 4; i++) {
	        if (i == 0) {
	          g.setColor(0xFF0000);
	        } else {
	          g.setColor(0xFFFFFF);
	        }
	        char[][] lines = Util.wrapText(WebClient.messages[i + 110],
	          width - x, textFont);
	        for (int j = 0; j < lines.length; j++) {
	          g.drawString(new String(lines[j]), x, y, Graphics.LEFT | Graphics.TOP);
	          y += lineHeight + 4;
	        }
	      }
	    }
	  }

	  public final void commandAction(Command c, Displayable d) {
	    if (c == shot) {
	      // Shot only acts while the preview runs, so repeated presses during a capture are
	      // ignored.
	      if (currentState == 12) {
	        currentState = 21;
	      }
	    } else if (c == cancel) {
	      // Cancel is accepted in every state; the loop sees -10 within about 300 ms and shuts
	      // down.
	      currentState = -10;
	    } else if (c == use) {
	      if (image != null) {
	        BrowserPage page = Browser.getInstance().getActiveTab().getCurrentPage();
	        byte[] node = (byte[]) page.currentData();
	        String value = page.navigator.readValue(node);
	        if (page.pendingNodes == null)
	          page.pendingNodes = new Vector<byte[]>();
	        if (Util.isEmpty(value) == false && value.startsWith("photo://UC_Photo_")) {
	          // replace the photo already attached under this index
	          int photoIndex = Integer.parseInt(value.substring("photo://UC_Photo_".length(), value.indexOf(".png")));
	          page.pendingNodes.setElementAt(image, photoIndex);
	        } else {
	          StringBuffer buf = new StringBuffer();
	          buf.append("photo://UC_Photo_").append(page.pendingNodes.size()).append(".png");
	          page.setSelectedValue(buf.toString().toCharArray());
	          page.pendingNodes.addElement(image);
	        }
	        image = null;
	        Browser.getInstance().reset();
	      }
	      clearForm();
	    } else if (c == retake) {
	      // A retake opens a fresh canvas with its own player and threads.
	      open();
	    }
	  }

	  public final void keyPressed(int keyCode) {
	    // Key 5, or any key mapped to the FIRE game action, counts as shooting, but only while the
	    // preview runs.
	    boolean fire = (keyCode == Canvas.KEY_NUM5);
	    if (!fire) {
	      fire = (getGameAction(keyCode) == Canvas.FIRE);
	    }
	    if (fire && currentState == 12) {
	      currentState = 21;
	    }
	  }

	  /**
	   * Polls the shared state every 300 ms and returns only on cancel or after a snapshot.
	   * Because of the finally block, the player is released on every exit.
	   */
	  public final void run() {
	    try {
	      while (true) {

	        try {
	          Thread.sleep(300);
	        } catch (InterruptedException exception) {}

	        switch (currentState) {
	          case -10:
	            shutdown();
	            return;
	          case 12:
	            // Added on each pass in state 12; LCDUI ignores adding a command that is already
	            // present.
	            addCommand(shot);
	            break;
	          case 13:
	            repaint();
	            break;
	          case 21:
	            currentState = 22;
	            // The capture happens off this loop, on a TaskThread with code 1.
	            new TaskThread(1, this).start();
	            break;
	          case 23:
	            // -11 ends the flow; the form, not this canvas, stays on screen.
	            currentState = -11;
	            release();
	            WebClient.app.display.setCurrent(form);
	            return;
	          case 24:
	            // A failed capture keeps the canvas open for the error text but offers no further
	            // shot.
	            removeCommand(shot);
	            repaint();
	            break;
	        }
	        repaint();
	      }
	    } catch(Throwable t){
	      shutdown();
	    } finally {
	      release();
	    }
	  }

	  /**
	   * Picks the image or video capture locator from Browser.useImageCapture and shows the
	   * preview directly on this canvas in full screen. The state is 12 only if every step
	   * succeeds and 13 on any failure, and cancel is added either way.
	   */
	  public final void startCamera() {
	    try { Thread.sleep(100); } catch (Exception e) {}
	    try {
	      camera = Manager.createPlayer(Browser.useImageCapture() ? "capture://image" : "capture://video");
	      camera.realize();
	      camera.prefetch();
	      vc = (VideoControl) camera.getControl("VideoControl");
	      vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
	      vc.setDisplayFullScreen(true);
	      camera.start();
	      vc.setVisible(true);
	      currentState = 12;
	    } catch (Throwable t) {
	      currentState = 13;
	    } finally {
	      addCommand(cancel);
	    }
	  }

	  /**
	   * Empties the form and drops it, so the next canvas builds a new one.
	   */
	  private static void clearForm() {
	    if (form != null) {
	      form.deleteAll();
	      form = null;
	    }
	  }
}
