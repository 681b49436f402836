/*
 * Holds a student's photo in table alu_imagen, sharing the student's id as its primary key. The
 * image and an untouched copy are stored as byte arrays that the constructor converts from icons.
 */
package com.midanix.tcap.db.entity.image;

import com.midanix.tcap.db.entity.Alumno;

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
 * Foto de un alumno
 */
@Entity
@Table(name = "alu_imagen")
@org.hibernate.annotations.Table(appliesTo = "alu_imagen", comment = "Foto de un alumno")
@NoArgsConstructor
@Getter
@Setter
public class AlumnoImagen extends AbstractImagen {

	private static final long serialVersionUID = 4058495726531840442L;

	/**
	 * MapsId copies the student's id into this row at persist, so alumno must be set before
	 * saving.
	 */
	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id")
	private Alumno alumno;

	/**
	 * Each icon is turned into bytes by toArray; a null icon stores null. An IOException is
	 * rethrown as UncheckedIOException.
	 */
	public AlumnoImagen(final ImageIcon imagen, final ImageIcon original) {
		super(toArray(imagen), toArray(original));
	}

}
