package com.ElnoNo.NetCAM;

import java.awt.Component;
import java.awt.Image;

/**
 * Mecanismo, baseado na classe <code>java.awt.Component</code>, para sinalizar
 * o carregamento incremental de um <code>Image</code>. A sinalização é obtida
 * sobrecarregando-se o método <code>imageUpdate()</code> e o mecanismo de
 * espera, na forma de uma trava, é baseado nos métodos
 * <code>wait()</code> e <code>notify()</code>.
 */
public final class FrameSignal extends Component {

	/**
	 * Sobrecarga do método <code>imageUpdate()</code> para reconhecer as
	 * flags de término de carregamento (quadro ou imagem completos), erro
	 * ou interrupção do <code>Image</code>.
	 *
	 * @param img objeto da classe {@link java.awt.Image Image} que provocou a notificação
	 * @param infoflags flags indicando o estado da imagem
	 * @param x coordenada <i>x</i> da região da imagem redesenhada
	 * @param y coordenada <i>y</i> da região da imagem redesenhada
	 * @param w largura em pixels da região da imagem redesenhada
	 * @param h altura em pixels da região da imagem redesenhada
	 * @return <code>true</code> se a transferência da imagem não estiver completa, caso contrário <code>false</code>
	 */
	@Override
	public final boolean imageUpdate(
			Image img, int infoflags, int x, int y, int w, int h) {
		// Ends the wait on the first complete frame, on full load, or on error or abort, so a
		// caller blocked in await() is not left waiting forever on a broken image.
		if ((infoflags & (FRAMEBITS | ALLBITS | ERROR | ABORT)) != 0)
			signal();
		// The return value from Component decides whether the image producer keeps sending updates
		// to this object.
		return super.imageUpdate(img, infoflags, x, y, w, h);
	}

	/**
	 * Reinicialização da trava do sinalizador, que vincula os métodos
	 * {@link #await() await} e {@link #signal() signal()}.
	 */
	public final synchronized void reset() {
		// Clearing the latch before starting a new load is required; otherwise await() returns at
		// once on the flag left set by the previous image.
		ready = false;
	}

	/**
	 * Sinalização.
	 */
	private synchronized void signal() {
		// The flag is set before notify() so a waiter that wakes, or one that calls await() later,
		// sees the signal; a notify with no flag would be lost.
		ready = true;
		notify();
	}

	/**
	 * Espera pela sinalização.
	 */
	public final synchronized void await() {
		// An interrupt ends the wait without the flag being set, so a return from await() does not
		// prove a frame arrived.
		try {
			// The loop guards against spurious wakeups.
			while (!ready)
				wait();
		} catch ( InterruptedException e ) {
		}
	}

	/**
	 * Construtor, que inicializa e dispara a trava.
	 */
	public FrameSignal() {
		// The latch starts closed, so await() blocks until the first signal.
		reset();
	}

	/**
	 * Trava. Desbloqueada com o método {@link #signal() signal()}.
	 */
	private boolean ready;

}
