package com.midanix.tcap.gui.tools;

import com.midanix.components.AplImageField;
import com.midanix.components.misc.AbstractKeyHandler;

import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

/**
 * Teclas del campo de imagen cuando tiene el foco: Ctrl+C copia la imagen, Ctrl+V la pega y Ctrl+O la elige de un
 * fichero (las dos últimas sólo con el campo activo). Sólo consume las teclas que trata.
 */
public class ImageKeyHandler extends AbstractKeyHandler {

	private final AplImageField campo;

	public ImageKeyHandler(final AplImageField campo) {
		this.campo = campo;
	}

	@Override
	public void keyPressed(final KeyEvent e) {
		// Events from components outside the field pass through untouched and are not consumed.
		if (e.getComponent() != campo && !SwingUtilities.isDescendingFrom(e.getComponent(), campo)) {
			return;
		}
		switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
		case KeyEvent.VK_C:
			// With no image there is nothing to copy. The key is left unconsumed for other
			// listeners.
			if (campo.getImageIcon() == null) {
				return;
			}
			campo.copy();
			break;
		case KeyEvent.VK_V:
			if (!campo.isEnabled()) {
				return;
			}
			campo.paste();
			break;
		case KeyEvent.VK_O:
			if (!campo.isEnabled()) {
				return;
			}
			campo.chooseImage();
			break;
		default:
			return;
		}
		e.consume();
	}
}
