/*
 * Maps one numbered variant of an exam to table modelo_examen, holding its exam, its model number
 * and a Configuracion object in a LONGBLOB column. The pair (examen_id, codigo) is unique, so an
 * exam can have only one model 1, one model 2 and so on. The exam is required and loaded lazily,
 * and toString leaves out both it and the configuration. Identity follows the database id from
 * mod_sequence.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.type.Configuracion;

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

/**
 * Modelo de un examen
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
	name = "modelo_examen",
	uniqueConstraints = {
		@UniqueConstraint(name = "mod_unq_examen_codigo", columnNames = {"examen_id", "codigo"})
	}
)
@org.hibernate.annotations.Table(appliesTo = "modelo_examen", comment = "Modelo de un examen")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"examen", "configuracion"})
public class ModeloExamen implements Serializable, Cloneable {

	private static final long serialVersionUID = 3500551309964039863L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "modSequence")
	@SequenceGenerator(name = "modSequence", sequenceName = "mod_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for mod_sequence)")
	@Id
	private Long id;

	// El examen
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", nullable = false, foreignKey = @ForeignKey(name = "mod_fk_examen"))
	@NotNull
	private Examen examen;

	// Número del modelo
	@Column(name = "codigo", nullable = false)
	@NotNull
	private Integer codigo;

	// Orden de preguntas y respuestas del modelo
	@Column(name = "configuracion", columnDefinition = "LONGBLOB")
	private Configuracion configuracion;


	@Override
	public int hashCode() {
		// A class-wide constant, so a new model added to a hash collection before it is saved can
		// still be found after its id is set.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			// A null argument or any other runtime class gives false.
			return false;
		}
		// Equal only when both have the same non-null id, so two unsaved models with the same exam
		// and number stay distinct here, and the unique constraint rejects the second one on
		// flush.
		return (null != id) && Objects.equals(id, ((ModeloExamen) o).id);
	}
}
