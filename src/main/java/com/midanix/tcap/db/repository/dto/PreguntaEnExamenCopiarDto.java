/*
 * Question offered for copying from an earlier exam, with its difficulty and its exam and answer
 * counts. idAnterior holds the earlier PreguntaEnExamen id.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Pregunta de un examen anterior para copiar (idAnterior: PreguntaEnExamen)
 */
@Data
@AllArgsConstructor
public final class PreguntaEnExamenCopiarDto implements Serializable {

	private static final long serialVersionUID = 2978582691872239099L;
	private final Long id;
	private final String cuestion;
	private final Integer dificultad;
	private final Long examenes;
	private final Long numRespuestas;
	private final Long idAnterior;

}
