/*
 * Maps one student's grade in a course for one exam to table nota, together with the sheet's
 * barcode and its correction. A unique constraint over alumno_id, curso_id and examen_id allows a
 * single grade per student, course and exam. The student-course link uses AlumnoCurso's two-column
 * key. Correccion owns the one-to-one link, and every operation cascades to it, so persisting or
 * removing a Nota does the same to its correction. The grade is validated for digits and range
 * before it reaches the column: 7.125 passes, 7.1234 has too many decimals, and 150.5 is above the
 * maximum.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import javax.persistence.CascadeType;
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
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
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

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;

/**
 * Nota de un alumno en un examen
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
	name = "nota",
	uniqueConstraints = {
		@UniqueConstraint(name = "not_unq_alumno_curso_examen", columnNames = {"alumno_id", "curso_id", "examen_id"})
	}
)
@org.hibernate.annotations.Table(appliesTo = "nota", comment = "Nota de un alumno en un examen")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"alumnoCurso", "examen", "correccion"})
public class Nota implements Serializable, Cloneable {

	// Fixed serialization version; a different value makes earlier serialized Nota objects
	// unreadable.
	private static final long serialVersionUID = 2711011580629650588L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "notSequence")
	@SequenceGenerator(name = "notSequence", sequenceName = "not_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for not_sequence)")
	@Id
	private Long id;

	// El alumno en el curso
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(
		foreignKey = @ForeignKey(name = "not_fk_alumno_curso"),
		value = {
			@JoinColumn(name = "alumno_id", referencedColumnName = "alumno_id", nullable = false),
			@JoinColumn(name = "curso_id", referencedColumnName = "curso_id", nullable = false)
		}
	)
	@NotNull
	private AlumnoCurso alumnoCurso;

	// El examen
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", nullable = false, foreignKey = @ForeignKey(name = "not_fk_examen"))
	@NotNull
	private Examen examen;

	// La nota
	@Column(name = "nota", precision = 6, scale = 3)
	@Digits(integer = 3, fraction = 3)
	@DecimalMax("150")
	@DecimalMin("-150")
	private BigDecimal nota;

	// Código de barras de la hoja
	@Column(name = "codigo_barras", length = 30)
	@Size(max = 30)
	private String codigoBarras;

	// La corrección de la hoja
	@OneToOne(mappedBy = "nota", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Correccion correccion;


	@Override
	public int hashCode() {
		// The hash comes from the class alone, so assigning the id at insert does not strand a
		// Nota in a HashSet.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Ids decide equality, and a new Nota with a null id equals nothing but itself.
		return (null != id) && Objects.equals(id, ((Nota) o).id);
	}
}
