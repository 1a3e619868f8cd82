package com.ElnoNo.NetCAM;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuComponent;
import java.awt.PopupMenu;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Draws an image as this button's background.
 */
public final class ImageButton extends Button implements MouseListener {

	/**
	 * Drawing mode.
	 */
	private int mode = 2;

	/**
	 * Indicates if mouse is currently hovering this component.
	 */
	private boolean hovered = false;

	/**
	 * Indicates if currently component must be drawn as if it's pressed.
	 */
	private boolean pressed = false;

	/**
	 * Indicates that component must be stretched.
	 */
	private boolean stretched = false;

	/**
	 * Indicates that mouse clicks must not change the pressed state.
	 */
	private boolean latched = false;

	/**
	 * Indicates that this component is disabled.
	 */
	private boolean disabled = false;

	/**
	 * Button's normal state image.
	 */
	private Image normalImage = null;

	/**
	 * Button's pressed state image.
	 */
	private Image pressedImage = null;

	/**
	 * Button's hovering normal state image.
	 */
	private Image hoverImage = null;

	/**
	 * Button's hovering pressed state image.
	 */
	private Image pressedHoverImage = null;

	/**
	 * Button's disabled state image.
	 */
	private Image disabledImage = null;

	/**
	 * Button's popup menu.
	 */
	protected PopupMenu popupMenu = null;

	/**
	 * Attach popup menu to this button.
	 * 
	 * @param pm
	 *            Popup menu to link with this button.
	 */
	public final void add(final PopupMenu pm) {
		// Remembers the menu so callers can get at it through popupMenu. remove clears it no
		// matter which menu component is passed.
		super.add(pm);
		popupMenu = pm;
	}

	/**
	 * Disassociates popup menu from this button.
	 */
	public final void remove(final MenuComponent mc) {
		popupMenu = null;
		super.remove(mc);
	}

	public ImageButton() {
		//
		// Capture mouse actions.
		//
		addMouseListener(this);
	}

	/**
	 * Each image goes through checkImage, so an image that fails to load is stored as null.
	 */
	public ImageButton(final Image normal, final Image pressed,
			final Image over, final Image pressedOver, final Image disabled) {
		//
		// Remember normal, pressed, over, pressedOver and disabled images.
		//
		this.normalImage = checkImage(normal);
		this.pressedImage = checkImage(pressed);
		this.hoverImage = checkImage(over);
		this.pressedHoverImage = checkImage(pressedOver);
		this.disabledImage = checkImage(disabled);
		//
		// Capture mouse actions.
		//
		addMouseListener(this);
	}

	public ImageButton(final String label, final Image normal,
			final Image pressed, final Image over, final Image pressedOver,
			final Image disabled) {
		//
		// Prepare button with the given label.
		//
		super(label);
		//
		// Remember normal, pressed, over, pressedOver and disabled images.
		//
		this.normalImage = checkImage(normal);
		this.pressedImage = checkImage(pressed);
		this.hoverImage = checkImage(over);
		this.pressedHoverImage = checkImage(pressedOver);
		this.disabledImage = checkImage(disabled);
		//
		// Capture mouse actions.
		//
		addMouseListener(this);
	}

	/**
	 * Sets a new label to this button.
	 * 
	 * @param label
	 *            New label.
	 */
	public final void setLabel(final String label) {
		super.setLabel(label);
		repaint();
	}

	/**
	 * Forces button to be on the pressed state. Useful for mode buttons which
	 * must remain in a toggled state or out of this state.
	 */
	public final void setToggled(final boolean pressed) {
		//
		// Enable button.
		//
		this.disabled = false;
		//
		// Enter a locked state.
		//
		this.latched = true;
		//
		// Set desired pressed status.
		//
		this.pressed = pressed;
		//
		// Repaint this button.
		//
		repaint();
	}

	/**
	 * Enables this button, leaves the latched state and releases it.
	 */
	public final void reset() {
		//
		// Enable button.
		//
		this.disabled = false;
		//
		// Exit latched state.
		//
		this.latched = false;
		//
		// Force this button into the released state.
		//
		this.pressed = false;
		//
		// Repaint this button.
		//
		repaint();
	}

