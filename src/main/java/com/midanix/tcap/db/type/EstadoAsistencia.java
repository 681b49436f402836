/*
 * Maps attendance states to the short codes stored for them and to display text taken from the
 * resource bundle.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum EstadoAsistencia {

	NINGUNO(""), PRESENTE("1"), AUSENTE("0"), JUSTIFICADO("J");
	
	public static final String DB_DEFAULT = "''";
	
	private String tipo;
	
	public String toValue() {
		return tipo;
	}
	
	@Override
	public String toString() {
		// NINGUNO displays as empty text; the others read the key "EstadoAsistencia." plus the
		// constant name.
		return this == NINGUNO ? "" : Misc.getBundle("EstadoAsistencia." + name());
	}
	
	public static EstadoAsistencia fromValue(final String tipo) {
		// The match is exact, so an unknown code or null returns null rather than NINGUNO.
		return Arrays.stream(EstadoAsistencia.values()).filter(e -> e.tipo.equals(tipo)).findFirst().orElse(null);
	}
	
	public static EstadoAsistencia defaultValue() {
		return NINGUNO;
	}
	
}
