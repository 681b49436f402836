/*
 * Composite key of a question audit row, made of the question id, the kind of DML change and its
 * timestamp, none of which is updatable. Lombok's equals and hashCode cover all three fields,
 * which JPA requires of a composite key.
 */
package com.midanix.tcap.db.entity;

import com.midanix.components.type.DmlType;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Clave de la auditoría de preguntas
 */
@Embeddable
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@Getter
@ToString
public class PreguntaAuditLogId implements Serializable {

	private static final long serialVersionUID = 29148556039807L;

	/**
	 * Holds the question's id, and an update never changes it.
	 */
	@Column(name = "pregunta_id", nullable = false, updatable = false)
	private Long id;

	/**
	 * Stored as the enum constant's name, so every DmlType name must fit in 6 characters.
	 */
	@Column(name = "dml_type", nullable = false, updatable = false, length = 6)
	@Enumerated(EnumType.STRING)
	private DmlType dmlType;

	@Column(name = "dml_timestamp", nullable = false, updatable = false)
	private LocalDateTime dmlTimestamp;

}
