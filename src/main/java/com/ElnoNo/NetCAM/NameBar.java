package com.ElnoNo.NetCAM;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Label;

/**
 * Implementação da barra de informação sobre a imagem.
 */
public final class NameBar extends BasePanel {

	/**
	 * Atualização da imagem da barra de nome da imagem.
 	 *
	 * @param g contexto gráfico sobre o qual a barra será atualizada
	 */
	public final void update(Graphics g) {
		// Overridden to paint directly, without the default background clear, which avoids
		// flicker.
		paint(g);
	}

	/**
	 * Desenho da barra de nome da imagem.
 	 *
	 * @param g contexto gráfico sobre o qual a barra será desenhada
	 */
	public final void paint(Graphics g) {
		super.paint(g);

		if (view != null) {
			// An explicit description from the current stream's configuration takes precedence
			// over the generated one.
			String info = view.currentStream.config.label;
			if (info == null)
				info = UiFactory.describeView(view);
			// The label text is refreshed on every paint, so a stream change shows up on the next
			// repaint.
			nameLabel.setText(info);
		} else nameLabel.setText("");
		// The label is drawn through this graphics context rather than waiting for its own
		// repaint.
		nameLabel.update(g);
	}

	/**
	 * Remoção do controlador de visão como proprietário da barra.
	 */
	public final void clearView() { view = null; }

	/**
	 * Acerto das coodernadas de implantação da barra e de suas componetnes gráficos internos.
 	 *
	 * @param x coordenada <i>x</i> do local de implantação da barra
	 * @param y coordenada <i>y</i> do local de implantação da barra
	 * @param width largura da barra de nome da imagem
	 * @param height altura da barra de nome da imagem - não será usada
	 */
	public final void setBounds(int x, int y, int width, int height) {
		// The height is fixed at 12 pixels whatever the caller passes; the label fills the whole
		// bar.
		super.setBounds(x, y, width, 12);
		nameLabel.setBounds(0, 0, width, 12);
	}

	/**
	 * Construção de um painel vazio que será usado como barra de informação na implantação da imagem.
 	 *
	 * @param view controlador de visão da galeria de imagens
	 * @param width largura em pixels com que a barra será organizada
	 */
	public NameBar(CameraController view, int width) {
		// The byte argument selects a BasePanel constructor.
		super((byte) 0);
		this.view = view;
		setBackground(UiFactory.barBackground);

		Label label = UiFactory.createLabel("name", "", Label.CENTER, UiFactory.smallFont);
		label.setForeground(Color.black);
		label.setBackground(UiFactory.nameBackground);
		nameLabel = label;
		add(nameLabel);
		// A height of 0 is replaced with 12 by the overridden setBounds.
		setSize(width, 0);
	}

	// controlador de visão
	private CameraController view = null;

	// componentes gráficos internos
	private Label nameLabel = null;
}
