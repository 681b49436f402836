package com.midanix.tcap.gui.tools;

import com.midanix.components.AplImageField;

import java.awt.event.KeyAdapter;

/**
 * Provisional (ImageKeyHandler): teclas del campo de imagen; sólo lo que usa Alumnos, lo escribe su propio issue.
 */
public class ImageKeyHandler extends KeyAdapter {

	private final AplImageField imagen;

	public ImageKeyHandler(final AplImageField imagen) {
		this.imagen = imagen;
	}
}
