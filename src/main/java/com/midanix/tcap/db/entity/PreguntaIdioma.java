/*
 * Maps one language version of a question, with its text, an optional image and a set of
 * translated answers. The unique key on pregunta_id and idioma allows one row per question and
 * language. Image and answers follow every operation of this entity and are deleted once detached
 * from it. The add helpers also set the child's back-reference, because the child side holds the
 * link.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.PreguntaImagenIdioma;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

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
 * Traducción de una pregunta
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
	name = "pregunta_idioma",
	uniqueConstraints = {
		@UniqueConstraint(name = "pid_unq_pregunta_idioma", columnNames = {"pregunta_id", "idioma"})
	}
)
@org.hibernate.annotations.Table(appliesTo = "pregunta_idioma", comment = "Traducción de una pregunta")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"pregunta", "imagen", "respuestas"})
public class PreguntaIdioma implements Serializable, Cloneable {

	private static final long serialVersionUID = -4369261281400726311L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pidSequence")
	@SequenceGenerator(name = "pidSequence", sequenceName = "pid_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for pid_sequence)")
	@Id
	private Long id;

	// Required and loaded lazily; a second translation for the same question and language fails
	// the unique constraint on insert.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pregunta_id", nullable = false, foreignKey = @ForeignKey(name = "pid_fk_pregunta"))
	@NotNull
	private Pregunta pregunta;

	// Language code of at most two characters, checked both by bean validation and by the column
	// length.
	@Column(name = "idioma", nullable = false, length = 2)
	@NotNull
	@Size(max = 2)
	private String idioma;

	@Lob
	@Column(name = "cuestion")
	private String cuestion;

	// La imagen
	@OneToOne(mappedBy = "preguntaIdioma", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private PreguntaImagenIdioma imagen;

	// Las respuestas traducidas
	@OneToMany(mappedBy = "preguntaIdioma", cascade = CascadeType.ALL, orphanRemoval = true)
	@Builder.Default
	private Set<RespuestaIdioma> respuestas = new HashSet<> ();


	// The image is the owning side named by mappedBy, so its reference back to this translation is
	// what gets stored. Setting only this field would leave the image row unlinked. A null
	// argument throws NullPointerException before anything changes.
	public void addImagen(final PreguntaImagenIdioma imagen) {
		imagen.setPreguntaIdioma(this);
		this.imagen = imagen;
	}

	// The answer's owner is set first because the answer row holds the foreign key. Two new
	// answers that both have null ids stay as separate elements, since equals then matches only
	// the same instance.
	public void addRespuesta(final RespuestaIdioma respuesta) {
		respuesta.setPreguntaIdioma(this);
		respuestas.add(respuesta);
	}

	// Every instance of the class has the same hash, so an entity put in a HashSet before its id
	// is assigned can still be found after persisting.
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
		// Unsaved instances, whose id is null, equal only themselves through the reference check
		// above.
		return (null != id) && Objects.equals(id, ((PreguntaIdioma) o).id);
	}
}
