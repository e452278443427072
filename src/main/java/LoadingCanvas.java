/*
 * Draws a loading screen on a buffered canvas while a background thread ticks the animation and
 * finally hands the display to WebClient.tabGroup. The run loop marks the buffer dirty every 300
 * ms (1000 ms in mode 2) until state reaches 99. It then switches screens if this canvas is still
 * shown and releases its images and font. onPaintBuffer lays out images and the cancel label only
 * when a layout is due, then redraws the status text and five animated dots each frame; mode 2
 * draws a wrapped message and a percentage bar instead. Cancelling through the command, the keys
 * or a tap marks the screen as cancelled and stops the active tab's busy loader.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 基于 BufferedCanvas 的加载界面。
 * 通过 mode 字段区分不同场景：
 * 0 -> 启动加载界面（构造时初始化 Util）
 * 1 -> 首次显示时发出一次请求的加载界面
 * 2 -> 带百分比进度条的加载界面
 * cancelFlag 为 -1 表示已请求取消。
 */
public final class LoadingCanvas extends BufferedCanvas implements Runnable, CommandListener {

    private WebClient client = null;
    private Display display = null;
    /**
     * Size read at the start of each paint.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Requests a full redraw of the background, images and cancel label; it is set on show and
     * resize and cleared after layout.
     */
    private boolean needsLayout = true;
    /**
     * False when microedition.platform contains "sonyericsson". On those platforms the full layout
     * runs on every paint and the images stay loaded.
     */
    private boolean notSonyEricsson = false;
    /**
     * Progress code set through setState. 99 means finished; 1, 2, 3, 20 to 23, 50 and 51 choose a
     * status message.
     */
    private int state = 0;
    /**
     * Top-left corner of the drawn cancel label; taps below and to the right of it cancel.
     */
    private int softKeyX = 0;
    private int softKeyY = 0;
    /**
     * Index, 0 to 4, of the highlighted dot; it advances once per paint.
     */
    private int frame = 0;
    byte cancelFlag = 0;
    private Command cancelCommand = new Command(WebClient.labels[1], Command.CANCEL, 0);
    /**
     * Left false by this class; isCancelable is true only when this is set or mode is 1.
     */
    boolean canCancel = false;
    byte mode = 0;
    /**
     * Ensures mode 1 sends its request only on the first show.
     */
    private boolean notified = false;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int lineHeight = 0;
    private Image topImage = null;
    private Image bottomImage = null;
    private Image[] frameImages = null;
    /**
     * barY and barHeight bound the status strip cleared on each paint. progressY is the top of the
     * dots in the normal layout and the bottom of the image in mode 2.
     */
    private int barY = 0;
    private int progressY = 0;
    private int barHeight = 0;
    /**
     * Percentage shown in mode 2, from 0 to 100.
     */
    private int progress = 0;

    /**
     * 默认使用启动模式（mode = 0）。
     */
    public LoadingCanvas(WebClient client) {
        this(client, 0);
    }

    /**
     * 按模式初始化加载界面。
     */
    public LoadingCanvas(WebClient client, int mode) {
        // Only the startup mode initializes Util, and it does so before loadResources and the
        // other Util calls below.
        if (mode == 0) {
            Util.init();
        }
        this.client = client;
        this.display = client.display;
        this.mode = (byte) mode;
        this.notified = false;

        try {
            // Full screen is used when the device lacks command keys or in mode 2; failures are
            // ignored.
            if (!Browser.hasCommandKeys() || this.mode == 2) {
                setFullScreenMode(true);
            }
        } catch (Throwable t) {
        }

        this.lineHeight = font.getHeight() + 2;
        // Small fonts of 9 px or less are too tight, so row height comes from the large font plus 1
        // instead.
        if (font.getHeight() <= 9) {
            this.lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 1;
        }

        Util.loadResources();

        // canCancel is still false here, so the cancel command is added only in mode 1 on devices
        // with command keys.
        if (Browser.hasCommandKeys() && isCancelable()) {
            addCommand(cancelCommand);
            setCommandListener(this);
        }

        String p = Util.getProperty("microedition.platform");
        if (p == null) p = "";
        p = p.toLowerCase();
        this.notSonyEricsson = p.indexOf("sonyericsson") == -1;

        // The animation thread starts last, after the fields and layout flags are set.
        new Thread(this).start();
    }

