/*
 * Immutable row of the student search. Lombok generates getters, equals, hashCode and toString
 * over all nine fields, and no setters because every field is final.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Fila de la búsqueda de alumnos
 */
@Data
@AllArgsConstructor
public final class AlumnoCursoFindDto implements Serializable {

	private static final long serialVersionUID = -569822157257596293L;
	private final String codigoCentro;
	private final String codigoAsignatura;
	private final String codigoCurso;
	private final Long idCurso;
	private final String dni;
	private final Integer identificador;
	private final String nombre;
	private final String apellidos;
	private final String correo;

	/**
	 * The display name is built by TCapMisc from the surnames and the name.
	 */
	public String getNombreCompleto() {
		return TCapMisc.getTextoAlumno(apellidos, nombre);
	}

}
