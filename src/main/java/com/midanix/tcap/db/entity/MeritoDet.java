/*
 * Maps one concept of a merit scale to table merito_det: its owning Merito, display order, type,
 * description and score bounds. The merito field holds the merito_id foreign key that
 * Merito.detalles is mapped by, so this side decides the stored link. A database check limits the
 * one-character tipo column to 'C' or 'M'. Identity follows the id from mde_sequence.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.type.TipoMerito;

import java.io.Serializable;
import java.math.BigDecimal;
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
 * Concepto de un baremo de méritos
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "merito_det")
@org.hibernate.annotations.Table(appliesTo = "merito_det", comment = "Concepto de un baremo de méritos")
@Check(constraints = "tipo IN ('C', 'M')")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"merito"})
public class MeritoDet implements Serializable, Cloneable {

	private static final long serialVersionUID = 42390377154239491L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "mdeSequence")
	@SequenceGenerator(name = "mdeSequence", sequenceName = "mde_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for mde_sequence)")
	@Id
	private Long id;

	// Required, and setting it is what links the concept, because adding it to Merito.detalles
	// alone writes no merito_id.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "merito_id", nullable = false, foreignKey = @ForeignKey(name = "mde_fk_merito"))
	@NotNull
	private Merito merito;

	// Nullable; Merito.getDetallesOrdenados puts concepts with a null orden after the numbered
	// ones.
	@Column(name = "orden")
	private Integer orden;

	// Converted by the custom EnumType named here, with TipoMerito as its enum class; a value that
	// ends up outside 'C' and 'M' is rejected by the check on insert or update.
	@Column(name = "tipo", nullable = false, length = 1)
	@Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.TipoMerito"))
	@NotNull
	private TipoMerito tipo;

	@Column(name = "descripcion", nullable = false, length = 255)
	@NotNull
	@Size(max = 255)
	private String descripcion;

	// Precision 6 and scale 3 give three integer and three decimal digits, so 999.999 fits the
	// column and 1000 does not.
	@Column(name = "puntuacion_maxima", precision = 6, scale = 3)
	private BigDecimal puntuacionMaxima;

	// Has the same numeric shape as the maximum, and either bound may be null.
	@Column(name = "puntuacion_minima", precision = 6, scale = 3)
	private BigDecimal puntuacionMinima;


	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Matches by id only, so two unsaved concepts of the same scale are both kept in
		// Merito.detalles.
		return (null != id) && Objects.equals(id, ((MeritoDet) o).id);
	}
}
