/*
 * Persistent record of a problem left pending while assigning identities. It can point at an exam,
 * a grade, a student and a course, and it keeps the raw DNI and identifier strings plus a
 * free-text message. Every link is optional and lazily loaded, and toString leaves them out so
 * printing a row never touches them. Ids come from aer_sequence one at a time, and the column
 * default draws from the same sequence, so a plain SQL insert without an id still gets one.
 * Equality rests only on that id.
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
 * Problema pendiente al asignar identidades
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "asignar_error")
@org.hibernate.annotations.Table(appliesTo = "asignar_error", comment = "Problema pendiente al asignar identidades")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"examen", "nota", "alumno", "curso"})
public class AsignarError implements Serializable, Cloneable {

	private static final long serialVersionUID = -2842672447151235264L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "aerSequence")
	@SequenceGenerator(name = "aerSequence", sequenceName = "aer_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for aer_sequence)")
	@Id
	private Long id;

	// All four links are nullable, so a row may carry any subset of them, or none when it only
	// holds a message.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", foreignKey = @ForeignKey(name = "aer_fk_examen"))
	private Examen examen;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "nota_id", foreignKey = @ForeignKey(name = "aer_fk_nota"))
	private Nota nota;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "alumno_id", foreignKey = @ForeignKey(name = "aer_fk_alumno"))
	private Alumno alumno;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "curso_id", foreignKey = @ForeignKey(name = "aer_fk_curso"))
	private Curso curso;

	// The Bean Validation limit of 20 characters matches the column length.
	@Column(name = "dni", length = 20)
	@Size(max = 20)
	private String dni;

	@Column(name = "identificador", length = 20)
	@Size(max = 20)
	private String identificador;

	// Unlike dni and identificador, the message has no Size limit.
	@Column(name = "mensaje", columnDefinition = "TEXT")
	private String mensaje;


	// Fila solo informativa
	public AsignarError(final String mensaje) {
		// Only the message is set. The links stay null, and the id stays null until persist
		// assigns it from the sequence.
		this.mensaje = mensaje;
	}

	@Override
	public int hashCode() {
		// The hash is constant per class, so it stays the same before and after persist fills in
		// the id. A row added to a hash set while transient can still be found after it is saved.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Two distinct instances are equal only when both have the same non-null id. A transient
		// row with a null id equals nothing but itself.
		return (null != id) && Objects.equals(id, ((AsignarError) o).id);
	}
}
