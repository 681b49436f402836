package com.midanix.tcap.db.entity.image;

import com.midanix.base.tool.MiscBase;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Imagen de una entidad: comparte el id del propietario y guarda la imagen y una copia sin retocar
 */
@MappedSuperclass
@NoArgsConstructor
@Getter
@Setter
@ToString(of = "id")
public abstract class AbstractImagen implements Serializable, Cloneable {

	private static final long serialVersionUID = 1760097264392630806L;

	// El identificador, el mismo que el del propietario
	@Id
	@Column(updatable = false, nullable = false)
	private Long id;

	@Lob
	@Column(name = "imagen")
	private byte[] imagen;

	@Lob
	@Column(name = "original")
	private byte[] original;

	/**
	 * Leaves original null until guardarCopia is called.
	 */
	protected AbstractImagen(final byte[] imagen) {
		this.imagen = imagen;
	}

	protected AbstractImagen(final byte[] imagen, final byte[] original) {
		this.imagen = imagen;
		this.original = original;
	}

	/**
	 * Builds a new icon from the stored bytes on every call; null when there is no image.
	 */
	public ImageIcon getImagenIcon() {
		return null == imagen ? null : new ImageIcon(imagen);
	}

	public ImageIcon getOriginalIcon() {
		return null == original ? null : new ImageIcon(original);
	}

	// Guarda en original una copia de la imagen sin retocar
	public void guardarCopia() {
		// Clones the array so later changes to the bytes of imagen do not alter original. A null
		// imagen clears original.
		original = null == imagen ? null : imagen.clone();
	}

	// Convierte un icono en los bytes de la imagen (null si no hay icono)
	protected static byte[] toArray(final ImageIcon icon) {
		try {
			// The IOException is wrapped as unchecked so subclass constructors can call this
			// inside super(...).
			return null == icon ? null : MiscBase.image2Array(icon.getImage(), "", icon.getIconWidth(), icon.getIconHeight());
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The hash is constant per class so it stays valid while the owner's id is still unset.
	 */
	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// getClass, not instanceof, so images of different owner types that share an id value are
		// never equal.
		return (null != id) && Objects.equals(id, ((AbstractImagen) o).id);
	}

}
