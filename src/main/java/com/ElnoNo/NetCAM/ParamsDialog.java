package com.ElnoNo.NetCAM;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Janela para acerto dos parâmetros de implantação/configuração da imagem.
 */
public final class ParamsDialog extends Dialog
	implements
		ActionListener,
		WindowListener {

	/**
	 * Resultado da edição da imagem.
	 * 
	 * @return descritor da imagem com os novos parâmetros ou <code> null</code> caso a janela tenha sido cancelada
	 */
	public final CameraSource getResult() { return result; }

	/**
	 * Teste do aceitamento da janela pelo usuário.
	 * 
	 * @return <code>true</code> se o usuário confirmou a janela, caso contrário <code>false</code>
	 */
	public final boolean isAccepted() { return accepted; }

	/**
	 * Método chamado para processar evento de acionamento de botão.
 	 *
	 * @param e interface do objeto que enviou a notificação
	 */
	public final void actionPerformed(ActionEvent e) {
		// Enter in any text field counts as OK, just like the ok button.
		accepted = e.getSource() != cancelButton;
		if (accepted) {
			boolean bounded = true;

			// The entered width and height must both be positive; a field that cannot be parsed
			// counts as 0.
			if (UiFactory.parseIntParam(widthField.getText(), 0) <= 0
					|| UiFactory.parseIntParam(heightField.getText(), 0) <= 0)
				bounded = false;

			if (bounded) {
				// Fields that cannot be parsed fall back to 0. The mode is always 2, and the
				// frame-ahead delay is fixed at 2000.
				result = new CameraSource(
						UiFactory.parseIntParam(xField.getText(), 0),
						UiFactory.parseIntParam(yField.getText(), 0),
						UiFactory.parseIntParam(widthField.getText(), 0),
						UiFactory.parseIntParam(heightField.getText(), 0),
						2,
						UiFactory.parseIntParam(transferField.getText(), 0),
						UiFactory.convertRate(UiFactory.parseDoubleParam(fpsField.getText(), 0.0)),
						2000L,	// frame ahead delay
						ctrlBarBox.getState(),
						statBarBox.getState(),
						seqBarBox.getState(),
						nameBarBox.getState());
			} else {
				// The dialog stays open, and result keeps its previous value.
				accepted = false;
				return;
			}
		}
		// Reached on cancel and on a successful OK. On cancel, result is not cleared.
		hide();
	}

	/**
	 * Método chamado para processar evento de criança da janela.
 	 *
	 * @param e interface do objeto que enviou a notificação
	 */
	public final void windowOpened(WindowEvent e) {}

	/**
	 * Método chamado para processar evento de destruição da janela.
 	 *
	 * @param e interface do objeto que enviou a notificação
	 */
	public final void windowClosed(WindowEvent e) {}

	/**
	 * Método chamado para processar evento de fechamento da janela.
 	 *
	 * @param e interface do objeto que enviou a notificação
	 */
	public final void windowClosing(WindowEvent e) {
		// Closing the window is the same as cancelling, but result is not reset.
		accepted = false;
		hide();
	}

	/**
	 * Método chamado para processar evento de minimização de janela.
 	 *
	 * @param e interface do objeto que enviou a notificação
	 */
	public final void windowIconified(WindowEvent e) {}

	/**
	 * Método chamado para processar evento de abertura ("maximização") de janela minizada.
 	 *
	 * @param e interface do objeto que enviou a notificação
	 */
	public final void windowDeiconified(WindowEvent e) {}

	/**
	 * Método chamado para processar evento de ativação (<i>active</i>) de janela.
 	 *
	 * @param e interface do objeto que enviou a notificação
	 */
	public final void windowActivated(WindowEvent e) {}

	/**
	 * Método chamado para processar evento de desativação (<i>idle</i>) de janela.
 	 *
	 * @param e interface do objeto que enviou a notificação
	 */
	public final void windowDeactivated(WindowEvent e) {}

	/**
	 * Construtor da classe ParamsDialog.
	 * 
	 * @param parent janela-mãe onde a janela se posiciona
	 * @param title título inicial da janela
	 * @param index índice da imagem em cuja configuração se deve acertar os parâmetros
	 * @param source descritor da imagem
	 */
	ParamsDialog(Frame parent, String title, int index, CameraSource source) {
		super(parent, title != null ? title : "VideoMON", true); // modal

		// The index is zero-based; the title shows it one-based, and a negative index omits the
		// number.
		titleLabel.setText(index < 0 ? "Parâmetros" : "Parâmetros "+(index+1));
		
		xField.setText(Integer.toString(source.x));
		yField.setText(Integer.toString(source.y));
		widthField.setText(Integer.toString(source.width));
		heightField.setText(Integer.toString(source.height));
		transferField.setText(Integer.toString(source.transferSize));
		// convertRate is applied here to the stored period, and again in actionPerformed when
		// reading fps, so it is treated as converting in both directions.
		fpsField.setText(Double.toString(UiFactory.convertRate(source.realTimeDelayMs)));
		
		ctrlBarBox.setState(source.controlBar);
		statBarBox.setState(source.statusBar);
		seqBarBox.setState(source.sequentialBar);
		nameBarBox.setState(source.nameBar);

		setLayout(new BorderLayout());

		Panel pane = new Panel(new FlowLayout());
		pane.add(titleLabel);
		add(pane, BorderLayout.NORTH);
	    LabeledBorderPanel subPane = new LabeledBorderPanel("Parâmetros", new GridBagLayout());
	    // Labels go in column 0, right-aligned, and fields in column 1, left-aligned. Checkboxes
	    // span both columns.
	    UiFactory.addToGrid(subPane, xLabel, 0, 0, 1, GridBagConstraints.EAST);
	    UiFactory.addToGrid(subPane, xField, 1, 0, 1, GridBagConstraints.WEST);
	    UiFactory.addToGrid(subPane, yLabel, 0, 1, 1, GridBagConstraints.EAST);
	    UiFactory.addToGrid(subPane, yField, 1, 1, 1, GridBagConstraints.WEST);
	    UiFactory.addToGrid(subPane, widthLabel, 0, 2, 1, GridBagConstraints.EAST);
	    UiFactory.addToGrid(subPane, widthField, 1, 2, 1, GridBagConstraints.WEST);
	    UiFactory.addToGrid(subPane, heightLabel, 0, 3, 1, GridBagConstraints.EAST);
	    UiFactory.addToGrid(subPane, heightField, 1, 3, 1, GridBagConstraints.WEST);
	    UiFactory.addToGrid(subPane, fpsLabel, 0, 4, 1, GridBagConstraints.EAST);
	    UiFactory.addToGrid(subPane, fpsField, 1, 4, 1, GridBagConstraints.WEST);
	    UiFactory.addToGrid(subPane, transferLabel, 0, 5, 1, GridBagConstraints.EAST);
	    UiFactory.addToGrid(subPane, transferField, 1, 5, 1, GridBagConstraints.WEST);
		UiFactory.addToGrid(subPane, ctrlBarBox, 0, 6, 2, GridBagConstraints.WEST);
		UiFactory.addToGrid(subPane, statBarBox, 0, 7, 2, GridBagConstraints.WEST);
		UiFactory.addToGrid(subPane, seqBarBox, 0, 8, 2, GridBagConstraints.WEST);
		UiFactory.addToGrid(subPane, nameBarBox, 0, 9, 2, GridBagConstraints.WEST);
	    add(subPane, BorderLayout.CENTER);

		pane = new Panel(new FlowLayout());
		pane.add(okButton);
		pane.add(cancelButton);
		add(pane, BorderLayout.SOUTH);
		// pack() must come before the size is read for centring.
		pack();

		final Dimension dialogSize = getSize();
		final Rectangle parentBounds = parent.getBounds();
		int x = parentBounds.x+(parentBounds.width-dialogSize.width)/2;
		int y = parentBounds.y+(parentBounds.height-dialogSize.height)/2;
		// Clamped so a dialog larger than its parent stays on screen.
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		setLocation(x, y);
		addWindowListener(this);
	}

	// botões e outros controles
	private Button
		okButton = UiFactory.createButton("ok", "ok", UiFactory.defaultFont, this),
		cancelButton = UiFactory.createButton("cancel", "cancelar", UiFactory.defaultFont, this);
	/**
	 * Controls are built in field initializers, so they exist before the constructor body fills
	 * them.
	 */
	private Label
		titleLabel = UiFactory.createLabel(null, "Parâmetros", Label.CENTER, UiFactory.titleFont),
		xLabel = UiFactory.createLabel(null, "posição x", Label.RIGHT, UiFactory.defaultFont),
		yLabel = UiFactory.createLabel(null, "posição y", Label.RIGHT, UiFactory.defaultFont),
		widthLabel = UiFactory.createLabel(null, "largura", Label.RIGHT, UiFactory.defaultFont),
		heightLabel = UiFactory.createLabel(null, "altura", Label.RIGHT, UiFactory.defaultFont),
		fpsLabel = UiFactory.createLabel(null, "fps", Label.RIGHT, UiFactory.defaultFont),
		transferLabel = UiFactory.createLabel(null, "transferência", Label.RIGHT, UiFactory.defaultFont);
	private Checkbox
		ctrlBarBox = UiFactory.createCheckbox("ctrlbar", "Barra de controle"),
		statBarBox = UiFactory.createCheckbox("statbar", "Barra de status"),
		seqBarBox = UiFactory.createCheckbox("seqbar", "Barra de sequencial"),
		nameBarBox = UiFactory.createCheckbox("namebar", "Barra de descrição");
	private TextField
		xField = UiFactory.createTextField("x", "", 4, UiFactory.defaultFont, this),
		yField = UiFactory.createTextField("y", "", 4, UiFactory.defaultFont, this),
		widthField = UiFactory.createTextField("width", "", 4, UiFactory.defaultFont, this),
		heightField = UiFactory.createTextField("height", "", 4, UiFactory.defaultFont, this),
		fpsField = UiFactory.createTextField("fps", "", 6, UiFactory.defaultFont, this),
		transferField = UiFactory.createTextField("transfer", "", 8, UiFactory.defaultFont, this);

	// variável de aceitação da janela
	private boolean accepted = false;
	
	// descritor de imagem resultante da edição
	private CameraSource result = null;
}
