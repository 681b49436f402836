/*
 * JPA entity for a centre's logo, stored in cen_imagen. It keeps both the displayed image and the
 * original, each handed to AbstractImagen as bytes.
 */
package com.midanix.tcap.db.entity.image;

import com.midanix.tcap.db.entity.Centro;

import javax.swing.ImageIcon;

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
 * Logotipo de un centro
 */
@Entity
@Table(name = "cen_imagen")
@org.hibernate.annotations.Table(appliesTo = "cen_imagen", comment = "Logotipo de un centro")
@NoArgsConstructor
@Getter
@Setter
public class CentroImagen extends AbstractImagen {

	private static final long serialVersionUID = 771519734560395459L;

	/**
	 * The row shares the centre's primary key: column id is both its key and the foreign key to
	 * the centre. The centre is loaded only when it is read.
	 */
	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id")
	private Centro centro;

	/**
	 * Both Swing icons go through the inherited toArray before reaching the superclass.
	 */
	public CentroImagen(final ImageIcon imagen, final ImageIcon original) {
		super(toArray(imagen), toArray(original));
	}

}
