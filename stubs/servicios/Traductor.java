// Stand-in for the translation web service (Google Cloud Translation API v2) that GoogleTranslate calls; the
// real service needs an account and the network. It answers every POST with the text it was sent (q).
// Run: java -cp target/classes servicios.Traductor [puerto] and start TCap with -Dtcap.traductor=http://localhost:puerto/
package servicios;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class Traductor {

	public static HttpServer iniciar(final int puerto) throws IOException {
		final HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
		servidor.createContext("/", intercambio -> {
			String texto = "";
			for (final String par : new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (par.startsWith("q=")) {
					texto = URLDecoder.decode(par.substring(2), StandardCharsets.UTF_8);
				}
			}
			final byte[] json = ("{\"data\":{\"translations\":[{\"translatedText\":\""
					+ texto.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"}]}}").getBytes(StandardCharsets.UTF_8);
			intercambio.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
			intercambio.sendResponseHeaders(200, json.length);
			try (OutputStream salida = intercambio.getResponseBody()) {
				salida.write(json);
			}
		});
		servidor.start();
		return servidor;
	}

	public static void main(final String[] args) throws IOException {
		iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8097);
	}
}
