/*
 * Maps a copy of a bank question fixed into an exam to table pregunta_en_examen, with its text,
 * flags, type, annulled mark, sort key, image and answer copies. addImagen and
 * addRespuestaEnExamen set the child's back-reference, which owns the foreign key, before
 * attaching the child here. Children cascade with the copy and are deleted when dropped. Copies
 * sort by the comparable key through compareTo, and answers by their own natural order.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.PreguntaEnExamenImagen;
import com.midanix.tcap.db.type.TipoPregunta;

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
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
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
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

/**
 * Pregunta copiada en un examen
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "pregunta_en_examen")
@org.hibernate.annotations.Table(appliesTo = "pregunta_en_examen", comment = "Pregunta copiada en un examen")
@Check(constraints = "barajar IN ('T', 'F') AND latex IN ('T', 'F') AND invalida IN ('T', 'F') AND (tipo IS NULL OR tipo IN ('T', 'D'))")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"examen", "pregunta", "imagen", "respuestas"})
public class PreguntaEnExamen implements Serializable, Cloneable, Comparable<PreguntaEnExamen> {

	private static final long serialVersionUID = -3708272809788789806L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pexSequence")
	@SequenceGenerator(name = "pexSequence", sequenceName = "pex_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for pex_sequence)")
	@Id
	private Long id;

	// Required, and loaded lazily only when first read.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", nullable = false, foreignKey = @ForeignKey(name = "pex_fk_examen"))
	@NotNull
	private Examen examen;

	// La pregunta del banco (nula si se borró)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pregunta_id", foreignKey = @ForeignKey(name = "pex_fk_pregunta"))
	private Pregunta pregunta;

	// Optional large-object text, unlike the required text in Pregunta.
	@Lob
	@Column(name = "cuestion")
	private String cuestion;

	// Stored as 'T' or 'F' with 'F' as the column default, and the check constraint rejects any
	// other code.
	@Column(name = "barajar", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean barajar;

	@Column(name = "latex", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean latex;

	// Nullable here, unlike in Pregunta, and the check allows null or the codes 'T' and 'D'.
	@Column(name = "tipo", length = 1)
	@Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.TipoPregunta"))
	private TipoPregunta tipo;

	// Pregunta anulada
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
	@OneToOne(mappedBy = "preguntaEnExamen", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private PreguntaEnExamenImagen imagen;

	// Las respuestas
	@OneToMany(mappedBy = "preguntaEnExamen", cascade = CascadeType.ALL, orphanRemoval = true)
	@Builder.Default
	private Set<RespuestaEnExamen> respuestas = new HashSet<> ();


	public void addImagen(final PreguntaEnExamenImagen imagen) {
		// Sets the owning side first, since the image row's foreign key comes from its
		// preguntaEnExamen field; a null argument throws here before anything changes.
		imagen.setPreguntaEnExamen(this);
		// Replaces any earlier image, and with orphan removal the replaced one is deleted on
		// flush.
		this.imagen = imagen;
	}

	public void addRespuestaEnExamen(final RespuestaEnExamen respuesta) {
		// Owning side first, as with the image; a null respuesta throws NullPointerException
		// before the set changes.
		respuesta.setPreguntaEnExamen(this);
		respuestas.add(respuesta);
	}

	// Las respuestas por su clave de ordenación
	public List<RespuestaEnExamen> getRespuestasOrdenadas() {
		// Relies on RespuestaEnExamen's natural order and returns a new list, so sorting leaves
		// the set unchanged.
		return respuestas.stream().sorted().collect(Collectors.toList());
	}

	@Override
	public int compareTo(final PreguntaEnExamen o) {
		// Objects.compare returns 0 when both keys are the same reference or both null; otherwise
		// a null key sorts after non-null ones, so "A" comes before "B" and before null. A null o
		// throws. Equal keys give 0 even for different ids, so this orders copies but does not
		// identify them.
		return Objects.compare(comparable, o.comparable, Comparator.nullsLast(Comparator.naturalOrder()));
	}

	@Override
	public int hashCode() {
		// Constant per class, so a copy keeps its hash bucket when the id from pex_sequence is
		// assigned.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Two unsaved copies (null ids) are never equal, so both can sit in a HashSet before they
		// are saved.
		return (null != id) && Objects.equals(id, ((PreguntaEnExamen) o).id);
	}
}
