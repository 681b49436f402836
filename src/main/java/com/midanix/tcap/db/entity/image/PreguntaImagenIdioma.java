/*
 * JPA entity storing the image of a translated question in pid_imagen, one row per PreguntaIdioma
 * under that translation's id.
 */
package com.midanix.tcap.db.entity.image;

import com.midanix.tcap.db.entity.PreguntaIdioma;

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
 * Imagen de la traducción de una pregunta
 */
@Entity
@Table(name = "pid_imagen")
@org.hibernate.annotations.Table(appliesTo = "pid_imagen", comment = "Imagen de la traducción de una pregunta")
@NoArgsConstructor
@Getter
@Setter
public class PreguntaImagenIdioma extends AbstractImagen {

	private static final long serialVersionUID = 2413845411109803057L;

	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id")
	private PreguntaIdioma preguntaIdioma;

	public PreguntaImagenIdioma(final byte[] imagen) {
		super(imagen);
	}

}
