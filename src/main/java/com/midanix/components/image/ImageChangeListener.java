package com.midanix.components.image;

import javax.swing.ImageIcon;

/**
 * Escuchador de cambios de la imagen de un AplImageField.
 */
public interface ImageChangeListener {

	/**
	 * Receives the previous and the new image of the field.
	 */
	void imageChanged(ImageIcon oldImage, ImageIcon newImage);
}
