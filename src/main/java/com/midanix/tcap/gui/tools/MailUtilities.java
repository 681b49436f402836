/*
 * Builds the results e-mail for one student and either sends it over SMTP with JavaMail or writes
 * it as an HTML file with its images for preview. Both paths share getHtml for the body and
 * generateAttached for the annotated sheet image. They differ in how images are referenced: plain
 * file names in the preview, and cid: references to inline MIME parts when sending. getPropiedades
 * turns the SMTP fields into session properties on each send, so a change between calls applies to
 * the next message. Image bytes are decoded with ImageIO, and unreadable data ends in an
 * IOException.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * Correo con la corrección de un alumno: el cuerpo configurado, los resultados y la hoja escaneada con
 * las respuestas marcadas; se envía por SMTP o se previsualiza como fichero HTML
 */
@Getter
@Setter
public class MailUtilities {

	static final Color ACIERTO = new Color(0, 170, 60);
	static final Color FALLO = new Color(220, 30, 30);
	static final Color ANULADA = new Color(200, 200, 200);
	/**
	 * Letters label the answer columns; from the eleventh column on, the modulo wraps back to A.
	 */
	private static final String LETRAS = "ABCDEFGHIJ";

	// SMTP
	private String servidor;
	private String puerto;
	private String usuario;
	private String clave;
	private String remitente;
	// SSL, TLS (STARTTLS) o sin cifrar
	private String tipoConexion;
	// Confiar en el certificado del servidor
	private boolean correoFiable;
	private boolean acuseRecibo;
	private String servidorApoderado;
	private String puertoApoderado;
	private String asunto;
	// Cuerpo (HTML)
	private String body;

	/**
	 * Escribe el correo como fichero HTML, con sus imágenes al lado
	 */
	public File previewEmail(final byte[] logo, final byte[] imagen, final Boolean[][] resultados, final Boolean[][] plantilla, final Boolean[] invalidada,
			final String examen, final String nota, final String aciertos, final String fallos, final String blancos, final int modelo, final boolean marcar)
			throws IOException {
		// All preview files go in a new temp folder so the HTML can refer to them by plain name.
		// The folder is registered for deletion before its files because deleteOnExit runs in
		// reverse order, so the files are removed before the folder.
		Path carpeta = Files.createTempDirectory("correo");
		carpeta.toFile().deleteOnExit();
		String srcLogo = null;
		if (logo != null) {
			File f = carpeta.resolve("logo.png").toFile();
			ImageIO.write(getImagen(logo), "png", f);
			f.deleteOnExit();
			srcLogo = f.getName();
		}
		// generateAttached writes to a separate temp file, which is moved into the folder under a
		// fixed name.
		File hoja = generateAttached(getImagen(imagen), resultados, plantilla, invalidada, marcar);
		File copia = carpeta.resolve("hoja.png").toFile();
		Files.move(hoja.toPath(), copia.toPath());
		copia.deleteOnExit();
		File html = carpeta.resolve("correo.html").toFile();
		html.deleteOnExit();
		Files.writeString(html.toPath(), getHtml(srcLogo, copia.getName(), examen, nota, aciertos, fallos, blancos, modelo), StandardCharsets.UTF_8);
		return html;
	}

	/**
	 * Envía el correo al alumno
	 */
	public void enviarEmail(final String asunto, final String para, final byte[] logo, final byte[] imagen, final Boolean[][] resultados,
			final Boolean[][] plantilla, final Boolean[] invalidada, final String nota, final String aciertos, final String fallos, final String blancos,
			final Integer modelo, final boolean marcar) throws MessagingException, IOException {
		// A new session is built for each message from the current field values.
		Session sesion = Session.getInstance(getPropiedades());
		MimeMessage mensaje = new MimeMessage(sesion);
		// The sender falls back to the login user when no sender address is set; the read-receipt
		// request uses the same address.
		mensaje.setFrom(new InternetAddress(StringUtils.defaultIfBlank(this.remitente, this.usuario)));
		mensaje.setRecipients(Message.RecipientType.TO, InternetAddress.parse(para));
		mensaje.setSubject(getAsunto(asunto), StandardCharsets.UTF_8.name());
		if (this.acuseRecibo) {
			mensaje.setHeader("Disposition-Notification-To", StringUtils.defaultIfBlank(this.remitente, this.usuario));
		}

		// A "related" multipart lets the HTML part refer to the logo and sheet parts by their
		// Content-ID.
		MimeMultipart partes = new MimeMultipart("related");
		MimeBodyPart html = new MimeBodyPart();
		// The cid: names match the Content-IDs set by getImagenAdjunta; a null modelo becomes 0 so
		// that no model row is shown.
		html.setText(getHtml(logo == null ? null : "cid:logo", "cid:hoja", asunto, nota, aciertos, fallos, blancos, modelo == null ? 0 : modelo),
				StandardCharsets.UTF_8.name(), "html");
		partes.addBodyPart(html);
		if (logo != null) {
			partes.addBodyPart(getImagenAdjunta("logo", logo, Part.INLINE));
		}
		File hoja = generateAttached(getImagen(imagen), resultados, plantilla, invalidada, marcar);
		// The temp sheet file is deleted even when reading it fails.
		try {
			partes.addBodyPart(getImagenAdjunta("hoja", Files.readAllBytes(hoja.toPath()), Part.ATTACHMENT));
		} finally {
			hoja.delete();
		}
		mensaje.setContent(partes);

		// Credentials are passed only when a user is set, which matches the mail.smtp.auth value
		// in getPropiedades.
		if (StringUtils.isNotBlank(this.usuario)) {
			Transport.send(mensaje, this.usuario, this.clave);
		} else {
			Transport.send(mensaje);
		}
	}

