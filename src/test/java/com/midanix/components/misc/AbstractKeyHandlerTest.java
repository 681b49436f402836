/*
 * Checks the mapping from key and modifiers to action numbers in AbstractKeyHandler and the key
 * text shown for each action.
 */
package com.midanix.components.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AbstractKeyHandlerTest {

	/**
	 * An empty anonymous subclass is enough to call the mapping.
	 */
	private final AbstractKeyHandler handler = new AbstractKeyHandler() {
	};

	@Test
	void keysMapToActions() {
		assertEquals(1, handler.getAction(0, KeyEvent.VK_ESCAPE));
		assertEquals(4, handler.getAction(0, KeyEvent.VK_F1));
		assertEquals(42, handler.getAction(0, KeyEvent.VK_ENTER));
		// Las acciones 65-90 son Ctrl + la letra (KeyEvent.VK_T, VK_G... como número de acción)
		assertEquals(KeyEvent.VK_T, handler.getAction(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_T));
		// Los botones del ratón no cuentan; los demás modificadores deben coincidir
		assertEquals(5, handler.getAction(InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, KeyEvent.VK_HOME));
		// An extra Shift, or a letter without Ctrl, gives -1 for no action.
		assertEquals(-1, handler.getAction(InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_T));
		assertEquals(-1, handler.getAction(0, KeyEvent.VK_T));
		// An action without a key has an empty text.
		assertEquals("", AbstractKeyHandler.getText(2));
		assertEquals(AbstractKeyHandler.getCtrlText(KeyEvent.VK_N), AbstractKeyHandler.getText(KeyEvent.VK_N));
	}

	@Test
	void everyActionHasItsOwnKey() {
		Set<String> textos = new HashSet<>();
		int acciones = 0;
		// Over actions 1 to 90, each non-empty key text must be unique.
		for (int a = 1; a <= 90; a++) {
			String t = AbstractKeyHandler.getText(a);
			if (!t.isEmpty()) {
				acciones++;
				assertTrue(textos.add(t), "tecla repetida: " + t);
			}
		}
		// Each of these actions must have a key text.
		for (int a : new int[] { 1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25, 26, 27, 28,
				29, 30, 34, 41, 42, 43, 44, 45, 46, 71, 78, 79, 82, 84, 85, 87, 88 }) {
			assertTrue(!AbstractKeyHandler.getText(a).isEmpty(), "sin tecla: " + a);
		}
		assertEquals(acciones, textos.size());
	}
}
