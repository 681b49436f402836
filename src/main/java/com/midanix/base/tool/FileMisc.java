package com.midanix.base.tool;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.imgscalr.Scalr;

import com.midanix.base.exception.InfrastructureException;

/**
 * Utilidades de ficheros e imágenes.
 */
public final class FileMisc {

	private FileMisc() {
	}

	/** Fichero temporal que se borra al salir */
	public static File createSessionFile(final String prefix, final String ext) throws IOException {
		// ext is given without the dot. createTempFile rejects a prefix shorter than three
		// characters.
		final File file = File.createTempFile(prefix, "." + ext);
		// The file is deleted only when the JVM exits normally.
		file.deleteOnExit();
		return file;
	}

	/**
	 * Codificación de un fichero de texto: UTF-8 si lo es (con o sin BOM), si no windows-1252.
	 */
	public static String getFileEncoding(final String path) {
		try {
			// Reads the whole file into memory. A new decoder reports malformed input instead of
			// replacing it, and that is the test. A UTF-8 BOM is valid UTF-8, and an empty file
			// counts as UTF-8.
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))));
			return StandardCharsets.UTF_8.name();
		} catch (CharacterCodingException e) {
			return "windows-1252";
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/** Imagen a partir de su volcado hexadecimal (null si no hay) */
	public static ImageIcon getImageIconFromHex(final String hex) {
		if (hex == null || hex.isEmpty()) {
			return null;
		}
		// Accepts SQL-style "0x" dumps; an odd length or a non-hex digit throws
		// IllegalArgumentException.
		final String aux = hex.startsWith("0x") || hex.startsWith("0X") ? hex.substring(2) : hex;
		return new ImageIcon(HexFormat.of().parseHex(aux));
	}

	/**
	 * Reduce la imagen de una pregunta o respuesta al ancho de su columna (en puntos, 72 por pulgada) a la
	 * resolución del usuario (ppp; sin resolución, el ancho se toma en píxeles). Si ya cabe o no es una imagen
	 * legible, se devuelve sin cambios. El ancho de columna ya distingue pregunta y respuesta.
	 */
	public static byte[] adapt(final byte[] image, final int resolution, final int width, final boolean pregunta) {
		try {
			final BufferedImage bi = ImageIO.read(new ByteArrayInputStream(image));
			// Example: a 300-point column at 96 dpi allows 300 * 96 / 72 = 400 pixels; the integer
			// division truncates.
			final int max = resolution > 0 ? width * resolution / 72 : width;
			// Unreadable bytes (ImageIO returns null) and images that already fit come back as the
			// same array, not re-encoded.
			if (bi == null || bi.getWidth() <= max) {
				return image;
			}
			// FIT_TO_WIDTH keeps the aspect ratio. The output is always PNG, whatever the input
			// format was.
			return toPng(Scalr.resize(bi, Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_WIDTH, max));
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/** Imagen escalada a width x height exactos, en PNG */
	public static byte[] resizeImagen(final byte[] image, final int width, final int height) throws IOException {
		final BufferedImage bi = ImageIO.read(new ByteArrayInputStream(image));
		if (bi == null) {
			throw new IOException("Imagen no reconocida");
		}
		// FIT_EXACT ignores the aspect ratio, so the image may be distorted.
		return toPng(Scalr.resize(bi, Scalr.Method.QUALITY, Scalr.Mode.FIT_EXACT, width, height));
	}

	private static byte[] toPng(final BufferedImage image) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
