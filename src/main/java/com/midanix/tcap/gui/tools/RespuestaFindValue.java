package com.midanix.tcap.gui.tools;

import lombok.Getter;
import lombok.Setter;

/**
 * Respuesta de una pregunta de un examen
 */
@Getter
@Setter
public class RespuestaFindValue {

	private String texto;
	private boolean latex;
	private boolean correcta;
	/**
	 * Null when the answer has no image.
	 */
	private byte[] imagen;
}
