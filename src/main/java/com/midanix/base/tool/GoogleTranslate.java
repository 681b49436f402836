/*
 * Translates one text per call by posting a form-encoded request to the configured endpoint and
 * reading the first translation from the JSON reply. The HttpClient is static and shared by every
 * instance; each instance only holds the endpoint and an optional key, left out of the body when
 * null. A non-200 status, a reply without the translation, an I/O error or an interrupt all
 * surface as IllegalStateException.
 */
package com.midanix.base.tool;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Traductor: llama al servicio web de traducción (API v2 de Google: POST q, source, target, format y key;
 * respuesta JSON data.translations[0].translatedText).
 */
public class GoogleTranslate {

	private static final HttpClient CLIENTE = HttpClient.newHttpClient();

	private final String url;
	private final String clave;

	public GoogleTranslate(final String url, final String clave) {
		this.url = url;
		this.clave = clave;
	}

	/**
	 * Traduce un texto; lanza una excepción si el servicio falla.
	 */
	public String translate(final String texto, final String origen, final String destino) {
		// Null, empty or whitespace-only text is returned as is, with no request sent.
		if (texto == null || texto.isBlank()) {
			return texto;
		}
		// Each value is URL-encoded in UTF-8, so spaces, & or = inside the text cannot split the
		// form fields.
		final String cuerpo = "q=" + codificar(texto) + "&source=" + codificar(origen) + "&target=" + codificar(destino)
				+ "&format=html" + (clave == null ? "" : "&key=" + codificar(clave));
		try {
			final HttpResponse<String> respuesta = CLIENTE.send(HttpRequest.newBuilder(URI.create(url))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(cuerpo)).build(), HttpResponse.BodyHandlers.ofString());
			if (respuesta.statusCode() != 200) {
				throw new IllegalStateException("Traductor: HTTP " + respuesta.statusCode());
			}
			final JsonNode nodo = new ObjectMapper().readTree(respuesta.body()).at("/data/translations/0/translatedText");
			if (nodo.isMissingNode()) {
				throw new IllegalStateException("Traductor: respuesta sin traducción");
			}
			return nodo.asText();
		} catch (final InterruptedException e) {
			// Restores the interrupt flag before wrapping, so code further up the stack still sees
			// the thread as interrupted.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} catch (final java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String codificar(final String texto) {
		return URLEncoder.encode(texto, StandardCharsets.UTF_8);
	}
}
