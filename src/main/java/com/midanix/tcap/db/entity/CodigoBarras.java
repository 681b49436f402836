/*
 * Range of barcodes belonging to one exam, stored as an initial and a final code of up to 30
 * characters each. The exam link is required, lazily loaded and kept out of toString. Both codes
 * are plain strings, and nothing in this class compares them or checks that the initial code comes
 * first. Ids come from cba_sequence, and the column default uses the same sequence.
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
 * Rango de códigos de barras de un examen
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "codigo_barras")
@org.hibernate.annotations.Table(appliesTo = "codigo_barras", comment = "Rango de códigos de barras de un examen")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"examen"})
public class CodigoBarras implements Serializable, Cloneable {

	private static final long serialVersionUID = 2817950377369922502L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "cbaSequence")
	@SequenceGenerator(name = "cbaSequence", sequenceName = "cba_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for cba_sequence)")
	@Id
	private Long id;

	// El examen
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", nullable = false, foreignKey = @ForeignKey(name = "cba_fk_examen"))
	@NotNull
	private Examen examen;

	// The field name differs from the column: JPQL refers to codigoInicial, while SQL refers to
	// inicial.
	@Column(name = "inicial", nullable = false, length = 30)
	@NotNull
	@Size(max = 30)
	private String codigoInicial;

	// The column is called final, a reserved word in Java, so the field cannot share its name.
	// JPQL uses codigoFinal, and SQL uses final.
	@Column(name = "final", nullable = false, length = 30)
	@NotNull
	@Size(max = 30)
	private String codigoFinal;


	@Override
	public int hashCode() {
		// A constant per-class hash keeps a range findable in a hash set across persist.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Ranges are equal only when both carry the same non-null id, not when their codes match.
		return (null != id) && Objects.equals(id, ((CodigoBarras) o).id);
	}
}
