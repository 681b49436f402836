// Sustituye al lector nativo de hojas de asistencia check_class_list (AsParams/RunAsistencia), que no
// se reconstruye. Las marcas de cada hoja escaneada <class_list_dir>/<hoja> se toman de su fichero
// <hoja>.txt: primera línea "idCurso-ddMMyyyy" y una línea "identificador;asiste" (1, 0, J o vacío)
// por alumno. Escribe <class_list_corr>/resxall.csv y <class_list_fail>.csv; una imagen cuya resolución
// guardada no es de 300 ppp es un fallo "no escaneada a 300x300".
// Se lanza con "java CheckClassList.java" desde TCapCoPy/check_class_list.bin.
package tcapcopy;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

public class CheckClassList {

	public static void main(final String[] args) throws Exception {
		Map<String, String> op = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			op.put(args[i], args[i + 1]);
		}
		File[] hojas = op.containsKey("--infile") ? new File[] { new File(op.get("--infile")) }
				: new File(op.get("--class_list_dir")).listFiles(f -> f.isFile() && !f.getName().endsWith(".txt"));
		Arrays.sort(hojas);
		List<String> filas = new ArrayList<>(), fallos = new ArrayList<>();
		for (File hoja : hojas) {
			File marcas = new File(hoja.getPath() + ".txt");
			List<String> lineas = marcas.isFile() ? Files.readAllLines(marcas.toPath(), StandardCharsets.UTF_8) : List.of();
			if (ImageIO.read(hoja) == null) {
				fallos.add(hoja.getName() + ";imagen no legible");
			} else if (!a300(hoja)) {
				fallos.add(hoja.getName() + ";imagen no escaneada a 300x300 ppp");
			} else if (lineas.isEmpty() || !lineas.get(0).strip().matches("\\d+-\\d{8}")) {
				fallos.add(hoja.getName() + ";curso y fecha no encontrados");
			} else {
				for (String linea : lineas.subList(1, lineas.size())) {
					String[] alumno = (linea.strip() + ";").split(";", -1);
					boolean valida = alumno[0].matches("\\d+") && alumno[1].matches("[10J]?");
					if (!alumno[0].isEmpty()) {
						filas.add(lineas.get(0).strip() + ";" + alumno[0] + ";" + (valida ? alumno[1] : "") + ";" + (valida ? "" : "marca no válida"));
					}
				}
			}
		}
		if (!filas.isEmpty()) {
			escribir(new File(op.get("--class_list_corr"), "resxall.csv"), "curso_fecha;identificador;asiste;error", filas);
		} else {
			// Sin hojas leídas no queda fichero de resultados (ni el de una ejecución anterior)
			new File(op.get("--class_list_corr"), "resxall.csv").delete();
		}
		escribir(new File(op.get("--class_list_fail") + ".csv"), "fichero;descripcion", fallos);
	}

	/** Sin resolución guardada se da por buena */
	static boolean a300(final File hoja) throws Exception {
		try (ImageInputStream in = ImageIO.createImageInputStream(hoja)) {
			Iterator<ImageReader> lectores = ImageIO.getImageReaders(in);
			if (!lectores.hasNext()) {
				return true;
			}
			ImageReader lector = lectores.next();
			lector.setInput(in);
			NodeList tam = ((IIOMetadataNode) lector.getImageMetadata(0).getAsTree("javax_imageio_1.0")).getElementsByTagName("HorizontalPixelSize");
			// Milímetros por punto: 25,4 / 300
			return tam.getLength() == 0 || Math.abs(Float.parseFloat(((IIOMetadataNode) tam.item(0)).getAttribute("value")) - 25.4f / 300) < 0.002f;
		}
	}

	static void escribir(final File fichero, final String cabecera, final List<String> filas) throws Exception {
		fichero.getParentFile().mkdirs();
		try (PrintWriter pw = new PrintWriter(fichero, StandardCharsets.UTF_8)) {
			pw.println(cabecera);
			filas.forEach(pw::println);
		}
	}

}
