package com.ElnoNo.NetCAM;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;

/**
 * Draws in and out categories border, using tab title style when needed.
 */
public final class BorderedLabel extends Component {

	/**
	 * Label bounds and the extra height taken by the title text.
	 */
	private int x = 0, y = 0, width = 0, height = 0, textTop = 0;

	/**
	 * Font shared between labels.
	 */
	private Font font = UiFactory.labelFont;

	/**
	 * FontMetrics.
	 */
	private FontMetrics fontMetrics = Toolkit.getDefaultToolkit()
			.getFontMetrics(font);

	/**
	 * Title layout values and drawing style.
	 */
	private int textPadding = 4, tabWidth = 12, textBaseline = 4, style = STYLE_TABS;

	/**
	 * Label style to be drawn as tabs.
	 */
	private static final int STYLE_TABS = 1;

	/**
	 * Label style drawn with an etched border.
	 */
	private static final int STYLE_PLAIN = 2;

	/**
	 * Label text.
	 */
	private String text = null;

	/**
	 * Updates the component bounds from the label's bounds, style and text.
	 */
	private final void checkBounds() {
		// The fields are copied to locals first because setBounds on Component may call the
		// overridden bounds methods, and field names here shadow Component's own.
		final int x2 = this.x, y2 = this.y, w = this.width, h = this.height;
		textTop = 0;
		if (text != null) {
			// The title rises above the box by its ascent minus the baseline offset, so the
			// component is extended upward by that much.
			textTop = fontMetrics.getAscent() - textBaseline;
		}
		if (style == STYLE_PLAIN) {
			// The plain style draws its white highlight one pixel right of and below the gray box,
			// so it needs one more pixel in each direction.
			setBounds(x2, y2 - textTop, w + 1, h + 1 + textTop);
		} else {
			setBounds(x2, y2 - textTop, w, h + textTop);
		}
	}

	/**
	 * Sets label's bounds
	 * 
	 * @param x
	 *            Absolute label x coordinate.
	 * @param y
	 *            Absolute label y coordinate.
	 * @param width
	 *            Label's width.
	 * @param height
	 *            Label's height.
	 * @param style
	 *            One of the tab or plain styles.
	 * @param text
	 *            Label's text, may be null to indicate no text must be drawn.
	 */
	public BorderedLabel(final int x, final int y, final int width,
			final int height, final int style, final String text) {
		//
		// Take values from parameters.
		//
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		//
		// One of TABED or PLAIN styles must be used.
		//
		this.style = (style == STYLE_TABS || style == STYLE_PLAIN) ? style : 0;
		//
		// Check bounds.
		//
		checkBounds();
		//
		// Take text, check if it's null or isn't blank.
		//
		this.text = text == null || text.length() == 0 ? null : text;
		//
		// Check height due text's height.
		//
		checkBounds();
		checkBounds();
	}

	/**
	 * Paints without clearing the background.
	 */
	public final void update(final Graphics g) {
		paint(g);
	}

	/**
	 * Draws label content.
	 */
	public final void paint(final Graphics g) {
		switch (style) {
		case STYLE_TABS: {
			if (text == null) {
				g.setColor(Color.gray);
				g.drawRect(0, textTop, width - 1, height - 1);

			} else {
				// The top border is broken between titleX and titleX + titleWidth, where the title
				// text sits with textPadding on each side.
				final int top = textTop, right = 0 + width - 1, bottom = top
						+ height - 1, titleX = 0 + tabWidth - 1, titleWidth = fontMetrics.stringWidth(text) + textPadding
						+ textPadding;
				g.setColor(Color.gray);
				g.drawLine(0, top, titleX, top);
				g.drawLine(titleX + titleWidth, top, right, top);
				g.drawLine(0, bottom, right, bottom);
				g.drawLine(0, top + 1, 0, bottom - 1);
				g.drawLine(right, top + 1, right, bottom - 1);

				g.setColor(Color.black);
				g.drawString(text, titleX + textPadding, top + textBaseline);
			}
			break;
		}
		case STYLE_PLAIN: {
			if (text == null) {
				g.setColor(Color.white);
				g.drawRect(1, textTop + 1, width - 1, height - 1);
				g.setColor(Color.gray);
				g.drawRect(0, textTop, width - 1, height - 1);

			} else {
				// Etched look: a white line offset by one pixel under a gray line, with the same
				// gap left for the title.
				final int top = textTop, right = 0 + width, bottom = top
						+ height, titleX = 0 + tabWidth - 1, titleWidth = fontMetrics.stringWidth(text) + textPadding
						+ textPadding;
				g.setColor(Color.white);
				g.drawLine(1, top + 1, titleX, top + 1);
				g.drawLine(titleX + titleWidth, top + 1, right - 2, top + 1);
				g.drawLine(1, bottom, right, bottom);
				g.drawLine(1, top + 2, 1, bottom - 2);
				g.drawLine(right, top + 1, right, bottom - 1);

				g.setColor(Color.gray);
				g.drawLine(0, top, titleX - 1, top);
				g.drawLine(titleX + titleWidth - 1, top, right - 1, top);
				g.drawLine(0, bottom - 1, right - 1, bottom - 1);
				g.drawLine(0, top + 1, 0, bottom - 2);
				g.drawLine(right - 1, top + 1, right - 1, bottom - 2);

				g.setColor(Color.black);
				g.drawString(text, titleX + textPadding, top + textBaseline);
			}
			break;
		}
		}
	}
}
