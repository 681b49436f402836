/*
 * Context menu for an image field offering paste, copy, choose-file and clear, with each item
 * forwarding to the field. Before every display, ajustar sets which items are enabled from the
 * field's current state. The menu opens either through showPopup next to a button, or as a mouse
 * listener on the platform popup trigger.
 */
package com.midanix.components.image;

import com.midanix.components.AplImageField;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Menú contextual de un AplImageField: pegar, copiar, elegir fichero y quitar la imagen.
 */
public class AplPopupImageMenu extends JPopupMenu implements MouseListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The field whose image and enabled state drive the items and which receives their actions.
	 */
	private final AplImageField campo;
	private final JMenuItem menPaste;
	private final JMenuItem menCopy;
	private final JMenuItem menChoose;
	private final JMenuItem menClear;

	public AplPopupImageMenu(final AplImageField campo) {
		this.campo = campo;
		menPaste = item(Misc.getComponentBundle("aplPopupMenu.menPaste.text"), "pegar18.png");
		menPaste.addActionListener(e -> campo.paste());
		menCopy = item(Misc.getComponentBundle("aplPopupMenu.menCopy.text"), "copiar18.png");
		menCopy.addActionListener(e -> campo.copy());
		menChoose = item(Misc.getComponentBundle("seleccionarImagen"), "imagen18.png");
		menChoose.addActionListener(e -> campo.chooseImage());
		// A null icon name makes item build the entry without an icon.
		menClear = item(Misc.getComponentBundle("aplPopupImageMenu.menClear.text"), null);
		menClear.addActionListener(e -> campo.setImageIcon(null));
	}

	private JMenuItem item(final String texto, final String icono) {
		JMenuItem item = new JMenuItem(texto, icono == null ? null : MiscComponent.getIcon(icono));
		add(item);
		return item;
	}

	/**
	 * Muestra el menú junto al componente.
	 * @param invoker componente
	 * @param flag true encima del componente, false debajo
	 */
	public void showPopup(final Component invoker, final boolean flag) {
		ajustar();
		// Shown above, the negative menu height puts the menu's bottom edge on the component's
		// top; shown below, it starts at the component's height.
		show(invoker, 0, flag ? -getPreferredSize().height : invoker.getHeight());
	}

	private void ajustar() {
		boolean imagen = campo.getImageIcon() != null;
		menPaste.setEnabled(campo.isEnabled());
		menCopy.setEnabled(imagen);
		menChoose.setEnabled(campo.isEnabled());
		// Copy only needs an image; paste and choose need an enabled field; clear needs both.
		menClear.setEnabled(campo.isEnabled() && imagen);
	}

	private void mostrar(final MouseEvent e) {
		if (e.isPopupTrigger()) {
			ajustar();
			show(e.getComponent(), e.getX(), e.getY());
		}
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		mostrar(e);
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		mostrar(e);
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
	}

	@Override
	public void mouseExited(final MouseEvent e) {
	}
}
