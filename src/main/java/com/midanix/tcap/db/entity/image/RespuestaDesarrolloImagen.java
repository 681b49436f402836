/*
 * JPA entity for the image attached to an essay answer. It is kept as bytes in rde_imagen, with
 * the RespuestaDesarrollo's id as its own key.
 */
package com.midanix.tcap.db.entity.image;

import com.midanix.tcap.db.entity.RespuestaDesarrollo;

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
 * Imagen de la respuesta de desarrollo de una pregunta
 */
@Entity
@Table(name = "rde_imagen")
@org.hibernate.annotations.Table(appliesTo = "rde_imagen", comment = "Imagen de la respuesta de desarrollo de una pregunta")
@NoArgsConstructor
@Getter
@Setter
public class RespuestaDesarrolloImagen extends AbstractImagen {

	private static final long serialVersionUID = -1153921289500272389L;

	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id")
	private RespuestaDesarrollo respuestaDesarrollo;

	public RespuestaDesarrolloImagen(final byte[] imagen) {
		super(imagen);
	}

}
