/*
 * An AWT panel that draws one of four border styles around its children, optionally with a title
 * set into the top edge, and reports insets that match so the layout manager keeps children inside
 * the border. Both constructors derive all geometry from the label font's metrics. setStyle and
 * updateInsets keep the insets in step with the style and title. paint then draws the chosen style
 * after the superclass has painted.
 */
package com.ElnoNo.NetCAM;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

public final class LabeledBorderPanel extends Panel {
	private Font font;
	/**
	 * Taken once from the label font; every title width, baseline and header height below comes
	 * from these metrics.
	 */
	private FontMetrics fontMetrics;
	private int margin;
	private int halfMargin;
	private int padding;
	private int headerHeight;
	private int textX;
	private int textGap;

	// 0 = no border, 1 = simple line, 2 = etched, 3 = raised bevel, 4 = lowered bevel
	private int style;
	private String title;
	private Insets insets;

	public LabeledBorderPanel() {
		this.font = UiFactory.labelFont;
		this.fontMetrics = this.getFontMetrics(this.font);
		this.margin = 4;
		this.halfMargin = this.margin / 2;
		this.padding = 2 * this.margin;
		// Header tall enough for one text line plus padding; for example ascent 11 and descent 3
		// give 11 + 3 + 8 = 22.
		this.headerHeight = fontMetrics.getAscent() + fontMetrics.getDescent() + this.padding;
		// The title gap starts at padding + margin = 12 pixels from the left edge.
		this.textX = this.padding + this.margin;
		this.textGap = 4;
		this.style = 0;
		this.title = null;
		this.insets = new Insets(0, 0, 0, 0);

		this.setStyle(0);
	}

	public LabeledBorderPanel(String title, LayoutManager layout) {
		super(layout);

		this.font = UiFactory.labelFont;
		this.fontMetrics = this.getFontMetrics(this.font);
		this.margin = 4;
		this.halfMargin = this.margin / 2;
		this.padding = 2 * this.margin;
		this.headerHeight = this.fontMetrics.getAscent() + this.fontMetrics.getDescent() + this.padding;
		this.textX = this.padding + this.margin;
		this.textGap = 4;
		this.style = 0;
		this.title = null;
		this.insets = new Insets(0, 0, 0, 0);

		// setStyle computes insets while title is still null, so updateInsets must run again after
		// the title is set; otherwise the top inset would stay at padding instead of headerHeight.
		// An empty title is stored as null and gets no header.
		this.setStyle(2);
		this.title = (title == null || title.length() == 0) ? null : title;
		this.updateInsets();
	}

	/**
	 * No border gives zero insets; otherwise the left, right and bottom insets are padding (8) and
	 * the top is padding without a title or headerHeight with one, so a titled panel with a
	 * 22-pixel header gets insets (22, 8, 8, 8).
	 */
	private void updateInsets() {
		if (this.style == 0) {
			this.insets.right = this.insets.bottom = this.insets.left = 0;
			this.insets.top = 0;
		}
		else {
			this.insets.right = this.insets.bottom = this.insets.left = this.padding;
			this.insets.top = (this.title == null) ? this.padding : this.headerHeight;
		}
	}

	/**
	 * Any value outside 1 to 4 falls back to 0, no border, so paint's switch only ever sees a
	 * style it handles.
	 */
	private void setStyle(int style) {
		switch (style) {
			case 3:
			case 4:
			case 2:
			case 1:
				this.style = style;
				break;
			default:
				this.style = 0;
				break;
		}

		this.updateInsets();
	}

	/**
	 * Returns the same Insets instance that updateInsets changes in place, not a new one per call.
	 */
	@Override public Insets getInsets() {
		return this.insets;
	}

