/*
 * Wraps one AWT image so it can be passed through a data transfer such as the clipboard, offering
 * only the image flavor; getTransferData returns the held image, and any other flavor is refused.
 */
package com.ElnoNo.NetCAM;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

final class ImageTransferable implements Transferable {

	private Image image = null;

	public ImageTransferable(final Image image) {
		this.image = image;
	}

	public final DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor, };
	}

	public final boolean isDataFlavorSupported(final DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	public final Object getTransferData(final DataFlavor flavor)
			throws UnsupportedFlavorException {
		//
		// Test if this flavor is requested.
		//
		if (!DataFlavor.imageFlavor.equals(flavor)) {
			// Every flavor except imageFlavor lands here, a null flavor included, since equals
			// returns false for it.
			throw new UnsupportedFlavorException(flavor);
		}
		//
		// Provide image flavor.
		//
		return image;
	}
}
