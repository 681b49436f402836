/*
 * Question type with its stored code and a localized label; TEST is the default.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Tipo de pregunta (columnas pregunta.tipo y pregunta_en_examen.tipo); NINGUNO no se guarda
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum TipoPregunta {

	/**
	 * NINGUNO has no code, so it is never written, and fromValue never returns it.
	 */
	NINGUNO(null), TEST("T"), DESARROLLO("D");

	private String tipo;

	public String toValue() {
		return tipo;
	}

	public String getText() {
		return Misc.getBundle("TipoPregunta." + name());
	}

	public static TipoPregunta fromValue(final String tipo) {
		// The null check comes first because equals is called on the argument, and NINGUNO's null
		// code could never match it.
		return null == tipo ? null : Arrays.stream(TipoPregunta.values()).filter(e -> tipo.equals(e.tipo)).findFirst().orElse(null);
	}

	public static TipoPregunta defaultValue() {
		return TEST;
	}

}
