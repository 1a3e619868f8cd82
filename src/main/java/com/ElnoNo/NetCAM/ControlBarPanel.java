/*
 * Stacks up to four toolbars vertically in a panel with no layout manager. A bit mask selects
 * which bars are visible, and the panel's height is the sum of the visible bars' fixed heights:
 * 20, 12, 20 and 12 pixels. setFlags adds or removes the bars as children and recomputes the
 * height. setBounds then places the visible bars top to bottom at those offsets. The constructor
 * registers the panel with its controller; release drops every bar.
 */
package com.ElnoNo.NetCAM;

import java.awt.Graphics;

public final class ControlBarPanel extends BasePanel {

    // Constructor
    public ControlBarPanel(CameraController context, int width,
                 boolean top, boolean middle, boolean extra, boolean bottom) {
        super();
        // With no layout manager, setBounds below positions each child by hand.
        setLayout(null);

        // Initialize
        this.context = context;

        // Create toolbars
        topBar = new PlaybackToolbar(this.context, width);
        middleBar = new CameraStatusBar(this.context, width);
        // The extra bar exists only when the controller has a source list. Otherwise the extra
        // flag is ignored everywhere.
        extraBar = (this.context.sourceList == null) ?
                null : new ButtonBar(this.context, width);
        bottomBar = new NameBar(this.context, width);

        // Set flags
        setFlags(top, middle, extra, bottom);

        // Set initial size
        setSize(width, 0);

        // Assign to drivers
        if (this.context != null)
            this.context.setControls(this);
    }

    // Clean-up method
    public final void release() {

        // Release contents
        bottomBar.clearView();
        // After release the bar fields are null, so setFlags and setBounds must not be called with
        // bars shown.
        bottomBar = null;
        if (extraBar != null)
            extraBar.detach();
        extraBar = null;
        middleBar.release();
        middleBar = null;
        topBar.release();
        topBar = null;

        // Detach from driver
        context = null;
    }

    // Set flags
    public synchronized final int setFlags(int flags) {
        // Returns the previous mask so a caller can restore it later.
        int oldFlags = this.flags; this.flags = flags;
        showTop = (this.flags & 0x01) != 0;
        showMiddle = (this.flags & 0x02) != 0;
        // Forced false when there is no extra bar, so setBounds never touches a null bar.
        showExtra = extraBar != null && (this.flags & 0x04) != 0;
        showBottom = (this.flags & 0x08) != 0;
        // For example, flags 0x0B (top, middle, bottom) give 20+12+12=44.
        int height = 0;
        if (showTop) {
            height += 20;
            if (! topAdded) {
                // The added flags keep each bar added only once and removed only if present.
                add(topBar); topAdded = true;
            }
        }
        else if (topAdded) {
            remove(topBar); topAdded = false;
        }
        if (showMiddle) {
            height += 12;
            if (! middleAdded) {
                add(middleBar); middleAdded = true;
            }
        }
        else if (middleAdded) {
            remove(middleBar); middleAdded = false;
        }
        if (extraBar != null) {
            if (showExtra) {
                height += 20;
                if (! extraAdded) {
                    add(extraBar); extraAdded = true;
                }
            }
            else if (extraAdded) {
                remove(extraBar); extraAdded = false;
            }
        }
        if (showBottom) {
            height += 12;
            if (! bottomAdded) {
                add(bottomBar); bottomAdded = true;
            }
        }
        else if (bottomAdded) {
            remove(bottomBar); bottomAdded = false;
        }
        totalHeight = height;
        return oldFlags;
    }
    public final synchronized int setFlags
            (boolean top, boolean middle, boolean extra, boolean bottom) {
        // For example, top and bottom true with the others false give 0x01|0x08 = 0x09.
        return setFlags((top ? 0x01 : 0) | (middle ? 0x02 : 0) |
                (extra ? 0x04 : 0) | (bottom ? 0x08 : 0));
    }

    // Get flags
    public synchronized final int getFlags() {
        return flags;
    }

    // Get total height of the panel
    public final int getHeight() {
        // Returns the computed stack height rather than the component's actual height.
        return totalHeight;
    }

    // Bounds methods
    public final void setBounds(int x, int y, int w, int h) {
        int height = 0;
        if (showTop) {
            // Each bar is given height 0 here. Its y offset is the running total of the bars above
            // it.
            topBar.setBounds(0, 0, w, 0);
            height += 20;
        }
        if (showMiddle) {
            middleBar.setBounds(0, height, w, 0);
            height += 12;
        }
        if (showExtra) {
            extraBar.setBounds(0, height, w, 0);
            height += 20;
        }
        if (showBottom) {
            bottomBar.setBounds(0, height, w, 0);
            height += 12;
        }
        totalHeight = height;
        // The h argument is ignored; the panel's height is forced to the stack height.
        super.setBounds(x, y, w, totalHeight);
    }
    public final void update(Graphics g) {
        // Calls paint directly, skipping the background clear that AWT's default update performs.
        paint(g);
    }

    // Private data
    private CameraController context = null;
    protected PlaybackToolbar topBar = null;
    protected CameraStatusBar middleBar = null;
    protected ButtonBar extraBar = null;
    protected NameBar bottomBar = null;
    /**
     * Flag bits are 0x01 top, 0x02 middle, 0x04 extra and 0x08 bottom.
     */
    private int totalHeight = 0, flags = 0;
    private boolean
            showTop = false, showMiddle = false,
            showExtra = false, showBottom = false;
    /**
     * Track which bars are currently children, so add and remove calls stay balanced.
     */
    private boolean
            topAdded = false, middleAdded = false,
            extraAdded = false, bottomAdded = false;
}
