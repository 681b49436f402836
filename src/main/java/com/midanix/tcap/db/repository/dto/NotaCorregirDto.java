/*
 * Grade row paired with the correction it was computed from, so the grade can be recalculated. It
 * carries the correction's id, model number and per-question result matrix, plus optionally the
 * student's DNI.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * Nota y corrección para recalcular
 */
@Data
public final class NotaCorregirDto implements Serializable {

	private static final long serialVersionUID = 79389947461940716L;
	private final Long id;
	private final BigDecimal nota;
	private final Long idCorreccion;
	private final Integer modeloCorreccion;
	/**
	 * Two-dimensional correction results as loaded; the Boolean type allows null entries, which
	 * are kept as given.
	 */
	private final Boolean[][] resultadosCorreccion;
	private final String dniAlumno;

	public NotaCorregirDto(final Long id, final BigDecimal nota, final Long idCorreccion, final Integer modeloCorreccion, final Boolean[][] resultadosCorreccion, final String dniAlumno) {
		this.id = id;
		this.nota = nota;
		this.idCorreccion = idCorreccion;
		this.modeloCorreccion = modeloCorreccion;
		this.resultadosCorreccion = resultadosCorreccion;
		this.dniAlumno = dniAlumno;
	}

	public NotaCorregirDto(final Long id, final BigDecimal nota, final Long idCorreccion, final Integer modeloCorreccion,
			final Boolean[][] resultadosCorreccion) {
		// Form for callers that do not need the student; dniAlumno stays null.
		this(id, nota, idCorreccion, modeloCorreccion, resultadosCorreccion, null);
	}

}
