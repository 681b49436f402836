/*
 * Embeddable composite key pairing a student id with a course id, both non-null columns. Lombok
 * generates equals and hashCode over both fields, so two keys with the same pair of ids match, as
 * JPA needs for composite keys.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Clave de la matrícula de un alumno en un curso
 */
@Embeddable
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@Getter
@Setter
@ToString
public class AlumnoCursoId implements Serializable {

	private static final long serialVersionUID = -2741323043921305767L;

	@Column(name = "alumno_id", nullable = false)
	private Long alumnoId;

	@Column(name = "curso_id", nullable = false)
	private Long cursoId;

}
