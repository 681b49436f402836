package com.midanix.components.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Imagen por defecto (sin foto).
 */
public final class DefaultImage {

	/** Recuadro gris claro con borde, para cuando no hay foto. */
	public static ImageIcon noImage = crear();

	private DefaultImage() {
	}

	private static ImageIcon crear() {
		// 120x150 canvas; every coordinate below must change with it.
		BufferedImage img = new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(235, 235, 235));
		g.fillRect(0, 0, 120, 150);
		g.setColor(Color.GRAY);
		// drawRect covers width+1 by height+1 pixels, so 119x149 keeps the border inside the
		// 120x150 image.
		g.drawRect(0, 0, 119, 149);
		// The two diagonals draw a cross over the empty frame.
		g.drawLine(0, 0, 119, 149);
		g.drawLine(119, 0, 0, 149);
		g.dispose();
		return new ImageIcon(img);
	}
}
