package com.ElnoNo.NetCAM;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;

/**
 * Lista de <i>hosts</i> (o par servidor+porta) onde se pode buscar informação de objetos.
 */
public final class ObjectList {

	/**
	 * Tamanho dessa lista. Comumente utilizado para se iterar os elementos.
	 * 
	 * @return tamanho da lista de provedores de informação de objetos
	 */
	public final synchronized int size() { return count; }

	/**
	 * Obtenção do par servidor+porta na posição <i>index</i>.
	 * 
	 * @return par servidor+porta na posição <i>index</i>, ou <code>null</code> se a posição não existe
	 */
	public final synchronized CameraConfig get(int index) {
		// An out-of-range index returns null instead of throwing.
		return index >= 0 && index < count ? items[index] : null;
	}

	/**
	 * Adição de um par servidor+porta ao vetor.
	 * 
	 * @param config par servidor+porta a ser adicionado
	 * @return <code>true</code> se o par foi inserido, <code>false</code> se ele já estava no vetor
	 */
	public final synchronized boolean add(CameraConfig config) {
		// Duplicates are detected by sameTarget, not by identity. A null config is never found, so
		// it is always appended.
		if (findIndex(config) != -1)
			return false;
		if (count >= items.length) {
			// Grows in steps of 32. For example, adding item 33 makes room for 64.
			final CameraConfig[] list = new CameraConfig[count + CT_INCREMENT];
			System.arraycopy(items, 0, list, 0, count);
			items = list;
		}
		// count is always no more than items.length.
		items[count++] = config;
		return true;
	}
	
	/**
	 * Obtenção do índice do par servidor+porta no vetor.
	 * 
	 * @return índice do par servidor+porta, ou <code>-1</code> se ele ainda não existe no vetor
	 */
	public final synchronized int indexOf(CameraConfig config) { return findIndex(config); }

	/**
	 * Obtenção do índice do par servidor+porta no vetor.
	 * 
	 * @return índice do par servidor+porta, ou <code>-1</code> se ele ainda não existe no vetor
	 */
	private int findIndex(CameraConfig config) {
		// A null config always yields -1.
		if (config != null)
			for (int i=0; i < count; ++i)
				if (config.sameTarget(items[i]))
					return i;
		return -1;
	}

	/**
	 * Trata as requisições do usuário relacionadas ao tempo de espera pela imagem.
	 * 
	 * @param e interface do objeto que enviou a notificação
	 * @param view janela controlador da imagem
	 */
	public static void handleDelayMenu(ActionEvent e, CameraController view) {
		final String command = UiFactory.commandOf(e);
		if (command == null)
			return;
		if (command.equals("realtime")) {
			view.postCommand(2);	// modo tempo real
		} else if (command.equals("sequentialdelay")) {
			final Setting s = InputDialog.askPeriod(
				view,
				"Período sequencial",
				Double.toString(view.sequentialDelay/1000.0));
			// Only type 6 and a non-negative value are applied; otherwise the delay stays
			// unchanged. Seconds are converted to milliseconds and truncated, so 1.5 becomes 1500.
			if (s != null && s.type == 6 && s.doubleValue >= 0.0)
				view.sequentialDelay = (int) (s.doubleValue*1000.0);
		}
	}

	/**
	 * Monta o popup menu de acordo com o tempo de espera pela imagem atual
	 * 
	 * @param menu o popup menu a ser montado
	 * @param view janela controlador da imagem
	 */
	public static void updateDelayMenu(CameraController view, PopupMenu menu) {
		// Assumes the sequential-period entry is at menu position 1.
		MenuItem item = menu.getItem(1);
		final double period = view.sequentialDelay/1000.0;
		String sc = "período sequencial ("+period+")";
		UiFactory.updateItem(item, true, sc);
	}

	// vetor dinâmico de conexões de obtenção de informação de objetos
	private CameraConfig[] items = new CameraConfig[CT_INCREMENT];
	/**
	 * Only the first count slots are valid.
	 */
	private int count = 0;
	
	// tamanho do incremento do vetor de conexões
	private static final int CT_INCREMENT = 32;
}
