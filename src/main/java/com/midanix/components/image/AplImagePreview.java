/*
 * Shows a centred thumbnail of the file selected in a JFileChooser. A listener on the chooser
 * rebuilds the thumbnail field on each selection change and repaints, and paintComponent draws
 * whatever that field holds.
 */
package com.midanix.components.image;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Miniatura del fichero seleccionado en un JFileChooser (accesorio).
 */
public class AplImagePreview extends JComponent {

	private static final long serialVersionUID = 1L;
	private static final int LADO = 150;

	private ImageIcon miniatura;

	public AplImagePreview(final JFileChooser chooser) {
		// The extra 10 pixels leave a margin around the 150-pixel thumbnail.
		setPreferredSize(new Dimension(LADO + 10, LADO + 10));
		chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, e -> {
			File f = (File) e.getNewValue();
			miniatura = null;
			if (f != null && f.isFile()) {
				ImageIcon icono = new ImageIcon(f.getPath());
				// A file that cannot be loaded as an image gives a non-positive width, so the
				// thumbnail stays null and the area is left blank.
				if (icono.getIconWidth() > 0) {
					// The longer side is scaled to LADO and -1 keeps the aspect ratio, so a
					// 600x300 image becomes 150x75.
					miniatura = icono.getIconWidth() >= icono.getIconHeight()
							? new ImageIcon(icono.getImage().getScaledInstance(LADO, -1, Image.SCALE_FAST))
							: new ImageIcon(icono.getImage().getScaledInstance(-1, LADO, Image.SCALE_FAST));
				}
			}
			repaint();
		});
	}

	@Override
	protected void paintComponent(final Graphics g) {
		if (miniatura != null) {
			miniatura.paintIcon(this, g, (getWidth() - miniatura.getIconWidth()) / 2, (getHeight() - miniatura.getIconHeight()) / 2);
		}
	}
}
