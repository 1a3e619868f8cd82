package com.ElnoNo.NetCAM;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * A Frame to which a detached video view can be re-directed.
 */
public final class DetachedFrame extends Frame
	implements WindowListener
{
	private VideoPanel view = null;
	private int flags = 0;
	private Container originalParent;
	private Rectangle originalBounds;
	private int originalIndex;

	/**
	 * Creates a DetachedFrame for an existing video view.
	 * @param title Frame title.
	 * @param view VideoPanel to re-direct.
	 * @param x Frame x location.
	 * @param y Frame y location.
	 */
	public DetachedFrame(String title, VideoPanel view, int x, int y)
	{
		super(title);
		setLayout(null);
		this.view = view;
		// When the view has a parent, its bounds and position are saved so windowClosing can put
		// it back in the same place.
		if ((originalParent = this.view.getParent()) != null)
		{
			originalBounds = this.view.getBounds();
			originalIndex = UiFactory.getComponentIndex(originalParent, this.view);
			originalParent.remove(this.view);
			originalParent.validate();
		}
		add(this.view);
		// The returned flags keep the earlier button state for setFlags when the frame
		// closes.
		this.flags = this.view.bar.setFlags(
			true, true, true, this.view.view.currentStream.config.label != null);
		Dimension ld = this.view.view.getSize();
		CameraFrame cf;
		// The view takes the last frame's size when it has one, otherwise its current size.
		if ((cf = this.view.view.currentStream.getCurrentFrame()).width > 0 &&
			cf.height > 0)
		{
			ld.width  = cf.width;
			ld.height = cf.height;
		}
		this.view.view.setBounds(0, 0, ld.width, ld.height);
		this.view.fitToContent();
		addWindowListener(this);
		// addNotify makes the peer, so getInsets() in fitToContent returns the real border sizes.
		addNotify();
		setLocation(x, y);
		fitToContent();
		setVisible(true);
	}

	/**
	 * Creates a DetachedFrame, with its own VideoPanel handling the its view.
	 * @param title Title bar string.
	 * @param cc Camera to view.
	 * @param cs Camera source name and address to use.
	 */
	public DetachedFrame(String title, CameraConfig cc, CameraSource cs)
	{
		super(title);
		setLayout(null);
		view = new VideoPanel(-1, cc, cs, null);
		add(view);
		view.view.setPopupFrame(this);
		addWindowListener(this);
		addNotify();
		setLocation(cs.x, cs.y);
		fitToContent();
		setVisible(true);
	}

	/**
	 * Resizes the frame so that it fits its view.
	 */
	private void fitToContent()
	{
		Insets insets = getInsets();
		Point loc = view.getLocation();
		// The view sits inside the insets, and the frame size is the view plus the insets.
		if (loc.x != insets.left || loc.y != insets.top)
			view.setLocation(insets.left, insets.top);
		Dimension dim = view.getSize();
		setSize(insets.left + insets.right + dim.width,
			insets.top + insets.bottom + dim.height);
	}

	/**
	 * Does layout.
	 */
	public final void doLayout()
	{
		super.doLayout();
		Insets insets = getInsets();
		Dimension dims = getSize();
		Rectangle rect = view.getBounds();
		if (rect.x != insets.left || rect.y != insets.top ||
			rect.width != dims.width - insets.left - insets.right ||
			rect.height != dims.height - insets.top - insets.bottom)
		{
			// While the view is resizing itself, the frame follows the view; otherwise the view
			// fills the frame.
			if (view.view.resizing)
				fitToContent();
			else
			{
				// Resize the view so that it fills the frame.
				Point loc = view.getLocation();
				if (loc.x != insets.left || loc.y != insets.top)
					view.setLocation(insets.left, insets.top);
				view.setSize(dims.width - insets.left - insets.right,
					dims.height - insets.top - insets.bottom);
			}
		}
	}

	public final void update(Graphics g)
	{
		// Paints without clearing first.
		paint(g);
	}

	//
	// WindowListener
	//

	public final void windowActivated(WindowEvent we)
	{
	}

	public final void windowClosed(WindowEvent we)
	{
	}

	public final void windowClosing(WindowEvent we)
	{
		setVisible(false);
		// A view taken from a parent goes back there; a view the frame created is disposed with
		// it.
		if (originalParent != null)
		{
			view.view.popupFrame = null;
			remove(view);
			view.bar.setFlags(flags);
			view.setBounds(originalBounds.x, originalBounds.y,
				originalBounds.width, originalBounds.height);
			view.arrangeChildren();
			originalParent.add(view, originalIndex);
			view.validate();
			view = null;
			originalParent = null;
		}
		else
		{
			view.dispose();
			view = null;
		}
		dispose();
	}

	public final void windowDeactivated(WindowEvent we)
	{
	}

	public final void windowDeiconified(WindowEvent we)
	{
	}

	public final void windowIconified(WindowEvent we)
	{
	}

	public final void windowOpened(WindowEvent we)
	{
	}

	//
	// DetachedFrame
	//

	public final Thread getThread()
	{
		return view.getThread();
	}
}
