/*
 * Maps one set of a student's scores in a course to table merito_alumno. The student-course is
 * referenced through AlumnoCurso's two-column key (alumno_id, curso_id), and both columns are
 * required. The scores are a map from MeritoDet id to BigDecimal held in a single LONGBLOB column;
 * for example, key 42 with value 7.5 is the score for the concept whose id is 42. Equality follows
 * the id from mal_sequence.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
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

/**
 * Puntuaciones de un alumno en un baremo
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "merito_alumno")
@org.hibernate.annotations.Table(appliesTo = "merito_alumno", comment = "Puntuaciones de un alumno en un baremo")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"alumnoCurso"})
public class MeritoAlumno implements Serializable, Cloneable {

	// Fixed serialization version; changing it stops MeritoAlumno objects that were serialized
	// earlier from being read back.
	private static final long serialVersionUID = 522753557960389760L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "malSequence")
	@SequenceGenerator(name = "malSequence", sequenceName = "mal_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for mal_sequence)")
	@Id
	private Long id;

	// El alumno en el curso
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(
		foreignKey = @ForeignKey(name = "mal_fk_alumno_curso"),
		value = {
			@JoinColumn(name = "alumno_id", referencedColumnName = "alumno_id", nullable = false),
			@JoinColumn(name = "curso_id", referencedColumnName = "curso_id", nullable = false)
		}
	)
	@NotNull
	private AlumnoCurso alumnoCurso;

	// Puntuación por concepto (id de MeritoDet)
	@Column(name = "puntuaciones", columnDefinition = "LONGBLOB")
	private HashMap<Long, BigDecimal> puntuaciones;


	@Override
	public int hashCode() {
		// The same for every MeritoAlumno, so an instance does not move between buckets when its
		// id appears on insert.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			// A null argument gives false, and so does any other runtime class, because getClass
			// is compared instead of instanceof, which means a subclass instance never equals a
			// MeritoAlumno.
			return false;
		}
		// Compares the id fields directly, so a transient score row with a null id equals only
		// itself.
		return (null != id) && Objects.equals(id, ((MeritoAlumno) o).id);
	}
}
