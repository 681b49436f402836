/*
 * Carries one question's id, text, notes, difficulty and type, plus a selection flag that the
 * five-argument constructor sets to true. Lombok @Data supplies getters, equals and hashCode over
 * every instance field, so changing seleccion also changes equality.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.type.TipoPregunta;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Setter;

@Data
@AllArgsConstructor
public final class PreguntaDatosDto implements Serializable {

	private static final long serialVersionUID = 8528765733511744781L;

	private final Long id;
	private final String cuestion;
	private final String observaciones;
	private final int dificultad;
	private final TipoPregunta tipo;
	
	@Setter
	private boolean seleccion;
	
	/**
	 * Used when no selection state is given, so new rows start selected; the Lombok six-argument
	 * constructor lets callers pass it instead.
	 */
	public PreguntaDatosDto(final Long id, final String cuestion, final String observaciones, final int dificultad, final TipoPregunta tipo) {
		this.id = id;
		this.cuestion = cuestion;
		this.observaciones = observaciones;
		this.dificultad = dificultad;
		this.tipo = tipo;
		seleccion = true;
	}
	
	@Override
	public String toString() {
		// Shows the question text after running it through Misc.html2text rather than listing the
		// fields.
		return Misc.html2text(cuestion);
	}
}
