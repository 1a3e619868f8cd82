package com.ElnoNo.NetCAM;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Implementação da barra de seleção das imagens.
 */
public final class ButtonBar
	extends BasePanel
	implements
		ActionListener,
		MouseListener {
	/**
	 * Atualização dos botões de seleção das imagens.
 	 *
	 * @param g contexto gráfico sobre o qual os botões de seleção serão atualizados
	 */
	public final void update(Graphics g) {
		paint(g);
	}
	
	/**
	 * "Desenho" da barra de seleção das imagens.
 	 *
	 * @param g contexto gráfico sobre o qual os botões de seleção serão desenhados
	 */
	public final void paint(Graphics g) {
		final Dimension size = getSize();
		g.setColor(getBackground());
		// Fills only the area to the right of the buttons, since the buttons paint their own
		// 20-pixel squares.
		g.fillRect(offset, 0, size.width-offset, size.height);
		super.paint(g);
	}
	
	/**
	 * Redefinição do visualizador de visão das imagens.
 	 *
	 * @param index índice que determina a imagem selecionado
	 */
	public final void selectIndex(int index) {
		// An out-of-range index clears the selection. Assumes that buttons has at least
		// sourceList.size() entries.
		select(index < 0 || index >= view.sourceList.size() ? null : buttons[index]);
	}

	/**
	 * Seleção da imagem correspondente e redesenho da barra.
 	 *
	 * @param index índice que determina a imagem selecionado
	 */
	public final void selectAndRepaint(int index) { selectIndex(index); repaint(); }

	/**
	 * Método chamado para processar evento de acionamento de botão.
 	 *
	 * @param e interface do objeto que enviou a notificação
	 */
	public final void actionPerformed(ActionEvent e) {
		if (!view.configMode) {
			final String command = UiFactory.commandOf(e);
			// Buttons and menu items are named with their one-based index, so subtracting 1 gives
			// the stream index. A command that cannot be parsed gives -1.
			final int index = UiFactory.parseIntParam(command, 0)-1;
			// A button click selects the stream; a menu item opens configuration, which is blocked
			// while switching.
			if (e.getSource() instanceof Button) {
				view.selectStream(index);
			} else if (!view.switching && index >= 0) {
	            NetCamClient stream = view.streams[index];
	  			ConnectionDialog dialog = new ConnectionDialog(
						UiFactory.frameOf(view),
						null,
						index,
						stream.config);
				dialog.show();
				if (dialog.isConfirmed()) {
					stream.config = dialog.getResult();
					// The highlight is resynchronized because the edited configuration may change
					// which source the current stream matches.
					selectIndex(view.sourceList.indexOf(view.currentStream.config));
				}
			}
		}
	}

	/**
	 * Processamento dos eventos dos botões da barra de seleção de imagens.
 	 *
	 * @param e interface do objeto que enviou a notificação
	 */
	public final void mouseClicked(MouseEvent e) {}
	/**
	 * Not used.
	 */
	public final void mouseEntered(MouseEvent e) {}
	public final void mouseExited(MouseEvent e) {}
	/**
	 * The popup check runs on both press and release because platforms differ in which event is
	 * the popup trigger.
	 */
	public final void mousePressed(MouseEvent e) {
		if (!view.switching) {
			if (e.isPopupTrigger()) {
				final ImageButton button = (ImageButton) e.getSource();
				button.popupMenu.show(
					e.getComponent(),
					e.getX(),
					e.getY());
			}
		}
	}
	public final void mouseReleased(MouseEvent e) {
		if (!view.switching) {
			if (e.isPopupTrigger()) {
				final ImageButton button = (ImageButton) e.getSource();
				button.popupMenu.show(
					e.getComponent(),
					e.getX(),
					e.getY());
			}
		}
	}
	
	/**
	 * Redefinição da barra de seleção das imagens.
 	 *
	 * @param x coordenada <i>x</i> do local de implantação da barra
	 * @param y coordenada <i>y</i> do local de implantação da barra
	 * @param width largura da barra de seleção das imagens
	 * @param height altura da barra - não será usada
	 */
	public final void setBounds(int x, int y, int width, int height) {
		// The height is fixed at 20 pixels, matching the buttons.
		super.setBounds(x, y, width, 20);
	}

	/**
	 * Invalidação do controlador de visão.
	 */
	public final void detach() { view = null; }

	/**
	 * Construtor da classe ButtonBar.
	 *
	 * @param view controlador de visão da galeria de imagens
	 * @param width largura em pixels com que a barra será organizada
	 */
	public ButtonBar(CameraController view, int width) {
		super((byte) 0);
		this.view = view;
		setBackground(UiFactory.barBackground);
		ImageButton button;
		PopupMenu menu;
		if (this.view.sourceList != null && this.view.sourceList.size() > 0) {
			buttons = new ImageButton[this.view.sourceList.size()];
			// Buttons are 20 by 20 pixels and laid out left to right; there must be an image set
			// for each source.
			for (int i=0, left=0; i < this.view.sourceList.size(); ++i, left+=20) {
				button = new ImageButton(
					UiFactory.imageSet.camButtons[i][0],
					UiFactory.imageSet.camButtons[i][1],
					UiFactory.imageSet.camButtons[i][2],
					UiFactory.imageSet.camButtons[i][3],
					UiFactory.imageSet.offButton);
				button.setName(Integer.toString(i+1));
				button.addActionListener(this);
				button.addMouseListener(this);
				// monta o popup menu
				menu = UiFactory.createPopupMenu(
		            "configure"+Integer.toString(i+1),
		            Integer.toString(i+1),
					UiFactory.defaultFont,
					this);
				menu.add(UiFactory.createMenuItem(Integer.toString(i+1), "configurar", this));
				button.add(menu);
				buttons[i] = button;
				buttons[i].setBounds(left, 0, 20, 20);
				add(buttons[i]);
			}
			// The painted background starts after the last button.
			offset = buttons.length*20;
		}
		// Requires currentStream to be non-null.
		selectIndex(this.view.currentStream.channel);
		// A height of 0 is replaced by the overridden setBounds.
		setSize(width, 0);
	}

	/**
	 * Seleção do visualizador de visão das imagens e desseleção da anterior.
 	 *
	 * @param button botão do visualizador das imagens a ser selecionado
	 */
	private synchronized void select(ImageButton button) {
		// Synchronized so the old button is reset and the new one toggled as one step. Selecting
		// the same button again does nothing.
		if (selected != button) {
			if (selected != null) selected.reset();
			if (button != null) button.setToggled(true);
			selected = button;
		}
	}

	// controlador de visão ao qual a barra está conectada
	private CameraController view;

	// botões de seleção das imagens
	// e botão correntemente selecionado
	private ImageButton[] buttons = null;
	/**
	 * null means no button is selected.
	 */
	private ImageButton selected = null;

	// deslocamento de início da faixa gráfica dos botões
	// usado para delimitar a região de desenho obscura
	private int offset = 0;
}
