/*
 * Maps one translated answer option, belonging to a question translation. It holds the position,
 * text, a correctness flag stored as 'T' or 'F', and an optional image shared by id. There is no
 * builder here, so instances come from the constructors and setters.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.RespuestaImagenIdioma;

import java.io.Serializable;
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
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
 * Traducción de una respuesta
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "respuesta_idioma")
@org.hibernate.annotations.Table(appliesTo = "respuesta_idioma", comment = "Traducción de una respuesta")
@Check(constraints = "correcta IN ('T', 'F')")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"preguntaIdioma", "imagen"})
public class RespuestaIdioma implements Serializable, Cloneable {

	private static final long serialVersionUID = 707532479785540040L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ridSequence")
	@SequenceGenerator(name = "ridSequence", sequenceName = "rid_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for rid_sequence)")
	@Id
	private Long id;

	// Required parent translation, loaded lazily. PreguntaIdioma.addRespuesta sets this field
	// while adding the answer to its set.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pregunta_idioma_id", nullable = false, foreignKey = @ForeignKey(name = "rid_fk_pregunta_idioma"))
	@NotNull
	private PreguntaIdioma preguntaIdioma;

	// Position within the translated answers; nullable.
	@Column(name = "orden")
	private Integer orden;

	@Lob
	@Column(name = "texto")
	private String texto;

	// Primitive flag mapped to 'T'/'F'; the table check allows only those two values.
	@Column(name = "correcta", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean correcta;

	// La imagen
	@OneToOne(mappedBy = "respuestaIdioma", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private RespuestaImagenIdioma imagen;


	// Sets the image's back-reference before holding it, because the image side stores the link.
	// Null input throws NullPointerException.
	public void addImagen(final RespuestaImagenIdioma imagen) {
		imagen.setRespuestaIdioma(this);
		this.imagen = imagen;
	}

	// Constant hash, so this answer stays findable in the parent's HashSet after persisting.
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
		// Unsaved answers, with a null id, are never equal to one another, so each is kept in the
		// parent's set.
		return (null != id) && Objects.equals(id, ((RespuestaIdioma) o).id);
	}
}
