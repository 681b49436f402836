/*
 * Renders a white header image at the fixed TCapMisc header size and writes it to a file. An
 * optional logo is scaled into a box on the left, and two text lines fill the remaining width.
 * comprobar measures the same texts and fonts against the same width and height limits that
 * generarImagen draws into, so calling it first reports which line would be clipped.
 * generarFichero draws through generarImagen and picks the image format from the file extension,
 * and getAnchoTexto is the width rule both paths share.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Imagen de la cabecera de las hojas: el logo a la izquierda y dos líneas de texto
 */
public class Font2Img {

	private static final int MARGEN = 10;

	private final String fichero;
	private final String texto1;
	private final String texto2;
	private final Font fuente1;
	private final Font fuente2;
	private final boolean centrado1;
	private final boolean centrado2;
	private final Image logo;

	public Font2Img(final String fichero, final String texto1, final String texto2, final Font fuente1, final Font fuente2, final boolean centrado1,
			final boolean centrado2, final Image logo) {
		this.fichero = fichero;
		// Null texts become empty strings, so stringWidth and drawString never receive null.
		this.texto1 = StringUtils.defaultString(texto1);
		this.texto2 = StringUtils.defaultString(texto2);
		this.fuente1 = fuente1;
		this.fuente2 = fuente2;
		this.centrado1 = centrado1;
		this.centrado2 = centrado2;
		this.logo = logo;
	}

	/**
	 * Los textos que no caben en la cabecera (vacía si caben)
	 */
	public List<String> comprobar() {
		List<String> errores = new ArrayList<>();
		// The 1×1 image is only a source of a Graphics2D for font metrics; nothing is drawn on it.
		BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		FontMetrics fm1 = g.getFontMetrics(this.fuente1);
		FontMetrics fm2 = g.getFontMetrics(this.fuente2);
		g.dispose();
		int ancho = getAnchoTexto();
		if (fm1.stringWidth(this.texto1) > ancho) {
			errores.add(Misc.getBundle("Font2Img.msg.ancho", this.texto1));
		}
		if (fm2.stringWidth(this.texto2) > ancho) {
			errores.add(Misc.getBundle("Font2Img.msg.ancho", this.texto2));
		}
		// Both line heights together must fit in the header height minus the top and bottom
		// margins.
		if (fm1.getHeight() + fm2.getHeight() > TCapMisc.CABECERA_ALTO - 2 * MARGEN) {
			errores.add(Misc.getBundle("Font2Img.msg.alto"));
		}
		return errores;
	}

	/**
	 * Escribe la cabecera en el fichero (formato según la extensión)
	 */
	public File generarFichero() throws IOException {
		File file = new File(this.fichero);
		// A file name without an extension is written as png; ImageIO.write returns false when it
		// has no writer for the format, which is turned into an IOException naming the file.
		String formato = FilenameUtils.getExtension(this.fichero).toLowerCase();
		if (!ImageIO.write(generarImagen(), formato.isEmpty() ? "png" : formato, file)) {
			throw new IOException(this.fichero);
		}
		return file;
	}

	public BufferedImage generarImagen() {
		BufferedImage bi = new BufferedImage(TCapMisc.CABECERA_ANCHO, TCapMisc.CABECERA_ALTO, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		int x = MARGEN;
		if (this.logo != null) {
			int alto = TCapMisc.CABECERA_ALTO - 2 * MARGEN;
			// The smaller of the two factors fits the logo inside a LOGO_ANCHO × alto box without
			// distorting it. Example: if the box were 100×80 and the logo 200×100, the factors are
			// 0.5 and 0.8, so it is drawn 100×50 and centred with 15 pixels above and below.
			double escala = Math.min((double) TCapMisc.LOGO_ANCHO / this.logo.getWidth(null), (double) alto / this.logo.getHeight(null));
			int w = (int) (this.logo.getWidth(null) * escala);
			int h = (int) (this.logo.getHeight(null) * escala);
			g.drawImage(this.logo, MARGEN + (TCapMisc.LOGO_ANCHO - w) / 2, MARGEN + (alto - h) / 2, w, h, null);
			// Text starts after the logo box plus one margin, which is the same space
			// getAnchoTexto subtracts.
			x += TCapMisc.LOGO_ANCHO + MARGEN;
		}
		int ancho = getAnchoTexto();
		g.setColor(Color.BLACK);
		FontMetrics fm1 = g.getFontMetrics(this.fuente1);
		FontMetrics fm2 = g.getFontMetrics(this.fuente2);
		int y1 = TCapMisc.CABECERA_ALTO / 2 - fm1.getDescent() - MARGEN / 2;
		int y2 = TCapMisc.CABECERA_ALTO / 2 + fm2.getAscent() + MARGEN / 2;
		g.setFont(this.fuente1);
		// A centred line is shifted by half the spare width; if the text is wider than ancho, the
		// shift is negative and it starts left of x.
		g.drawString(this.texto1, this.centrado1 ? x + (ancho - fm1.stringWidth(this.texto1)) / 2 : x, y1);
		g.setFont(this.fuente2);
		g.drawString(this.texto2, this.centrado2 ? x + (ancho - fm2.stringWidth(this.texto2)) / 2 : x, y2);
		g.dispose();
		return bi;
	}

	private int getAnchoTexto() {
		// Header width minus both side margins, and minus the logo box and its gap when there is a
		// logo.
		return TCapMisc.CABECERA_ANCHO - 2 * MARGEN - (this.logo == null ? 0 : TCapMisc.LOGO_ANCHO + MARGEN);
	}
}
