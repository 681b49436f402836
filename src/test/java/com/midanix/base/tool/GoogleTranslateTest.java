/*
 * Runs GoogleTranslate against the local echo server from Traductor. It checks that text with
 * quotes, an ampersand, markup and accented letters comes back unchanged, and that an empty text
 * gives an empty result. It then checks that a call with a null key, made after the server is
 * stopped, throws IllegalStateException.
 */
package com.midanix.base.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import servicios.Traductor;

/**
 * Llamada al servicio de traducción (el sustituto devuelve el texto recibido).
 */
class GoogleTranslateTest {

	@Test
	void traduceYFallaSinServicio() throws Exception {
		final HttpServer servidor = Traductor.iniciar(0);
		// The port is read back from the server's address, so the test needs no fixed port.
		final String url = "http://localhost:" + servidor.getAddress().getPort() + "/";
		try {
			final GoogleTranslate traductor = new GoogleTranslate(url, "clave");
			assertEquals("¿Qué es \"x\" & <b>y</b>?", traductor.translate("¿Qué es \"x\" & <b>y</b>?", "es", "en"));
			assertEquals("", traductor.translate("", "es", "en"));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			servidor.stop(0);
		}
		assertThrows(IllegalStateException.class, () -> new GoogleTranslate(url, null).translate("hola", "es", "en"));
	}
}
