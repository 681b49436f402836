/*
 * Maps an application user, with an account code that must be unique. It also holds an admin flag
 * stored as 'T' or 'F' and a lazily loaded many-to-many set of groups through the join table
 * usuario_grupo. The coordinador flag is transient and is never stored.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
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

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;

/**
 * Usuario de la aplicación
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
	name = "usuario",
	uniqueConstraints = {
		@UniqueConstraint(name = "usu_unq_codigo", columnNames = {"codigo"})
	}
)
@org.hibernate.annotations.Table(appliesTo = "usuario", comment = "Usuario de la aplicación")
@Check(constraints = "admin IN ('T', 'F')")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"grupos"})
public class Usuario implements Serializable, Cloneable {

	private static final long serialVersionUID = -3833954834962993656L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "usuSequence")
	@SequenceGenerator(name = "usuSequence", sequenceName = "usu_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for usu_sequence)")
	@Id
	private Long id;

	// Nombre de la cuenta (la parte del correo antes de la arroba)
	@Column(name = "codigo", nullable = false, length = 128)
	@NotNull
	@Size(max = 128)
	private String codigo;

	// Administrador de la aplicación
	@Column(name = "admin", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean admin;

	// Coordinador del grupo seleccionado (se calcula al elegir el grupo)
	@Transient
	private boolean coordinador;

	// Los grupos del usuario
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(
		name = "usuario_grupo",
		joinColumns = @JoinColumn(name = "usuario_id"),
		inverseJoinColumns = @JoinColumn(name = "grupo_id")
	)
	@Builder.Default
	private Set<Grupo> grupos = new HashSet<> ();


	// Los grupos ordenados por código
	public List<Grupo> getGruposOrdenados() {
		// Reading grupos may trigger a lazy load, so this needs an open session when the set is
		// not initialized. It builds a new list sorted by each group's code and leaves the set
		// unchanged. For example, codes B, A, C give A, B, C. A group with a null code makes the
		// comparator throw NullPointerException when there is more than one group.
		return grupos.stream().sorted(Comparator.comparing(Grupo::getCodigo)).collect(Collectors.toList());
	}

	// Constant per class, so a user kept in a HashSet is still found after its id is generated.
	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}

	// Equality rests only on the id; a code that matches does not make two unsaved users equal.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// A null id on this side returns false even against a copy with identical fields.
		return (null != id) && Objects.equals(id, ((Usuario) o).id);
	}
}
