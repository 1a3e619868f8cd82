package com.ElnoNo.NetCAM;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Draw connection list in the connection/configuration editor.
 */
public final class ConnectionPanel extends BasePanel implements ActionListener,
		MouseListener {

	/**
	 * Columns alternate between two colors.
	 */
	private Color evenColor = UiFactory.evenRowColor;

	private Color oddColor = UiFactory.oddRowColor;

	/**
	 * Width and height of table lines
	 */
	private static int rowHeight = 20, gap = 4, column1Width = 28,
			column2Width = 128, column3Width = 28, cellWidth = column1Width
					+ column2Width + column3Width + (gap << 1);

	/**
	 * Returns the width of a column
	 */
	public static int cellWidth() {
		// Horizontal span of one table column including the gap on each side; with the defaults
		// cellWidth is 28+128+28+8 = 192, so this returns 200. The multiplication by 1 has no
		// effect.
		return (gap + cellWidth + gap) * 1;
	}

	/**
	 * Returns the suggested height for the ConnectionPanel
	 * 
	 * @return Returns the suggested height.
	 */
	public static int preferredHeight() {
		// Height of eight rows plus the gap below the last one: (4+20)*8+4 = 196 pixels.
		return (gap + rowHeight) * 8 + gap;
	}

	/**
	 * Components of each line on the table. Its positioning happens in doLayout
	 * method.
	 */
	private Component main[][] = new Component[256][];

	/**
	 * Number of currently filled rows in main.
	 */
	private int mainRows = 0;

	/**
	 * Number of rows of each column.
	 */
	private int visibleRows = 1;

	/**
	 * Number of current column columns used to show the list.
	 */
	private int columns = 1;

	/**
	 * Returns the number of columns currently needed to show the whole list.
	 */
	public final int getColumnCount() {
		return columns;
	}

	/**
	 * Returns the number of columns needed to show the whole list with the
	 * suggested height.
	 * 
	 * @param height
	 *            Total suggested height.
	 */
	public final int columnsNeeded(int height) {
		// number of rows on each column
		int rows = (height - gap) / (rowHeight + gap);
		// Heights smaller than one row plus a gap give zero or negative rows; forcing one row
		// keeps the division below from failing.
		if (rows <= 0)
			rows = 1;
		// calculate number of columns needed.
		int cols = (mainRows + rows - 1) / rows;
		// An empty list still reports one column, so callers never size for zero columns.
		if (cols <= 0)
			cols = 1;
		return cols;
	}

	/**
	 * Reuses the given label when one exists, so the mouse listener is attached only once, when
	 * the label is created. The row index goes into the component name, which the mouse and menu
	 * handlers parse back into a row number.
	 */
	private static Label makeLabel(int index, Label label, String text, Color bkg,
			Color fgc, int align, MouseListener ml) {
		if (label == null) {
			label = new Label();
			if (ml != null)
				label.addMouseListener(ml);
		}
		label.setBackground(bkg);
		label.setForeground(fgc);
		label.setAlignment(align);
		label.setText(text);
		label.setName(Integer.toString(index));
		return label;
	}

	/**
	 * Remove a row on the table.
	 */
	private void removeLastRow() {
		// Does nothing on an empty table. Clears the array slot so doLayout builds fresh labels if
		// the row is needed again.
		if (mainRows > 0) {
			--mainRows;
			Component comps[] = main[mainRows];
			for (int i = 0; i < 3; ++i) {
				if (comps[i] != null)
					remove(comps[i]);
				comps[i] = null;
			}
			main[mainRows] = null;
		}
	}

	/**
	 * Dynamic layout to fit the height fixed.
	 */
	public final void doLayout() {
		// Positions are set by hand below, so this must run before the table is laid out, not
		// after.
		super.doLayout();
		// read total available height
		int totalHeight = getSize().height;
		// number of rows on each column
		visibleRows = (totalHeight - gap) / (rowHeight + gap);
		if (visibleRows <= 0)
			visibleRows = 1;
		// calculate number of columns needed.
		columns = (UiFactory.config.count + visibleRows - 1) / visibleRows;
		if (columns <= 0)
			columns = 1;
		// iterate through each row of the table
		for (int r = 0, len = UiFactory.config.count; r < len; ++r) {
			// 
			// Feed cells if needed.
			//
			if (r >= mainRows) { // at least, r will be equal to mainRows.
				// The array grows to r + 256 slots, so later rows are added without copying the
				// array again.
				if (r >= main.length) { // do we need to resize the array?
					// grows by 256 to compensate repeated calls.
					Component tmp[][] = new Component[r + 256][];
					// copy existing rows.
					System.arraycopy(main, 0, tmp, 0, main.length);
					main = tmp;
				}
				// rows just grew
				++mainRows;
			}
			// Existing labels are reused and only their text and colors are refreshed, so repeated
			// layouts don't pile up components.
			Component comps[] = (main[r] == null ? new Component[3] : main[r]);
			CameraConfig cfg = UiFactory.config.connections[r];
			comps[0] = makeLabel(r, (Label) comps[0], Integer.toString(r + 1),
					Color.white, Color.black, Label.RIGHT, this);
			// Shows host:port when the configuration has no name.
			comps[1] = makeLabel(r, (Label) comps[1], cfg.label != null ? cfg.label
					: (cfg.host + ":" + cfg.port), Color.white, Color.black,
					Label.LEFT, this);
			comps[2] = makeLabel(r, (Label) comps[2], cfg.isDirect() ? "DVR"
					: "IP", cfg.isDirect() ? Color.green
					: Color.yellow, Color.black, Label.CENTER, null);
			main[r] = comps;
			//
			// reallocates each component of the row.
			//
			int column = (r / visibleRows), x = column
					* (cellWidth + gap + gap) + gap, y = (r % visibleRows)
					* (rowHeight + gap) + gap;
			comps[0].setBounds(x, y, column1Width, rowHeight);
			x += gap + column1Width;
			comps[1].setBounds(x, y, column2Width, rowHeight);
			x += gap + column2Width;
			comps[2].setBounds(x, y, column3Width, rowHeight);
			x += gap + column3Width;
			// Adding a component that is already in this container moves it to the end of the
			// child list rather than duplicating it.
			for (int i = 0; i < 3; ++i)
				add(comps[i]);
		}
		// remove extra rows.
		while (mainRows > UiFactory.config.count)
			removeLastRow();
	}

	/**
	 * Paints without clearing the background.
	 */
	public final void update(Graphics g) {
		// Skips the default background clear because paint fills the whole area itself, which
		// avoids flicker.
		paint(g);
	}
	/**
	 * Fill background and draw children.
	 */
	public final void paint(Graphics g) {

		Dimension size = getSize();
		final int H = size.height, W = size.width, CW = gap + cellWidth + gap;
		int column = 0, width = W;

		// Paints full-width stripes behind each table column in alternating colors, then a partial
		// stripe for whatever width is left over.
		while (width > CW) {
			g.setPaintMode();
			g.setColor((column & 1) == 1 ? oddColor : evenColor);
			g.fillRect(column * CW, 0, CW, H);
			width -= CW;
			++column;
		}
		if (width > 0) {
			g.setPaintMode();
			g.setColor((column & 1) == 1 ? oddColor : evenColor);
			g.fillRect(column * CW, 0, width, H);
		}
		// Children are drawn last so the labels appear on top of the stripes.
		super.paint(g);
	}

	/**
	 * ConnectionPanel's constructor.
	 */
	public ConnectionPanel() {
		// Layout runs before the menus and the mouse listener are added, so the first layout
		// already creates the labels for every connection.
		super((byte) 0);
		//
		// Build popup menu.
		//
		PopupMenu popup = new PopupMenu("ConnectionPanel");
		popup.add(UiFactory.createMenuItem("editcon",
				"editar conexão", this));
		popup.add(UiFactory.createMenuItem("editparam", "editar parâmetros",
				this));
		popup.add(UiFactory.createMenuItem("insertbefore",
				"inserir conexão", this));
		popup.add(UiFactory.createMenuItem("remove", "remover conexão", this));
		popup.addSeparator();
		popup.add(UiFactory.createMenuItem("save", "salvar configuração", this));
		connectionMenu = popup;
		//
		// Build popup menu.
		//
		popup = new PopupMenu("ConnectionPanelBackground");
		popup.add(UiFactory.createMenuItem("insertafter", "nova conexão",
				this));
		popup.addSeparator();
		popup.add(UiFactory.createMenuItem("save", "salvar configuração", this));
		backgroundMenu = popup;
		//
		// prepare some objects
		//
		selected = null;
		//
		// Create children components.
		//
		doLayout();
		//
		// add some listeners.
		add(backgroundMenu);
		add(connectionMenu);
		addMouseListener(this);
	}

	/**
	 * Not used.
	 */
	public final void mouseClicked(MouseEvent e) {
	}
	/**
	 * Not used.
	 */
	public final void mouseEntered(MouseEvent e) {
	}
	/**
	 * Not used.
	 */
	public final void mouseExited(MouseEvent e) {
	}
	/**
	 * Shows the popup menu, or opens the connection's frame on a double click
	 * on a label.
	 */
	public final void mousePressed(MouseEvent e) {
		//
		// Priority is popup trigger.
		//
		if (e.isPopupTrigger()) {
			// The popup trigger fires on press on some platforms and on release on others, so both
			// handlers check for it. The row to act on is remembered here for actionPerformed.
			selected = e.getComponent();
			if (selected == this) {
				backgroundMenu.show(selected, e.getX(), e.getY());
			} else {
				connectionMenu.show(selected, e.getX(), e.getY());
			}
		} else if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK && e.getClickCount() > 1) {
			Component c = e.getComponent();
			if (c != null && c.getName() != null) {
				int idx = UiFactory.parseIntParam(c.getName(), -1);
				if (idx >= 0 && idx < UiFactory.config.count) {
					CameraConfig cfg = UiFactory.config.connections[idx];
					CameraSource src = UiFactory.config.connectionOptions[idx];
					DetachedFrame frame = new DetachedFrame(cfg.host + ":"
							+ cfg.port, cfg, src);
					// The frame is kept reachable through its thread; this panel keeps no
					// reference to it.
					frame.getThread();
				}
			}
		}
	}

	/**
	 * Shows the popup menu.
	 */
	public final void mouseReleased(MouseEvent e) {
		//
		// Priority is popup trigger.
		//
		if (e.isPopupTrigger()) {
			selected = e.getComponent();
			if (selected == this) {
				backgroundMenu.show(selected, e.getX(), e.getY());
			} else {
				connectionMenu.show(selected, e.getX(), e.getY());
			}
		}
	}

	/**
	 * Handles the popup menu commands.
	 */
	public final void actionPerformed(ActionEvent e) {
		//
		// Get command name
		//
		final String cmd = UiFactory.commandOf(e);
		if (cmd == null) {
			return;
		}
		//
		// Takes row index for menu call.
		//
		final int idx = UiFactory.parseIntParam(selected.getName(), -1);
		if (cmd.equals("editcon")) {
			//
			// check that this index is valid.
			//
			if (idx >= 0) {
				//
				// get cfg and open connection dialog
				//
				final CameraConfig cfg = UiFactory.config.getConnection(idx);
				ConnectionDialog dialog = new ConnectionDialog(
						UiFactory.frameOf(this), "Editar conexão # "
								+ (idx + 1), idx, cfg);
				dialog.show();
				if (dialog.isConfirmed()) {
					UiFactory.config.setConnection(idx, dialog.getResult());
					// Only labels already created by doLayout are refreshed; other rows get their
					// labels at the next layout.
					if (idx < mainRows) { // visible?
						Component comps[] = main[idx];
						CameraConfig edited = UiFactory.config.connections[idx];
						comps[0] = makeLabel(idx, (Label) comps[0], Integer
								.toString(idx + 1), Color.white, Color.black,
								Label.RIGHT, this);
						comps[1] = makeLabel(idx, (Label) comps[1], edited.label != null
								? edited.label
								: (edited.host + ":" + edited.port), Color.white, Color.black,
								Label.LEFT, this);
						comps[2] = makeLabel(idx, (Label) comps[2], edited.isDirect()
								? "DVR"
								: "IP", edited.isDirect()
								? Color.green
								: Color.yellow, Color.black, Label.CENTER, null);
					}
				}
			}
		} else if (cmd.equals("editparam")) {
			//
			// check that this index is valid.
			//
			if (idx >= 0) {
				//
				// get camera source and open params dialog
				//
				CameraSource cs = UiFactory.config.getConnectionOptions(idx);
				ParamsDialog dialog = new ParamsDialog(UiFactory
						.frameOf(this), "Editar parâmetros # "
						+ (idx + 1), idx, cs);
				dialog.show();
				if (dialog.isAccepted()) {
					UiFactory.config.setConnectionOptions(idx, dialog.getResult());
				}
			}
		} else if (cmd.equals("insertbefore")) {
			//
			// check that this index is valid.
			//
			if (idx >= 0) {
				//
				// get camera source and open ConnectionDialog.
				//
				CameraConfig cfg = UiFactory.config.getConnection(idx);
				CameraSource src = UiFactory.config.getConnectionOptions(idx);
				ConnectionDialog dialog = new ConnectionDialog(
						UiFactory.frameOf(this), "Inserir conexão # "
								+ (idx + 1), idx, cfg);
				dialog.show();
				if (dialog.isConfirmed()) {
					UiFactory.config.addConnection(idx, dialog.getResult(), src);
					// validate lays the panel out again, so doLayout rebuilds the labels for the
					// changed list.
					validate();
				}
			}
		} else if (cmd.equals("insertafter")) {
			//
			// insert after the selected row, or at the end of the list.
			//
			int pidx = idx < 0 ? UiFactory.config.count : idx + 1;
			// pidx is 0 only when the list is empty and the command came from the background; then
			// there is no entry to copy, so new objects are used instead.
			if (pidx > 0) {
				//
				// get camera source and open ConnectionDialog.
				//
				CameraConfig cfg = UiFactory.config.getConnection(pidx - 1);
				CameraSource src = UiFactory.config.getConnectionOptions(pidx - 1);
				ConnectionDialog dialog = new ConnectionDialog(
						UiFactory.frameOf(this), "Inserir conexão # "
								+ (pidx + 1), pidx, cfg);
				dialog.show();
				if (dialog.isConfirmed()) {
					UiFactory.config.addConnection(pidx, dialog.getResult(), src);
					validate();
				}
			} else {
				//
				// empty list: start from new objects.
				//
				CameraConfig cfg = new CameraConfig();
				CameraSource src = new CameraSource();
				ConnectionDialog dialog = new ConnectionDialog(
						UiFactory.frameOf(this), "Inserir conexão # "
								+ (pidx + 1), pidx, cfg);
				dialog.show();
				if (dialog.isConfirmed()) {
					UiFactory.config.addConnection(pidx, dialog.getResult(), src);
					validate();
				}
			}
		} else if (cmd.equals("remove")) {
			UiFactory.config.removeConnection(idx);
			validate();
		} else if (cmd.equals("save")) {
			UiFactory.config.saveConfig(this);
		}
	}

	/**
	 * Selected component.
	 */
	private Component selected;
	/**
	 * Connection menu.
	 */
	private PopupMenu connectionMenu;
	/**
	 * Background menu.
	 */
	private PopupMenu backgroundMenu;
}
