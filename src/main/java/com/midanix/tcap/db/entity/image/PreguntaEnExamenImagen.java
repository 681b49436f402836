/*
 * JPA entity for the image of a question within an exam, stored as bytes in pex_imagen under the
 * same id as its PreguntaEnExamen.
 */
package com.midanix.tcap.db.entity.image;

import com.midanix.tcap.db.entity.PreguntaEnExamen;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Imagen de una pregunta de un examen
 */
@Entity
@Table(name = "pex_imagen")
@org.hibernate.annotations.Table(appliesTo = "pex_imagen", comment = "Imagen de una pregunta de un examen")
@NoArgsConstructor
@Getter
@Setter
public class PreguntaEnExamenImagen extends AbstractImagen {

	private static final long serialVersionUID = -1976894056237352440L;

	/**
	 * Shared primary key: column id is the key of this row and also the foreign key to the
	 * question in the exam, which is fetched lazily.
	 */
	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id")
	private PreguntaEnExamen preguntaEnExamen;

	public PreguntaEnExamenImagen(final byte[] imagen) {
		super(imagen);
	}

}
