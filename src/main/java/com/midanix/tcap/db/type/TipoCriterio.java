/*
 * Grade calculation criterion with its stored one-letter code and a localized label; ESTANDAR is
 * the default.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Criterio de cálculo de la nota (columna formula.criterio)
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum TipoCriterio {

	ESTANDAR("E"), ESPECIFICO("P"), PARAMETROS("R"), FORMULA("F"), AVANZADO("A");

	private String tipo;

	public String getText() {
		// The label key is "TipoCriterio." plus the constant name, e.g. TipoCriterio.FORMULA.
		return Misc.getBundle("TipoCriterio." + name());
	}

	public String toValue() {
		return tipo;
	}

	public static TipoCriterio fromValue(final String tipo) {
		// Matches on the stored code; a null or unknown code returns null.
		return Arrays.stream(TipoCriterio.values()).filter(e -> e.tipo.equals(tipo)).findFirst().orElse(null);
	}

	public static TipoCriterio defaultValue() {
		return ESTANDAR;
	}

}
