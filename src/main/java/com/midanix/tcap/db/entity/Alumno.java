/*
 * JPA entity for a student, mapped to table alumno, with unique dni, identificador, niu and
 * correo. The student owns its photo (AlumnoImagen) and its enrolments (AlumnoCurso). Both are
 * cascaded and orphan-removed, so they are saved and deleted through the student. Dynamic insert,
 * dynamic update and dirty-field optimistic locking mean only changed columns are written and
 * checked on update. Equality rests on the database id, with a hash code that stays the same
 * before and after saving.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.AlumnoImagen;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Digits;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;

/**
 * Alumno
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
	name = "alumno",
	uniqueConstraints = {
		@UniqueConstraint(name = "alu_unq_dni", columnNames = {"dni"}),
		@UniqueConstraint(name = "alu_unq_identificador", columnNames = {"identificador"}),
		@UniqueConstraint(name = "alu_unq_niu", columnNames = {"niu"}),
		@UniqueConstraint(name = "alu_unq_correo", columnNames = {"correo"})
	}
)
@org.hibernate.annotations.Table(appliesTo = "alumno", comment = "Alumno")
@Check(constraints = "enviar_correo IN ('T', 'F')")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"imagen", "cursos"})
public class Alumno implements Serializable, Cloneable {

	private static final long serialVersionUID = 3160952611695247952L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "aluSequence")
	@SequenceGenerator(name = "aluSequence", sequenceName = "alu_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for alu_sequence)")
	@Id
	private Long id;

	// Documento de identidad
	@Column(name = "dni", nullable = false, length = 20)
	@NotNull
	@Size(max = 20)
	private String dni;

	// Identificador numérico del alumno (hasta 8 cifras)
	@Column(name = "identificador")
	@Digits(integer = 8, fraction = 0)
	private Integer identificador;

	// Número de identificación universitario
	@Column(name = "niu", length = 20)
	@Size(max = 20)
	private String niu;

	@Column(name = "nombre", nullable = false, length = 100)
	@NotNull
	@Size(max = 100)
	private String nombre;

	@Column(name = "apellidos", nullable = false, length = 150)
	@NotNull
	@Size(max = 150)
	private String apellidos;

	// Unique but nullable; a MariaDB unique key allows many rows with a null value.
	@Column(name = "correo", length = 128)
	@Size(max = 128)
	private String correo;

	@Column(name = "movil", length = 20)
	@Size(max = 20)
	private String movil;

	// Se le envían las notas por correo
	@Column(name = "enviar_correo", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean enviarCorreo;

	// La foto
	@OneToOne(mappedBy = "alumno", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private AlumnoImagen imagen;

	// Los cursos en los que está matriculado
	@OneToMany(mappedBy = "alumno", cascade = CascadeType.ALL, orphanRemoval = true)
	@Builder.Default
	private Set<AlumnoCurso> cursos = new HashSet<> ();


	// Matricula al alumno en el curso (se guarda con el alumno)
	public void addCurso(final Curso curso) {
		// The enrolment builds its composite key from both ids at once, so the student and course
		// should already have ids. The cascade then saves it with the student. A second call for
		// the same saved course matches the existing entry and adds nothing.
		cursos.add(new AlumnoCurso(this, curso));
	}

	// Sustituye la foto actual
	public void addImagen(final AlumnoImagen imagen) {
		// The back-reference is set because mappedBy makes AlumnoImagen.alumno the side that
		// writes the foreign key. A previous photo is no longer referenced from the student.
		imagen.setAlumno(this);
		this.imagen = imagen;
	}

	// Quita la foto actual (se borra por orphanRemoval)
	public void removeImagen(final AlumnoImagen imagen) {
		// Whatever image is passed, it is the current photo that is unlinked and cleared, which
		// lets orphanRemoval delete it.
		if (null != this.imagen) {
			this.imagen.setAlumno(null);
		}
		this.imagen = null;
	}

	@Override
	public int hashCode() {
		// A constant per class keeps the hash unchanged when the id is assigned on save, so a
		// student placed in a HashSet before persisting can still be found.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Before saving, the id is null, so a student equals only the same reference. After
		// saving, two loaded copies with id 7 are equal.
		return (null != id) && Objects.equals(id, ((Alumno) o).id);
	}
}
