/*
 * Search result for a question: id, text and type, immutable, with constructor arguments in field
 * order.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.type.TipoPregunta;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Pregunta encontrada en la búsqueda
 */
@Data
@AllArgsConstructor
public final class PreguntaDto implements Serializable {

	private static final long serialVersionUID = 302525555318934424L;
	private final Long id;
	private final String cuestion;
	private final TipoPregunta tipo;

}
