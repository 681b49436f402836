/*
 * Links a question to a topic, with an optional position inside that topic. The unique key on
 * pregunta_id and tema_id allows each pair only once. Changes are audited by Envers. Identity uses
 * only the generated id.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * Pregunta en un tema
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
	name = "pregunta_tema",
	uniqueConstraints = {
		@UniqueConstraint(name = "prt_unq_pregunta_tema", columnNames = {"pregunta_id", "tema_id"})
	}
)
@org.hibernate.annotations.Table(appliesTo = "pregunta_tema", comment = "Pregunta en un tema")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"pregunta", "tema"})
public class PreguntaTema implements Serializable, Cloneable {

	private static final long serialVersionUID = 1261807458468353531L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "prtSequence")
	@SequenceGenerator(name = "prtSequence", sequenceName = "prt_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for prt_sequence)")
	@Id
	private Long id;

	// Required owning question, loaded lazily and audited along with this row.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pregunta_id", nullable = false, foreignKey = @ForeignKey(name = "prt_fk_pregunta"))
	@NotNull
	private Pregunta pregunta;

	// Envers records only the topic's id in each revision and does not need Tema to be audited. A
	// revision read back points at the topic as it is now.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "tema_id", nullable = false, foreignKey = @ForeignKey(name = "prt_fk_tema"))
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	@NotNull
	private Tema tema;

	// Orden de la pregunta en el tema
	@Column(name = "orden")
	private Integer orden;


	// Same hash for all instances, so set membership survives the id being assigned on persist.
	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}

	// Two instances match only when both have the same non-null id. Anything else matches only
	// itself.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// A null id on this side makes unsaved copies unequal even when their fields coincide.
		return (null != id) && Objects.equals(id, ((PreguntaTema) o).id);
	}
}
