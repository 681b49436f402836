package com.midanix.components.misc;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * Escuchador de teclado con la tabla común de atajos: cada número de acción tiene una combinación de teclas,
 * y getText(n) devuelve el texto de esa combinación para las ayudas de los botones.<br>
 * Las acciones 65 a 90 son Ctrl + la letra de ese código (p.e. 78 = KeyEvent.VK_N = Ctrl+N).
 */
public abstract class AbstractKeyHandler extends KeyAdapter {

	/**
	 * Only these bits are compared, so mouse-button bits in modifiersEx do not stop a match.
	 */
	private static final int MODIFICADORES = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK
			| InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;
	private static final int CTRL = InputEvent.CTRL_DOWN_MASK;
	private static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;
	private static final int ALT = InputEvent.ALT_DOWN_MASK;

	/** Acción -> {modificadores, tecla} */
	private static final Map<Integer, int[]> ACCIONES = new HashMap<>();

	static {
		// Action numbers 1 to 46 must stay out of 65 to 90, which the letter loop below takes.
		accion(1, 0, KeyEvent.VK_ESCAPE); // cancelar / salir
		accion(4, 0, KeyEvent.VK_F1); // ayuda
		accion(5, CTRL, KeyEvent.VK_HOME); // primero
		accion(6, CTRL, KeyEvent.VK_PAGE_UP); // anterior
		accion(7, CTRL, KeyEvent.VK_PAGE_DOWN); // siguiente
		accion(8, CTRL, KeyEvent.VK_END); // último
		accion(9, 0, KeyEvent.VK_F8); // borrar
		accion(10, 0, KeyEvent.VK_F2); // nuevo
		accion(11, 0, KeyEvent.VK_F3); // editar
		accion(12, SHIFT, KeyEvent.VK_F3); // editar clave
		accion(13, 0, KeyEvent.VK_F5); // refrescar
		accion(14, 0, KeyEvent.VK_F9); // guardar
		accion(15, 0, KeyEvent.VK_F4); // buscar
		accion(16, 0, KeyEvent.VK_F6); // listado / limpiar
		accion(17, 0, KeyEvent.VK_F11); // imprimir
		accion(18, 0, KeyEvent.VK_F12); // mostrar / ver
		accion(19, SHIFT, KeyEvent.VK_F12); // examinar / correo
		accion(20, SHIFT, KeyEvent.VK_F2); // marcar
		accion(22, SHIFT, KeyEvent.VK_F8); // desmarcar
		accion(23, CTRL, KeyEvent.VK_F2); // marcar origen
		accion(24, CTRL, KeyEvent.VK_F8); // desmarcar origen
		accion(25, ALT, KeyEvent.VK_UP); // subir
		accion(26, ALT, KeyEvent.VK_DOWN); // bajar
		accion(27, SHIFT, KeyEvent.VK_F11); // importar
		accion(28, CTRL, KeyEvent.VK_F11); // exportar
		accion(29, SHIFT, KeyEvent.VK_F4); // ficha / imagen
		accion(30, SHIFT, KeyEvent.VK_F9); // copiar
		accion(34, ALT, KeyEvent.VK_F8); // borrar todos
		accion(41, SHIFT, KeyEvent.VK_F6); // enviar correos
		accion(42, 0, KeyEvent.VK_ENTER); // aceptar
		accion(43, CTRL, KeyEvent.VK_TAB); // salir de la tabla hacia delante
		accion(44, CTRL | SHIFT, KeyEvent.VK_TAB); // salir de la tabla hacia atrás
		accion(45, 0, KeyEvent.VK_SPACE); // marcar la fila
		accion(46, 0, KeyEvent.VK_DOWN); // cambio de campo
		// VK_A to VK_Z are 65 to 90, so the action number equals the key code, e.g. 78 is Ctrl+N.
		for (int letra = KeyEvent.VK_A; letra <= KeyEvent.VK_Z; letra++) {
			accion(letra, CTRL, letra);
		}
	}

	private static void accion(final int accion, final int modificadores, final int tecla) {
		ACCIONES.put(accion, new int[] { modificadores, tecla });
	}

	protected AbstractKeyHandler() {
	}

	/**
	 * Acción asociada a una combinación de teclas.
	 * @param modifiersEx modificadores extendidos del evento
	 * @param keyCode tecla
	 * @return número de acción o -1 si no hay ninguna
	 */
	public int getAction(final int modifiersEx, final int keyCode) {
		// Each combination belongs to one action, so the unordered HashMap scan still finds a
		// single answer.
		int modificadores = modifiersEx & MODIFICADORES;
		for (Map.Entry<Integer, int[]> e : ACCIONES.entrySet()) {
			if (e.getValue()[0] == modificadores && e.getValue()[1] == keyCode) {
				return e.getKey();
			}
		}
		return -1;
	}

	/**
	 * Texto de la combinación de teclas de una acción, p.e. "Ctrl+Inicio".
	 */
	public static String getText(final int action) {
		int[] teclas = ACCIONES.get(action);
		// An unknown action gives an empty text, not an exception.
		return teclas == null ? "" : getText(teclas[0], teclas[1]);
	}

	/**
	 * Texto de Ctrl + una tecla.
	 */
	public static String getCtrlText(final int keyCode) {
		return getText(CTRL, keyCode);
	}

	private static String getText(final int modificadores, final int tecla) {
		String mod = InputEvent.getModifiersExText(modificadores);
		// Without modifiers the text is only the key, e.g. "F2"; otherwise it is joined with "+".
		// Both texts come from AWT and depend on the platform and locale.
		return mod.isEmpty() ? KeyEvent.getKeyText(tecla) : mod + "+" + KeyEvent.getKeyText(tecla);
	}
}
