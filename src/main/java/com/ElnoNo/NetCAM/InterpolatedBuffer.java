package com.ElnoNo.NetCAM;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Offscreen buffer whose graphics context uses the chosen interpolation
 * (0 nearest neighbor, 1 bilinear, 2 bicubic).
 */
public final class InterpolatedBuffer extends OffscreenBuffer {

    /**
     * Interpolation method used to resize image.
     */
    private int interpolation = 2;

    /**
     * Returns this buffer if it matches the given size and interpolation,
     * otherwise a new one.
     */
    public final OffscreenBuffer getBuffer(final Dimension size, final int interpolation) {
        // A change in interpolation also needs a new buffer, because the hint is set only once,
        // when the graphics context is created.
        return image == null || graphics == null || this.size.width != size.width
                || this.size.height != size.height || this.interpolation != interpolation ? new InterpolatedBuffer(
                component, size, interpolation)
                : this;
    }

    public InterpolatedBuffer() {
    }

    public InterpolatedBuffer(final Component component, final Dimension size, final int interpolation) {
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
        image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        //
        // Remember size.
        //
        this.size = size;
        //
        // Remember interpolation method.
        //
        this.interpolation = interpolation;
        //
        // Take graphics context.
        //
        if ((graphics = ((BufferedImage) image).createGraphics()) != null) {
            Object method;
            // Unknown values fall back to bicubic, the same as 2.
            switch (interpolation) {
            case 2:
                method = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
                break;
            case 1:
                method = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
                break;
            case 0:
                method = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                break;
            default:
                method = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
                break;
            }
            ((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_INTERPOLATION, method);
        }
    }
}
