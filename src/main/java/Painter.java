import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one wrapper around the Graphics that BufferedCanvas hands to onPaintBuffer. It adds a clip
 * stack, a state stack (colour, font, stroke), boxed text and gradients.
 *
 * Widths and heights give the pixels covered: drawRect(x, y, w, h) frames exactly w x h pixels.
 * fillRect(x, y, w, h) fills the rectangle in the current colour (the node backgrounds); the clip
 * is changed only by clipRect/pushClip/popClip.
 */
public final class Painter {

    public Graphics graphics;

    private int[] clips = new int[32];
    private int clipDepth = 0;
    private int[] states = new int[16];
    private Font[] stateFonts = new Font[8];
    private int stateDepth = 0;

    public Painter(Graphics g) {
        setGraphics(g);
    }

    /** Swaps the target; null releases it. No clip or state is kept across paints. */
    public void setGraphics(Graphics g) {
        graphics = g;
        clipDepth = 0;
        stateDepth = 0;
    }

    // --- state ---

    /** Saves colour, font and stroke style; restoreState brings them back. */
    public void saveState() {
        if (stateDepth == stateFonts.length) {
            int[] s = new int[states.length << 1];
            System.arraycopy(states, 0, s, 0, states.length);
            states = s;
            Font[] f = new Font[stateFonts.length << 1];
            System.arraycopy(stateFonts, 0, f, 0, stateFonts.length);
            stateFonts = f;
        }
        states[stateDepth << 1] = graphics.getColor();
        states[(stateDepth << 1) + 1] = graphics.getStrokeStyle();
        stateFonts[stateDepth++] = graphics.getFont();
    }

    public void restoreState() {
        if (stateDepth > 0) {
            stateDepth--;
            graphics.setColor(states[stateDepth << 1]);
            graphics.setStrokeStyle(states[(stateDepth << 1) + 1]);
            graphics.setFont(stateFonts[stateDepth]);
            stateFonts[stateDepth] = null;
        }
    }

    public void begin() {
        saveState();
    }

    public void end() {
        restoreState();
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb & 0xffffff);
    }

    /** Stroke style: 0 solid, 1 dotted. */
    public void setStyle(int style) {
        graphics.setStrokeStyle(style == 1 ? Graphics.DOTTED : Graphics.SOLID);
    }

    public void setFont(Font f) {
        graphics.setFont(f);
    }

    /** A font code as Util.getFont reads it. */
    public void setFont(int code) {
        graphics.setFont(Util.getFont(code));
    }

    public Font getFont() {
        return graphics.getFont();
    }

    // --- clip ---

    public void pushClip() {
        if (clipDepth == clips.length) {
            int[] c = new int[clips.length << 1];
            System.arraycopy(clips, 0, c, 0, clips.length);
            clips = c;
        }
        clips[clipDepth++] = graphics.getClipX();
        clips[clipDepth++] = graphics.getClipY();
        clips[clipDepth++] = graphics.getClipWidth();
        clips[clipDepth++] = graphics.getClipHeight();
    }

    public void popClip() {
        if (clipDepth >= 4) {
            clipDepth -= 4;
            graphics.setClip(clips[clipDepth], clips[clipDepth + 1], clips[clipDepth + 2], clips[clipDepth + 3]);
        }
    }

    public void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    public int clipX() {
        return graphics.getClipX();
    }

    public int clipY() {
        return graphics.getClipY();
    }

    public int clipWidth() {
        return graphics.getClipWidth();
    }

    public int clipHeight() {
        return graphics.getClipHeight();
    }

    public void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    // --- shapes ---

    /** Fills w x h pixels; an empty or negative size draws nothing. */
    public void fillRect(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            graphics.fillRect(x, y, w, h);
        }
    }

    /** A 1-px frame covering exactly w x h pixels. */
    public void drawRect(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            graphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** A key-cap frame of w x h pixels in the current colour, stroke style as setStyle; fill fills it. */
    public void drawBox(int x, int y, int w, int h, int style, boolean fill) {
        if (fill) {
            fillRect(x, y, w, h);
        } else {
            int old = graphics.getStrokeStyle();
            setStyle(style);
            drawRect(x, y, w, h);
            graphics.setStrokeStyle(old);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /** The zoomed-out stand-in for a text run: a bar of color from (x, y), w wide, down to the clip bottom. */
    public void fillBar(int x, int y, int w, int color) {
        setColor(color);
        fillRect(x, y, w, graphics.getClipY() + graphics.getClipHeight() - y);
    }

    /**
     * Fills the rectangle with a linear gradient through colors[first .. first + count - 1],
     * top to bottom when vertical, else left to right; one colour is a plain fill. The current
     * colour is kept.
     */
    public void drawGradient(int[] colors, int x, int y, int w, int h, boolean vertical, int first, int count) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int old = graphics.getColor();
        if (count < 2) {
            setColor(colors[first]);
            graphics.fillRect(x, y, w, h);
        } else {
            int len = vertical ? h : w;
            int steps = count - 1;
            for (int i = 0; i < len; i++) {
                // position in 1/1024 of a colour step
                int t = len == 1 ? 0 : i * steps * 1024 / (len - 1);
                int seg = t >> 10;
                int frac = t & 1023;
                if (seg >= steps) {
                    seg = steps - 1;
                    frac = 1024;
                }
                int a = colors[first + seg];
                int b = colors[first + seg + 1];
                int r = mix(a >> 16 & 0xff, b >> 16 & 0xff, frac);
                int g = mix(a >> 8 & 0xff, b >> 8 & 0xff, frac);
                int bl = mix(a & 0xff, b & 0xff, frac);
                graphics.setColor(r, g, bl);
                if (vertical) {
                    graphics.drawLine(x, y + i, x + w - 1, y + i);
                } else {
                    graphics.drawLine(x + i, y, x + i, y + h - 1);
                }
            }
        }
        graphics.setColor(old);
    }

    private static int mix(int a, int b, int frac) {
        return a + ((b - a) * frac >> 10);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    // --- text ---

    public void drawString(String s, int x, int y) {
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawChars(char[] c, int off, int len, int x, int y) {
        graphics.drawChars(c, off, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Text in the box (x, y, w, h), clipped to it. */
    public void drawString(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawText(s, x, y, w, h, hAlign, vAlign, true);
    }

    public void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawText(s, x, y, w, h, hAlign, vAlign, true);
    }

    /**
     * Text in the box (x, y, w, h) in the current font and colour. hAlign 1 left, 2 centre,
     * 3 right; vAlign 1 top, 2 middle, 3 bottom. With clip the text is cut at the box.
     */
    public void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign, boolean clip) {
        Font f = graphics.getFont();
        int tx = x;
        int ty = y;
        if (hAlign == 2) {
            tx += w - f.stringWidth(s) >> 1;
        } else if (hAlign == 3) {
            tx += w - f.stringWidth(s);
        }
        if (vAlign == 2) {
            ty += h - f.getHeight() >> 1;
        } else if (vAlign == 3) {
            ty += h - f.getHeight();
        }
        if (clip) {
            pushClip();
            graphics.clipRect(x, y, w, h);
        }
        graphics.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
        if (clip) {
            popClip();
        }
    }
}
