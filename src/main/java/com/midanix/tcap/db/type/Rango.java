package com.midanix.tcap.db.type;

import java.io.Serializable;

import lombok.Data;

/**
 * Línea de la composición de una prueba: cantidad de preguntas entre dos capítulos o dificultades (base 0)
 */
@Data
public class Rango implements Serializable {

	private static final long serialVersionUID = 4637309211985830101L;

	private int minimo;
	private int maximo;
	/**
	 * Only cantidad may be null; the other fields default to 0 or false.
	 */
	private Integer cantidad;
	private int restantes;
	private boolean barajarPreguntas;
	private boolean barajarRespuestas;

}
