// Sustituye a los lectores nativos de hojas de respuestas tcap_tmk (ExParams/RunTCapCo) y tcap_tmc
// (lector secundario, ProcessExam), que no se reconstruyen. Las marcas de cada hoja escaneada
// <exam_dir>/<hoja> se toman de su fichero <hoja>.txt: "identificador;codigo_barras;modelo;p1;...;pN"
// (letras marcadas por pregunta). Escribe <exam_corr>/resxall.csv y <exam_fail>.csv.
// Se lanza con "java TcapTmk.java" desde TCapCoPy/tcap_tmk.bin y tcap_tmc.bin.
package tcapcopy;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class TcapTmk {

	public static void main(final String[] args) throws Exception {
		Map<String, String> op = new TreeMap<>();
		for (int i = 0; i < args.length; i++) {
			boolean valor = i + 1 < args.length && !args[i + 1].startsWith("--");
			op.put(args[i], valor ? args[++i] : "");
		}
		int preguntas = Integer.parseInt(op.getOrDefault("--max_questions", "100"));
		String letras = op.getOrDefault("--answer_letters", "ABCD");
		File[] hojas = op.containsKey("--infile") ? new File[] { new File(op.get("--infile")) }
				: new File(op.get("--exam_dir")).listFiles(f -> f.isFile() && !f.getName().endsWith(".txt"));
		Arrays.sort(hojas);
		List<String> filas = new ArrayList<>(), fallos = new ArrayList<>();
		for (File hoja : hojas) {
			File marcas = new File(hoja.getPath() + ".txt");
			if (ImageIO.read(hoja) == null) {
				fallos.add(hoja.getName() + ";imagen no legible");
				continue;
			} else if (!marcas.isFile()) {
				fallos.add(hoja.getName() + ";marcas no encontradas");
				continue;
			}
			String[] leido = Files.readString(marcas.toPath(), StandardCharsets.UTF_8).strip().split(";", -1);
			StringBuilder fila = new StringBuilder(hoja.getName());
			for (int i = 0; i < 3; i++) {
				// Identificador y modelo solo con dígitos, como los lee el lector
				fila.append(';').append(i < leido.length ? leido[i].replaceAll(i == 1 ? "[^0-9A-Za-z]" : "[^0-9]", "") : "");
			}
			for (int p = 0; p < preguntas; p++) {
				String marcadas = p + 3 < leido.length ? leido[p + 3].toUpperCase() : "";
				fila.append(';').append(marcadas.chars().filter(c -> letras.indexOf(c) >= 0)
						.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append));
			}
			filas.add(fila.toString());
		}
		if (!filas.isEmpty()) {
			escribir(new File(op.get("--exam_corr"), "resxall.csv"), "fichero;identificador;codigo_barras;modelo;respuestas", filas);
		} else {
			// Sin hojas leídas no queda fichero de resultados (ni el de una ejecución anterior)
			new File(op.get("--exam_corr"), "resxall.csv").delete();
		}
		escribir(new File(op.get("--exam_fail") + ".csv"), "fichero;descripcion", fallos);
	}

	static void escribir(final File fichero, final String cabecera, final List<String> filas) throws Exception {
		fichero.getParentFile().mkdirs();
		try (PrintWriter pw = new PrintWriter(fichero, StandardCharsets.UTF_8)) {
			pw.println(cabecera);
			filas.forEach(pw::println);
		}
	}

}
