/*
 * Maps one answer option of a question: its text, position, correctness, a LaTeX flag and an
 * optional image. Both flags are stored as 'T' or 'F', and a table check rejects any other value.
 * The image is shared by id with this answer and follows all its operations.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.RespuestaImagen;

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
 * Respuesta de una pregunta
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "respuesta")
@org.hibernate.annotations.Table(appliesTo = "respuesta", comment = "Respuesta de una pregunta")
@Check(constraints = "correcta IN ('T', 'F') AND latex IN ('T', 'F')")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"pregunta", "imagen"})
public class Respuesta implements Serializable, Cloneable {

	private static final long serialVersionUID = -1876304258224781398L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "resSequence")
	@SequenceGenerator(name = "resSequence", sequenceName = "res_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for res_sequence)")
	@Id
	private Long id;

	// Required parent question, loaded lazily, with no inverse collection shown here.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pregunta_id", nullable = false, foreignKey = @ForeignKey(name = "res_fk_pregunta"))
	@NotNull
	private Pregunta pregunta;

	// Position among the question's answers; nullable, so ordering code must allow for missing
	// values.
	@Column(name = "orden")
	private Integer orden;

	@Lob
	@Column(name = "texto")
	private String texto;

	// Mapped by the true_false type, so true becomes 'T' and false becomes 'F'. As a primitive it
	// is never null, so it is always part of the insert. The 'F' default serves only rows written
	// without it.
	@Column(name = "correcta", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean correcta;

	// Same 'T'/'F' storage as correcta, kept in range by the check constraint on the table.
	@Column(name = "latex", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean latex;

	// La imagen
	@OneToOne(mappedBy = "respuesta", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private RespuestaImagen imagen;


	// Fixed per class, so hash-based collections stay consistent when the sequence id is set.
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
		// Equal only with the same non-null id; two new answers compare unequal.
		return (null != id) && Objects.equals(id, ((Respuesta) o).id);
	}
}
