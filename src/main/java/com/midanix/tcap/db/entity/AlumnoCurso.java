/*
 * JPA entity for a student's enrolment in a course, stored in alumno_curso. It is keyed by an
 * AlumnoCursoId whose two parts are tied to the alumno and curso associations through @MapsId. It
 * holds observations for the enrolment and is the target of the Nota rows that reference it. Those
 * grades are not cascaded from here, so they are saved on their own. Alumno.addCurso creates
 * enrolments and puts them in the student's cascaded set.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;

/**
 * Matrícula de un alumno en un curso
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "alumno_curso")
@org.hibernate.annotations.Table(appliesTo = "alumno_curso", comment = "Matrícula de un alumno en un curso")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"alumno", "curso", "notas"})
public class AlumnoCurso implements Serializable, Cloneable {

	private static final long serialVersionUID = 4087395319878726152L;


	// El identificador: alumno y curso
	@EmbeddedId
	private AlumnoCursoId id;

	// El alumno
	@MapsId("alumnoId")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "alumno_id", foreignKey = @ForeignKey(name = "alc_fk_alumno"))
	private Alumno alumno;

	// El curso
	@MapsId("cursoId")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "curso_id", foreignKey = @ForeignKey(name = "alc_fk_curso"))
	private Curso curso;

	// Observaciones sobre el alumno en el curso
	@Column(name = "observaciones", columnDefinition = "TEXT")
	private String observaciones;

	// Las notas del alumno en el curso
	@OneToMany(mappedBy = "alumnoCurso")
	@Builder.Default
	private Set<Nota> notas = new HashSet<> ();


	// Matrícula nueva del alumno en el curso
	public AlumnoCurso(final Alumno alumno, final Curso curso) {
		this.alumno = alumno;
		this.curso = curso;
		// Both key parts are read once here; a student or course without an id leaves its part
		// null.
		this.id = new AlumnoCursoId(alumno.getId(), curso.getId());
		// @Builder.Default takes the field initialiser away, so this constructor must create the
		// set itself or notas would be null.
		this.notas = new HashSet<> ();
	}

	@Override
	public int hashCode() {
		// A constant per class keeps the hash stable while the key is still incomplete or is
		// filled in on save.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		final AlumnoCurso other = (AlumnoCurso) o;
		// While either side lacks an id, the key cannot tell enrolments apart, so they match only
		// when they link the same Alumno and Curso objects. For example, two enrolments of one new
		// student in one new course are equal, which stops addCurso from adding the pair twice.
		if (null != alumno && null != curso && (null == alumno.getId() || null == curso.getId())) {
			return alumno == other.alumno && curso == other.curso;
		}
		// Once both ids exist, the composite key decides, and a null key never matches.
		return (null != id) && Objects.equals(id, other.id);
	}
}
