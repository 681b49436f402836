/*
 * Holds the model answer of an essay question. It shares its primary key with the question, so
 * each question has at most one such row. The optional image also follows all of this entity's
 * operations.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.RespuestaDesarrolloImagen;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;

/**
 * Respuesta modelo de una pregunta de desarrollo
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "respuesta_desarrollo")
@org.hibernate.annotations.Table(appliesTo = "respuesta_desarrollo", comment = "Respuesta modelo de una pregunta de desarrollo")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"pregunta", "imagen"})
public class RespuestaDesarrollo implements Serializable, Cloneable {

	private static final long serialVersionUID = 791246322616296429L;


	// El identificador, el de la pregunta
	@Id
	@Column(updatable = false, nullable = false)
	private Long id;

	// With MapsId the id is taken from the question when persisting, so pregunta must be set
	// first, as there is no generator. Column id is both primary key and foreign key.
	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "rde_fk_pregunta"))
	private Pregunta pregunta;

	// Model answer text as a large object; may be null.
	@Lob
	@Column(name = "texto")
	private String texto;

	// La imagen
	@OneToOne(mappedBy = "respuestaDesarrollo", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private RespuestaDesarrolloImagen imagen;


	// Constant per class, so the id copied in at persist does not change the hash.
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
		// Since the id comes from the question, two rows for the same question would be equal.
		return (null != id) && Objects.equals(id, ((RespuestaDesarrollo) o).id);
	}
}
