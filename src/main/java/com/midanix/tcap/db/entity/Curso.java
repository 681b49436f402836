/*
 * Course of a subject, with a required code, an optional name, a mandatory lazy link to its
 * Asignatura and an optional lazy link to the user Grupo that manages it. It owns its Tema set
 * through Tema's curso field, with cascade ALL and orphan removal. Saving a course saves its
 * topics, and removing a topic from the set deletes it on flush. The builder starts the set empty
 * instead of null, and getTemasOrdenados returns a separate list sorted by chapter. Ids come from
 * cur_sequence, which the column default also uses.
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
 * Curso de una asignatura
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "curso")
@org.hibernate.annotations.Table(appliesTo = "curso", comment = "Curso de una asignatura")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"asignatura", "grupo", "temas"})
public class Curso implements Serializable, Cloneable {

	private static final long serialVersionUID = -3829257791634724273L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "curSequence")
	@SequenceGenerator(name = "curSequence", sequenceName = "cur_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for cur_sequence)")
	@Id
	private Long id;

	// Código del curso
	@Column(name = "codigo", nullable = false, length = 20)
	@NotNull
	@Size(max = 20)
	private String codigo;

	// Nombre del curso
	@Column(name = "nombre", length = 100)
	@Size(max = 100)
	private String nombre;

	// La asignatura
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "asignatura_id", nullable = false, foreignKey = @ForeignKey(name = "cur_fk_asignatura"))
	@NotNull
	private Asignatura asignatura;

	// El grupo de usuarios que lo gestiona
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "grupo_id", foreignKey = @ForeignKey(name = "cur_fk_grupo"))
	private Grupo grupo;

	// Los temas del curso
	@OneToMany(mappedBy = "curso", cascade = CascadeType.ALL, orphanRemoval = true)
	@Builder.Default
	private Set<Tema> temas = new HashSet<> ();


	// Los temas ordenados por capítulo
	public List<Tema> getTemasOrdenados() {
		// The result is a new list, so reordering or editing it does not change the persistent
		// set. A null chapter throws NullPointerException, because Comparator.comparing does not
		// accept null keys. Topics with equal chapters keep the HashSet's iteration order, which
		// is unspecified.
		return temas.stream().sorted(Comparator.comparing(Tema::getCapitulo)).collect(Collectors.toList());
	}

	@Override
	public int hashCode() {
		// The class-based hash matters here because Tema objects with this course may be gathered
		// in hash sets before the course has an id.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Courses are equal only when both have the same non-null id.
		return (null != id) && Objects.equals(id, ((Curso) o).id);
	}
}
