/*
 * Holds idAlumno, dni and name strings plus optional scoring data: a map from Long keys to
 * BigDecimal scores, a description with maximum, obtained and total scores, a TipoMerito and
 * idConcurso. Lombok's all-args constructor takes all eleven fields in declaration order. The two
 * five-argument constructors set the name fields and only one of the map or the total, and leave
 * every other optional field null.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.type.TipoMerito;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Setter;

@AllArgsConstructor
@Data
public final class MeritoAlumnoDto implements Serializable {

	private static final long serialVersionUID = -8442000589663151364L;

	private final Long idAlumno;
	@Setter
	private String dni;
	private final String nombre;
	private final String apellidos;

	@Setter
	private Map<Long, BigDecimal> puntuaciones;

	@Setter
	private String descripcionMerito;
	@Setter
	private BigDecimal puntuacionMaxima;
	@Setter
	private BigDecimal puntuacionObtenida;

	@Setter
	private BigDecimal puntuacionTotal;
	@Setter
	private TipoMerito tipoMerito;
	@Setter
	private Long idConcurso;

	/**
	 * This constructor and the next differ only in the type of the fifth parameter, so a bare null
	 * passed there needs a cast to compile.
	 */
	public MeritoAlumnoDto(final Long idAlumno, final String dni, final String nombre, final String apellidos,
			final Map<Long, BigDecimal> puntuaciones) {
		super();
		this.idAlumno = idAlumno;
		this.dni = dni;
		this.nombre = nombre;
		this.apellidos = apellidos;
		this.puntuaciones = puntuaciones;
		this.descripcionMerito = null;
		this.puntuacionMaxima = null;
		this.puntuacionObtenida = null;
		this.puntuacionTotal = null;
		this.tipoMerito = null;
		this.idConcurso = null;
	}

	public MeritoAlumnoDto(final Long idAlumno, final String dni, final String nombre, final String apellidos,
			final BigDecimal puntuacionTotal) {
		super();
		this.idAlumno = idAlumno;
		this.dni = dni;
		this.nombre = nombre;
		this.apellidos = apellidos;
		this.puntuaciones = null;
		this.descripcionMerito = null;
		this.puntuacionMaxima = null;
		this.puntuacionObtenida = null;
		this.puntuacionTotal = puntuacionTotal;
		this.tipoMerito = null;
		this.idConcurso = null;
	}

	public String getNombreCompleto() {
		return TCapMisc.getTextoAlumno(apellidos, nombre);
	}

	/**
	 * Replaces the getter Lombok would generate and returns the constant's name as a String, or
	 * null. setTipoMerito still takes a TipoMerito, so the getter and setter types differ.
	 */
	public String getTipoMerito() {
		return tipoMerito == null ? null : tipoMerito.name();
	}

}
