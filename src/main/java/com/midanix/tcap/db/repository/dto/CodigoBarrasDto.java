/*
 * Immutable holder of six strings; @Data supplies a constructor taking them in declaration order,
 * plus getters and value-based equality.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public final class CodigoBarrasDto implements Serializable {

	private static final long serialVersionUID = -7798510376622732894L;

	private final String codigoCentro;
	private final String codigoAsignatura;
	private final String codigoCurso;
	private final String descripcionExamen;
	private final String codigoInicial;
	private final String codigoFinal;
}
