/*
 * Merit detail type stored as C or M. fromValue returns null for a null or unknown code, and
 * MERITO is the default.
 */
package com.midanix.tcap.db.type;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Tipo de detalle de un mérito (columna merito_det.tipo)
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum TipoMerito {

	CONCURSO("C"), MERITO("M");

	private String tipo;

	public String toValue() {
		return tipo;
	}

	public static TipoMerito fromValue(final String tipo) {
		return Arrays.stream(TipoMerito.values()).filter(e -> e.tipo.equals(tipo)).findFirst().orElse(null);
	}

	public static TipoMerito defaultValue() {
		return MERITO;
	}

}
