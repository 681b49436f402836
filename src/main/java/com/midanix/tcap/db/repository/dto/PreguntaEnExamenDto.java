/*
 * Candidate question for an exam, with its difficulty and chapter, how many exams used it, its
 * answer count and the date of its last use.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Pregunta candidata para un examen: usos y último uso
 */
@Data
@AllArgsConstructor
public final class PreguntaEnExamenDto implements Serializable {

	private static final long serialVersionUID = -3452697305638710368L;
	private final Long id;
	private final String cuestion;
	private final Integer dificultad;
	private final Integer capitulo;
	private final Long examenes;
	private final Long numRespuestas;
	private final LocalDate fecha;

}
