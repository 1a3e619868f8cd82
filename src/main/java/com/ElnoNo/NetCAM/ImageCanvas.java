package com.ElnoNo.NetCAM;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Simple canvas that draws an image loaded from a URL.
 */
public final class ImageCanvas extends Component {

	/**
	 * Whether the image is scaled to fill the available area or drawn with
	 * its own size.
	 */
	private boolean scaled = true;

	private Image image = null;

	/**
	 * @param path
	 *            Image path at base URL.
	 * @param base
	 *            URL base used as source of this image.
	 * @param scale
	 *            If the image shall be scaled to fill the available area.
	 * @param x
	 *            Absolute canvas x coordinate.
	 * @param y
	 *            Absolute canvas y coordinate.
	 * @param width
	 *            Canvas width.
	 * @param height
	 *            Canvas height.
	 */
	public ImageCanvas(final String path, final URL base, final boolean scale,
			final int x, final int y, final int width, final int height) {
		//
		// Set scaling option.
		//
		this.scaled = scale;
		// loadImage also assigns the field and waits through UiFactory.waitForImage, so the image
		// may already be loaded when the bounds are set.
		image = loadImage(base, path);
		setBounds(x, y, width, height);
	}

	/**
	 * Use paint to update screen.
	 */
	public final void update(final Graphics g) {
		paint(g);
	}

	/**
	 * Draw image to fit available area.
	 */
	public final void paint(final Graphics g) {
		if (image != null) {
			if (scaled) { // simply draw image to fit available area.
				final Dimension size = getSize();
				g.drawImage(image, 0, 0, size.width, size.height, this);
			} else { // draw image using its original size.
				g.drawImage(image, 0, 0, this);
			}
		}
	}

	/**
	 * A malformed URL leaves the image null, and paint then draws nothing.
	 */
	private Image loadImage(final URL base, final String imageName) {
		try {
			URL url = new URL(base, imageName);
			image = Toolkit.getDefaultToolkit().getImage(url);
			UiFactory.waitForImage(image, this);
		} catch (MalformedURLException e) {
		}
		return image;
	}

	/**
	 * Wakes up a thread waiting on this component.
	 */
	private synchronized void signalLoaded() {
		// Must run while holding this component's lock, which the synchronized modifier provides.
		// It wakes a thread waiting on this component.
		notify();
	}

	@Override
	public final boolean imageUpdate(Image img, int flags, int x2, int y2,
			int width2, int height2) {
		//
		// Notify when a frame or the whole image is done, or loading failed.
		//
		if ((flags & 0xf0) != 0) {
			signalLoaded();
		}
		return super.imageUpdate(img, flags, x2, y2, width2, height2);
	}
}