    /**
     * 模式 1 在首次显示时发出一次请求。
     */
    protected final void showNotify() {
        if (this.mode == 1 && !this.notified) {
            Browser.getInstance().requestUrl("home.example", 0, 0, Browser.getInstance().getSessionId(), 6);
            this.notified = true;
        }
        // Every show forces a full redraw.
        this.needsLayout = true;
    }

    public final void sizeChanged(int w, int h) {
        this.needsLayout = true;
    }

    public final void commandAction(Command c, Displayable d) {
        if (cancelCommand == c) {
            cancel();
        }
    }

    /**
     * 取消相关按键，只在加载界面仍可取消时触发取消。
     */
    public final void onKeyPressed(int code) {
        if ((code == -7 || code == -22 || code == 22 ||
             code == 67 || code == 68 || code == 106 ||
             code == -203 || code == 112 || code == 57346) &&
            isCancelable()) {
            cancel();
        }
    }

    protected final void pointerPressed(int x, int y) {
        // The hit area is everything to the right of and below the cancel label's top-left corner,
        // as set by the last full layout; before any layout, it covers the whole screen.
        if (x > softKeyX && y > softKeyY && isCancelable()) {
            cancel();
        }
    }

    private void cancel() {
        // Marks the request and repaints at once, so the cancelled message shows before the loader
        // is touched.
        cancelFlag = -1;
        repaint();
        serviceRepaints();
        TabGroup tabGroup = null;
        if (WebClient.tabGroup != null) {
            tabGroup = WebClient.tabGroup.getActiveTab();
        }
        if (tabGroup != null) {
            ResourceLoader loader = tabGroup.loader;
            // Only a busy loader is stopped. With no active tab or an idle loader, cancelling only
            // changes the message.
            if (loader != null && loader.isBusy()) {
                loader.setCancelled(true);
                tabGroup.setState(0);
                // In mode 1, state 99 ends the run loop at once.
                if (this.mode == 1) {
                    setState(99);
                }
                // Reload is attempted only in mode 0 while state is 0 to 50; when reload throws,
                // state 99 ends the loop instead.
                boolean tryReload =
                    (state >= 51 || state < 0) ? false :
                    (this.mode != 0) ? false : true;
                if (tryReload) {
                    try {
                        loader.reload(false);
                        return;
                    } catch (Throwable t) {
                    }
                    setState(99);
                    return;
                }
            }
        }
    }

