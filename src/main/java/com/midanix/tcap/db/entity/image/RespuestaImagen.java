/*
 * JPA entity keeping an answer's image as bytes in res_imagen, keyed by the Respuesta it belongs
 * to.
 */
package com.midanix.tcap.db.entity.image;

import com.midanix.tcap.db.entity.Respuesta;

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
 * Imagen de una respuesta
 */
@Entity
@Table(name = "res_imagen")
@org.hibernate.annotations.Table(appliesTo = "res_imagen", comment = "Imagen de una respuesta")
@NoArgsConstructor
@Getter
@Setter
public class RespuestaImagen extends AbstractImagen {

	private static final long serialVersionUID = 2860339937887812720L;

	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id")
	private Respuesta respuesta;

	public RespuestaImagen(final byte[] imagen) {
		super(imagen);
	}

}
