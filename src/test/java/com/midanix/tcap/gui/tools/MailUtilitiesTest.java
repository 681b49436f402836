/*
 * Sends a correction email with the SMTP settings stored in the UserData singleton and checks the
 * message that arrives. The server is an in-memory GreenMail instance, started before each test
 * and stopped after it. The test also calls MailUtilities.previewEmail and checks that it writes
 * an HTML file with the sheet image saved next to it. The same result, key and invalidation arrays
 * go to both calls.
 */
package com.midanix.tcap.gui.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Correo de la corrección con la configuración SMTP del usuario, contra un servidor SMTP en memoria
 */
class MailUtilitiesTest {

	private GreenMail greenMail;

	/**
	 * Three questions with three options each: the marked answers, the answer key and one
	 * invalidation flag per question.
	 */
	private final Boolean[][] resultados = { { true, false, false }, { false, true, false }, { false, false, false } };
	private final Boolean[][] plantilla = { { true, false, false }, { true, false, false }, { false, false, true } };
	private final Boolean[] invalidada = { false, false, true };

	@BeforeEach
	void setUp() {
		// A dynamic port avoids clashes with a fixed SMTP port. The test reads the real port back
		// when it configures UserData.
		this.greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		this.greenMail.start();
		// Registers the account that the SMTP login configured in the test must match.
		this.greenMail.setUser("profe@centro.es", "profe", "secreto");
	}

	@AfterEach
	void tearDown() {
		this.greenMail.stop();
	}

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes, used for the small logo and for
	 * the scanned sheet.
	 */
	private static byte[] png(final int ancho, final int alto) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	void enviarYPrevisualizar() throws Exception {
		// UserData is a singleton, so these settings stay in place after this test ends.
		UserData ud = UserData.getInstance();
		ud.setServidor("127.0.0.1");
		ud.setPuerto(String.valueOf(this.greenMail.getSmtp().getPort()));
		ud.setUsuarioCorreo("profe");
		ud.setClave("secreto");
		ud.setRemitente("profe@centro.es");
		// With acknowledgement on, the message is expected to carry a Disposition-Notification-To
		// header with the sender.
		ud.setAcuseRecibo(true);
		// The {0} in the subject is replaced by the exam name, as the subject assertion below
		// shows.
		ud.setAsunto("Resultados: {0}");
		ud.setCuerpo("<p>Hola</p>");

		// The 40x30 PNG is the logo and the 400x600 PNG is the sheet. Both are referenced from the
		// HTML body by cid.
		TCapMisc.getMailConfiguration().enviarEmail("Parcial 1 (02/03/2026)", "alumno@centro.es", png(40, 30), png(400, 600), this.resultados,
				this.plantilla, this.invalidada, "5,00", "1", "1", "0", 2, true);

		MimeMessage[] recibidos = this.greenMail.getReceivedMessages();
		assertEquals(1, recibidos.length);
		MimeMessage m = recibidos[0];
		assertEquals("Resultados: Parcial 1 (02/03/2026)", m.getSubject());
		assertEquals("alumno@centro.es", m.getAllRecipients()[0].toString());
		assertEquals("profe@centro.es", m.getHeader("Disposition-Notification-To")[0]);
		Multipart partes = (Multipart) m.getContent();
		// Part 0 is the HTML body and part 2 is the sheet attachment.
		assertEquals(3, partes.getCount());
		String html = GreenMailUtil.getBody(partes.getBodyPart(0));
		assertTrue(html.contains("<p>Hola</p>") && html.contains("5,00") && html.contains("cid:logo") && html.contains("cid:hoja"));
		BodyPart hoja = partes.getBodyPart(2);
		assertEquals(Part.ATTACHMENT, hoja.getDisposition());
		// La hoja lleva al lado la corrección, más ancha que la escaneada
		BufferedImage adjunta = ImageIO.read(hoja.getInputStream());
		// The attached image keeps the 600 pixel height, and the correction added beside the sheet
		// makes it wider than 400.
		assertTrue(adjunta.getWidth() > 400 && adjunta.getHeight() == 600);

		// Previsualización: el HTML con sus imágenes al lado
		File previa = new MailUtilities().previewEmail(null, png(400, 600), this.resultados, this.plantilla, this.invalidada, "Parcial 1", "5,00", "1",
				"1", "0", 2, true);
		String texto = Files.readString(previa.toPath());
		assertTrue(texto.contains("Parcial 1") && texto.contains("src=\"hoja.png\"") && !texto.contains("logo.png"));
		// hoja.png is written in the same directory as the preview file.
		assertNotNull(ImageIO.read(new File(previa.getParentFile(), "hoja.png")));
	}
}
