/*
 * Immutable grade row for the student record, joining the grade with its exam's id, date,
 * description and state, the barcode, and the correction's model and right, wrong and blank
 * counts. Constructor arguments follow field order, so reordering fields changes the constructor.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.type.EstadoExamen;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Nota de un alumno en la ficha del alumno
 */
@Data
@AllArgsConstructor
public final class NotaDto implements Serializable {

	private static final long serialVersionUID = -3442300476232244627L;
	private final Long id;
	private final Long idExamen;
	private final LocalDate fechaExamen;
	private final String descripcionExamen;
	private final EstadoExamen estado;
	private final String codigoBarras;
	private final BigDecimal nota;
	private final Integer modelo;
	private final Integer aciertosCorreccion;
	private final Integer fallosCorreccion;
	private final Integer blancosCorreccion;

}
