/*
 * Rule for counting an invalidated question, stored as a one-letter code with a localized label;
 * ELIMINA is the default.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Cómputo de una pregunta anulada (columna formula.invalidado)
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum TipoInvalidado {

	ELIMINA("E"), SI_CONTESTA_SUMA("C"), SUMA_A_TODOS("T");

	private String tipo;

	public String getText() {
		// The bundle key is "TipoInvalidado." plus the name, e.g. TipoInvalidado.SUMA_A_TODOS.
		return Misc.getBundle("TipoInvalidado." + name());
	}

	public String toValue() {
		return tipo;
	}

	public static TipoInvalidado fromValue(final String tipo) {
		// A null or unmatched code returns null.
		return Arrays.stream(TipoInvalidado.values()).filter(e -> e.tipo.equals(tipo)).findFirst().orElse(null);
	}

	public static TipoInvalidado defaultValue() {
		return ELIMINA;
	}

}
