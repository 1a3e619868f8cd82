/*
 * Shows camera frames from network stream clients on an AWT canvas and drives playback from one
 * worker thread that runs a command loop. Menu and mouse handlers post numeric command codes
 * through synchronized methods, and run() takes each code and handles live viewing, stepping,
 * seeking, AVI export, target switching and sequential cycling. Each handled frame is drawn into
 * an offscreen buffer guarded by imageLock, and the worker then waits until paint() reports
 * through the rendered flag that the frame is on screen. The command, pending flag, state and
 * pause fields share the object monitor, so every wait and notify pairs with these synchronized
 * helpers. Wire the owner, popup frame, anchor and control bar before startThread(); stopThread()
 * posts 19, after which run() releases every stream and clears its references.
 */
package com.ElnoNo.NetCAM;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuComponent;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayOutputStream;

/**
 * Serves as the drawing surface, as the listener for its own popup menus and mouse events, and as
 * the Runnable behind workerThread.
 */
public final class CameraController extends Canvas implements ActionListener, ItemListener, MouseListener, MouseMotionListener, Runnable {
    /**
     * True while command holds a code posted since the last takeCommand(). The constructor sets it
     * so that the initial action is taken as a fresh command, not as a repeat.
     */
    private boolean commandPending = false;
    /**
     * Last posted code. It keeps its value after being taken, so the loop re-runs it as a repeat
     * until something else is posted or a handler falls back to stop with setCommandIfIdle(1).
     */
    private int command = 1;
    /**
     * Code the worker is currently handling, written at the top of every loop pass.
     * toggleRealtime, copyparam and the mouse handlers read it; state 15 suppresses the context
     * menu.
     */
    private int state = 1;
    private boolean paused = false;
    private int cameraId = -1;
    /**
     * True while the sequential cycle (codes 15 and 16) runs. Menu events then go to the delay
     * menu. The run loop clears it when it leaves those codes.
     */
    protected boolean switching = false;
    /**
     * Position in streams used by advanceStream(). It is reset to -1 when a cycle starts so that
     * the first advance lands on index 0.
     */
    private int streamIndex = -1;
    /**
     * Wall time in ms when the current stream in the cycle first showed a frame; 0 means the dwell
     * timer has not started.
     */
    private long pauseStart = 0;
    /**
     * Dwell time per stream in the sequential cycle, in ms. The delay dialog enters it in seconds
     * and multiplies by 1000.
     */
    protected long sequentialDelay = 0;
    protected NetCamClient currentStream = null;
    /**
     * Client built from the constructor's config, with channel -1. When the loop leaves sequential
     * mode it is swapped into the streams slot of the stream being watched.
     */
    private NetCamClient liveStream = null;
    /**
     * One client per sourceList entry, created with its list index as the channel, so streams[i]
     * corresponds to sourceList.get(i).
     */
    protected NetCamClient[] streams = null;
    /**
     * Holds the copy opened by the configuration action. Motion-block settings and mask requests
     * go through it, and run() releases it on shutdown.
     */
    protected NetCamClient sequentialStream = null;
    /**
     * Time in ms of the last refreshView(). Cases 2, 3 and 4 subtract it from the current time to
     * throttle repeated frames.
     */
    private long lastUpdateTime = 0;
    /**
     * Minimum ms between repeated live frames when the stream is not streaming; 0 disables the
     * throttle.
     */
    protected long maxWait = 0;
    /**
     * Minimum ms between repeated play-forward or play-backward frames; 0 disables the throttle.
     */
    protected long skipDelay = 0;
    /**
     * Number of frame indices each play or step command moves; also the amount subtracted before
     * the clamp to 1 in backward moves.
     */
    protected long frameStep = 1;
    /**
     * Time-skip step in timestamp units. Timestamps are in microseconds (ms times 1000, see case
     * 10), so 60 * 1000 * 1000 is one minute.
     */
    protected long timeStep = 60 * 1000 * 1000;
    /**
     * Frame index that command 5 jumps to.
     */
    protected long seekTime = 0;
    /**
     * Target time in microseconds for commands 10, 11 and 12; 0 means unset and makes those cases
     * start from the current wall time.
     */
    protected long seekTimestamp = 0;
    /**
     * When true, time skips step from and update seekTimestamp; when false they step from the
     * shown frame's timestamp and leave seekTimestamp untouched.
     */
    protected boolean realtimeMode = true;
    /**
     * Config that command 14 installs on the current stream. It is set by selectStream, by the
     * reconnection dialog, or by another controller's double-click.
     */
    private CameraConfig pendingTarget = null;
    protected ObjectList sourceList = null;
    /**
     * Guards frameImage so that renderImage() and paint() never use the buffer at the same time.
     */
    private Object imageLock = new Object();
    private OffscreenBuffer frameImage = null;
    /**
     * Interpolation type passed to the buffer: 0, 1 and 2 come from the point, bilinear and
     * bicubic menu items. It starts at 2.
     */
    private int interpolationMode = 2;
    /**
     * When true, only the region selectionStart..selectionEnd of the source frame (in frame
     * pixels) is scaled into the canvas; otherwise the whole frame is drawn.
     */
    private boolean hasSelection = false;
    private Point selectionStart = new Point(0, 0);
    private Point selectionEnd = new Point(0, 0);
    /**
     * When true, a drag or click picks motion-mask blocks instead of zooming into a region.
     */
    protected boolean sequential = false;
    /**
     * True after a block pick. paint() then draws the selStart..selEnd rectangle in the mask
     * color; zoomStart and zoomEnd hold the picked rectangle in frame pixels.
     */
    protected boolean zoomed = false;
    protected Point zoomStart = new Point(0, 0);
    protected Point zoomEnd = new Point(0, 0);
    /**
     * Leading character of the expression built by applyMask().
     */
    protected char maskChannel = 'e';
    /**
     * Drag state in canvas pixels: dragStart..dragEnd hold the raw points and selStart..selEnd the
     * normalized rectangle that paint() outlines.
     */
    private boolean dragging = false;
    private Point dragStart = new Point(0, 0);
    private Point dragEnd = new Point(0, 0);
    private Point selStart = new Point(0, 0);
    private Point selEnd = new Point(0, 0);
    /**
     * Set by the configuration action. Menu and item events are then routed to CameraSettings, and
     * the cursor changes.
     */
    protected boolean configMode = false;
    private PopupMenu configPopup = null;
    private PopupMenu mainPopup = null;
    private PopupMenu sequentialPopup = null;
    /**
     * Frame indices chosen from the menu for AVI export. A value of 0 shows the plain menu label,
     * and save stays disabled until both are nonzero and start is not after end.
     */
    private long avStartFrame = 0;
    private long avEndFrame = 0;
    protected String outputDirectory = null;
    protected String outputName = null;
    private double avFps = 30.0;
    /**
     * JPEG quality used when formats 1 and 3 are re-encoded for the AVI, limited to 0..100 by its
     * dialog.
     */
    private int jpegQuality = 75;
    /**
     * Byte limit passed to every frame fetch. The "inf" menu entry maps to 0, and the red corner
     * marker is drawn only when it is nonzero.
     */
    protected int transferSize = 0;
    private Polygon markerShape = null;
    private CameraPanel parentHandler = null;
    protected DetachedFrame popupFrame = null;
    private VideoPanel anchor = null;
    private ControlBarPanel controls = null;
    /**
     * Image observer that renderImage() waits on when drawImage() reports the image incomplete, so
     * the buffer is whole before repaint.
     */
    private FrameSignal syncObserver = new FrameSignal();
    /**
     * Handshake flag: beginRender() clears it and waits, and paint() sets it.
     */
    private boolean rendered = false;
    private Thread workerThread = null;
    /**
     * True only inside setViewSize(), while the canvas and its ancestors are resized and
     * validated.
     */
    protected boolean resizing = false;

    /**
     * Drops the request while the command field holds 19, 14 or 15. A stop can then never be
     * overridden, and a target switch or cycle start is not lost before the worker chains it to 2
     * or 16. notify() runs in every case, waking the worker out of any wait on this monitor.
     */
    public final synchronized void postCommand(int cmd)
    {
        if ((command != 19) && (command != 14) && (command != 15)) {
            commandPending = true;
            command = cmd;
        }
        notify();
    }

    /**
     * Worker-side variant that only refuses once 19 is set. It lets the loop chain 14 to 2, 15 to
     * 16 and an unknown code to 1, which postCommand would block while the field still holds 14 or
     * 15.
     */
    private synchronized void requestCommand(int cmd)
    {
        if (command != 19) {
            commandPending = true;
            command = cmd;
        }
        notify();
    }

    // a negative result means no new command was posted since the last call
    private synchronized int takeCommand()
    {
        int result = commandPending ? command : -command;
        commandPending = false;
        return result;
    }

    /**
     * One-shot commands call this to fall back to a code once they finish, without overriding
     * anything the user posted meanwhile. commandPending stays false, so the next take returns the
     * code negated, as a repeat.
     */
    private synchronized void setCommandIfIdle(int cmd)
    {
        if (!commandPending) {
            command = cmd;
        }
        notify();
    }

    /**
     * Parks the worker in states 1 and 18. Posting the same code again changes nothing, so only a
     * different code releases it.
     */
    private synchronized void waitWhileCommand(int cmd)
    {
        try {
            while (command == cmd) {
                wait();
            }
        } catch (InterruptedException e) {}
    }