	@Override public void paint(Graphics g) {
		// The superclass paints first, so the border lines are drawn after it.
		super.paint(g);

		switch (this.style) {
			case 1: {
				int xl = this.margin;
				// The minus one is needed because drawLine and drawRect treat the end coordinate
				// as an inclusive pixel; without it the right and bottom lines would sit one pixel
				// further out.
				int xr = this.getSize().width - this.margin - 1;
				int yt = this.margin;
				int yb = this.getSize().height - this.margin - 1;

				if (this.title == null) {
					g.setColor(Color.gray);
					g.drawRect(xl, yt, xr - xl, yb - yt);
				}
				else {
					// The top line leaves a gap of title width plus a textGap on each side,
					// starting at x0 = 11; a 40-pixel title gives dx = 48, so the gap covers x 11
					// to 58 and the text starts at x 16.
					int dx = this.fontMetrics.stringWidth(this.title) + this.textGap + this.textGap;
					int x0 = this.textX - 1;
					// The top line runs along the title's baseline, so the line passes through the
					// text row.
					int dy = this.fontMetrics.getAscent() + this.margin;

					g.setColor(Color.gray);
					g.drawLine(xl, dy, x0 - 1, dy);
					g.drawLine(x0 + dx, dy, xr, dy);
					g.drawLine(xl, yb, xr, yb);
					g.drawLine(xl, dy + 1, xl, yb - 1);
					g.drawLine(xr, dy + 1, xr, yb - 1);
					g.setColor(Color.black);
					g.drawString(this.title, this.textX + this.textGap, dy);
				}

				break;
			}
			case 2: {
				int xl = this.margin;
				int xr = this.getSize().width - this.margin - 1;
				int yt = this.margin;
				int yb = this.getSize().height - this.margin - 1;

				if (this.title == null) {
					g.setColor(Color.white);
					g.drawRect(xl + 1, yt + 1, xr - xl, yb - yt);
					g.setColor(Color.gray);
					g.drawRect(xl, yt, xr - xl, yb - yt);
				}
				else {
					int dx = this.fontMetrics.stringWidth(this.title) + this.textGap + this.textGap;
					int x0 = this.textX - 1;
					int dy = this.fontMetrics.getAscent() + this.margin;

					// A white line one pixel below and to the right of each gray line gives the
					// etched look; both lines stop at the same gap.
					g.setColor(Color.white);
					g.drawLine(xl + 1, dy + 1, x0, dy + 1);
					g.drawLine(x0 + dx + 1, dy + 1, xr - 2, dy + 1);
					g.drawLine(xl + 1, yb, xr, yb);
					g.drawLine(xl + 1, dy + 2, xl + 1, yb - 2);
					g.drawLine(xr, dy + 1, xr, yb - 1);
					g.setColor(Color.gray);
					g.drawLine(xl, dy, x0 - 1, dy);
					g.drawLine(x0 + dx, dy, xr - 1, dy);
					g.drawLine(xl, yb - 1, xr - 1, yb - 1);
					g.drawLine(xl, dy + 1, xl, yb - 2);
					g.drawLine(xr - 1, dy + 1, xr - 1, yb - 2);
					g.setColor(Color.black);
					g.drawString(this.title, this.textX + this.textGap, dy);
				}

				break;
			}
			case 3: {
				int xl = this.margin;
				int xr = this.getSize().width - this.margin - 1;
				int yt = this.margin;
				int yb = this.getSize().height - this.margin - 1;

				if (this.title == null) {
					g.setColor(Color.white);
					g.drawLine(xl, yt, xr, yt);
					g.drawLine(xl, yt + 1, xl, yb);
					g.setColor(UiFactory.shadowColor);
					g.drawLine(xl + 1, yt + 1, xr - 1, yt + 1);
					g.drawLine(xl + 1, yt + 2, xl + 1, yb - 1);
					g.setColor(Color.gray);
					g.drawLine(xl + 1, yb, xr, yb);
					g.drawLine(xr, yt + 1, xr, yb - 1);
				}
				else {
					int dx = this.fontMetrics.stringWidth(this.title) + this.textGap + this.textGap;
					int x0 = this.textX - 1;
					// With a title the top edge dips down to dy = headerHeight - margin under the
					// title and rises at each side of it, forming a tab that holds the text.
					int dy = this.headerHeight - this.margin;

					g.setColor(Color.white);
					g.drawLine(xl, yt, x0, yt);
					g.drawLine(x0 + 1, dy, x0 + dx, dy);
					g.drawLine(x0 + dx, yt, xr, yt);
					g.drawLine(xl, yt + 1, xl, yb);
					g.drawLine(x0 + dx, yt + 1, x0 + dx, dy - 1);
					g.setColor(UiFactory.shadowColor);
					g.drawLine(xl + 1, yt + 1, x0 - 1, yt + 1);
					g.drawLine(x0, dy + 1, x0 + dx + 1, dy + 1);
					g.drawLine(x0 + dx + 1, yt + 1, xr - 1, yt + 1);
					g.drawLine(xl + 1, yt + 2, xl + 1, yb - 1);
					g.drawLine(x0 + dx + 1, yt + 2, x0 + dx + 1, dy);
					g.setColor(Color.gray);
					g.drawLine(x0, yt + 1, x0, dy);
					g.drawLine(xl + 1, yb, xr, yb);
					g.drawLine(xr, yt + 1, xr, yb - 1);
					g.setColor(Color.black);
					// The title baseline sits halfMargin below the ascent, inside the tab, rather
					// than on the border line as in styles 1 and 2.
					g.drawString(this.title, this.textX + this.textGap, this.fontMetrics.getAscent() + this.halfMargin);
				}

				break;
			}
			case 4: {
				int xl = this.margin;
				int xr = this.getSize().width - this.margin - 1;
				int yt = this.margin;
				int yb = this.getSize().height - this.margin - 1;

				if (this.title == null) {
					// Mirrors style 3 with the light and dark colours swapped: gray top and left,
					// white bottom and right, so the border looks sunken.
					g.setColor(Color.gray);
					g.drawLine(xl, yt, xr - 1, yt);
					g.drawLine(xl, yt + 1, xl, yb - 1);
					g.setColor(UiFactory.shadowColor);
					g.drawLine(xl + 1, yb - 1, xr - 1, yb - 1);
					g.drawLine(xr - 1, yt + 1, xr - 1, yb - 2);
					g.setColor(Color.white);
					g.drawLine(xl, yb, xr, yb);
					g.drawLine(xr, yt, xr, yb - 1);
				}
				else {
					int dx = this.fontMetrics.stringWidth(this.title) + this.textGap + this.textGap;
					int x0 = this.textX - 1;
					int dy = this.headerHeight - this.margin;

					g.setColor(Color.gray);
					g.drawLine(xl, yt, x0 - 1, yt);
					g.drawLine(x0, dy, x0 + dx, dy);
					g.drawLine(x0 + dx, yt, xr - 1, yt);
					g.drawLine(xl, yt + 1, xl, yb - 1);
					g.drawLine(x0 + dx, yt + 1, x0 + dx, dy - 1);
					g.setColor(UiFactory.shadowColor);
					g.drawLine(xl + 1, yb - 1, xr - 1, yb - 1);
					g.drawLine(x0 - 1, yt + 1, x0 - 1, dy);
					g.drawLine(xr - 1, yt + 1, xr - 1, yb - 2);
					g.setColor(Color.white);
					g.drawLine(xl, yb, xr, yb);
					g.drawLine(x0, yt, x0, dy - 1);
					g.drawLine(xr, yt, xr, yb - 1);
					g.setColor(Color.black);
					g.drawString(this.title, this.textX + this.textGap, this.fontMetrics.getAscent() + this.halfMargin);
				}

				break;
			}
		}
	}
}
