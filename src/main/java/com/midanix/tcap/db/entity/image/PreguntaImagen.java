/*
 * Audited JPA entity for a question's image in pre_imagen, so Envers keeps revisions of it.
 * @AuditOverride extends the auditing to the fields inherited from AbstractImagen, so the stored
 * bytes are versioned too.
 */
package com.midanix.tcap.db.entity.image;

import com.midanix.tcap.db.entity.Pregunta;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.envers.AuditOverride;
import org.hibernate.envers.Audited;

/**
 * Imagen de una pregunta
 */
@Audited
@AuditOverride(forClass = AbstractImagen.class)
@Entity
@Table(name = "pre_imagen")
@org.hibernate.annotations.Table(appliesTo = "pre_imagen", comment = "Imagen de una pregunta")
@NoArgsConstructor
@Getter
@Setter
public class PreguntaImagen extends AbstractImagen {

	private static final long serialVersionUID = -584854862374495629L;

	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id")
	private Pregunta pregunta;

	public PreguntaImagen(final byte[] imagen) {
		super(imagen);
	}

}
