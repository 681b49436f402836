/*
 * Immutable student row for a course whose equality depends only on the id. toString prints the
 * DNI and then the surnames and name; the full name comes from TCapMisc.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Alumno de un curso (id del alumno)
 */
@Getter
@EqualsAndHashCode(of = "id")
public final class AlumnoCursoDto implements Serializable {

	private static final long serialVersionUID = 1779384733229960630L;
	/**
	 * Two rows with the same id are equal even if their other fields differ.
	 */
	private final Long id;
	private final Integer identificador;
	private final String dni;
	private final String nombre;
	private final String apellidos;

	public AlumnoCursoDto(final Long id, final Integer identificador, final String dni, final String nombre, final String apellidos) {
		this.id = id;
		this.identificador = identificador;
		this.dni = dni;
		this.nombre = nombre;
		this.apellidos = apellidos;
	}

	@Override
	public String toString() {
		// dni X, apellidos Y and nombre Z print as X Y, Z; a null field prints as null.
		return dni + " " + apellidos + ", " + nombre;
	}

	public String getNombreCompleto() {
		return TCapMisc.getTextoAlumno(apellidos, nombre);
	}

}
