package com.midanix.base.tool;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.time.FastDateFormat;

import lombok.Getter;
import lombok.Setter;

/**
 * Utilidades generales.
 */
public final class MiscBase {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
	private static final String LETRAS_DNI = "TRWAGMYFPDXBNJZSQVHLCKE";

	/** Tamaño de página de las búsquedas (0 = sin paginar) */
	@Getter
	@Setter
	private static int paging;

	private MiscBase() {
	}

	public static boolean equals(final Object a, final Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * Compara value con values: con any basta con que sea igual a uno, si no, a todos. null es igual a null.
	 */
	public static boolean equals(final Object value, final boolean any, final Object... values) {
		// With no values, any gives false and all gives true.
		return any ? Arrays.stream(values).anyMatch(v -> Objects.equals(value, v))
				: Arrays.stream(values).allMatch(v -> Objects.equals(value, v));
	}

	/** Comparación con null menor que cualquier valor */
	public static <T extends Comparable<? super T>> int compare(final T a, final T b) {
		// Example: compare(null, 1) is negative, and two nulls compare as equal.
		return ObjectUtils.compare(a, b);
	}

	public static String firstToUpper(final String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	public static String formatDate(final Date date) {
		// Getting the instance on every call is cheap because FastDateFormat caches instances and
		// is thread-safe.
		return date == null ? "" : FastDateFormat.getInstance("dd/MM/yyyy").format(date);
	}

	/** Número con exactamente decimals decimales en el idioma por defecto */
	public static String formatNumber(final int decimals, final BigDecimal number) {
		if (number == null) {
			return "";
		}
		// The default locale sets the separators. Example: 12345.5 with 2 decimals gives
		// "12.345,50" in Spanish.
		final NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(decimals);
		nf.setMaximumFractionDigits(decimals);
		return nf.format(number);
	}

	public static String formatNumber(final Number number) {
		return number == null ? "" : NumberFormat.getNumberInstance().format(number);
	}

	/**
	 * Letra de control de un DNI (8 cifras) o NIE (X, Y o Z y 7 cifras); espacio si no es numérico.
	 */
	public static char getDniLetter(final String dni) {
		try {
			// The NIE prefixes X, Y and Z become 0, 1 and 2. Example: 12345678 % 23 = 14 gives Z.
			// X1234567 becomes 01234567, and 1234567 % 23 = 19 gives L.
			final String numero = dni.trim().toUpperCase().replace('X', '0').replace('Y', '1').replace('Z', '2');
			// A null dni throws NullPointerException, which is not caught here.
			return LETRAS_DNI.charAt((int) (Long.parseLong(numero) % 23));
		} catch (NumberFormatException e) {
			return ' ';
		}
	}

	public static boolean isEmail(final String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * Imagen escalada a width x height (sin escalar si no son positivos) en el formato dado ("" = jpg).
	 */
	public static byte[] image2Array(final Image image, final String format, final int width, final int height)
			throws IOException {
		// Non-positive sizes keep the image's own width or height.
		final int w = width > 0 ? width : image.getWidth(null);
		final int h = height > 0 ? height : image.getHeight(null);
		// TYPE_INT_RGB has no alpha, which the default jpg writer needs; transparent areas come
		// out black.
		final BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write returns false when no writer exists for the format.
		if (!ImageIO.write(bi, format == null || format.isEmpty() ? "jpg" : format, out)) {
			throw new IOException("Formato no soportado: " + format);
		}
		return out.toByteArray();
	}
}
