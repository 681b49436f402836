/*
 * JPA entity for the image of an answer inside an exam, stored in rex_imagen under the same id as
 * its RespuestaEnExamen.
 */
package com.midanix.tcap.db.entity.image;

import com.midanix.tcap.db.entity.RespuestaEnExamen;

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
 * Imagen de una respuesta de un examen
 */
@Entity
@Table(name = "rex_imagen")
@org.hibernate.annotations.Table(appliesTo = "rex_imagen", comment = "Imagen de una respuesta de un examen")
@NoArgsConstructor
@Getter
@Setter
public class RespuestaEnExamenImagen extends AbstractImagen {

	private static final long serialVersionUID = -3867485637489003423L;

	/**
	 * The answer's id is reused as this row's key. The relation is one-to-one, and the answer is
	 * loaded only when read.
	 */
	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id")
	private RespuestaEnExamen respuestaEnExamen;

	public RespuestaEnExamenImagen(final byte[] imagen) {
		super(imagen);
	}

}