	/**
	 * Marks this button's image to be stretched to the button's size.
	 */
	public final void setStretched() {
		stretched = true;
		repaint();
	}

	/**
	 * Disables this button, so that it can't be pressed.
	 */
	public final void setDisabled() {
		//
		// Enter a disabled state.
		//
		disabled = true;
		//
		// Repaint this button.
		//
		repaint();
	}

	public final void mousePressed(final MouseEvent e) {
		//
		// Can only press this button when it's enabled and it isn't in the
		// latched state.
		//
		if (!disabled && (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK && !latched) {
			//
			// Store previous state.
			//
			final boolean wasPressed = this.pressed;
			//
			// Set this button in pressed state.
			//
			this.pressed = true;
			//
			// Repaint this button.
			//
			repaint();
		}
	}

	public final void mouseClicked(final MouseEvent e) {
	}

	public final void mouseReleased(final MouseEvent e) {
		//
		// Can only release this button when it's enabled and it isn't in the
		// latched state.
		//
		if (!disabled && (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK && !latched) {
			//
			// Set this button in the unpressed state.
			//
			this.pressed = false;
			//
			// Repaint this button.
			//
			repaint();
		}
	}

	public final void mouseEntered(final MouseEvent e) {
		hovered = true;
		repaint();
	}

	public final void mouseExited(final MouseEvent e) {
		hovered = false;
		repaint();
	}

	private void drawScaled(final Graphics g, final Image img) {
		if (img == null) {
			// No image for this state: none was given, or it failed to load.
			return;
		}
		//
		// Image source bounds
		//
		if (stretched) {
			final Dimension size = getSize();
			// Stretches the whole source image onto the button. The source size is read from the
			// image, which gives -1 if it is not yet known.
			g.drawImage(img, 0, 0, size.width, size.height, 0, 0, img
					.getWidth(this), img.getHeight(this), this);
		} else {
			g.drawImage(img, 0, 0, this);
		}
	}

	/**
	 * Handles update notification.
	 * 
	 * @param g
	 *            Graphics context to paint background.
	 */
	public final void update(final Graphics g) {
		// Mode 1 uses the plain AWT button; the other modes draw images without clearing first.
		// Mode 3 also draws the native button over the image.
		if (mode == 1) {
			super.update(g);
		} else {
			paint(g);
		}
	}

	/**
	 * Paints the image for the current state.
	 * 
	 * @param g
	 *            Graphics context to paint background.
	 */
	public final void paint(final Graphics g) {
		//
		// Paint component as a button.
		//
		if (mode == 1) {
			super.paint(g);
		} else {
			//
			// When disabled, paint disabled image.
			//
			if (disabled) {
				// A null image here means it failed to load in checkImage; drawScaled skips it.
				drawScaled(g, disabledImage);
			} else {
				//
				// Draw pressed or unpressed image according to pressed
				// variable and hovered state.
				//
				if (pressed) {
					drawScaled(g, hovered ? pressedHoverImage : pressedImage);
				} else {
					drawScaled(g, hovered ? hoverImage : normalImage);
				}
			}
			if (mode == 3) {
				super.paint(g);
			}
		}
	}

	/**
	 * Returns the image if it could be loaded, otherwise null.
	 */
	private Image checkImage(final Image img) {
		// A failed load gives null, so the button has no image for that state.
		return UiFactory.waitForImage(img, this) ? img : null;
	}

	/**
	 * Wakes up a thread waiting on this component.
	 */
	private synchronized void signalUpdate() {
		notify();
	}

	public final boolean imageUpdate(final Image img, final int flags,
			final int x2, final int y2, final int w2, final int h2) {
		//
		// Notify when a frame or the whole image is done, or loading failed.
		//
		if ((flags & 0xf0) != 0) {
			signalUpdate();
		}
		return super.imageUpdate(img, flags, x2, y2, w2, h2);
	}
}