	private Properties getPropiedades() {
		Properties p = new Properties();
		p.put("mail.smtp.host", StringUtils.defaultString(this.servidor));
		if (StringUtils.isNotBlank(this.puerto)) {
			p.put("mail.smtp.port", this.puerto.trim());
		}
		p.put("mail.smtp.auth", String.valueOf(StringUtils.isNotBlank(this.usuario)));
		// SSL encrypts the connection from the start; TLS or STARTTLS upgrades a plain connection
		// and fails if the server cannot; any other value leaves it unencrypted.
		if ("SSL".equalsIgnoreCase(this.tipoConexion)) {
			p.put("mail.smtp.ssl.enable", "true");
		} else if ("TLS".equalsIgnoreCase(this.tipoConexion) || "STARTTLS".equalsIgnoreCase(this.tipoConexion)) {
			p.put("mail.smtp.starttls.enable", "true");
			p.put("mail.smtp.starttls.required", "true");
		}
		if (this.correoFiable) {
			// With correoFiable set, "*" makes JavaMail accept the certificate of any host.
			p.put("mail.smtp.ssl.trust", "*");
		}
		if (StringUtils.isNotBlank(this.servidorApoderado)) {
			p.put("mail.smtp.proxy.host", this.servidorApoderado.trim());
			if (StringUtils.isNotBlank(this.puertoApoderado)) {
				p.put("mail.smtp.proxy.port", this.puertoApoderado.trim());
			}
		}
		return p;
	}

	/**
	 * Asunto configurado con el del examen en {0} (o a continuación)
	 */
	private String getAsunto(final String texto) {
		if (StringUtils.isBlank(this.asunto)) {
			return texto;
		}
		// Example: asunto "Results {0}" with text "Maths" gives "Results Maths"; without the
		// placeholder, the text is appended after a space.
		return this.asunto.contains("{0}") ? this.asunto.replace("{0}", texto) : this.asunto + " " + texto;
	}

	private static MimeBodyPart getImagenAdjunta(final String id, final byte[] datos, final String disposicion) throws MessagingException, IOException {
		MimeBodyPart parte = new MimeBodyPart();
		// Any image format ImageIO can read is re-encoded as PNG, so the part's bytes always match
		// its image/png type.
		parte.setDataHandler(new DataHandler(new ByteArrayDataSource(toPng(datos), "image/png")));
		parte.setContentID("<" + id + ">");
		parte.setDisposition(disposicion);
		parte.setFileName(id + ".png");
		return parte;
	}

