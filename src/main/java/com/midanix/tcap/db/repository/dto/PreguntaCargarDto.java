/*
 * Flat row pairing a question's text, flags and images with one answer's order, text, flags and
 * images, for copying into an exam. Constructor arguments follow field order.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.type.TipoPregunta;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Pregunta con una de sus respuestas, para copiarla en un examen
 */
@Getter
@AllArgsConstructor
public final class PreguntaCargarDto implements Serializable {

	private static final long serialVersionUID = -3397600265524808836L;
	private final Long id;
	private final String cuestion;
	private final Boolean barajar;
	private final Boolean latex;
	private final TipoPregunta tipo;
	private final byte[] imagen;
	private final byte[] original;
	private final Integer ordenRespuesta;
	private final String textoRespuesta;
	private final Boolean correctaRespuesta;
	private final Boolean latexRespuesta;
	private final byte[] imagenRespuesta;
	private final byte[] originalRespuesta;

	public boolean isBarajar() {
		// Primitive accessor beside Lombok's wrapper getter: a null flag reads as false.
		return Boolean.TRUE.equals(barajar);
	}

	public boolean isLatex() {
		return Boolean.TRUE.equals(latex);
	}

	public boolean isCorrectaRespuesta() {
		// Applies the same null-as-false rule to whether this answer is correct.
		return Boolean.TRUE.equals(correctaRespuesta);
	}

	public boolean isLatexRespuesta() {
		return Boolean.TRUE.equals(latexRespuesta);
	}

}
