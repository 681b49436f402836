/*
 * Exam of a course, with a description, a date, a state, the course it belongs to, an optional
 * grading Formula and its models. The state is stored as one letter through a custom enum type. It
 * starts as NUEVO when built, a column default covers SQL inserts, and a check constraint limits
 * it to seven letters. The Formula shares the exam's id and owns the link, so addFormula sets both
 * sides before cascade ALL saves it. The models set is only the inverse side, with no cascade, so
 * changes to it are not written from here.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.type.EstadoExamen;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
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
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * Examen de un curso
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "examen")
@org.hibernate.annotations.Table(appliesTo = "examen", comment = "Examen de un curso")
@Check(constraints = "estado IN ('N', 'O', 'C', 'S', 'D', 'E', 'F')")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"curso", "formula", "modelos"})
public class Examen implements Serializable, Cloneable {

	private static final long serialVersionUID = -827341532073719847L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "exaSequence")
	@SequenceGenerator(name = "exaSequence", sequenceName = "exa_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for exa_sequence)")
	@Id
	private Long id;

	// Required, and limited to 255 characters in both validation and the column.
	@Column(name = "descripcion", nullable = false, length = 255)
	@NotNull
	@Size(max = 255)
	private String descripcion;

	// LocalDate stores only the day, with no time or zone.
	@Column(name = "fecha", nullable = false)
	@NotNull
	private LocalDate fecha;

	// El estado del examen
	@Column(name = "estado", nullable = false, length = 1)
	@ColumnDefault("'N'")
	@Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.EstadoExamen"))
	@Builder.Default
	@NotNull
	private EstadoExamen estado = EstadoExamen.NUEVO;

	// El curso
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "curso_id", nullable = false, foreignKey = @ForeignKey(name = "exa_fk_curso"))
	@NotNull
	private Curso curso;

	// Cálculo de la nota
	@OneToOne(mappedBy = "examen", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Formula formula;

	// Los modelos del examen
	@OneToMany(mappedBy = "examen")
	@Builder.Default
	private Set<ModeloExamen> modelos = new HashSet<> ();


	// Asigna la fórmula del examen
	public void addFormula(final Formula formula) {
		// Setting formula.examen first matters because Formula owns the relation and takes its id
		// from this exam through MapsId. Without that reference, the cascaded formula could not
		// get its key.
		formula.setExamen(this);
		this.formula = formula;
	}

	@Override
	public int hashCode() {
		// The hash stays stable across persist, so exams can sit in hash sets before they are
		// saved.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Equality depends only on the generated id, never on description or date.
		return (null != id) && Objects.equals(id, ((Examen) o).id);
	}
}
