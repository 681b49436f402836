/*
 * Maps each exam state to the one-letter code stored in the database and back; NUEVO is the
 * default.
 */
package com.midanix.tcap.db.type;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Estado de un examen (columna examen.estado)
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum EstadoExamen {

	NUEVO("N"), CORREGIDO("O"), CERRADO("C"), CERRADO_SIN_CALCULAR("S"), DESARROLLO_NUEVO("D"), DESARROLLO_CORREGIDO("E"), DESARROLLO_CERRADO("F");

	private String tipo;

	public String toValue() {
		return tipo;
	}

	public static EstadoExamen fromValue(final String tipo) {
		// Linear search over the codes; a null or unknown code yields null instead of an
		// exception.
		return Arrays.stream(EstadoExamen.values()).filter(e -> e.tipo.equals(tipo)).findFirst().orElse(null);
	}

	public static EstadoExamen defaultValue() {
		return NUEVO;
	}

}
