/*
 * Correctable failure found while reading an exam sheet. It is linked to its exam and holds a
 * message, the sheet's file name and, optionally, the sheet image as a large binary object. The
 * FalloCorreccion constructor copies only the message and the file name, so the caller must set
 * the exam before saving, because examen_id is a non-null column. Ids come from cer_sequence,
 * which the column default also uses.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.gui.tools.FalloCorreccion;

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
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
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
 * Fallo corregible de la lectura de una hoja
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "corregir_error")
@org.hibernate.annotations.Table(appliesTo = "corregir_error", comment = "Fallo corregible de la lectura de una hoja")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"examen", "imagen"})
public class CorregirError implements Serializable, Cloneable {

	private static final long serialVersionUID = 713418619026921230L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "cerSequence")
	@SequenceGenerator(name = "cerSequence", sequenceName = "cer_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for cer_sequence)")
	@Id
	private Long id;

	// There is no NotNull here, so a missing exam is rejected by the database column constraint
	// rather than by Bean Validation.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", nullable = false, foreignKey = @ForeignKey(name = "cer_fk_examen"))
	private Examen examen;

	// Mensaje del fallo
	@Column(name = "mensaje", columnDefinition = "TEXT")
	private String mensaje;

	// Fichero de la hoja
	@Column(name = "fichero", length = 1024)
	@Size(max = 1024)
	private String fichero;

	// Imagen de la hoja
	@Lob
	@Column(name = "imagen")
	private byte[] imagen;

	/**
	 * Fallo pendiente de una hoja (el examen lo pone quien lo guarda)
	 */
	public CorregirError(final FalloCorreccion fallo) {
		// fallo must not be null, since it is dereferenced straight away.
		this.mensaje = fallo.getMensaje();
		// The failure's own file name wins. If it has none, the result's file name is used, and if
		// there is no result either, the field stays null. For example, fichero null with a result
		// present gives the result's getFileName().
		this.fichero = fallo.getFichero() != null ? fallo.getFichero() : fallo.getResultado() == null ? null : fallo.getResultado().getFileName();
	}

	@Override
	public int hashCode() {
		// The per-class hash stays unchanged when the sequence assigns the id.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Unsaved failures with a null id equal only themselves.
		return (null != id) && Objects.equals(id, ((CorregirError) o).id);
	}
}
