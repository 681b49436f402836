/*
 * One exam where a question was used, given by its date, its description and the codes of its
 * course and subject.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Examen en el que se usó una pregunta
 */
@Data
@AllArgsConstructor
public final class PreguntaEnExamenFechaDto implements Serializable {

	private static final long serialVersionUID = -4474236552541813299L;
	private final LocalDate fecha;
	private final String descripcion;
	private final String codigoCurso;
	private final String codigoAsignatura;

}
