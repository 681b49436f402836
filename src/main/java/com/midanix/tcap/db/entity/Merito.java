/*
 * Maps a merit scale to table merito: a code, a name, an optional centre and course, and its
 * concept rows. The MeritoDet rows in detalles are linked through each MeritoDet's merito field,
 * which holds the foreign key, so both sides must be set when adding one. Saving, updating or
 * deleting the scale cascades to them, and removing one from the set deletes its row on flush.
 * getDetallesOrdenados returns them in display order, and equality follows the id.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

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
 * Baremo de méritos
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
	name = "merito",
	uniqueConstraints = {
		@UniqueConstraint(name = "mer_unq_codigo_curso", columnNames = {"codigo", "curso_id"})
	}
)
@org.hibernate.annotations.Table(appliesTo = "merito", comment = "Baremo de méritos")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"centro", "curso", "detalles"})
public class Merito implements Serializable, Cloneable {

	private static final long serialVersionUID = 924909851740683184L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "merSequence")
	@SequenceGenerator(name = "merSequence", sequenceName = "mer_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for mer_sequence)")
	@Id
	private Long id;

	// Unique only together with curso_id through mer_unq_codigo_curso, so the same code may appear
	// again in a different course.
	@Column(name = "codigo", nullable = false, length = 20)
	@NotNull
	@Size(max = 20)
	private String codigo;

	@Column(name = "nombre", nullable = false, length = 255)
	@NotNull
	@Size(max = 255)
	private String nombre;

	// Optional and loaded lazily on first access; it is excluded from toString so that printing a
	// Merito triggers no load.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "centro_id", foreignKey = @ForeignKey(name = "mer_fk_centro"))
	private Centro centro;

	// El curso (nulo en las plantillas)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "curso_id", foreignKey = @ForeignKey(name = "mer_fk_curso"))
	private Curso curso;

	// Los conceptos del baremo
	@OneToMany(mappedBy = "merito", cascade = CascadeType.ALL, orphanRemoval = true)
	@Builder.Default
	private Set<MeritoDet> detalles = new HashSet<> ();


	// Los conceptos por orden
	public List<MeritoDet> getDetallesOrdenados() {
		// Sorts by orden ascending with null orden last and returns a new list; for example, orden
		// 3, null, 1 gives 1, 3, null. Rows with equal orden keep the set's iteration order, which
		// a HashSet does not fix. Reading detalles loads the lazy collection, so this needs an
		// open session.
		return detalles.stream().sorted(Comparator.comparing(MeritoDet::getOrden, Comparator.nullsLast(Comparator.naturalOrder())))
				.collect(Collectors.toList());
	}

	@Override
	public int hashCode() {
		// Constant for the class, so a Merito keeps its hash bucket when its id is assigned at
		// insert.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Two unsaved scales (null id) are never equal, even with the same code and course.
		return (null != id) && Objects.equals(id, ((Merito) o).id);
	}
}
