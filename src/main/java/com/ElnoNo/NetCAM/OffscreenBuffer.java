package com.ElnoNo.NetCAM;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Class which keeps and manages offscreen objects used to calculates and flush
 * data to screen.
 */
public class OffscreenBuffer {

    /**
     * Parent component.
     */
    public Component component = null;

    /**
     * Offscreen image.
     */
    public Image image = null;

    /**
     * Offscreen rendering object.
     */
    public Graphics graphics = null;

    /**
     * Size of the offscreen image.
     */
    public Dimension size = null;

    /**
     * Returns this buffer if it matches the given size, otherwise a new one.
     */
    public OffscreenBuffer getBuffer(final Dimension size, final int flags) {
        // The flags argument is ignored. A buffer with no image is always replaced, and the size
        // is compared field by field, so a Dimension with equal values reuses this buffer.
        return (image == null || graphics == null || this.size.width != size.width || this.size.height != size.height) ? new OffscreenBuffer(
                component, size) : this;
    }

    public OffscreenBuffer() {
    }

    /**
     * createImage returns null when the component is not displayable; then size and graphics stay
     * null, and getBuffer replaces this buffer on the next call.
     */
    public OffscreenBuffer(final Component component, final Dimension size) {
        //
        // Default constructor.
        //
        this();
        //
        // Take component reference.
        //
        this.component = component;
        //
        // Create image.
        //
        image = component.createImage(size.width, size.height);
        //
        // Check if we could create image.
        //
        if (image != null) {
            //
            // Remember size.
            //
            this.size = size;
            //
            // Take graphics context.
            //
            graphics = image.getGraphics();
        }
    }
}
