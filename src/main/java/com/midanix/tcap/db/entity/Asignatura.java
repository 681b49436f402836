/*
 * Subject entity belonging to one centre, with a required code and name. The code is unique within
 * its centre through the asg_unq_centro_codigo constraint, not across all centres. Ids come from
 * asg_sequence one at a time, and the column default draws from the same sequence, so inserts made
 * outside JPA also get an id. The centre link is mandatory, lazily loaded and left out of toString
 * so printing a subject does not load it. Equality uses the generated id, and the hash uses only
 * the class.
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
 * Asignatura de un centro
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
	name = "asignatura",
	uniqueConstraints = {
		@UniqueConstraint(name = "asg_unq_centro_codigo", columnNames = {"centro_id", "codigo"})
	}
)
@org.hibernate.annotations.Table(appliesTo = "asignatura", comment = "Asignatura de un centro")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"centro"})
public class Asignatura implements Serializable, Cloneable {

	private static final long serialVersionUID = -2319897424675471996L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "asgSequence")
	@SequenceGenerator(name = "asgSequence", sequenceName = "asg_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for asg_sequence)")
	@Id
	private Long id;

	// Código de la asignatura
	@Column(name = "codigo", nullable = false, length = 20)
	@NotNull
	@Size(max = 20)
	private String codigo;

	// Nombre de la asignatura
	@Column(name = "nombre", nullable = false, length = 100)
	@NotNull
	@Size(max = 100)
	private String nombre;

	// El centro
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "centro_id", nullable = false, foreignKey = @ForeignKey(name = "asg_fk_centro"))
	@NotNull
	private Centro centro;


	@Override
	public int hashCode() {
		// Hashing the class instead of the id keeps the value stable when persist sets the id. A
		// subject placed in a hash set before saving therefore stays reachable afterwards.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Equality needs a non-null id on both sides, so two unsaved subjects with the same code
		// and centre are still different objects.
		return (null != id) && Objects.equals(id, ((Asignatura) o).id);
	}
}
