// Stand-in for the sign-in service that delivers DobleAutenticacion's one-time code (not rebuilt): it writes the code
// to the file codigo.txt in the user's settings folder (~/.tcap).
package com.midanix.acceso;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Servicio de envío del código de acceso de sustitución.
 */
public final class ServicioCodigo {

	/** Fichero donde se deja el código, en la carpeta de ajustes */
	public static final String FICHERO = "codigo.txt";

	private ServicioCodigo() {
	}

	public static void enviar(final String carpeta, final String correo, final String codigo) throws IOException {
		Files.createDirectories(Path.of(carpeta));
		Files.writeString(Path.of(carpeta, FICHERO), codigo + System.lineSeparator(), StandardCharsets.UTF_8);
	}
}
