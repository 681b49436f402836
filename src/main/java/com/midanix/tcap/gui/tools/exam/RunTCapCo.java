package com.midanix.tcap.gui.tools.exam;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.FileMisc;
import com.midanix.tcap.gui.misc.ProcessHandler;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ejecuta el lector de hojas de respuestas (tcap_tmk) y lee su fichero de resultados.
 */
public class RunTCapCo {

	public static final int FICHERO = 0, IDENTIFICADOR = 1, CODIGO_BARRAS = 2, MODELO = 3, PREGUNTAS = 4;

	/**
	 * Borra los resultados de una ejecución anterior, que si no se volverían a leer.
	 */
	public String run(final ExParams params) {
		new File(ExParams.EXAM_CORR_ALL).delete();
		return execProgram(params.getParamsList());
	}

	public String execProgram(final List<String> lista) {
		synchronized (this) {
			try {
				NuProcessBuilder builder = new NuProcessBuilder(lista);
				ProcessHandler handler = new ProcessHandler();
				builder.setProcessListener(handler);
				builder.start();
				handler.waitForExit();
				int retorno = handler.getExitCode();
				if (!handler.getStderr().isEmpty()) {
					System.err.println(handler.getStderr());
					if (!new File(ExParams.EXAM_CORR_ALL).exists()) {
						throw new InfrastructureException("execProgram");
					}
				}
				return String.valueOf(retorno);
			} catch (Exception e) {
				throw new InfrastructureException(e);
			}
		}
	}

	/**
	 * Lee resxall.csv: ';', una línea de cabecera y una fila por hoja
	 * "fichero;identificador;codigo_barras;modelo;p1;...;pN", con las letras marcadas en cada pregunta.
	 * Sin rutaCompleta el fichero se toma del directorio de escaneos.
	 */
	public static List<ExResultado> getResultFrom1Csv(final String csv, final String directorioEscaneos,
			final boolean rutaCompleta) {
		List<ExResultado> lista = new ArrayList<>();
		CSVParser parser = new CSVParserBuilder().withSeparator(';').withEscapeChar('\u0000').build();
		try (FileReader fileReader = new FileReader(csv, Charset.forName(FileMisc.getFileEncoding(csv)));
				CSVReader reader = new CSVReaderBuilder(fileReader).withCSVParser(parser).withSkipLines(1).build()) {
			String[] linea;
			while ((linea = reader.readNext()) != null) {
				try {
					ExResultado resultado = new ExResultado();
					resultado.setFileName(rutaCompleta ? linea[FICHERO] : Paths.get(directorioEscaneos, linea[FICHERO]).toString());
					resultado.getExamen().getDni().setDni(linea[IDENTIFICADOR]);
					resultado.getExamen().setCodigoBarras(linea[CODIGO_BARRAS]);
					resultado.getExamen().setTipo(linea[MODELO].isEmpty() ? 0 : Integer.parseInt(linea[MODELO]));
					resultado.getExamen().setTest(Arrays.copyOfRange(linea, PREGUNTAS, linea.length));
					resultado.setImagen(resultado.getFileName());
					lista.add(resultado);
				} catch (Exception e) {
					System.err.println("Fila no válida en " + csv + ": " + String.join(";", linea));
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lista;
	}

}
