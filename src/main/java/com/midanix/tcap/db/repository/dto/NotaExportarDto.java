/*
 * Student identity and contact data joined with one grade, its barcode and its correction's model
 * and result matrix, ready for export. Constructor arguments follow field order.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Nota con su corrección para exportar
 */
@Data
@AllArgsConstructor
public final class NotaExportarDto implements Serializable {

	private static final long serialVersionUID = -222992069790056692L;
	private final String dni;
	private final Integer identificador;
	private final String niu;
	private final String nombre;
	private final String apellidos;
	private final String correo;
	private final Long idNota;
	private final BigDecimal nota;
	private final String codigoBarras;
	private final Integer modeloCorreccion;
	private final Boolean[][] resultadosCorreccion;

	public String getNombreCompleto() {
		// Delegates to TCapMisc.getTextoAlumno, surname first, so the name format is set in one
		// place.
		return TCapMisc.getTextoAlumno(apellidos, nombre);
	}

}