	private static byte[] toPng(final byte[] datos) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(getImagenStatic(datos), "png", out);
		return out.toByteArray();
	}

	private String getHtml(final String srcLogo, final String srcHoja, final String examen, final String nota, final String aciertos, final String fallos,
			final String blancos, final int modelo) {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body>");
		if (srcLogo != null) {
			sb.append("<p><img src=\"").append(srcLogo).append("\"></p>");
		}
		// The configured body is inserted as raw HTML, while table labels and values go through
		// escapar.
		sb.append(StringUtils.defaultString(this.body));
		sb.append("<table border=\"1\" cellpadding=\"4\" cellspacing=\"0\">");
		fila(sb, "examen", examen);
		fila(sb, "nota", nota);
		fila(sb, "aciertos", aciertos);
		fila(sb, "fallos", fallos);
		fila(sb, "blancos", blancos);
		if (modelo > 0) {
			fila(sb, "modelo", String.valueOf(modelo));
		}
		sb.append("</table><p><img src=\"").append(srcHoja).append("\"></p></body></html>");
		return sb.toString();
	}

	private static void fila(final StringBuilder sb, final String clave, final String valor) {
		sb.append("<tr><th align=\"left\">").append(escapar(TCapMisc.getReportBundle(clave))).append("</th><td>")
				.append(escapar(valor)).append("</td></tr>");
	}

	private static String escapar(final String texto) {
		// replaceEach scans the text once, so the & inside the inserted entities is not escaped
		// again.
		return StringUtils.replaceEach(StringUtils.defaultString(texto), new String[] { "&", "<", ">", "\"" }, new String[] { "&amp;", "&lt;", "&gt;", "&quot;" });
	}

	public BufferedImage getImagen(final byte[] datos) throws IOException {
		return getImagenStatic(datos);
	}

	private static BufferedImage getImagenStatic(final byte[] datos) throws IOException {
		// Null bytes and data that no ImageIO reader recognises both end in an IOException, so
		// callers never receive a null image.
		BufferedImage bi = datos == null ? null : ImageIO.read(new ByteArrayInputStream(datos));
		if (bi == null) {
			throw new IOException("Imagen no reconocida");
		}
		return bi;
	}

	/**
	 * La hoja escaneada con la corrección al lado: por pregunta, las letras marcadas en verde (acierto)
	 * o rojo (fallo), la fila gris si está anulada y, con marcar, las correctas no marcadas en verde sin
	 * rellenar
	 */
	public File generateAttached(final BufferedImage hoja, final Boolean[][] resultados, final Boolean[][] plantilla, final Boolean[] invalidada,
			final boolean marcar) throws IOException {
		// respuestas is the longest answer row, so every question gets the same number of letter
		// cells.
		int preguntas = resultados == null ? 0 : resultados.length;
		int respuestas = 0;
		for (int i = 0; i < preguntas; i++) {
			respuestas = Math.max(respuestas, resultados[i] == null ? 0 : resultados[i].length);
		}
		// Row height is a sixtieth of the sheet height but at least 16 pixels, and questions wrap
		// into extra columns when they exceed the rows that fit. Example: a 1200-pixel sheet gives
		// alto 20 and 59 rows, so 100 questions need 2 columns; with 4 answers each column is 20 ×
		// 7 = 140 pixels wide.
		int alto = Math.max(hoja.getHeight() / 60, 16);
		int filas = Math.max(1, (hoja.getHeight() - alto) / alto);
		int columnas = preguntas == 0 ? 0 : (preguntas + filas - 1) / filas;
		int anchoColumna = alto * (respuestas + 3);

		BufferedImage bi = new BufferedImage(hoja.getWidth() + columnas * anchoColumna, hoja.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.drawImage(hoja, 0, 0, null);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, alto * 2 / 3));
		g.setStroke(new BasicStroke(Math.max(1, alto / 8f)));
		for (int i = 0; i < preguntas; i++) {
			// Questions fill a column from top to bottom and then continue in the next: index i
			// goes to column i / filas and row i % filas.
			int x = hoja.getWidth() + (i / filas) * anchoColumna;
			int y = alto / 2 + (i % filas) * alto;
			boolean anulada = invalidada != null && i < invalidada.length && Boolean.TRUE.equals(invalidada[i]);
			if (anulada) {
				g.setColor(ANULADA);
				g.fillRect(x, y, anchoColumna - alto / 2, alto);
			}
			g.setColor(Color.BLACK);
			g.drawString(String.valueOf(i + 1), x + 2, y + alto * 3 / 4);
			for (int j = 0; j < respuestas; j++) {
				boolean marcada = resultados[i] != null && j < resultados[i].length && Boolean.TRUE.equals(resultados[i][j]);
				boolean correcta = plantilla != null && i < plantilla.length && plantilla[i] != null && j < plantilla[i].length
						&& Boolean.TRUE.equals(plantilla[i][j]);
				// Letter j is drawn in cell j + 2, leaving the first two cells for the question
				// number.
				int cx = x + alto * (j + 2);
				if (marcada) {
					// A marked answer is filled grey on a voided question, green if the template
					// marks it correct, and red otherwise.
					g.setColor(anulada ? Color.GRAY : correcta ? ACIERTO : FALLO);
					g.fillOval(cx + 1, y + 1, alto - 2, alto - 2);
				} else if (marcar && correcta && !anulada) {
					g.setColor(ACIERTO);
					g.drawOval(cx + 1, y + 1, alto - 2, alto - 2);
				}
				// Letters are white on filled circles and dark grey elsewhere.
				g.setColor(marcada ? Color.WHITE : Color.DARK_GRAY);
				g.drawString(String.valueOf(LETRAS.charAt(j % LETRAS.length())), cx + alto / 4, y + alto * 3 / 4);
			}
		}
		g.dispose();
		// The caller owns the returned temp file: enviarEmail deletes it and previewEmail moves
		// it.
		File fichero = File.createTempFile("correccion", ".png");
		fichero.deleteOnExit();
		ImageIO.write(bi, "png", fichero);
		return fichero;
	}
}
