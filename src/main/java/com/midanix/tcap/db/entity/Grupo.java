/*
 * Maps a user group to table grupo: a code unique across the table and capped at 20 characters, an
 * optional name and two image byte arrays. Ids come from gru_sequence, one value per insert.
 * Hibernate writes only non-null columns on insert and only changed columns on update. Updates are
 * checked against the old values of the changed columns instead of a version column, so a
 * concurrent change to the same column makes the update match no row. Equality rests on the
 * database id alone.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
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
 * Grupo de usuarios
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
	name = "grupo",
	uniqueConstraints = {
		@UniqueConstraint(name = "gru_unq_codigo", columnNames = {"codigo"})
	}
)
@org.hibernate.annotations.Table(appliesTo = "grupo", comment = "Grupo de usuarios")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"image", "original"})
public class Grupo implements Serializable, Cloneable {

	private static final long serialVersionUID = 1276325506843545541L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "gruSequence")
	@SequenceGenerator(name = "gruSequence", sequenceName = "gru_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for gru_sequence)")
	@Id
	private Long id;

	// Código del grupo
	@Column(name = "codigo", nullable = false, length = 20)
	@NotNull
	@Size(max = 20)
	private String codigo;

	// Nombre del grupo
	@Column(name = "nombre", length = 100)
	@Size(max = 100)
	private String nombre;

	// Imagen del grupo y su copia
	@Lob
	@Column(name = "image")
	private byte[] image;

	// Mapped as a large object just like image, and both arrays are left out of toString so that
	// printing a Grupo does not dump their bytes.
	@Lob
	@Column(name = "original")
	private byte[] original;


	@Override
	public int hashCode() {
		// Depends only on the class, so the hash is the same before and after the sequence assigns
		// the id, and an unsaved Grupo put in a HashSet is still found once saved.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// An unsaved Grupo (null id) equals only itself, so two new groups with the same code both
		// stay in a set, while saved ones match on id.
		return (null != id) && Objects.equals(id, ((Grupo) o).id);
	}
}
