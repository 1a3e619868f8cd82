package com.ElnoNo.NetCAM;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;

/**
 * Painel de monitoramento de uma imagem em vídeo.
 * 
 * <p>O display da imagem e a barra de ferramentas dela são encapsulados nesse painel.</p>
 */
public final class VideoPanel extends Panel {

	/**
	 * Interrupção da transferência do vídeo, de forma a não consumir processamento nem largura de banda da rede.
	 */
	public final void stopVideo() { view.pause(); }
	
	/**
	 * Obtenção da <i>thread</i> que controla a aquisição/implantação do vídeo.
 	 *
	 * @return <i>thread</i> que controla a aquisição/implantação do vídeo
	 */
	public final Thread getThread() { return view.startThread(); }
	
	/**
	 * Liberação do painel e de todos os recursos usados internamente.
	 */
	public final void dispose() {
		// The thread is stopped before the references are dropped; after this, any method that
		// uses view or bar would throw NullPointerException.
		view.stopThread();
		bar = null;
		view = null;
	}

	/**
	 * Verificação se existe espaço suficiente na janela para a barra de ferramentas.
 	 *
	 * @param w largura atual da janela
	 * @param h altura atual da janela
	 * @return <code>true</code> se houver espaço suficiente, caso contrário <code>false</code>
	 */
	private boolean hasRoomForBar(int w, int h) {
		// The bar is shown only when the panel is at least 160 by 120 pixels plus the bar height.
		return w >= 160 && h >= 120+bar.getHeight();
	}

	/**
	 * Acerto do painel para encaixe na implantação do vídeo.
	 */
	public final void fitToContent() {
		Rectangle bounds = view.getBounds();
		int w = bounds.width;
		int h = bounds.height;
		// The video always sits at the panel origin.
		if (bounds.x != 0 || bounds.y != 0) view.setLocation(0, 0);

		bounds = bar.getBounds();
		// The bar goes directly under the video, at y equal to the video height.
		if (bounds.x != 0 || bounds.y != h) bar.setLocation(0, h);	// origem da barra

		// A height of 0 lets the bar's own setBounds choose its height.
		if (bounds.width != w) bar.setSize(w, 0);		// largura da barra

		// The panel grows by the bar height only if there is room for it; otherwise the panel is
		// just the size of the video.
		if (hasRoomForBar(w, h+bar.getHeight())) h += bar.getHeight();
		setSize(w, h);			// tamanho do painel
	}

	/**
	 * Implantação da janela de vídeo, com encaixe de seu conteúdo no painel.
	 */
	public final void arrangeChildren() {
		Dimension size = getSize();
		int y = size.height;
		// This is the reverse of fitToContent: the video gets whatever height the bar does not
		// use.
		if (hasRoomForBar(size.width, size.height)) y -= bar.getHeight();
		// When there is no room for the bar, the video takes the full height and the bar is placed
		// past the bottom edge.
		view.setBounds(0, 0, size.width, y);
		bar.setBounds(0, y, size.width, 0);
	}

	/**
	 * Método chamado para implantar a janela de vídeo e seu conteúdo.
	 */
	public final void doLayout() {
		// organización automática dos componentes
		super.doLayout();

		// varredura do componentes
		if (view.resizing) fitToContent();
		else arrangeChildren();
	}
	
	/**
	 * Atualização da visão do vídeo.
 	 *
	 * @param g contexto gráfico sobre o qual o vídeo será desenhado
	 */
	public final void update(Graphics g) {
		// Paints without clearing the background first.
		paint(g);
	}

	/**
	 * Construção de um painel vazio e sem ajustes que será usado para a implantação do vídeo.
 	 *
	 * @param cameraId determina índice da câmera na fonte de dados (semelhante ao par <i>server</i>+<i>port</i>)
	 * @param config configuração da conexão com o servidor de vídeo
	 * @param source descritor da fonte de vídeo a ser implementada
	 * @param objectProviders lista de pares <i>server</i>+<i>port</i> usados para habilitar sistemas de tracking de objetos remotos
	 */
	public VideoPanel(
			int cameraId,
			CameraConfig config,
			CameraSource source,
			ObjectList objectProviders) {
		// nenhum gerenciador de layout
		super(null);

		// acerto automático da configuração e de tracking
		if (config == null) {
			// With no configuration, defaults are used and the mode is set to 18.
			config = new CameraConfig();
			// This mutates the caller's source object.
			source.state = 18;
		}
		// Mode 15 needs object providers; when there are none, it falls back to mode 2.
		if (source.state == 15 && objectProviders == null)
			source.state = 2;

		// criação da janela de vídeo
		this.view = new CameraController(
			cameraId,
			source.width,
			source.height,
			config,
			objectProviders,
			source.state,
			source.transferSize,
			source.realTimeDelayMs,
			source.sequentialDelayMs);
		// With no layout manager, every position is set explicitly.
		view.setLocation(0, 0);		// origem inicial
		view.setBackground(UiFactory.videoBackground);
		add(view);

		// criação da barra correspondente abaixo do vídeo
		this.bar = new ControlBarPanel(
			view,						// controlador de visão
			source.width,				// size
			source.controlBar,				// ctrlbar
			source.statusBar,				// statbar
			source.sequentialBar,				// seqbar
			source.nameBar);			// namebar
		// The bar starts just below a video of the source height.
		bar.setLocation(0, source.height);	// origem inicial
		add(bar);
		// faz a ponte 
		view.setAnchor(this);
		// The bar's size is read after construction so the panel height includes the bar.
		final Dimension size = bar.getSize();
		// ajusta o tamanho (preferido) do painel
		setBounds(source.x, source.y, source.width, source.height+size.height);
	}

	// barra de ferramentas conectada ao controlador de visão
	protected ControlBarPanel bar = null;

	// controlador de visão
	protected CameraController view = null;
}
