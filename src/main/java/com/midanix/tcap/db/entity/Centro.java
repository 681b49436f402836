/*
 * Educational centre with a code unique across all centres and an optional name. Its logo lives in
 * a separate CentroImagen entity that owns the link through its centro field. Cascade ALL with
 * orphan removal means saving or deleting a centre also saves or deletes its logo, and setting
 * imagen to another value or null removes the old logo row on flush. The logo is lazily loaded and
 * excluded from toString. Ids come from cen_sequence, which the column default also uses for plain
 * SQL inserts.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.CentroImagen;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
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
 * Centro educativo
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
	name = "centro",
	uniqueConstraints = {
		@UniqueConstraint(name = "cen_unq_codigo", columnNames = {"codigo"})
	}
)
@org.hibernate.annotations.Table(appliesTo = "centro", comment = "Centro educativo")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"imagen"})
public class Centro implements Serializable, Cloneable {

	private static final long serialVersionUID = -213807882970880334L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "cenSequence")
	@SequenceGenerator(name = "cenSequence", sequenceName = "cen_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for cen_sequence)")
	@Id
	private Long id;

	// Código del centro
	@Column(name = "codigo", nullable = false, length = 20)
	@NotNull
	@Size(max = 20)
	private String codigo;

	// Nombre del centro
	@Column(name = "nombre", length = 100)
	@Size(max = 100)
	private String nombre;

	// Logotipo del centro
	@OneToOne(mappedBy = "centro", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private CentroImagen imagen;


	@Override
	public int hashCode() {
		// The hash depends only on the class, so it does not change when the id is assigned.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Only a saved centre, one with a non-null id, can equal another instance, and only one
		// with the same id.
		return (null != id) && Objects.equals(id, ((Centro) o).id);
	}
}
