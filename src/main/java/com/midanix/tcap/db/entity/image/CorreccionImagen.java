/*
 * JPA entity holding the image of a corrected sheet in cor_imagen, keyed by the id of its
 * Correccion.
 */
package com.midanix.tcap.db.entity.image;

import com.midanix.tcap.db.entity.Correccion;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Imagen de la hoja corregida
 */
@Entity
@Table(name = "cor_imagen")
@org.hibernate.annotations.Table(appliesTo = "cor_imagen", comment = "Imagen de la hoja corregida")
@NoArgsConstructor
@Getter
@Setter
public class CorreccionImagen extends AbstractImagen {

	private static final long serialVersionUID = -3261396319397717789L;

	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id")
	private Correccion correccion;

	public CorreccionImagen(final byte[] imagen) {
		super(imagen);
	}

	/**
	 * Swing icons are turned into bytes by the inherited toArray before storage.
	 */
	public CorreccionImagen(final ImageIcon imagen) {
		super(toArray(imagen));
	}

}
