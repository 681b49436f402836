/*
 * JPA entity for the image of a translated answer, stored in rid_imagen with the RespuestaIdioma's
 * id as its key.
 */
package com.midanix.tcap.db.entity.image;

import com.midanix.tcap.db.entity.RespuestaIdioma;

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
 * Imagen de la traducción de una respuesta
 */
@Entity
@Table(name = "rid_imagen")
@org.hibernate.annotations.Table(appliesTo = "rid_imagen", comment = "Imagen de la traducción de una respuesta")
@NoArgsConstructor
@Getter
@Setter
public class RespuestaImagenIdioma extends AbstractImagen {

	private static final long serialVersionUID = -2827785817177977477L;

	/**
	 * The translation and its image share one primary key through the id join column. The
	 * translation is fetched lazily.
	 */
	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id")
	private RespuestaIdioma respuestaIdioma;

	public RespuestaImagenIdioma(final byte[] imagen) {
		super(imagen);
	}

}
