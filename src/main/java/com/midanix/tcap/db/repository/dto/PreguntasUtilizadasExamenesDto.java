/*
 * Flat report row linking a used question to its exam: centre, subject and course codes, topic
 * title, exam date and description, question text, and both ids.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Pregunta utilizada en un examen
 */
@Data
@AllArgsConstructor
public final class PreguntasUtilizadasExamenesDto implements Serializable {

	private static final long serialVersionUID = 3384078428054738173L;
	private final String codigoCentro;
	private final String codigoAsignatura;
	private final String codigoCurso;
	private final String tituloTema;
	private final LocalDate fecha;
	private final String descripcion;
	private final String cuestion;
	private final Long idExamen;
	private final Long idPregunta;

}
