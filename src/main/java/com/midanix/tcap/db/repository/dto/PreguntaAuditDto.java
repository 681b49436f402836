/*
 * One audited revision of a question: id, revision id and type, text and question type, plus the
 * user name and timestamp stored with it.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.type.TipoPregunta;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Versión auditada de una pregunta
 */
@Data
@AllArgsConstructor
public final class PreguntaAuditDto implements Serializable {

	private static final long serialVersionUID = -2057972953708569491L;

	private final Long id;
	private final Integer revisionId;
	private final Integer revisionType;
	private final String cuestion;
	private final TipoPregunta tipo;
	private final String userName;
	private final Long timestamp;

}
