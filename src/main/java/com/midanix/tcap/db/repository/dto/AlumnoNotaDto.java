/*
 * Student grade row filled by two constructors for different queries: one for an exam's grades
 * with barcode, model and counts, and one for a course listing with student and exam ids. Final
 * fields that a constructor doesn't fill stay null. Grades for individual listing columns are kept
 * in a separate map, apart from the main grade.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Nota de un alumno para listados, correo, importación y exportación
 */
@Data
public final class AlumnoNotaDto implements Serializable {

	private static final long serialVersionUID = -3358219582021544334L;

	private Long idAlumno;
	private String dni;
	private final Integer identificador;
	private final String nombre;
	private final String apellidos;
	private final Boolean enviarCorreo;
	private final String correo;
	private final Long idNota;
	private BigDecimal nota;
	private final String codigoBarras;
	private final Integer modelo;
	private final Integer aciertos;
	private final Integer fallos;
	private final Integer blancos;
	private final Long idExamen;
	private String error;
	private String comparable;
	// Notas del listado por columna
	private final Map<Integer, BigDecimal> notas = new HashMap<> ();

	// Constructor de la consulta de notas de un examen (aciertos, blancos, fallos)
	public AlumnoNotaDto(final String dni, final Integer identificador, final String nombre, final String apellidos,
			final Boolean enviarCorreo, final String correo, final Long idNota, final BigDecimal nota, final String codigoBarras,
			final Integer modelo, final Integer aciertos, final Integer blancos, final Integer fallos) {
		// The parameters come in the order aciertos, blancos, fallos, which differs from the field
		// order, so a query's constructor expression must pass them in that order.
		this.dni = dni;
		this.identificador = identificador;
		this.nombre = nombre;
		this.apellidos = apellidos;
		this.enviarCorreo = enviarCorreo;
		this.correo = correo;
		this.idNota = idNota;
		this.nota = nota;
		this.codigoBarras = codigoBarras;
		this.modelo = modelo;
		this.aciertos = aciertos;
		this.fallos = fallos;
		this.blancos = blancos;
		// The exam query supplies no exam id and no student id.
		this.idExamen = null;
	}

	// Constructor del listado de notas de un curso
	public AlumnoNotaDto(final Long idAlumno, final String dni, final String nombre, final String apellidos, final BigDecimal nota,
			final Long idExamen) {
		this.idAlumno = idAlumno;
		this.dni = dni;
		this.identificador = null;
		this.nombre = nombre;
		this.apellidos = apellidos;
		this.enviarCorreo = null;
		this.correo = null;
		this.idNota = null;
		this.nota = nota;
		this.codigoBarras = null;
		this.modelo = null;
		this.aciertos = null;
		this.fallos = null;
		this.blancos = null;
		this.idExamen = idExamen;
	}

	/**
	 * Column grades are separate from nota; a column that was never set returns null.
	 */
	public BigDecimal getNota(final Integer columna) {
		return notas.get(columna);
	}

	/**
	 * Setting the same column again replaces its grade.
	 */
	public void setNota(final Integer columna, final BigDecimal nota) {
		notas.put(columna, nota);
	}

	public String getNombreCompleto() {
		return TCapMisc.getTextoAlumno(apellidos, nombre);
	}

}
