/*
 * JPA entity holding one attendance mark for a student-course link on a given date, where the
 * unique constraint allows at most one row per alumnoId, cursoId and fecha. The id comes from
 * ast_sequence one value at a time, and estado is stored as a single character through a custom
 * enum type, restricted by the check constraint. The builder and the no-argument constructor both
 * start estado at NINGUNO. Equality depends only on a non-null id, and the hash code is fixed per
 * class.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.type.EstadoAsistencia;

import java.io.Serializable;
import java.time.LocalDate;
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
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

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
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

/**
 * Control de asistencia por alumno y curso
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
	name = "asistencia",
	uniqueConstraints = {
		@UniqueConstraint(
			name = "ast_unq_acf",
			columnNames = {"alumnoId", "cursoId", "fecha"}
		)
	}
)
@org.hibernate.annotations.Table(appliesTo = "asistencia", comment = "Control de asistencia por alumno y curso")
@Check(constraints =
	"estado IN ('', '1', '0', 'J')"
)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"alumnoCurso"})
public class Asistencia implements Serializable, Cloneable {

	// Changing this value makes instances serialized with the current value fail to deserialize.
	private static final long serialVersionUID = 5232614686887963419L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "asistenciaSequence")
	@SequenceGenerator(
		name = "asistenciaSequence",
		sequenceName = "ast_sequence",
		allocationSize = 1
	)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for ast_sequence)")
	@Id
	@Setter(AccessLevel.NONE)
	private Long id;

	// Fecha de la asistencia
	@Column(name = "fecha")
	private LocalDate fecha;

	// El estado de la asistencia
	@Column(name = "estado", nullable = false, length = 1)
	@ColumnDefault("''")
	@Builder.Default
	@Type(type = "com.midanix.base.type.EnumType", parameters = {
		@Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.EstadoAsistencia")
	})
	@NotNull
	private EstadoAsistencia estado = EstadoAsistencia.NINGUNO;

	// De quién se lleva la asistencia
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(
		foreignKey = @ForeignKey(name = "ast_fk_alumno_curso"),
		value = {
			@JoinColumn(name = "alumnoId", referencedColumnName = "alumno_id", nullable = false),
			@JoinColumn(name = "cursoId", referencedColumnName = "curso_id", nullable = false),
		}
	)
	// La relación
	@NotNull
	// Excluye el campo de las auditorías
	@NotAudited
	private AlumnoCurso alumnoCurso;


	// Every Asistencia returns the same hash, so the value does not change when persisting assigns
	// the id. An instance added to a HashSet before saving is still found after saving, but all
	// instances share one bucket.
	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}

	// Two instances are equal only if their runtime classes match exactly and both share the same
	// non-null id.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			// A null argument or any other runtime class, including a subclass, is never equal.
			return false;
		}
		// The cast cannot fail after the class check above. For example, two unsaved instances
		// with null ids compare unequal, yet each still equals itself through the identity check.
		final Asistencia that = (Asistencia) o;
		// Solo compara la asistencia con el id no nulo, si uno de ellos es nulo
		// es que la asistencia es nueva y no está en la base de datos, y debe
		// diferenciarse de esta
		return (null != id)  &&  Objects.equals(id, that.id);
	}

}
