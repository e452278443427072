import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BufferedCanvas extends Canvas {
	/**
	 * The painter layer is where we draw. It is shared
	 * among all canvases.
	 */
	private static Painter painter = null;
	/**
	 * Offscreen buffer shared by all canvases; it is created rotated, so its width is the screen
	 * height and its height the screen width.
	 */
	private static Image frameBuffer = null;
	public static boolean offscreen = false;
	/**
	 * Computed when the object is created so the blit transform is set before the first paint.
	 */
	int transform = updateTransform();
	/**
	 * Screen size recorded when the buffer was built; paint() rebuilds the buffer when the real
	 * size no longer matches.
	 */
	private int fixedHeight = 0;
	private int fixedWidth = 0;

	// Bitmask of pending paint operations; repaintIfDirty()
	// repaints while any of them are set.
	public int dirtyFlags = 0;

	/**
	 * Key state: 1 idle, 2 held, 3 repeated by the platform.
	 */
	private byte keyState = 1;
	private static int lastKey = 0;
	private static Timer holdTimer = null;
	private byte keyPhase = 0;

	/**
	 * Sprite transform used when blitting the offscreen buffer:
	 * 5 (rotated 90 degrees) or 6 (rotated 270 degrees).
	 */
	private int updateTransform () {
		// Also stores the result in the field, so calling it from paint() picks up orientation
		// changes.
		return transform =
				(Settings.orientation==0) ?
						Sprite.TRANS_ROT90 :
						Sprite.TRANS_ROT270;
	}
	public static void cancelHoldTimer () {
		if (holdTimer != null) {
			holdTimer.cancel();
			holdTimer = null;
		}
	}
	protected void keyPressed (int keyCode) {
		// Platforms without usable key repeats get them simulated
		// by a timer; a key still down counts as held:
		if (
				(Util.platform == -1 ||
				Util.platform == 4 ||
				!hasRepeatEvents()) &&
				keyState == 1 && keyPhase != 0
		) {
			keyState = 2;
			cancelHoldTimer();
			keyPhase = 0;
		}
		// Now, pass on the key pressed:
		try {
			// Set before dispatch so a second press before release is detected above.
			keyPhase = 1;
			onKeyPressed(mapKey(keyCode));
		} catch (Exception e) { }
		// For manually simulating key-repeats:
		if (
				(Util.platform == -1 ||
				Util.platform == 4 ||
				!hasRepeatEvents()) &&
				keyState == 1
		) {
			// The timer fires once after 800 ms; KeyHoldTask action 1 then calls dispatchHeldKey
			// with this code.
			lastKey = keyCode;
			cancelHoldTimer();
			holdTimer = new Timer();
			holdTimer.schedule(new KeyHoldTask(1, this), 800L);
		}
	}

	public final void dispatchHeldKey () {
		// Dispatches to the shared WebClient canvas, not this instance, using the last key pressed
		// on any canvas.
		WebClient.canvas.onKeyRepeated(mapKey(lastKey));
	}
	protected void keyReleased (int keyCode) {
		try {
			if (Util.platform == -1 ||
					Util.platform == 4 ||
					!hasRepeatEvents()) {
				if (keyState == 2) {
					keyState = 1;
				}
			}
			// Any release stops a pending simulated repeat and clears the press phase.
			keyPhase = 0;
			cancelHoldTimer();
			onKeyReleased(mapKey(keyCode));
		} catch (Exception e) {}
	}
	protected void keyRepeated (int keyCode) {
		try {
			// The platform delivers real repeats, so the simulated hold timer is cancelled.
			keyState = 3;
			keyPhase = 2;
			cancelHoldTimer();
			onKeyRepeated(mapKey(keyCode));
		} catch (Exception e) {}
	}
	protected void onKeyPressed (int keyCode) {}
	protected void onKeyReleased (int keyCode) {}
	protected void onKeyRepeated (int keyCode) {}

	public int getWidth () {
		if (offscreen) {
			if (frameBuffer == null) {
				// Before the buffer exists, the rotated size is reported by swapping the screen
				// dimensions.
				return super.getHeight();
			}
			return frameBuffer.getWidth();
		} else {
			if (fixedWidth > 0) {
				return fixedWidth;
			}
			return super.getWidth();
		}
	}
	public int getHeight () {
		if (offscreen) {
			if (frameBuffer == null) {
				return super.getWidth();
			}
			return frameBuffer.getHeight();
		} else {
			if (fixedHeight > 0) {
				return fixedHeight;
			}
			return super.getHeight();
		}
	}
	public static void clearBuffer () {
		frameBuffer = null;
	}

	/**
	 * Creates and/or recycles the one and only static painter.
	 */
	private static void preparePainter (Graphics g) {
		if (painter == null) {
			painter = new Painter(g);
		} else {
			painter.setGraphics(g);
		}
	}

	protected void paint (Graphics screen) {
		if (offscreen) {
			updateTransform();
			if (frameBuffer != null) {
				// Both the real width and height are compared with the recorded size; a mismatch
				// forces a new buffer.
				if (fixedHeight != super.getHeight() || fixedWidth != super.getWidth()) {
					// The device screen has changed size since we created the buffer.
					frameBuffer = null;
				}
			}
			if (frameBuffer == null) {
				try {
					fixedHeight = super.getHeight();
					fixedWidth = super.getWidth();
					int ww = fixedWidth;
					int hh = fixedHeight;
					// Negative sizes fall back to the clip, with axes swapped to match the rotated
					// buffer below.
					if (ww < 0) {
						ww = screen.getClipHeight();
					}
					if (hh < 0) {
						hh = screen.getClipWidth();
					}
					
					// Use rotated form factor as the frame buffer:
					frameBuffer = Image.createImage(hh, ww);
				} catch (Exception e) {}
			}

			try {
				Graphics imageGraphics = frameBuffer.getGraphics();
				preparePainter(imageGraphics);
				int cw = frameBuffer.getWidth();
				int ch = frameBuffer.getHeight();
				imageGraphics.setClip(0, 0, cw, ch);
				try {
					onPaintBuffer(painter);
				} catch (Exception e) {}
				// The screen clip uses the unrotated size: buffer height by buffer width.
				screen.setClip(0, 0, ch, cw);
				// Use rotated form factor as blit template:
				Sprite sprite = new Sprite(frameBuffer);
				sprite.setTransform(transform);
				// Reference pixel at the origin, so the rotated sprite is placed at the screen's
				// top-left corner.
				sprite.defineReferencePixel(0, 0);
				sprite.setPosition(0, 0);
				sprite.paint(screen);
			} catch (Throwable e) {
				// Fall back to drawing directly on the screen.
				offscreen = false;
				frameBuffer = null;
			}
		} else {
			preparePainter(screen);
			try {
				onPaintBuffer(painter);
			} catch (Throwable re) { }
		}
		if (painter != null) {
			// Releases the graphics so the shared painter keeps no context between paints.
			painter.setGraphics(null);
		}
	}

	protected void onPaintBuffer (Painter g) {}

	/**
	 * Indicate that we need to re-paint on the next paint(Graphics) call.
	 */
	public final void markDirty() {
		// Sets bits 1 to 4 and leaves bit 0 alone.
		dirtyFlags |= 0x1e;
		repaint();
	}
	/**
	 * Call this from animation timers to dynamically paint
	 * when needed.
	 */
	public final void repaintIfDirty() {
		if (dirtyFlags != 0) {
			repaint();
		}
	}
	/**
	 * A package-friendly alias for the repaint function
	 */
	public final void requestRepaint() {
		repaint();
	}

	/**
	 * No-op if not rotated. In particular, returns
	 * x,y unchanged if the canvas is drawn directly to
	 * the screen.
	 * @param x Incoming x pressed on the real canvas
	 * @param y Incoming y pressed on the real canvas
	 * @return Returns a coordinate array so that the caller
	 * can retrieve both the x and y coordinate. Length will be 2.
	 */
	private int[] toCanvasCoords (int x, int y) {
		int[] rc = new int[2];
		if (offscreen) {
			// For TRANS_ROT90, the point (x, y) maps to (y, width - x). With a width of 240, (10,
			// 50) gives (50, 230).
			if (transform == Sprite.TRANS_ROT90) {
				rc[0] = y;
				rc[1] = super.getWidth() - x;
			} else {
				// For TRANS_ROT270, the point (x, y) maps to (height - y, x).
				rc[0] = super.getHeight() - y;
				rc[1] = x;
			}
		} else {
			rc[0] = x;
			rc[1] = y;
		}
		return rc;
	}

	protected void pointerPressed (int x, int y) {
		// Apply transform if appropriate:
		int[] xy = toCanvasCoords(x, y);
		onPointerPressed(xy[0], xy[1]);
	}
	protected void pointerReleased (int x, int y) {
		// Apply transform if appropriate:
		int[] xy = toCanvasCoords(x, y);
		onPointerReleased(xy[0], xy[1]);
	}
	protected void pointerDragged (int x, int y) {
		// Apply transform if appropriate:
		int[] xy = toCanvasCoords(x, y);
		onPointerDragged(xy[0], xy[1]);
	}

	protected void onPointerPressed (int x, int y) {}
	protected void onPointerReleased (int x, int y) {}
	protected void onPointerDragged (int x, int y) {}
	
	private int mapKey (int keyCode) {
		// Sentinel meaning no mapping was found yet.
		int rc = -99999;
		// Number keys are passed on unchanged:
		if (isNumericKey(keyCode)) {
			return keyCode;
		} else {
			// Ask the platform for the name of the key first:
			String keyString = null;
			try {
				keyString = getKeyName(keyCode);
			} catch (Exception exc) {
			}
			if (keyString != null) {
				if (!Util.isIgnoredKeyName(keyString)) {
					keyString = keyString.toLowerCase();
					// These literal names reverse the usual digit rule, so they are checked before
					// the generic soft-key test.
					if (keyString.equals("sk2(left)")) {
						rc = -6;
					} else if (keyString.equals("sk1(right)")) {
						rc = -7;
					} else {
						if (keyString.indexOf("soft") != -1) {
							// Is it the left softkey?
							if (keyString.charAt(keyString.length() - 1) == '1' ||
									keyString.startsWith("left")
							) {
								// If the code is already the right soft key, it stays right even
								// when the name suggests left.
								return keyCode == -7 ? -7 : -6;
							// Is it the right softkey?
							} else if (keyString.charAt(keyString.length() - 1) == '2' ||
									keyString.charAt(keyString.length() - 1) == '4' ||
									keyString.startsWith("right")
							) {
								return keyCode == -6 ? -6 : -7;
							}
						}
						// Is it perhaps some other common named key?
						if (keyString.equals("clear")) {
							rc = -8;
						} else if (keyString.equals("select") ||
								keyString.equals("ok") ||
								keyString.equals("send") ||
								keyString.equals("fire") ||
								keyString.equals("navi-center") ||
								keyString.equals("start") ||
								keyString.equals("enter")
						) {
							rc = Canvas.FIRE;
						} else if (keyString.equals("up") ||
								keyString.equals("navi-up") ||
								keyString.equals("up arrow") ||
								keyString.equals("\u2191")
						) {
							rc = Canvas.UP;
						} else if (keyString.equals("down") ||
								keyString.equals("navi-down") ||
								keyString.equals("down arrow") ||
								keyString.equals("\u2193")
						) {
							rc = Canvas.DOWN;
						} else if (keyString.equals("left") ||
								keyString.equals("navi-left") ||
								keyString.equals("left arrow") ||
								keyString.equals("sideup") ||
								keyString.equals("\u2190")
						) {
							rc = Canvas.LEFT;
						} else if (keyString.equals("right") ||
								keyString.equals("navi-right") ||
								keyString.equals("right arrow") ||
								keyString.equals("sidedown") ||
								keyString.equals("\u2192")
						) {
							rc = Canvas.RIGHT;
						}
					}
				}
				if (rc != -99999) {
					return rc;
				}
			}
			// Fall back on known raw key codes:
			if ((keyCode >= 'a' && keyCode <= 'z') ||
					(keyCode >= 'A' && keyCode <= 'Z')
			) {
				// Word alpha chars:
				return keyCode;
			} else if (keyCode == -11 && Util.platform == 0) {
				return 0;
			} else if (keyCode == -11 && Util.platform == 3) {
				return -11;
			} else if (keyCode == -22 && Util.platform == 2) {
				return 0;
			// Is it a left softkey?
			} else if (keyCode == -6 ||
					keyCode == -21 ||
					keyCode == 21 ||
					keyCode == -202 ||
					keyCode == 0xe001 ||
					keyCode == 113 ||
					keyCode == 65 ||
					keyCode == 66
			) {
				rc = -6;
			// Is it a right softkey?
			} else if (keyCode == -7 ||
					keyCode == -22 && Util.platform != 3 ||
					keyCode == 22 ||
					keyCode == -203 ||
					keyCode == 0xe002 ||
					keyCode == 68 ||
					keyCode == 67 ||
					keyCode == 112 ||
					keyCode == 106
			) {
				rc = -7;
			// These are all of the "select" keys:
			} else if (keyCode == -5 ||
					keyCode == -10 ||
					keyCode == -20 && Util.platform != 3 ||
					keyCode == 20 ||
					keyCode == 23 ||
					keyCode == -14 ||
					keyCode == -26 ||
					keyCode == -200 ||
					keyCode == '\r'
			) {
				rc = Canvas.FIRE;
			} else if (
					keyCode == -8 ||
					keyCode == '\b'
			) {
				rc = -8;
			} else if (
					keyCode == -11 ||
					keyCode == -16 ||
					keyCode == -19 ||
					keyCode == -204
			) {
				// Several unrelated codes all map to this value.
				rc = -10000;
			} else {
				// Fall back on the standard routine:
				rc = -99999;
			}
			if (rc != -99999) {
				return rc;
			}
			int ga = mapGameAction(keyCode);
			if (ga != 0) {
				return ga;
			}
		}
		// Numeric keys, and codes with no name or game-action mapping, are returned unchanged.
		return keyCode;
	}

	public static boolean isNumericKey(int keyCode) {
		return (keyCode >= '0' && keyCode <= '9') ||
		keyCode == '*' ||
		keyCode == '#';
	}
	private int mapGameAction(int keyCode) {
		// Return untouched, if alpha:
		if ((keyCode >= 'a' && keyCode <= 'z') ||
				(keyCode >= 'A' && keyCode <= 'Z') ||
				// or backspace
				keyCode == -8 ||
				// or language key
				keyCode == -11 ||
				// or punctuation
				keyCode == '!' || keyCode == '?' ||
				keyCode >= '+' && keyCode <= '-'
		) {
			return keyCode;
		}

		// Otherwise ask the platform for the game action:
		int rc = 0;
		try {
			// A platform that rejects the code yields 0, and the caller then returns the raw code.
			rc = getGameAction(keyCode);
		} catch (Exception rex) {
		}
		return rc;
	}
}
