/*
 * Immutable exam summary with date, description, state and course. Equality uses only id. The
 * shorter constructors leave the trailing fields null, and toString builds the display label from
 * description and date.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.type.EstadoExamen;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Datos de un examen
 */
@Getter
@EqualsAndHashCode(of = "id")
public final class ExamenDto implements Serializable {

	private static final long serialVersionUID = 2884724926844865602L;
	private final Long id;
	private final LocalDate fecha;
	private final String descripcion;
	private final EstadoExamen estado;
	private final Long idCurso;
	private final String codigoCurso;

	public ExamenDto(final Long id, final LocalDate fecha, final String descripcion, final EstadoExamen estado, final Long idCurso, final String codigoCurso) {
		this.id = id;
		this.fecha = fecha;
		this.descripcion = descripcion;
		this.estado = estado;
		this.idCurso = idCurso;
		this.codigoCurso = codigoCurso;
	}

	public ExamenDto(final Long id, final LocalDate fecha, final String descripcion) {
		this(id, fecha, descripcion, null, null, null);
	}

	public ExamenDto(final Long id, final LocalDate fecha) {
		this(id, fecha, null, null, null, null);
	}

	// Constructor de la consulta de exámenes del curso
	public ExamenDto(final Long id, final String descripcion, final LocalDate fecha, final EstadoExamen estado, final Long idCurso,
			final String codigoCurso) {
		// Takes description before date; it only reorders the values into the main constructor, so
		// both orders give the same object.
		this(id, fecha, descripcion, estado, idCurso, codigoCurso);
	}

	@Override
	public String toString() {
		// A null date gives an empty day string, so an exam described as "Final" with no date
		// shows "Final ()".
		final String dia = null == fecha ? "" : fecha.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		// Without a description only the dd/MM/yyyy day is returned; with both null the result is
		// an empty string.
		return null == descripcion ? dia : descripcion + " (" + dia + ")";
	}

}