    /**
     * notify() lets waiters re-check conditions that depend on the state, such as the worker's own
     * waits.
     */
    private synchronized void setState(int value)
    {
        state = value;
        notify();
    }

    private synchronized int getState()
    {
        return state;
    }

    /**
     * Takes effect when the loop reaches waitWhilePaused() on its next pass; the command in
     * progress runs to completion first.
     */
    public final synchronized void pause()
    {
        paused = true;
        notify();
    }

    private synchronized void resume()
    {
        paused = false;
        notify();
    }

    /**
     * The worker parks here between commands while pause() is in effect. startThread() on an
     * existing thread calls resume() to release it; a posted stop (19) releases it too.
     */
    private synchronized void waitWhilePaused()
    {
        try {
            while (paused && (command != 19)) {
                wait();
            }
        } catch (InterruptedException e) {}
    }

    /**
     * Chooses the code from the worker's current state. While the worker is in 18 it posts 2; in
     * any other state it posts 18.
     */
    private synchronized void toggleRealtime()
    {
        if (command != 19) {
            commandPending = true;
            command = state == 18 ? 2 : 18;
        }
        notify();
    }

    public final void setParentHandler(CameraPanel owner)
    {
        parentHandler = owner;
    }

    public final void setPopupFrame(DetachedFrame window)
    {
        popupFrame = window;
    }

    public final void setAnchor(VideoPanel panel)
    {
        anchor = panel;
    }

    public final void setControls(ControlBarPanel controls)
    {
        this.controls = controls;
    }

    /**
     * A timed wait on the shared monitor, so any notify (for example a newly posted command) ends
     * a throttle delay early.
     */
    private synchronized void waitFor(long delayMs)
    {
        try {
            wait(delayMs);
        } catch (InterruptedException e) {}
    }

    /**
     * Updates the popup title, waits for a repaint of the new stream, and highlights streamIndex
     * in the extra bar. The parameter comes from indexOfStream() and is -1 when the config matches
     * no entry.
     */
    private void refreshFrame(int streamIndex)
    {
        Frame window;
        if ((window = popupFrame) != null) {
            window.setTitle(UiFactory.titleOf(this));
        }

        if (controls != null) {
            beginRender();
            repaintView();
            if (controls.topBar != null) {
                controls.topBar.clearActiveButton();
            }
            int streamChannel = streamIndex;
            if (controls != null && this.controls.extraBar != null) {
                this.controls.extraBar.selectAndRepaint(streamChannel);
            }
            repaintPanel();
        }
    }

    private void advanceStream()
    {
        // The index wraps around: with three streams, index 2 advances to 0. An empty streams
        // array would make the modulo divide by zero.
        streamIndex = (streamIndex + 1) % streams.length;
        currentStream = streams[streamIndex];
        // The extra bar is told the stream's channel, which equals its position in streams because
        // the constructor passes the list index.
        int streamChannel = currentStream.channel;
        Frame window;
        if ((window = popupFrame) != null) {
            window.setTitle(UiFactory.titleOf(this));
        }

        if (this.controls != null) {
            this.beginRender();
            this.repaintView();
            if (this.controls.extraBar != null) {
                this.controls.extraBar.selectAndRepaint(streamChannel);
            }
            this.repaintPanel();
        }
    }