    /**
     * 绘制入口：mode 为 2 时绘制进度条界面，否则绘制图片、状态文字和动画点。
     */
    public final void onPaintBuffer(Painter g) {
        // Because the size is read just before the check below, a full layout there follows
        // needsLayout or the platform check.
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            if (this.mode == 2) {
                paintPageLoading(g);
                return;
            }

            if (screenWidth != getWidth() ||
                screenHeight != getHeight() ||
                needsLayout ||
                !notSonyEricsson) {
                g.setColor(0x7FB0D9);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // The top image is drawn only on screens at least 220 px tall; otherwise it adds
                // no height.
                boolean bigCanvas = (screenHeight >= 220);
                int bigImgH = 0;

                if (topImage == null) {
                    topImage = Util.loadImage("30");
                }
                if (bottomImage == null) {
                    bottomImage = Util.loadImage("29");
                }

                if (bigCanvas) {
                    bigImgH = topImage.getHeight();
                }
                int smallImgH = bottomImage.getHeight();

                int totalH = lineHeight;
                totalH += 10;
                totalH += bigImgH + smallImgH;
                // Spare height is split into sixths. With a 320 px screen, 16 px lines, a 100 px
                // top image and a 40 px bottom image: totalH = 166, spare = 138, gap = 23, and ty
                // = 34 + 23 = 57.
                int spare = screenHeight - totalH - lineHeight;
                int gap = spare / 6;
                int ty = gap;
                ty = 3 * ty / 2 + (gap > 10 ? gap : 2);

                if (bigCanvas) {
                    int bigX = (screenWidth - topImage.getWidth()) >> 1;
                    g.drawImage(topImage, bigX, ty, Graphics.LEFT | Graphics.TOP);
                }

                int smX = (screenWidth - bottomImage.getWidth()) >> 1;
                // In the same example, the bottom image goes at 57 + 11 + 100 = 168.
                int smY = ty + (gap >> 1) + bigImgH;
                g.drawImage(bottomImage, smX, smY, Graphics.LEFT | Graphics.TOP);

                // Continuing, barY = 168 + 40 + 23 = 231, the dots sit at 231 + 39 = 270, and the
                // strip cleared each frame is 49 px tall.
                barY = smY + smallImgH + gap;
                barHeight = lineHeight + gap;
                progressY = barY + barHeight;
                barHeight = barHeight + 10;
                if (isCancelable()) {
                    String cancelLabel = WebClient.labels[1];
                    // The label is right-aligned 2 px from the edge on the bottom line; its corner
                    // also defines the tap area.
                    softKeyX = screenWidth - font.stringWidth(cancelLabel) - 2;
                    softKeyY = screenHeight - lineHeight - 2;
                    g.setFont(font);
                    g.setColor(0x405562);
                    g.drawString(cancelLabel, softKeyX, softKeyY);
                }

                // Images are released after layout and reloaded on the next one, except on Sony
                // Ericsson platforms, where layout repeats every frame.
                if (notSonyEricsson) {
                    topImage = null;
                    bottomImage = null;
                }
                needsLayout = false;
            }

            // Clearing the strip erases the previous status text and dots before they are redrawn.
            g.setColor(0x7FB0D9);
            g.fillRect(0, barY, screenWidth, barHeight);

            // state and cancelFlag are read once, so a concurrent setState cannot mix two states in
            // one frame.
            int currentState = state;
            byte flag = cancelFlag;
            String prefix = "";
            if (this.mode == 0) {
                // Only mode 0 adds a prefix to the status, choosing it by canCancel.
                prefix = (canCancel ? WebClient.messages[0] : WebClient.messages[10]);
            }

            String status;
            // A cancel request overrides every state message.
            if (flag == -1) {
                status = WebClient.messages[7];
            } else {
                switch (currentState) {
                    case 1:
                        status = prefix + WebClient.messages[1];
                        break;
                    case 2:
                        status = prefix + WebClient.messages[2];
                        break;
                    case 3:
                        status = prefix + WebClient.messages[3];
                        break;
                    case 50:
                        status = prefix + WebClient.messages[4];
                        break;
                    case 51:
                        status = prefix + WebClient.messages[5];
                        break;
                    case 99:
                        status = prefix + (this.mode == 1 ? WebClient.messages[11] : WebClient.messages[6]);
                        break;
                    case 20: case 21: case 22: case 23:
                        // States 20 to 23 show a bracketed number from 1 to 4; for example, state
                        // 22 shows 3.
                        status = prefix + WebClient.messages[8] + "["
                                 + WebClient.messages[13]
                                 + (currentState - 19)
                                 + WebClient.messages[14] + "]";
                        break;
                    default:
                        status = prefix;
                }
            }

            g.setFont(font);
            g.setColor(0x405562);
            int labelX = (screenWidth - font.stringWidth(status)) >> 1;
            g.drawString(status, labelX, barY);

            if (frameImages == null) {
                frameImages = new Image[2];
                frameImages[0] = Util.loadImage("31");
                frameImages[1] = Util.loadImage("32");
            }

            int dots = 5;
            // Five dots 15 px apart are centred on a 70 px span. The frame index picks the dot
            // drawn with the second image, so the highlight moves one dot per paint.
            int dotStartX = (screenWidth - 70) >> 1;
            for (int i = 0; i < dots; i++) {
                if (i == frame) {
                    g.drawImage(frameImages[1], dotStartX + i * 15, progressY, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(frameImages[0], dotStartX + i * 15, progressY, Graphics.LEFT | Graphics.TOP);
                }
            }
            frame = (frame + 1) % 5;
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Synchronized, so concurrent callers set the state one at a time; serviceRepaints is called
     * so the new message is flushed before returning.
     */
    public final synchronized void setState(int newState) {
        state = newState;
        markDirty();
        serviceRepaints();
    }

    public final void run() {
        long sleepMs = (mode == 2) ? 1000L : 300L;
        try {
            do {
                Thread.sleep(sleepMs);
                // State 99 gets one last repaint and a final pause, 1000 ms in mode 1, so the
                // finished message stays visible before the switch.
                if (state == 99) {
                    markDirty();
                    if (mode == 1) {
                        sleepMs = 1000L;
                    }
                    Thread.sleep(sleepMs);
                    // The screen is switched only if this canvas is still current, so a screen
                    // shown in the meantime is left alone.
                    if (equals(display.getCurrent())) {
                        display.setCurrent(WebClient.tabGroup);
                    }
                    return;
                }
                markDirty();
            } while (true);
        } catch (Throwable t) {
            // On any failure, including interruption, the tab group is shown at once if it exists,
            // otherwise after a 10 s wait.
            try {
                if (WebClient.tabGroup != null) {
                    display.setCurrent(WebClient.tabGroup);
                    return;
                }
                Thread.sleep(10000L);
                display.setCurrent(WebClient.tabGroup);
            } catch (Exception e) {
            }
        } finally {
            // Runs on every exit: it flags the client, drops the images, font and command, and
            // clears the loader's pending reference.
            client.stopped = true;
            clearImages();
            WebClient.loader.pending = null;
        }
    }

    /**
     * mode 为 2 时的界面：图片、说明文字和百分比进度条。
     */
    private void paintPageLoading(Painter g) {
        if (screenWidth != getWidth() ||
            screenHeight != getHeight() ||
            needsLayout ||
            !notSonyEricsson) {
            if (topImage == null) {
                topImage = screenHeight >= 200 ? Util.loadImage("30") : Util.loadImage("29");
            }
            g.setColor(0x7FB0D9);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Centres the image plus four text lines vertically; the shift applies to the whole
            // difference. With a 320 px screen, a 100 px image and 16 px lines: (320 - 164) >> 1 =
            // 78, and progressY becomes 178 after the image height is added.
            progressY = screenHeight - (topImage.getHeight() + (lineHeight << 2)) >> 1;
            g.drawImage(topImage, (screenWidth - topImage.getWidth()) >> 1, progressY, Graphics.LEFT | Graphics.TOP);
            progressY += topImage.getHeight();
            if (notSonyEricsson) {
                topImage = null;
            }
        }

        int barWidth = screenWidth - 40;
        char[][] lines = Util.wrapText(WebClient.messages[12], barWidth, font);
        // Centres the text and bar in the space below the image, 10 px higher. With two lines in
        // that example: 178 + ((320 - 178 - 80) >> 1) - 10 = 199.
        int textY = progressY + (screenHeight - progressY - lineHeight * (lines.length + 3) >> 1) - 10;

        g.setFont(font);
        g.setColor(0x405562);
        for (int i = 0; i < lines.length; i++) {
            // textY is advanced before each line is drawn, so the lines land at 215 and 231 in the
            // example, and textY ends on the last line.
            g.drawChars(lines[i], 0, lines[i].length, (screenWidth - font.charsWidth(lines[i], 0, lines[i].length)) >> 1, textY += lineHeight);
        }

        g.setColor(0x878787);
        // The bar goes one and a half lines below the last text line, at 231 + 24 = 255 in the
        // example. It is never placed lower than 2 px above the last line slot.
        int y = textY + (lineHeight + (lineHeight >> 1));
        if (y >= screenHeight - lineHeight) {
            y = screenHeight - lineHeight - 2;
        }
        g.drawRect(20, y, barWidth, lineHeight - 2);

        // From 60 up, each paint adds 1, capped at 99; only addProgress can reach 100.
        if (progress != 100 && progress >= 60) {
            progress = Math.min(++progress, 99);
        }

        g.setColor(0xE1760B);
        // The fill width is proportional to progress, minus 3 px; a 200 px bar at 50 % fills 97
        // px.
        g.fillRect(22, y + 2, barWidth * progress / 100 - 3, lineHeight - 5);

        g.setColor(0x878787);
        String percent = new StringBuffer().append(progress).append("%").toString();
        int percentW = font.stringWidth(percent);
        // The percentage is drawn right-aligned, 3 px inside the bar's right end.
        g.drawText(percent, screenWidth - percentW - 23, y, percentW, lineHeight, 2, 2);
    }

    public final void addProgress(int percent) {
        // Increments are added while the sum stays below 60. After that, the argument is taken as
        // an absolute value, and only when it is not below the current progress. From 20, adding
        // 50 sets 50; from 40, adding 30 leaves 40; from 70, adding 100 sets 100.
        if (progress + percent < 60) {
            progress += percent;
        } else if (progress <= percent) {
            progress = percent;
        }
        repaint();
        serviceRepaints();
    }

    private boolean isCancelable() {
        if (!canCancel && mode != 1) {
            return false;
        }
        return true;
    }

    private void clearImages() {
        // Releases the drawing resources once run has finished.
        font = null;
        cancelCommand = null;
        frameImages = null;
        topImage = null;
        bottomImage = null;
    }
}
