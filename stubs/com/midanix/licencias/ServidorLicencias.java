// Stand-in for the licence server that SocketValidator asks (not rebuilt): it answers every request with a refusal,
// so the program runs in evaluation mode. Start: java ... com.midanix.licencias.ServidorLicencias [port] (7777).
package com.midanix.licencias;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Servidor de licencias de sustitución: siempre deniega.
 */
public final class ServidorLicencias implements Runnable {

	private final ServerSocket servidor;

	public ServidorLicencias(final int puerto) throws IOException {
		this.servidor = new ServerSocket(puerto);
	}

	public int getPuerto() {
		return this.servidor.getLocalPort();
	}

	@Override
	public void run() {
		while (!this.servidor.isClosed()) {
			try (Socket socket = this.servidor.accept()) {
				new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
				new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println("DENEGADA");
			} catch (IOException e) {
				// cerrado o petición interrumpida
			}
		}
	}

	public void cerrar() throws IOException {
		this.servidor.close();
	}

	public static void main(final String[] args) throws IOException {
		new ServidorLicencias(args.length > 0 ? Integer.parseInt(args[0]) : 7777).run();
	}
}
