/*
 * Holds an AlumnoCurso reference, three identity strings, a mutable date and EstadoAsistencia
 * state, and an optional map from dates to states. Lombok's builder fills every field through the
 * package-private all-args constructor, while the two public constructors always leave the map
 * null.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.type.EstadoAsistencia;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Setter;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
public final class AsistenciaDto implements Serializable {

	private static final long serialVersionUID = 381205164581129099L;

	private final AlumnoCurso alumnoCurso;
	private final String dni;
	private final String nombre;
	private final String apellidos;
	@Setter
	private LocalDate fecha;
	@Setter
	private EstadoAsistencia estado;

	private final Map<LocalDate, EstadoAsistencia> asistencias;

	public AsistenciaDto(final AlumnoCurso alumnoCurso, final String dni, final String nombre,
			final String apellidos, final LocalDate fecha, final EstadoAsistencia estado) {
		super();
		this.alumnoCurso = alumnoCurso;
		this.dni = dni;
		this.nombre = nombre;
		this.apellidos = apellidos;
		this.fecha = fecha;
		this.estado = estado;
		this.asistencias = null;
	}

	/**
	 * Leaves dni, nombre and apellidos null, so getNombreCompleto then passes two nulls to
	 * TCapMisc.getTextoAlumno.
	 */
	public AsistenciaDto(final AlumnoCurso alumnoCurso, final LocalDate fecha, final EstadoAsistencia estado) {
		super();
		this.alumnoCurso = alumnoCurso;
		this.dni = null;
		this.nombre = null;
		this.apellidos = null;
		this.fecha = fecha;
		this.estado = estado;
		this.asistencias = null;
	}

	public String getNombreCompleto() {
		return TCapMisc.getTextoAlumno(apellidos, nombre);
	}
}