    /**
     * Returns the first index whose config matches target by sameTarget(), or -1 when nothing
     * matches or there are no streams.
     */
    private synchronized int indexOfStream(CameraConfig target)
    {
        if (streams != null) {
            for (int i = 0; i < streams.length; i++) {
                if (streams[i].config.sameTarget(target)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The index is checked against sourceList's size, and streams was built with that same size.
     * The switch happens only if postCommand accepts 14.
     */
    public final void selectStream(int streamIndex)
    {
        if ((sourceList == null) || (streamIndex < 0) || (streamIndex >= sourceList.size())) {
            return;
        }
        pendingTarget = streams[streamIndex].config;
        postCommand(14);
    }

    /**
     * Posting 17 makes the worker refetch the shown frame with the new limit and then resume what
     * it was doing.
     */
    protected final void setTransferSize(int bytes)
    {
        transferSize = bytes;
        repaintView();
        postCommand(17);
    }

    /**
     * Does nothing when there is no stream, the size is empty, or the current frame has no image
     * yet.
     */
    private void renderImage(Dimension size, int interpolationType)
    {
        if ((currentStream == null) || (size.width <= 0) || (size.height <= 0)) {
            return;
        }
        Image frame = currentStream.getCurrentFrame().image;
        if (frame == null) {
            return;
        }
        synchronized (imageLock) {
            // An existing buffer is asked for one matching the size and interpolation. The first
            // buffer is interpolating when Java 2D is available and plain otherwise.
            frameImage = frameImage != null ? frameImage.getBuffer(size, interpolationType) : (UiFactory.java2D ? new InterpolatedBuffer(this, size, interpolationType) : new OffscreenBuffer(this, size));
            if (frameImage.graphics == null) {
                return;
            }
            // The observer is reset before each draw so that await() waits for this draw, not an
            // earlier one.
            syncObserver.reset();
            if (hasSelection) {
                // With a selection, the source rectangle selectionStart..selectionEnd is scaled
                // onto the whole canvas. For example, a 160x120 region is stretched to a 320x240
                // canvas.
                if (!frameImage.graphics.drawImage(frame, 0, 0, size.width, size.height, selectionStart.x, selectionStart.y, selectionEnd.x, selectionEnd.y, syncObserver)) {
                    syncObserver.await();
                }
            } else if (!frameImage.graphics.drawImage(frame, 0, 0, size.width, size.height, syncObserver)) {
                syncObserver.await();
            }
        }
    }

    /**
     * Re-renders at the current size at once, so the new interpolation shows without waiting for
     * the next frame.
     */
    private void setInterpolation(int interpolationType)
    {
        interpolationMode = interpolationType;
        renderImage(getSize(), interpolationType);
        repaint();
    }

    private void renderToSize(Dimension size)
    {
        renderImage(size, interpolationMode);
    }

    /**
     * Called after seekTimestamp changes, so the top bar's time label shows the new target.
     */
    private void notifyDeviceChanged()
    {
        if ((controls != null) && (controls.topBar != null)) {
            controls.topBar.refreshTimeLabel();
        }
    }

    private void repaintView()
    {
        if ((controls != null) && (controls.middleBar != null)) {
            controls.middleBar.repaint();
        }
    }

    private void repaintPanel()
    {
        if ((controls != null) && (controls.bottomBar != null)) {
            controls.bottomBar.repaint();
        }
    }

    private synchronized void clearReady()
    {
        rendered = false;
    }

    private synchronized void waitReady()
    {
        try {
            while (!rendered) {
                wait();
            }
        } catch (InterruptedException e) {}
    }

    private synchronized void setReady()
    {
        rendered = true;
        notify();
    }

    /**
     * Clears the flag, asks AWT for a repaint, then blocks until paint() sets the flag again. The
     * worker therefore never fetches the next frame before the previous one is drawn.
     */
    private void beginRender()
    {
        clearReady();
        repaint();
        waitReady();
    }

    /**
     * Stamps lastUpdateTime only after the frame has been painted, so the throttles measure time
     * since the frame was actually shown.
     */
    private void refreshView()
    {
        renderToSize(getSize());
        repaintView();
        beginRender();
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * The frame is handed to the stream first because paint() and renderImage() read it back
     * through getCurrentFrame().
     */
    private void showFrame(CameraFrame frame)
    {
        currentStream.setFrameSink(frame);
        refreshView();
    }

    /**
     * Overrides AWT's default update(), which clears the background before painting, and paints
     * straight over the buffer instead.
     */
    public final void update(Graphics g)
    {
        paint(g);
    }

    public final void paint(Graphics g)
    {
        if (currentStream != null) {
            CameraFrame frame;
            // Mode -1 means the stream's logger draws its own output instead of an image.
            if ((frame = currentStream.getCurrentFrame()).mode != -1) {
                synchronized (imageLock) {
                    if ((frameImage != null) && (frameImage.image != null)) {
                        g.drawImage(frameImage.image, 0, 0, null);
                        // XOR mode draws the rubber band or mask rectangle so that it stands out
                        // against any image colors.
                        if (dragging) {
                            g.setXORMode(UiFactory.dragColor);
                            g.drawRect(selStart.x, selStart.y, selEnd.x - selStart.x, selEnd.y - selStart.y);
                        } else if (zoomed) {
                            g.setXORMode(UiFactory.maskColor);
                            g.drawRect(selStart.x, selStart.y, selEnd.x - selStart.x, selEnd.y - selStart.y);
                        }
                    } else {
                        Dimension size = getSize();
                        g.setColor(Color.black);
                        g.fillRect(0, 0, size.width, size.height);
                    }
                }
                // The red corner marker appears only for formats 1 and 3 in modes 4 or 5 and only
                // when transferSize is nonzero.
                if ((((frame.format == 1) || (frame.format == 3)) && ((frame.mode == 4) || (frame.mode == 5))) && (transferSize != 0)) {
                    g.setPaintMode();
                    g.setColor(Color.red);
                    g.fillPolygon(markerShape);
                }
            } else {
                Dimension size = getSize();
                currentStream.logger.render(g, size.width, size.height);
            }
        }
        // Runs on every call, even without a stream, so a worker blocked in beginRender() is
        // always released by the next paint.
        setReady();
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        // The buffer is rebuilt at the new size, and a shown mask rectangle is re-projected from
        // frame pixels to the new canvas scale.
        renderToSize(getSize());
        if (zoomed) {
            computeBlockBounds(selStart, selEnd, zoomStart, zoomEnd);
        }
    }

    public CameraController(int camId, int initialWidth, int initialHeight, CameraConfig streamCfg, ObjectList cameraList, int initialAction, int maxTransfer, long maxWaitTime, long cycleTime)
    {
        cameraId = camId;
        transferSize = maxTransfer;
        maxWait = maxWaitTime;
        sequentialDelay = cycleTime;
        sourceList = cameraList;
        // Marking the initial action as pending makes the first takeCommand() return it unsigned,
        // so repeat-only throttles don't apply to it.
        commandPending = true;
        command = initialAction;
        setSize(initialWidth, initialHeight);
        if (sourceList != null) {
            streams = new NetCamClient[sourceList.size()];
            for (int i = 0; i < sourceList.size(); i++) {
                // Each source gets its own client whose channel is its list index; the live client
                // below uses -1 to mean "not in streams".
                streams[i] = new NetCamClient(this, sourceList.get(i), i, false);
            }
        }
        liveStream = new NetCamClient(this, streamCfg, -1, false);
        currentStream = liveStream;
        PopupMenu popup;
        (popup = new PopupMenu("NetCAM")).add(UiFactory.createMenuItem("copyclip", "copiar imagem para o clipboard", this));
        popup.addSeparator();
        popup.add(UiFactory.createMenuItem("copystarttime", "copiar data inicial", this));
        popup.add(UiFactory.createMenuItem("pastestarttime", "colar data inicial", this));
        popup.addSeparator();
        popup.add(UiFactory.createMenuItem("copyendtime", "copiar data final", this));
        popup.add(UiFactory.createMenuItem("pasteendtime", "colar data final", this));
        popup.addSeparator();
        popup.add(UiFactory.createMenuItem("avifromindex", "iniciar AVI neste quadro", this));
        popup.add(UiFactory.createMenuItem("avitoindex", "terminar AVI neste quadro", this));
        popup.add(UiFactory.createMenuItem("avifps", "reproduzir AVI em ? quadros por segundo", this));
        popup.add(UiFactory.createMenuItem("avijpegquality", "fator de qualidade JPEG", this));
        popup.add(UiFactory.createMenuItem("saveavi", "gravar AVI", this));
        popup.addSeparator();
        popup.add(UiFactory.createMenuItem("configuration", "configuração", this));
        popup.addSeparator();
        popup.add(UiFactory.createMenuItem("reconnection", "reconectar", this));
        Menu statusMenu;
        (statusMenu = UiFactory.createMenu("state", "comandos", this)).add(UiFactory.createMenuItem("skiptimebackward", "retrocesso no tempo", this));
        statusMenu.add(UiFactory.createMenuItem("skipbackward", "retrocesso quadro a quadro", this));
        statusMenu.add(UiFactory.createMenuItem("playbackward", "retrocesso rápido", this));
        statusMenu.add(UiFactory.createMenuItem("stop", "parar", this));
        statusMenu.add(UiFactory.createMenuItem("realtime", "monitorar", this));
        statusMenu.add(UiFactory.createMenuItem("playforward", "avanço rápido", this));
        statusMenu.add(UiFactory.createMenuItem("skipforward", "avanço quadro a quadro", this));
        statusMenu.add(UiFactory.createMenuItem("skiptimeforward", "avanço no tempo", this));
        statusMenu.add(UiFactory.createMenuItem("disconnect", "desconectar", this));
        popup.add(statusMenu);
        Menu interpolationMenu;
        (interpolationMenu = UiFactory.createMenu("interpolation", "interpolação", this)).add(UiFactory.createMenuItem("intrp_point", "pontual", this));
        interpolationMenu.add(UiFactory.createMenuItem("intrp_bilinear", "bilinear", this));
        interpolationMenu.add(UiFactory.createMenuItem("intrp_bicubic", "bicúbica", this));
        popup.add(interpolationMenu);
        popup.addSeparator();
        popup.add(UiFactory.createMenuItem("sequential", "sequencial", this));
        popup.add(UiFactory.createMenuItem("sequentialdelay", "período sequencial", this));
        popup.addSeparator();
        Menu sizeMenu;
        (sizeMenu = UiFactory.createMenu("size", "tamanho", this)).add(UiFactory.createMenuItem("120 x 90", "120 x 90", this));
        sizeMenu.add(UiFactory.createMenuItem("128 x 96", "128 x 96", this));
        sizeMenu.add(UiFactory.createMenuItem("160 x 120", "160 x 120", this));
        sizeMenu.add(UiFactory.createMenuItem("240 x 180", "240 x 180", this));
        sizeMenu.add(UiFactory.createMenuItem("256 x 192", "256 x 192", this));
        sizeMenu.add(UiFactory.createMenuItem("320 x 240", "320 x 240", this));
        sizeMenu.add(UiFactory.createMenuItem("480 x 360", "480 x 360", this));
        sizeMenu.add(UiFactory.createMenuItem("512 x 384", "512 x 384", this));
        sizeMenu.add(UiFactory.createMenuItem("640 x 480", "640 x 480", this));
        sizeMenu.add(UiFactory.createMenuItem("720 x 540", "720 x 540", this));
        sizeMenu.add(UiFactory.createMenuItem("800 x 600", "800 x 600", this));
        sizeMenu.add(UiFactory.createMenuItem("960 x 720", "960 x 720", this));
        sizeMenu.add(UiFactory.createMenuItem("1024 x 768", "1024 x 768", this));
        sizeMenu.add(UiFactory.createMenuItem("1120 x 840", "1120 x 840", this));
        sizeMenu.add(UiFactory.createMenuItem("1152 x 864", "1152 x 864", this));
        sizeMenu.add(UiFactory.createMenuItem("1280 x 960", "1280 x 960", this));
        sizeMenu.add(UiFactory.createMenuItem("1440 x 1080", "1440 x 1080", this));
        sizeMenu.add(UiFactory.createMenuItem("1600 x 1200", "1600 x 1200", this));
        popup.add(sizeMenu);
        popup.addSeparator();
        Menu transferMenu;
        (transferMenu = UiFactory.createMenu("transfersize", "transferência", this)).add(UiFactory.createMenuItem("0", "inf", this));
        transferMenu.add(UiFactory.createMenuItem("256", "256 bytes", this));
        transferMenu.add(UiFactory.createMenuItem("512", "512 bytes", this));
        transferMenu.add(UiFactory.createMenuItem("768", "768 bytes", this));
        transferMenu.add(UiFactory.createMenuItem("1024", "1Kb", this));
        transferMenu.add(UiFactory.createMenuItem("1536", "1.5Kb", this));
        transferMenu.add(UiFactory.createMenuItem("2048", "2Kb", this));
        transferMenu.add(UiFactory.createMenuItem("2560", "2.5Kb", this));
        transferMenu.add(UiFactory.createMenuItem("3072", "3Kb", this));
        transferMenu.add(UiFactory.createMenuItem("4096", "4Kb", this));
        transferMenu.add(UiFactory.createMenuItem("5120", "5Kb", this));
        transferMenu.add(UiFactory.createMenuItem("6144", "6Kb", this));
        transferMenu.add(UiFactory.createMenuItem("7168", "7Kb", this));
        transferMenu.add(UiFactory.createMenuItem("8192", "8Kb", this));
        transferMenu.add(UiFactory.createMenuItem("10240", "10Kb", this));
        transferMenu.add(UiFactory.createMenuItem("12288", "12Kb", this));
        transferMenu.add(UiFactory.createMenuItem("16384", "16Kb", this));
        transferMenu.addSeparator();
        transferMenu.add(UiFactory.createMenuItem("custom", "custom", this));
        popup.add(transferMenu);
        popup.addSeparator();
        popup.add(UiFactory.createMenuItem("popup", "popup", this));
        popup.add(UiFactory.createMenuItem("deco", "mostrar/esconder bordas", this));
        popup.add(UiFactory.createMenuItem("copyparam", "copiar parâmetros", this));
        mainPopup = popup;
        add(popup);
        // Three popups exist, and showContextMenu() chooses among them: the settings menu in
        // configMode, the short sequential menu while switching, and the main menu otherwise.
        add(configPopup = CameraSettings.buildPopupMenu(this));
        PopupMenu seqPopup;
        (seqPopup = new PopupMenu("sequencial")).add(UiFactory.createMenuItem("realtime", "monitorar", this));
        seqPopup.add(UiFactory.createMenuItem("sequentialdelay", "período sequencial", this));
        sequentialPopup = seqPopup;
        add(seqPopup);
        // The marker shape has its vertices at (0,0), (0,10) and (10,0) in the top-left corner,
        // filled by paint().
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];
        xPoints[0] = 0;
        xPoints[1] = 0;
        xPoints[2] = 10;
        yPoints[0] = 0;
        yPoints[1] = 10;
        yPoints[2] = 0;
        this.markerShape = new Polygon(xPoints, yPoints, 4);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    public final void run()
    {
        // Frame with no image that command 18 installs, so the canvas shows nothing while
        // disconnected.
        CameraFrame emptyFrame = new CameraFrame(null, 0, 0, null);
        this.refreshFrame(this.indexOfStream(this.currentStream.config));
        int previousState = -1;
        int rawCommand;
        int commandCode;
        // Decodes the sign from takeCommand(): the absolute value selects the case and a negative
        // value marks a repeat. A 19, whether fresh or not, ends the loop and starts cleanup.
        while ((commandCode = (rawCommand = this.takeCommand()) < 0 ? -rawCommand : rawCommand) != 19) {
            boolean repeatCommand = rawCommand < 0;
            // Runs when the previous pass was in the sequential cycle and this one is not. The
            // streams not being shown are reset so that they stop fetching.
            if (((previousState == 15) || (previousState == 16)) && ((commandCode != 15) && (commandCode != 16))) {
                for (int j = 0; j < this.sourceList.size(); j++) {
                    if (j != this.currentStream.channel) {
                        this.streams[j].reset();
                    }

                }

                // If the watched stream came from streams, it becomes the live client and the old
                // live client takes its slot. For example, watching streams[2]: the old live
                // client is reset, given that stream's config and channel 2, and stored at
                // streams[2], while the watched client gets channel -1 and keeps showing.
                if (this.currentStream.channel != -1) {
                    this.liveStream.reset();
                    this.liveStream.config = this.currentStream.config;
                    this.liveStream.channel = this.currentStream.channel;
                    this.streams[this.currentStream.channel] = this.liveStream;
                    this.currentStream.channel = -1;
                    this.liveStream = this.currentStream;
                }

                this.switching = false;
            }

            // The state is published before the pause check, so readers see the code the worker is
            // about to run even while it is paused.
            this.setState(commandCode);
            this.waitWhilePaused();
            switch (commandCode) {
                case 1:
                    if ((this.controls != null) && (this.controls.topBar != null)) {
                        this.controls.topBar.activateStop();
                    }

                    // Stop disconnects only a stream that is currently streaming, shows the
                    // current frame, then parks until another code arrives.
                    if (this.currentStream.isStreaming()) {
                        this.currentStream.disconnect();
                    }

                    this.refreshView();
                    this.waitWhileCommand(1);
                    break;
                case 2: {
                    if ((this.controls != null) && (this.controls.topBar != null)) {
                        this.controls.topBar.activateRealtime();
                    }

                    CameraFrame latestFrame;
                    if ((latestFrame = this.currentStream.getLatestFrame(this.transferSize)) != null) {
                        // The throttle applies only when the stream is not streaming, maxWait is
                        // set, and this pass repeats the previous code. For example, with maxWait
                        // 1000 and the last frame shown 300 ms ago, the worker waits 700 ms.
                        if (((!this.currentStream.isStreaming()) && (this.maxWait != 0)) && ((commandCode == previousState) && (repeatCommand))) {
                            long waitTime;
                            if ((waitTime = this.maxWait - (System.currentTimeMillis() - this.lastUpdateTime)) > 0) {
                                this.waitFor(waitTime);
                            }
                        }

                        this.showFrame(latestFrame);
                    } else if (this.currentStream.getStatus() != 4) {
                        if (this.currentStream.config.isDirect()) {
                            this.setCommandIfIdle(1);
                        } else if ((this.currentStream.getStatus() & 0xe2) != 0) {
                            this.setCommandIfIdle(1);
                        }
                    }
                    break;
                }
                case 3: {
                    if ((this.controls != null) && (this.controls.topBar != null)) {
                        this.controls.topBar.activatePlayForward();
                    }

                    CameraFrame current;
                    CameraFrame next;
                    // Index 0 with timestamp 0 means nothing is shown yet, so play starts at the
                    // first frame. Index 0 with a timestamp means the frame is known only by time,
                    // so the next one is searched after it.
                    if (((current = this.currentStream.getCurrentFrame()).frameIndex == 0) && (current.timestamp == 0)) {
                        next = this.currentStream.getFirstFrame(this.transferSize);
                    } else if (current.frameIndex == 0) {
                        next = this.currentStream.getFrameByTime(current.timestamp + 1, 1, this.transferSize);
                    } else {
                        long currentIndex = current.frameIndex;
                        // A result whose index does not exceed the current one counts as the end
                        // of the recording. For example, at index 100 asking for 101 and getting
                        // 100 back stops playback.
                        if (((next = this.currentStream.getFrameAt(currentIndex + this.frameStep, -1, this.transferSize)) != null) && (next.frameIndex <= currentIndex)) {
                            next = null;
                        }
                    }

                    if (next != null) {
                        long waitTime;
                        // Paces repeated frames to skipDelay. A fresh play command shows its first
                        // frame without waiting.
                        if ((((this.skipDelay != 0) && (commandCode == previousState)) && (repeatCommand)) && ((waitTime = this.skipDelay - (System.currentTimeMillis() - this.lastUpdateTime)) > 0)) {
                            this.waitFor(waitTime);
                        }

                        this.showFrame(next);
                    } else {
                        this.setCommandIfIdle(1);
                    }
                    break;
                }
                case 4: {
                    if ((this.controls != null) && (this.controls.topBar != null)) {
                        this.controls.topBar.activatePlayBackward();
                    }

                    CameraFrame current;
                    CameraFrame next;
                    if (((current = this.currentStream.getCurrentFrame()).frameIndex == 0) && (current.timestamp == 0)) {
                        next = this.currentStream.getLastFrame(this.transferSize);
                    } else if (current.frameIndex == 0) {
                        next = this.currentStream.getFrameByTime(current.timestamp - 1, -1, this.transferSize);
                    } else {
                        long currentIndex = current.frameIndex;
                        long newHexCode;
                        // The target index is clamped to 1. For example, at index 3 with frameStep
                        // 5 the request goes to index 1; a result at or past the current index
                        // ends playback.
                        if ((newHexCode = currentIndex - this.frameStep) < 1) {
                            newHexCode = 1;
                        }
                        if (((next = this.currentStream.getFrameAt(newHexCode, -1, this.transferSize)) != null) && (next.frameIndex >= currentIndex)) {
                            next = null;
                        }
                    }

                    if (next != null) {
                        long waitTime;
                        if ((((this.skipDelay != 0) && (commandCode == previousState)) && (repeatCommand)) && ((waitTime = this.skipDelay - (System.currentTimeMillis() - this.lastUpdateTime)) > 0)) {
                            this.waitFor(waitTime);
                        }

                        this.showFrame(next);
                    } else {
                        this.setCommandIfIdle(1);
                    }
                    break;
                }
                case 5: {
                    CameraFrame firstFrame;
                    // Commands 5, 6 and 7 are one-shot jumps (to seekTime, the first frame, the
                    // last frame) that fall back to stop afterwards.
                    if ((firstFrame = this.currentStream.getFrameAt(this.seekTime, -1, this.transferSize)) != null) {
                        this.showFrame(firstFrame);
                    }

                    this.setCommandIfIdle(1);
                    break;
                }
                case 6: {
                    CameraFrame m;
                    if ((m = this.currentStream.getFirstFrame(this.transferSize)) != null) {
                        this.showFrame(m);
                    }

                    this.setCommandIfIdle(1);
                    break;
                }
                case 7: {
                    CameraFrame lastFrame;
                    if ((lastFrame = this.currentStream.getLastFrame(this.transferSize)) != null) {
                        this.showFrame(lastFrame);
                    }

                    this.setCommandIfIdle(1);
                    break;
                }
                case 8: {
                    if ((this.controls != null) && (this.controls.topBar != null)) {
                        this.controls.topBar.activateSkipFrameForward();
                    }

                    CameraFrame n;
                    // Single step forward: the same start cases as play, but the result is shown
                    // without the no-advance check, then the worker returns to stop.
                    if (((n = this.currentStream.getCurrentFrame()).frameIndex == 0) && (n.timestamp == 0)) {
                        n = this.currentStream.getFirstFrame(this.transferSize);
                    } else if (n.frameIndex == 0) {
                        n = this.currentStream.getFrameByTime(n.timestamp + 1, 1, this.transferSize);
                    } else {
                        long newHexCode = n.frameIndex + this.frameStep;
                        n = this.currentStream.getFrameAt(newHexCode, 1, this.transferSize);
                    }
                    if (n != null) {
                        this.showFrame(n);
                    }

                    this.setCommandIfIdle(1);
                    break;
                }
                case 9: {
                    if ((this.controls != null) && (this.controls.topBar != null)) {
                        this.controls.topBar.activateSkipFrameBackward();
                    }

                    CameraFrame n;
                    long newHexCode;
                    // Single step backward, mirroring case 9's forward step. The index is clamped
                    // to 1 and the fetch searches in direction -1.
                    if (((n = this.currentStream.getCurrentFrame()).frameIndex == 0) && (n.timestamp == 0)) {
                        n = this.currentStream.getLastFrame(this.transferSize);
                    } else if (n.frameIndex == 0) {
                        n = this.currentStream.getFrameByTime(n.timestamp - 1, -1, this.transferSize);
                    } else {
                        if ((newHexCode = n.frameIndex - this.frameStep) < 1) {
                            newHexCode = 1;
                        }
                        n = this.currentStream.getFrameAt(newHexCode, -1, this.transferSize);
                    }
                    if (n != null) {
                        this.showFrame(n);
                    }

                    this.setCommandIfIdle(1);
                    break;
                }
                case 10: {
                    long timeTarget;
                    // A zero seekTimestamp means unset. It starts at the current wall time in
                    // microseconds (ms times 1000), which matches the unit of timestamp.
                    if ((timeTarget = this.seekTimestamp) == 0) {
                        timeTarget = this.seekTimestamp = System.currentTimeMillis() * 1000;
                        this.notifyDeviceChanged();
                    }
                    CameraFrame target;
                    if ((target = this.currentStream.getFrameByTime(timeTarget, -1, this.transferSize)) != null) {
                        this.showFrame(target);
                    }
                    this.setCommandIfIdle(1);
                    break;
                }
                case 11: {
                    if ((this.controls != null) && (this.controls.topBar != null)) {
                        this.controls.topBar.activateSkipTimeForward();
                    }
                    long currentTime;
                    // In realtime mode the step starts from seekTimestamp, which the case
                    // initialises if unset. Otherwise it starts from the shown frame's time, or
                    // from now when that is 0.
                    if (this.realtimeMode) {
                        if ((currentTime = this.seekTimestamp) == 0) {
                            currentTime = this.seekTimestamp = System.currentTimeMillis() * 1000;
                            this.notifyDeviceChanged();
                        }
                    } else if ((currentTime = this.currentStream.getCurrentFrame().timestamp) == 0) {
                        currentTime = System.currentTimeMillis() * 1000;
                    }
                    // For example, with seekTimestamp T in realtime mode the target becomes T +
                    // 60,000,000, one minute later, and that value is also stored back for the
                    // next skip.
                    currentTime += this.timeStep;
                    if (this.realtimeMode) {
                        this.seekTimestamp = currentTime;
                        this.notifyDeviceChanged();
                    }
                    CameraFrame target;
                    if ((target = this.currentStream.getFrameByTime(currentTime, -1, this.transferSize)) != null) {
                        this.showFrame(target);
                    }
                    this.setCommandIfIdle(1);
                    break;
                }
                case 12: {
                    if ((this.controls != null) && (this.controls.topBar != null)) {
                        this.controls.topBar.activateSkipTimeBackward();
                    }
                    long currentTime;
                    if (this.realtimeMode) {
                        if ((currentTime = this.seekTimestamp) == 0) {
                            currentTime = this.seekTimestamp = System.currentTimeMillis() * 1000;
                            this.notifyDeviceChanged();
                        }
                    } else if ((currentTime = this.currentStream.getCurrentFrame().timestamp) == 0) {
                        currentTime = System.currentTimeMillis() * 1000;
                    }
                    // Going back is floored at 0, so skipping a minute back from 30 seconds after
                    // the epoch targets timestamp 0.
                    if ((currentTime -= this.timeStep) < 0) {
                        currentTime = 0;
                    }
                    if (this.realtimeMode) {
                        this.seekTimestamp = currentTime;
                        this.notifyDeviceChanged();
                    }
                    CameraFrame target;
                    if ((target = this.currentStream.getFrameByTime(currentTime, -1, this.transferSize)) != null) {
                        this.showFrame(target);
                    }
                    this.setCommandIfIdle(1);
                    break;
                }
                case 13: {
                    if ((this.controls != null) && (this.controls.topBar != null)) {
                        this.controls.topBar.clearActiveButton();
                    }
                    AviWriter aviWriter;
                    // Export runs only when start is not after end and the writer opens. Frame
                    // size comes from the current stream's resolution.
                    if ((this.avStartFrame <= this.avEndFrame) && ((aviWriter = new AviWriter(this.outputDirectory, this.outputName, this.currentStream.resolution.width, this.currentStream.resolution.height, this.avFps)).isOpen())) {
                        long frameIndex = this.avStartFrame;
                        // Posting any command ends the export early; the writer is still finished
                        // below.
                        while ((frameIndex <= this.avEndFrame) && (!this.commandPending)) {
                            CameraFrame frameImg;
                            // If no frame is found at or after this index, the search moves one
                            // index on and tries again.
                            if ((frameImg = this.currentStream.getFrameAt(frameIndex, 1, this.transferSize)) == null) {
                                frameIndex += 1;
                            } else {
                                this.showFrame(frameImg);
                                ByteArrayOutputStream buffer;
                                byte[] data;
                                int dataLength;
                                // Formats 1 and 3 are re-encoded to JPEG at jpegQuality; any other
                                // format is written with its stored bytes.
                                if (frameImg.format == 1) {
                                    buffer = frameImg.ezkDecoder.toJpeg(this.jpegQuality);
                                    data = buffer.toByteArray();
                                    dataLength = buffer.size();
                                } else if (frameImg.format == 3) {
                                    buffer = frameImg.ezbtDecoder.toJpeg(this.jpegQuality);
                                    data = buffer.toByteArray();
                                    dataLength = buffer.size();
                                } else {
                                    data = frameImg.data;
                                    dataLength = frameImg.dataLength;
                                }
                                if (!aviWriter.addFrame(data, dataLength)) {
                                    break;
                                }
                                // The search may return a later frame, so the next index follows
                                // the frame actually written. For example, asking for 10 and
                                // receiving 14 continues at 15; time-only frames (index 0) advance
                                // by one.
                                if (frameImg.frameIndex == 0) {
                                    frameIndex += 1;
                                } else {
                                    frameIndex = frameImg.frameIndex + 1;
                                }
                            }
                        }

                        aviWriter.finish();
                    }

                    this.setCommandIfIdle(1);
                    break;
                }
                case 14:
                    // Resets the client, installs the new config, refreshes the view, then chains
                    // to live view. requestCommand is needed here because postCommand ignores
                    // posts while the field still holds 14.
                    this.currentStream.reset();
                    this.currentStream.config = this.pendingTarget;
                    this.refreshFrame(this.indexOfStream(this.pendingTarget));
                    this.requestCommand(2);
                    break;
                case 15:
                    if ((this.controls != null) && (this.controls.topBar != null)) {
                        this.controls.topBar.activateRealtime();
                    }

                    this.currentStream.disconnect();
                    this.switching = true;
                    // Starting at -1 makes advanceStream() show streams[0] first, and pauseStart 0
                    // restarts the dwell timer.
                    this.streamIndex = -1;
                    this.pauseStart = 0;
                    this.advanceStream();
                    this.requestCommand(16);
                    break;
                case 16: {
                    if ((this.controls != null) && (this.controls.topBar != null)) {
                        this.controls.topBar.activateRealtime();
                    }

                    // The cycle moves on once the dwell time has passed. For example, with a 5000
                    // ms delay, a stream whose first frame arrived at time t is left on the first
                    // pass after t + 5000.
                    if ((this.pauseStart != 0) && (System.currentTimeMillis() - this.pauseStart > this.sequentialDelay)) {
                        this.pauseStart = 0;
                        this.advanceStream();
                    }
                    CameraFrame latestFrame;
                    if ((latestFrame = this.currentStream.getLatestFrame(this.transferSize)) != null) {
                        this.showFrame(latestFrame);
                        if (this.pauseStart == 0) {
                            this.pauseStart = System.currentTimeMillis();
                        }
                    } else {
                        this.pauseStart = 0;
                        this.advanceStream();
                    }
                    break;
                }
                case 17: {
                    CameraFrame latestFrame = this.currentStream.getCurrentFrame();
                    // Refetches only for direct configs whose shown frame is in mode 4 or 5,
                    // keeping the same index or time so that the frame reloads under the new
                    // transferSize.
                    if (!(!this.currentStream.config.isDirect()) && ((latestFrame.mode == 4) || (latestFrame.mode == 5))) {
                        CameraFrame frameForTransfer;
                        if ((latestFrame.frameIndex == 0) && (latestFrame.timestamp == 0)) {
                            frameForTransfer = this.currentStream.getLastFrame(this.transferSize);
                        } else if (latestFrame.frameIndex == 0) {
                            frameForTransfer = this.currentStream.getFrameByTime(latestFrame.timestamp, -1, this.transferSize);
                        } else {
                            frameForTransfer = this.currentStream.getFrameAt(latestFrame.frameIndex, -1, this.transferSize);
                        }
                        if (frameForTransfer != null) {
                            this.showFrame(frameForTransfer);
                        }
                    }

                    // Hands control back to the code that was running before the refetch, as a
                    // repeat, unless the user posted something meanwhile.
                    this.setCommandIfIdle(previousState);
                    break;
                }
                case 18:
                    if ((this.controls != null) && (this.controls.topBar != null)) {
                        this.controls.topBar.clearActiveButton();
                    }
                    // Disconnects and blanks the canvas, then parks until another code arrives.
                    // After that the stream's normal frame sink is restored.
                    this.currentStream.disconnect();
                    this.currentStream.setFrameSink(emptyFrame);
                    this.refreshView();
                    this.waitWhileCommand(18);
                    this.currentStream.resetFrameSink();
                    break;
                default:
                    // Unknown codes fall back to stop.
                    this.requestCommand(1);
            }
            previousState = commandCode;
        }
        // Cleanup after 19: every client is released and all references are dropped, and
        // workerThread is cleared last.
        this.currentStream = null;

        if (this.sequentialStream != null) {
            this.sequentialStream.release();
        }
        this.sequentialStream = null;
        if (this.streams != null) {
            for (int i = 0; i < this.streams.length; i++) {
                this.streams[i].release();
                this.streams[i] = null;
            }
        }
        this.streams = null;
        this.liveStream.release();
        this.liveStream = null;
        this.pendingTarget = null;
        this.sourceList = null;
        this.popupFrame = null;
        this.parentHandler = null;
        if (this.controls != null) {
            this.controls.release();
        }
        this.controls = null;
        workerThread = null;
    }
    
    /**
     * The first call creates and starts the worker; later calls only clear a pause set by pause().
     */
    public final Thread startThread()
    {
        if (workerThread == null) {
            workerThread = new Thread(this);
            workerThread.start();
        } else {
            resume();
        }

        return workerThread;
    }
    
    /**
     * Sets 19 even while 14 or 15 is pending, since requestCommand refuses only an existing 19.
     */
    public final void stopThread()
    {
        requestCommand(19);
    }
    
    /**
     * Each ancestor is validated up the containment chain so that a popup frame or panel lays out
     * again around the new canvas size.
     */
    private void setViewSize(int width, int height)
    {
        resizing = true;
        setSize(width, height);
        invalidate();
        for (Component current = this; current != null; current = current.getParent()) {
            current.validate();
        }

        resizing = false;
    }
    
    /**
     * Orders the two points into top-left and bottom-right and clamps them to the canvas. For
     * example, on a 100x80 canvas a drag from (50,40) to (10,-5) gives (10,0)..(50,40).
     */
    private void computeSelection(Point topLeft, Point bottomRight, Point startPt, Point endPt)
    {
        Dimension size = getSize();
        if (startPt.x <= endPt.x) {
            topLeft.x = startPt.x;
            bottomRight.x = endPt.x;
        } else {
            topLeft.x = endPt.x;
            bottomRight.x = startPt.x;
        }

        if (startPt.y <= endPt.y) {
            topLeft.y = startPt.y;
            bottomRight.y = endPt.y;
        } else {
            topLeft.y = endPt.y;
            bottomRight.y = startPt.y;
        }

        if (topLeft.x < 0) {
            topLeft.x = 0;
        }

        if (topLeft.y < 0) {
            topLeft.y = 0;
        }

        if (bottomRight.x >= size.width) {
            bottomRight.x = size.width - 1;
        }

        if (bottomRight.y >= size.height) {
            bottomRight.y = size.height - 1;
        }
    }
    
    /**
     * Maps canvas points into frame pixels within the current selection. Without a selection the
     * selection is first reset to the whole frame, which changes those fields.
     */
    private void computeZoomRect(Point topLeft, Point bottomRight, Point startPt, Point endPt, boolean expand)
    {
        Dimension size = getSize();
        CameraFrame current = currentStream.getCurrentFrame();
        if (!hasSelection) {
            selectionEnd.y = selectionStart.y = 0;
            selectionEnd.x = selectionStart.x = 0;
            selectionEnd.x = current.width - 1;
            selectionEnd.y = current.height - 1;
        }

        int width = selectionEnd.x - selectionStart.x + 1;
        int height = selectionEnd.y - selectionStart.y + 1;
        // Scales by selection size over canvas size. For example, a 320x240 frame on a 160x120
        // canvas maps start (10,20) to (20,40).
        topLeft.x = selectionStart.x + (startPt.x * width / size.width);
        topLeft.y = selectionStart.y + (startPt.y * height / size.height);
        if (expand) {
            // Expanding measures the end from the far edge so the result covers whole source
            // pixels. For example, end (79,59) on that canvas gives 319 - 80*2 = 159 and 239 -
            // 60*2 = 119.
            bottomRight.x = selectionEnd.x - ((size.width - endPt.x - 1) * width / size.width);
            bottomRight.y = selectionEnd.y - ((size.height - endPt.y - 1) * height / size.height);
            // Keeps the expanded region at least two pixels wide and tall, growing toward
            // whichever side stays inside the frame.
            if (bottomRight.x == topLeft.x) {
                if (bottomRight.x < current.width - 1) {
                    bottomRight.x += 1;
                } else {
                    topLeft.x -= 1;
                }
            }

            if (bottomRight.y == topLeft.y) {
                if (bottomRight.y < current.height - 1) {
                    bottomRight.y += 1;
                } else {
                    topLeft.y -= 1;
                }
            }
        } else {
            bottomRight.x = selectionStart.x + (endPt.x * width / size.width);
            bottomRight.y = selectionStart.y + (endPt.y * height / size.height);
        }
    }
    
    /**
     * Snaps a frame-pixel rectangle to the motion-block grid and projects it back to canvas
     * pixels. The outputs are left untouched unless both block settings exist as integers (type
     * 2).
     */
    private void computeBlockBounds(Point topLeft, Point bottomRight, Point startPt, Point endPt)
    {
        Setting widthSetting;
        if (((widthSetting = CameraSettings.getSettingByKey(sequentialStream, "motionwblock")) == null) || (widthSetting.type != 2)) {
            return;
        }
        int blockWidth = widthSetting.intValue;
        Setting heightSetting;
        if (((heightSetting = CameraSettings.getSettingByKey(sequentialStream, "motionhblock")) == null) || (heightSetting.type != 2)) {
            return;
        }
        int blockHeight = heightSetting.intValue;
        Point adjustedStart = new Point(startPt);
        Point adjustedEnd = new Point(endPt);
        CameraFrame current = currentStream.getCurrentFrame();
        // Start coordinates round down and end coordinates extend to the end of their block. For
        // example, with 16-pixel blocks x from 20 to 40 becomes 16 to 47, then is clamped to the
        // frame.
        adjustedStart.x = (startPt.x / blockWidth) * blockWidth;
        adjustedStart.y = (startPt.y / blockHeight) * blockHeight;
        adjustedEnd.x = ((endPt.x / blockWidth) * blockWidth) + (blockWidth - 1);
        adjustedEnd.y = ((endPt.y / blockHeight) * blockHeight) + (blockHeight - 1);
        if (adjustedEnd.x >= current.width) {
            adjustedEnd.x = current.width - 1;
        }
        if (adjustedEnd.y >= current.height) {
            adjustedEnd.y = current.height - 1;
        }
        Dimension size = getSize();
        if (!this.hasSelection) {
            this.selectionEnd.y = this.selectionStart.y = 0;
            this.selectionEnd.x = this.selectionStart.x = 0;
            this.selectionEnd.x = current.width - 1;
            this.selectionEnd.y = current.height - 1;
        }

        int width = this.selectionEnd.x - this.selectionStart.x + 1;
        int height = this.selectionEnd.y - this.selectionStart.y + 1;
        // Inverse of computeZoomRect's scaling, anchored to the selection's far edge for the
        // bottom-right. Results are clamped to the canvas.
        topLeft.x = ((adjustedStart.x - this.selectionStart.x) * size.width / width);
        topLeft.y = ((adjustedStart.y - this.selectionStart.y) * size.height / height);
        bottomRight.x = ((adjustedEnd.x - this.selectionEnd.x) * size.width / width) + (size.width - 1);
        bottomRight.y = ((adjustedEnd.y - this.selectionEnd.y) * size.height / height) + (size.height - 1);
        if (topLeft.x < 0) {
            topLeft.x = 0;
        }
        if (topLeft.y < 0) {
            topLeft.y = 0;
        }
        if (bottomRight.x >= size.width) {
            bottomRight.x = size.width - 1;
        }
        if (bottomRight.y >= size.height) {
            bottomRight.y = size.height - 1;
        }
    }
    
    /**
     * Sends a block-mask request covering the blocks from startPt to endPt in frame pixels, then
     * clears the picked rectangle.
     */
    protected final void applyMask(Point startPt, Point endPt)
    {
        Setting widthSetting;
        if (((widthSetting = CameraSettings.getSettingByKey(sequentialStream,
            "motionwblock")) == null) ||
            (widthSetting.type != 2)) {
            return;
        }
        int blockWidth = widthSetting.intValue;
        Setting heightSetting;
        if (((heightSetting = CameraSettings.getSettingByKey(sequentialStream,
            "motionhblock")) == null) ||
            (heightSetting.type != 2)) {
            return;
        }
        int blockHeight = heightSetting.intValue;
        // Block numbers are 1-based. For example, with 16-pixel blocks a start x of 20 is block 2
        // and an end x of 47 is block 3.
        int blockStartX = startPt.x / blockWidth + 1;
        int blockStartY = startPt.y / blockHeight + 1;
        int blockEndX = endPt.x / blockWidth + 1;
        int blockEndY = endPt.y / blockHeight + 1;
        // Builds the channel character followed by [row,column] of the first block and
        // [row,column] of the last, in parentheses. For example, 'e' with blocks (2,2) to (3,3)
        // gives "(e[2,2][3,3])".
        String maskExpression = new StringBuffer(
            "(").append(maskChannel).append(
            "[").append(blockStartY).append(",").append(blockStartX).append(
            "][").append(blockEndY).append(",").append(blockEndX).append(
            "])").toString();
        sequentialStream.requestToken(UiFactory.buildCommand(currentStream.config.processor,
                                        currentStream.config.camera, "bmask", maskExpression));
        zoomed = false;
    }
    
    /**
     * While switching only the sequential menu is shown, in configMode only the settings menu, and
     * otherwise the main menu is refreshed before it is shown.
     */
    private void showContextMenu(MouseEvent event)
    {
        if (switching) {
            ObjectList.updateDelayMenu(this, sequentialPopup);
            sequentialPopup.show(event.getComponent(), event.getX(), event.getY());
        } else if (configMode) {
            CameraSettings.syncMenu(this, configPopup);
            configPopup.show(event.getComponent(), event.getX(), event.getY());
        } else {
            MenuItem item;
            Menu menu = mainPopup;

            // Item positions follow the order in which the constructor built the menu. Each call
            // enables an item and updates its label from current state, for example the paste
            // items showing the copied time.
            item = menu.getItem(0);
            UiFactory.updateItem(item, UiFactory.javaVersion >= UiFactory.versionCode(1, 4, 0), "copiar imagem para o clipboard");

            item = menu.getItem(3);
            UiFactory.updateItem(item, UiFactory.copiedStartTime != 0, UiFactory.copiedStartTime == 0 ? "colar data inicial" : new StringBuffer(
                            "colar (").append(UiFactory.formatTime(UiFactory.copiedStartTime, 6)).append(")").toString());

            item = menu.getItem(6);
            UiFactory.updateItem(item, UiFactory.copiedEndTime != 0, UiFactory.copiedEndTime == 0 ? "colar data final" : new StringBuffer(
                            "colar (").append(UiFactory.formatTime(UiFactory.copiedEndTime, 6)).append(")").toString());

            item = menu.getItem(8);
            UiFactory.updateItem(item, true, this.avStartFrame == 0 ? "iniciar AVI neste quadro" : new StringBuffer(
                            "iniciar AVI no quadro (").append(UiFactory.formatCount(this.avStartFrame)).append(
                            ")").toString());

            item = menu.getItem(9);
            UiFactory.updateItem(item, true, this.avEndFrame == 0 ? "terminar AVI neste quadro" : new StringBuffer(
                            "terminar AVI no quadro (").append(UiFactory.formatCount(this.avEndFrame)).append(
                            ")").toString());

            item = menu.getItem(10);
            UiFactory.updateItem(item, true, this.avFps == 0 ? "reproduzir AVI em ? quadros por segundo" : new StringBuffer(
                            "reproduzir AVI em (").append(this.avFps).append(
                            ") quadros por segundo").toString());

            item = menu.getItem(11);
            UiFactory.updateItem(item, true, new StringBuffer("fator de qualidade JPEG (").append(this.jpegQuality).append(")").toString());

            item = menu.getItem(12);
            // Saving requires Java 2D and a valid start-to-end index range.
            UiFactory.updateItem(item, UiFactory.java2D && (this.avStartFrame != 0) && (this.avEndFrame != 0)
                            && (this.avStartFrame <= this.avEndFrame), "gravar AVI");

            item = menu.getItem(14);
            UiFactory.updateItem(item, this.currentStream.config.isDirect(), "configuração");

            item = menu.getItem(18);
            UiFactory.updateItem(item, UiFactory.java2D, new StringBuffer(
                            "interpolação ").append(UiFactory.interpolationName(this.interpolationMode)).toString());

            item = menu.getItem(20);
            UiFactory.updateItem(item, this.sourceList != null, "sequencial");

            item = menu.getItem(21);
            UiFactory.updateItem(item, this.sourceList != null, new StringBuffer(
                            "período sequencial (").append(this.sequentialDelay / 1000D).append(
                            ")").toString());

            item = menu.getItem(28);
            UiFactory.updateItem(item, UiFactory.undecoratedSupported && (this.popupFrame != null), (UiFactory.undecoratedSupported &&
                            (this.popupFrame != null)) ? (this.popupFrame.isUndecorated() ?
                            "mostrar bordas" : "esconder bordas") : "mostrar/esconder bordas");

            Dimension size = this.getSize();
            int originalWidth = size.width;
            int originalHeight = size.height;
            // The size submenu's label shows the current canvas size, and it is enabled only for a
            // detached popup frame.
            Menu sizeMenu = (Menu)menu.getItem(23);
            sizeMenu.setLabel(new StringBuffer().append(originalWidth).append(" x ").append(
                            originalHeight).toString());
            sizeMenu.setEnabled(this.popupFrame != null);

            sizeMenu = (Menu)menu.getItem(25);
            // The transfer label shows the configured limit next to the byte length of the shown
            // frame.
            sizeMenu.setLabel(new StringBuffer("transferência ").append(
                            this.transferSize).append(" (").append(this.currentStream.
                            getCurrentFrame().
                            dataLength).append(")").toString());

            item = menu.getItem(27);
            UiFactory.updateItem(item, (this.popupFrame == null) && (this.anchor != null),"popup");
            mainPopup.show(event.getComponent(), event.getX(), event.getY());
        }
    }
    
    /**
     * Returns the byte limit, or -1 to mean "leave unchanged". A numeric label is used directly
     * and "inf" gives 0. Any other label opens a dialog that must return a non-negative integer; a
     * cancelled or invalid dialog gives -1.
     */
    protected final int parseTransferSize(String userInput)
    {
        int maxTransfer = -1;
        try {
            maxTransfer = Integer.parseInt(userInput);
        } catch (NumberFormatException e) {
            if (userInput.equals("inf")) {
                maxTransfer = 0;
            } else {
                Setting userInputSetting;

                if (((userInputSetting = InputDialog.askSize(this, "Tamanho da transferência:", Integer.toString(transferSize))) != null) && (userInputSetting.type == 2) && (userInputSetting.intValue >= 0)) {
                    maxTransfer = userInputSetting.intValue;
                }
            }
        }

        return maxTransfer;
    }

    // parses a "width x height" menu label
    private Dimension parseDimension(String text)
    {
        Dimension dimension = new Dimension();
        // A NUL is appended to end the byte buffer that UiFactory's number parser reads.
        byte[] bytes = new StringBuffer().append(text).append("\0").toString().getBytes();
        Setting parsed = new Setting();
        int position = UiFactory.parseNumber(bytes, 0, parsed);
        dimension.width = parsed.intValue;
        // After the width, blanks are skipped and one character (the "x") is stepped over before
        // the height is read. For example, "640 x 480" gives 640 by 480.
        int next = UiFactory.skipBlanks(bytes, position);
        next++;
        UiFactory.parseNumber(bytes, UiFactory.skipBlanks(bytes, next), parsed);
        dimension.height = parsed.intValue;
        return dimension;
    }
    
    public final void itemStateChanged(ItemEvent event)
    {
        // Item events are ignored when no command name can be read; outside configMode they are
        // ignored as well.
        if (UiFactory.commandOf(event) == null) {
            return;
        }

        if (configMode) {
            CameraSettings.handleItemEvent(event, this);
        }
    }
    
    public final void actionPerformed(ActionEvent event)
    {
        String actionName;
        if ((actionName = UiFactory.commandOf(event)) == null) {
            return;
        }

        // Events are routed by mode before any name check, so in the sequential cycle or
        // configMode the main menu names are not handled here.
        if (switching) {
            ObjectList.handleDelayMenu(event, this);
        } else if (configMode) {
            CameraSettings.handleActionEvent(event, this);
        } else {
            CameraFrame currentFrame = currentStream.getCurrentFrame();
            if (actionName.equals("copyclip")) {
                UiFactory.copyToClipboard(currentFrame.image);
            } else if (actionName.equals("copystarttime")) {
                UiFactory.copiedStartTime = currentFrame.timestamp;
            } else if (actionName.equals("pastestarttime")) {
                // Pasting a copied time makes it the seek target and posts 10, which jumps to the
                // frame at that time.
                seekTimestamp = UiFactory.copiedStartTime;
                notifyDeviceChanged();
                postCommand(10);
            } else if (actionName.equals("copyendtime")) {
                UiFactory.copiedEndTime = currentFrame.timestamp;
            } else if (actionName.equals("pasteendtime")) {
                seekTimestamp = UiFactory.copiedEndTime;
                notifyDeviceChanged();
                postCommand(10);
            } else {
                Setting dialogSetting;
                if (actionName.equals("avifromindex")) {
                    avStartFrame = currentFrame.frameIndex;
                } else if (actionName.equals("avitoindex")) {
                    avEndFrame = currentFrame.frameIndex;
                } else if (actionName.equals("avijpegquality")) {
                    if (((dialogSetting = InputDialog.askRange(this, "Qualidade JPEG do AVI",
                                    Integer.toString(jpegQuality), 0, 100)) != null) && (dialogSetting.type == 2)) {
                        jpegQuality = dialogSetting.intValue;
                    }
                } else if (actionName.equals("avifps")) {
                    if (((dialogSetting = InputDialog.askFrameRate(this, "Taxa de reprodução do AVI", Double.toString(avFps))) != null) && (dialogSetting.type == 6) && (dialogSetting.doubleValue >= 0.0D)) {
                        avFps = dialogSetting.doubleValue;
                    }
                } else if (actionName.equals("saveavi")) {
                    AviWriter.showSaveDialog(this);
                } else if (actionName.equals("configuration")) {
                    // Config mode is entered only if a copy of the stream can be opened; that copy
                    // later serves settings and mask requests.
                    if ((sequentialStream = currentStream.openCopy()) != null) {
                        configMode = true;
                        setCursor(UiFactory.settingsCursor);
                    }
                } else if (actionName.equals("reconnection")) {
                    ConnectionDialog dialog;
                    (dialog = new ConnectionDialog(UiFactory.frameOf(this), this)).show();
                    if (dialog.isConfirmed()) {
                        pendingTarget = dialog.getResult();
                        int index;
                        // A target matching an existing stream is replaced by that stream's own
                        // config object, so later lookups find the same entry.
                        if ((index = indexOfStream(pendingTarget)) != -1) {
                            pendingTarget = streams[index].config;
                        }
                        postCommand(14);
                    }
                } else if (actionName.equals("intrp_point")) {
                    setInterpolation(0);
                } else if (actionName.equals("intrp_bilinear")) {
                    setInterpolation(1);
                } else if (actionName.equals("intrp_bicubic")) {
                    setInterpolation(2);
                } else if (actionName.equals("skiptimebackward")) {
                    postCommand(12);
                } else if (actionName.equals("skipbackward")) {
                    postCommand(9);
                } else if (actionName.equals("playbackward")) {
                    postCommand(4);
                } else if (actionName.equals("stop")) {
                    postCommand(1);
                } else if (actionName.equals("playforward")) {
                    postCommand(3);
                } else if (actionName.equals("skipforward")) {
                    postCommand(8);
                } else if (actionName.equals("skiptimeforward")) {
                    postCommand(11);
                } else if (actionName.equals("realtime")) {
                    postCommand(2);
                } else if (actionName.equals("disconnect")) {
                    postCommand(18);
                } else if (actionName.equals("sequential")) {
                    postCommand(15);
                } else if (actionName.equals("sequentialdelay")) {
                    if (((dialogSetting = InputDialog.askPeriod(this, "Período sequencial", Double.toString(sequentialDelay / 1000.0D))) != null) && (dialogSetting.type == 6) && (dialogSetting.doubleValue >= 0.0D)) {
                        // The dialog works in seconds; for example 2.5 becomes 2500 ms.
                        sequentialDelay = (int) (dialogSetting.doubleValue * 1000.0D);
                    }
                } else if (actionName.equals("popup")) {
                    Point anchorLocation = UiFactory.screenLocationOf(anchor);
                    popupFrame = new DetachedFrame(UiFactory.titleOf(this), anchor, anchorLocation.x, anchorLocation.y);
                } else if (actionName.equals("deco")) {
                    if (popupFrame != null) {
                        boolean undecorated = popupFrame.isUndecorated();
                        Dimension size = getSize();
                        // The frame is disposed before setUndecorated because AWT rejects that
                        // change on a displayable frame. addNotify() then recreates the native
                        // frame, and the canvas size is reapplied.
                        popupFrame.dispose();
                        popupFrame.setUndecorated(!undecorated);
                        popupFrame.addNotify();
                        setViewSize(size.width, size.height);
                        popupFrame.setVisible(true);
                    }
                } else {
                    Point location;
                    if (actionName.equals("copyparam")) {
                        // Flags from the control bar fill the four boolean options, and the saved
                        // state is the code the worker is handling.
                        int flags = (controls != null) ? this.controls.getFlags() : 0;
                        Dimension size = this.getSize();
                        CameraSource source = new CameraSource(0, 0, size.width, size.height, this.getState(), this.transferSize, this.maxWait, this.sequentialDelay, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0);
                        // The position comes from the popup frame if there is one, else from the
                        // anchor panel, else from the canvas itself. The options are stored only
                        // when a popup frame exists.
                        if (this.popupFrame != null) {
                            location = this.popupFrame.getLocation();
                        } else if (this.anchor != null) {
                            location = this.anchor.getLocation();
                        } else {
                            location = this.getLocation();
                        }
                        source.x = location.x;
                        source.y = location.y;
                        if (popupFrame != null) {
                            UiFactory.config.setOptionsFor(currentStream.config, source);
                        }
                        return;
                    }
                    // Size and transfer items are recognised by the name of their parent menu,
                    // "size" or "transfersize".
                    Object source = event.getSource();
                    String menuName = "";
                    if ((source instanceof MenuItem)) {
                        menuName = ((MenuComponent) ((MenuItem) source).getParent()).getName();
                    }
                    if (menuName == null) {
                        return;
                    }
                    int bytes;
                    if (menuName.equals("size")) {
                        Dimension dim = parseDimension(actionName);
                        setViewSize(dim.width, dim.height);
                    } else if (menuName.equals("transfersize") && ((bytes = parseTransferSize(actionName)) >= 0)) {
                        setTransferSize(bytes);
                    }
                }
            }
        }
    }
    
    public final void mouseClicked(MouseEvent event)
    {
    }
    
    public final void mousePressed(MouseEvent event)
    {
        // Context menus are suppressed while the worker is in state 15.
        if (event.isPopupTrigger()) {
            if (getState() != 15) {
                showContextMenu(event);
            }
        } else if ((event.getModifiers() & InputEvent.BUTTON1_MASK) == 16) {
            // A single press starts a possible drag and clears any mask pick. A double click is
            // handled by the first case that applies, in the order below.
            if (event.getClickCount() <= 1) {
                dragStart.x = event.getX();
                dragStart.y = event.getY();
                dragging = false;
                zoomed = false;
            } else if (popupFrame != null) {
                CameraFrame frameInfo;
                if (((frameInfo = currentStream.getCurrentFrame()).width > 0) && (frameInfo.height > 0)) {
                    // In a popup frame a double click resizes the canvas to the frame's native
                    // size.
                    setViewSize(frameInfo.width, frameInfo.height);
                }
            } else if ((cameraId != -1) && (parentHandler != null) && (UiFactory.config.target != -1) && (cameraId != UiFactory.config.target)) {
                CameraController targetHandler;
                if (!(targetHandler = UiFactory.config.cams[UiFactory.config.target].view).configMode) {
                    targetHandler.pendingTarget = currentStream.config;
                    targetHandler.postCommand(14);
                }
            } else if ((cameraId != -1) && (parentHandler != null) && (UiFactory.config.disconnectTarget)) {
                // If the disconnectTarget option is set, a double click toggles between
                // disconnecting and live view.
                toggleRealtime();
            } else if (anchor != null) {
                Point loc = UiFactory.screenLocationOf(anchor);
                popupFrame = new DetachedFrame(UiFactory.titleOf(this), anchor, loc.x, loc.y);
            }
        }
    }
    
    public final void mouseReleased(MouseEvent event)
    {
        if (event.isPopupTrigger()) {
            if (getState() != 15) {
                showContextMenu(event);
            }
        } else {
            int modifiers;
            if (((modifiers = event.getModifiers()) & InputEvent.BUTTON1_MASK) == 16) {
                // After a drag the rectangle is normalized first. In block mode it becomes a
                // block-snapped mask pick; otherwise it becomes a zoom nested inside the current
                // selection.
                if (dragging) {
                    dragEnd.x = event.getX();
                    dragEnd.y = event.getY();
                    computeSelection(selStart, selEnd, dragStart, dragEnd);
                    if (sequential) {
                        computeZoomRect(zoomStart, zoomEnd, selStart, selEnd, false);
                        computeBlockBounds(selStart, selEnd, zoomStart, zoomEnd);
                        zoomed = true;
                    } else {
                        computeZoomRect(selectionStart, selectionEnd, selStart, selEnd, true);
                        hasSelection = true;
                    }
                } else if (sequential) {
                    // A click without a drag in block mode picks the single block under the
                    // cursor.
                    dragEnd.x = dragStart.x;
                    dragEnd.y = dragStart.y;
                    computeSelection(selStart, selEnd, dragStart, dragEnd);
                    computeZoomRect(zoomStart, zoomEnd, selStart, selEnd, false);
                    computeBlockBounds(selStart, selEnd, zoomStart, zoomEnd);
                    zoomed = true;
                } else {
                    // A plain click outside block mode clears the zoom, so the whole frame is
                    // drawn again.
                    hasSelection = false;
                }
                dragging = false;
                // The buffer is rebuilt only when the zoom may have changed; a mask pick only
                // needs the rectangle repainted.
                if (!sequential) {
                    renderToSize(getSize());
                }
                repaint();
            } else if ((modifiers & InputEvent.BUTTON2_MASK) == 8) {
                if (popupFrame != null) {
                    CameraFrame frameInfo;
                    if (((frameInfo = currentStream.getCurrentFrame()).width > 0) && (frameInfo.height > 0)) {
                        setViewSize(frameInfo.width + frameInfo.width, frameInfo.height + frameInfo.height);
                    }
                } else if (anchor != null) {
                    Point loc = UiFactory.screenLocationOf(anchor);
                    popupFrame = new DetachedFrame(UiFactory.titleOf(this), anchor, loc.x, loc.y);
                }
            }
        }
    }
    
    public final void mouseEntered(MouseEvent event)
    {
        if (configMode) {
            setCursor(sequential ? UiFactory.maskCursor : UiFactory.settingsCursor);
        } else {
            setCursor(UiFactory.viewCursor);
        }
    }
    
    public final void mouseExited(MouseEvent event)
    {
        setCursor(UiFactory.defaultCursor);
    }
    
    public final void mouseDragged(MouseEvent event)
    {
        // Only button-1 drags update the rubber band, and dragging becomes true so that the
        // release is treated as a region selection.
        if ((event.getModifiers() & InputEvent.BUTTON1_MASK) == 16) {
            dragEnd.x = event.getX();
            dragEnd.y = event.getY();
            computeSelection(selStart, selEnd, dragStart, dragEnd);
            dragging = true;
            repaint();
        }
    }
    
    public final void mouseMoved(MouseEvent event)
    {
    }
}
