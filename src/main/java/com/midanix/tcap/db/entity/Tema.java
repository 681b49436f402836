/*
 * Maps a topic of a course, with a required title and a required chapter number. The unique key on
 * curso_id and capitulo allows one topic per chapter in a course. Identity depends only on the
 * sequence id.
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
import javax.validation.constraints.Size;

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

/**
 * Tema de un curso
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
	name = "tema",
	uniqueConstraints = {
		@UniqueConstraint(name = "tem_unq_curso_capitulo", columnNames = {"curso_id", "capitulo"})
	}
)
@org.hibernate.annotations.Table(appliesTo = "tema", comment = "Tema de un curso")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"curso"})
public class Tema implements Serializable, Cloneable {

	private static final long serialVersionUID = 1739707303198707308L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "temSequence")
	@SequenceGenerator(name = "temSequence", sequenceName = "tem_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for tem_sequence)")
	@Id
	private Long id;

	// Título del tema
	@Column(name = "titulo", nullable = false, length = 255)
	@NotNull
	@Size(max = 255)
	private String titulo;

	// Capítulo, desde 1
	@Column(name = "capitulo", nullable = false)
	@NotNull
	private Integer capitulo;

	// El curso
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "curso_id", nullable = false, foreignKey = @ForeignKey(name = "tem_fk_curso"))
	@NotNull
	private Curso curso;


	// Same hash for all topics, so hash collections tolerate the id being assigned.
	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}

	// A topic matches another only when both have the same non-null id.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// A new topic with a null id equals only itself, even when its course and chapter match a
		// saved one.
		return (null != id) && Objects.equals(id, ((Tema) o).id);
	}
}
