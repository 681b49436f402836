/*
 * Holds one answer as copied into an exam question: its text, flags and an optional image. A
 * nullable string key sets its sort order. Three 'T'/'F' flags are stored and checked by the table
 * constraint. The invalida flag starts FALSE both in the builder and in the column default.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.RespuestaEnExamenImagen;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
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
import org.hibernate.annotations.Type;

/**
 * Respuesta copiada en un examen
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "respuesta_en_examen")
@org.hibernate.annotations.Table(appliesTo = "respuesta_en_examen", comment = "Respuesta copiada en un examen")
@Check(constraints = "correcta IN ('T', 'F') AND latex IN ('T', 'F') AND invalida IN ('T', 'F')")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"preguntaEnExamen", "imagen"})
public class RespuestaEnExamen implements Serializable, Cloneable, Comparable<RespuestaEnExamen> {

	private static final long serialVersionUID = -3637598773309145183L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "rexSequence")
	@SequenceGenerator(name = "rexSequence", sequenceName = "rex_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for rex_sequence)")
	@Id
	private Long id;

	// Required exam question this copy belongs to, loaded lazily.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pregunta_en_examen_id", nullable = false, foreignKey = @ForeignKey(name = "rex_fk_pregunta_en_examen"))
	@NotNull
	private PreguntaEnExamen preguntaEnExamen;

	// Answer text copied into the exam, stored as a large object.
	@Lob
	@Column(name = "texto")
	private String texto;

	// Primitive, so always inserted; stored as 'T' or 'F'.
	@Column(name = "correcta", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean correcta;

	// Same 'T'/'F' storage as correcta, kept in range by the table check.
	@Column(name = "latex", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean latex;

	// Respuesta anulada
	@Column(name = "invalida", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	@Builder.Default
	private Boolean invalida = Boolean.FALSE;

	// Clave de ordenación
	@Column(name = "comparable", length = 40)
	@Size(max = 40)
	private String comparable;

	// La imagen
	@OneToOne(mappedBy = "respuestaEnExamen", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private RespuestaEnExamenImagen imagen;


	// Sets the image's reference first, because the image side owns the link through mappedBy. A
	// null image throws NullPointerException.
	public void addImagen(final RespuestaEnExamenImagen imagen) {
		imagen.setRespuestaEnExamen(this);
		this.imagen = imagen;
	}

	// Compares the comparable strings in lexicographic order, with nulls sorted last. For example
	// "10" comes before "9", "a" before null, and two nulls compare as 0. Equal keys give 0 even
	// for answers whose equals is false, so a sorted set keeps only one of them.
	@Override
	public int compareTo(final RespuestaEnExamen o) {
		return Objects.compare(comparable, o.comparable, Comparator.nullsLast(Comparator.naturalOrder()));
	}

	// Shared hash per class, unaffected by the later id assignment.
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
		// Only a matching non-null id makes two answers equal.
		return (null != id) && Objects.equals(id, ((RespuestaEnExamen) o).id);
	}
}
