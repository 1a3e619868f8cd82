package com.ElnoNo.NetCAM;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Janela de autenticação (login) do usuário para acesso ao servidor de vídeo.
 */
public final class LoginDialog extends Dialog
	implements
		ActionListener,
		WindowListener {

	/**
	 * Método chamado para processar evento de acionamento de botão.
 	 *
	 * @param e interface do objeto que enviou a notificação
	 */
	public final void actionPerformed(ActionEvent e) {
		// Any source other than the cancel button counts as acceptance, so Enter in either text
		// field confirms the login too.
		accepted = e.getSource() != cancelButton;
		// The dialog is modal, so hiding it returns control to the code that called show(), which
		// then reads isAccepted().
		hide();
	}

	/**
	 * Teste do aceite do login pelo usuário.
	 * 
	 * @return <code>true</code> se o usuário confirmou a janela, caso contrário <code>false</code>
	 */
	public final boolean isAccepted() { return accepted; }

	/**
	 * Obtenção da identificação do usuário para login.
	 * 
	 * @return identificação do usuário
	 */
	public final String getLogin() { return loginField.getText(); }

	/**
	 * Obtenção da senha associada ao usuário para o login.
	 * 
	 * @return senha do usuário
	 */
	public final String getPassword() { return passwordField.getText(); }
	
	/**
	 * Construtor da classe LoginDialog.
	 * 
	 * @param parent janela-mãe onde a janela se posiciona
	 * @param title título inicial da janela
	 * @param login string inicial para a id. do usuário
	 * @param password string inicial para a senha do usuário
	 */
	LoginDialog(Frame parent, String title, String login, String password) {
		// A null title falls back to a default caption.
		super(parent, title != null ? title : "VideoMON", true); // modal

		titleLabel = UiFactory.createLabel(null, "Autenticação", Label.CENTER, UiFactory.titleFont);
		final Panel titlePane = new Panel(new FlowLayout());
		titlePane.add(titleLabel);

		userLabel = UiFactory.createLabel(null, "usuário", Label.RIGHT, UiFactory.defaultFont);
		passwordLabel = UiFactory.createLabel(null, "senha:", Label.RIGHT, UiFactory.defaultFont);
		// Null initial values become empty strings, so getLogin() and getPassword() never return
		// null.
		loginField = UiFactory.createTextField("login", login != null ? login : "", 8, UiFactory.defaultFont, this);
		passwordField = UiFactory.createTextField("password", password != null ? password : "", 8, UiFactory.defaultFont, this);
		// The echo character masks the password only on screen; getPassword() still returns plain
		// text.
		passwordField.setEchoChar('*');
		final Container editPane = new Panel(new GridLayout(2,2));
		editPane.add(userLabel);
		editPane.add(loginField);
		editPane.add(passwordLabel);
		editPane.add(passwordField);
		final Panel pane = new Panel(new FlowLayout());
		pane.add(editPane);

		okButton = UiFactory.createButton("ok", "ok", UiFactory.defaultFont, this);
		cancelButton = UiFactory.createButton("cancel", "cancelar", UiFactory.defaultFont, this);
		final Container buttonPanel = new Panel(new FlowLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		setLayout(new BorderLayout());
		add(titlePane, BorderLayout.NORTH);
		add(pane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		// pack() must run before getSize(), or the centring below would use a zero size.
		pack();

		final Dimension dialogSize = getSize();
		final Rectangle parentBounds = parent.getBounds();
		// Centres the dialog on its parent. For example, a parent at x 100 with width 800 and a
		// dialog width of 200 gives x = 100 + 300 = 400.
		int x = parentBounds.x+(parentBounds.width-dialogSize.width)/2;
		int y = parentBounds.y+(parentBounds.height-dialogSize.height)/2;
		// A dialog larger than its parent would get a negative origin; clamping keeps its top-left
		// corner on screen.
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		setLocation(x, y);
		addWindowListener(this);
	}

	/**
	 * Método chamado para processar evento de crianção da janela.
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
		// Closing the window counts as cancelling.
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

	// botões e outros controles
	private Button
		okButton = null,
		cancelButton = null;
	/**
	 * Fields are assigned in the constructor; until then they are null.
	 */
	private Label
		titleLabel = null,
		userLabel = null;
	private TextField
		loginField = null;
	private Label
		passwordLabel = null;
	private TextField
		passwordField = null;

	// variável de aceitação da janela
	private boolean accepted = false;
}
