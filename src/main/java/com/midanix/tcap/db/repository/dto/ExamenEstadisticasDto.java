/*
 * Holds one of two shapes: a question's counts of right, blank and wrong answers, or an exam's
 * pass and fail totals in valores. Each constructor fills one shape and zeroes or nulls the other.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Estadística de una pregunta o de las notas de un examen
 */
@Data
public final class ExamenEstadisticasDto implements Serializable {

	private static final long serialVersionUID = 73124498790294450L;

	private final Long numPregunta;
	private final int aciertos;
	private final int blancos;
	private final int fallos;
	// Notas aprobadas [0] y suspensas [1]
	private final Integer[] valores;

	public ExamenEstadisticasDto(final Long numPregunta, final int aciertos, final int blancos, final int fallos) {
		this.numPregunta = numPregunta;
		this.aciertos = aciertos;
		this.blancos = blancos;
		this.fallos = fallos;
		this.valores = null;
	}

	public ExamenEstadisticasDto(final Integer[] valores) {
		this.numPregunta = null;
		this.aciertos = 0;
		this.blancos = 0;
		this.fallos = 0;
		this.valores = valores;
	}

	public int getTotal() {
		// Sum of the three counts, e.g. 12 right, 3 blank and 5 wrong give 20; always 0 for the
		// totals shape.
		return aciertos + blancos + fallos;
	}

}
