package com.midanix.tcap.gui.tools.exam;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.Setter;

/**
 * Una hoja leída por un lector externo: fichero, imagen escaneada y lo leído en ella.
 */
@Getter
@Setter
public class ExResultado {

	private String fileName;
	private ImageIcon imagen;
	/**
	 * Never null, so callers can fill it in place, as RunTCapCo does.
	 */
	private Examen examen = new Examen();

	/**
	 * Carga la imagen escaneada del fichero indicado.
	 */
	public void setImagen(final String path) throws IOException {
		// ImageIO.read returns null when no reader knows the format. That case becomes an
		// IOException carrying the path, so the row is rejected.
		BufferedImage image = ImageIO.read(new File(path));
		if (image == null) {
			throw new IOException(path);
		}
		imagen = new ImageIcon(image);
	}

	/**
	 * Lo leído en la hoja: identificador (DI o código de barras), identificador del lector secundario,
	 * modelo (0 = no leído), marcas por pregunta (letras marcadas, "" en blanco) y el código de barras
	 * de las hojas de identificación.
	 */
	@Getter
	@Setter
	public static class Examen {
		private Dni dni = new Dni();
		private Nombre nombre = new Nombre();
		private int tipo;
		/**
		 * An empty array until set, so test is never null.
		 */
		private String[] test = new String[0];
		private String codigoBarras;
	}

	@Getter
	@Setter
	public static class Dni {
		private String dni;
	}

	@Getter
	@Setter
	public static class Nombre {
		private String nombre;
	}

}
