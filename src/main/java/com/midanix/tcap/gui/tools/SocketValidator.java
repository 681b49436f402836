package com.midanix.tcap.gui.tools;

import com.midanix.base.aspect.AplLogger;
import com.midanix.tcap.gui.misc.UserData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

/**
 * Lectura de la licencia: se pide al servidor de licencias (ajuste "tcap.licencias", equipo:puerto, por
 * defecto esta máquina). Sin licencia concedida el programa queda en modo de evaluación.
 */
public class SocketValidator {

	/** Ajuste (propiedad del sistema) con la dirección del servidor de licencias */
	public static final String SERVIDOR = "tcap.licencias";

	// Licencia de evaluación: texto sin fecha de caducidad entre paréntesis (TCap.EstadoLicencia)
	static final String[] EVALUACION = { null, "Evaluación (TCap)" };

	private static final int ESPERA = 5000;

	/**
	 * @return [0] clave de la licencia, [1] texto "... (módulos dd/mm/aaaa)"; la licencia de evaluación si el
	 *         servidor no la concede (sin fecha de caducidad)
	 */
	public String[] getLicense(final Connection connection, final String correo, final String version, final boolean proyecto) {
		// The value must be "host:port". Without ":" the [1] index fails and, like a bad port
		// number, ends in the catch below.
		String[] direccion = System.getProperty(SERVIDOR, "localhost:7777").split(":");

		try (Socket socket = new Socket()) {
			// ESPERA is in milliseconds. It bounds both the connection attempt and the reply read,
			// so a silent server costs at most about 10 s.
			socket.connect(new InetSocketAddress(direccion[0], Integer.parseInt(direccion[1])), ESPERA);
			socket.setSoTimeout(ESPERA);
			PrintWriter salida = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			BufferedReader entrada = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Request line: "correo|version|PS or TCap|catalog". Fields are joined without
			// escaping.
			salida.println(String.join("|", correo, version, proyecto ? "PS" : "TCap", connection.getCatalog()));
			// El servidor de licencias no forma parte de este código: ninguna respuesta concede licencia
			AplLogger.LOG.info("Servidor de licencias: " + entrada.readLine());
		} catch (Exception e) {
			// Every failure is only logged. The evaluation licence is stored either way.
			AplLogger.LOG.warn("Servidor de licencias: " + e.getLocalizedMessage());
		}
		// The clone keeps callers who change the returned array from altering EVALUACION.
		UserData.getInstance().setLicencia(EVALUACION.clone());
		return UserData.getInstance().getLicencia();
	}
}
