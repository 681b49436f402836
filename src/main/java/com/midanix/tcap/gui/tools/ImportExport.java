/*
 * Reads question files into PreguntaImporter objects and writes row arrays back in the same
 * layout. importar reads every row as a string array through leerCsv or leerXlsx, chosen by
 * getFormato from the extension. It then walks the rows in order, keeping the last accepted
 * question so that following answer rows attach to it. Invalid rows are not fatal: each one adds a
 * localised message to errores, which is cleared at the start of every import, so the list only
 * describes the last call. exportar takes rows already in the file layout, and texto adds the
 * LaTeX prefix those rows use.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Importación y exportación de preguntas. Ficheros CSV (separados por ";", UTF-8) o XLSX (primera hoja), una fila por
 * línea: "Q";texto;dificultad (0-9);etiquetas;capítulos para una pregunta, "A+";texto para su respuesta correcta y
 * "A";texto para una incorrecta. Un texto que empieza por ES_LATEX o ES_LATEX_DOBLE es LaTeX.
 */
public class ImportExport {

	/** Texto LaTeX */
	public static final String ES_LATEX = "$LATEX$";
	/** Texto LaTeX entre dólares dobles (empieza por ES_LATEX, que se comprueba después) */
	public static final String ES_LATEX_DOBLE = ES_LATEX + "$";
	private static final char SEPARADOR = ';';

	/** Errores de la última importación ("Línea n: ...") */
	@Getter
	private final List<String> errores = new ArrayList<>();

	public static TCapMisc.Formato getFormato(final String ruta) {
		// Any path not ending in .xlsx, compared case-insensitively, is treated as CSV.
		return ruta.toLowerCase().endsWith(".xlsx") ? TCapMisc.Formato.XLSX : TCapMisc.Formato.CSV;
	}

	/**
	 * Lee las preguntas de un fichero; las filas erróneas se anotan en getErrores.
	 */
	public List<PreguntaImporter> importar(final String ruta) throws IOException {
		errores.clear();
		final List<PreguntaImporter> lista = new ArrayList<>();
		final List<String[]> filas = getFormato(ruta) == TCapMisc.Formato.XLSX ? leerXlsx(ruta) : leerCsv(ruta);
		// Answer rows attach to this question. It is null until a valid question row is read and
		// is reset by every question row, so answers after a rejected question are reported as
		// errors instead of joining the previous question.
		PreguntaImporter actual = null;
		for (int i = 0; i < filas.size(); i++) {
			final String[] fila = filas.get(i);
			final String marca = celda(fila, 0).trim().toUpperCase();
			final String texto = celda(fila, 1);
			// Rows with an empty marker and blank text are skipped silently, including the empty
			// padding rows added by leerXlsx.
			if (marca.isEmpty() && texto.isBlank()) {
				continue;
			}
			if (PreguntaImporter.PREGUNTA.equals(marca)) {
				actual = null;
				if (texto.isBlank()) {
					error(i, "ImportExport.error.sinTexto");
					continue;
				}
				final PreguntaImporter p = new PreguntaImporter();
				p.setPregunta(texto);
				final String dificultad = celda(fila, 2).trim();
				// Difficulty must be empty or a single digit: "7" passes, while "10" or "a" is
				// rejected along with the whole question.
				if (!dificultad.isEmpty() && !dificultad.matches("\\d")) {
					error(i, "ImportExport.error.dificultad", dificultad);
					continue;
				}
				p.setDificultad(dificultad);
				p.setEtiquetas(celda(fila, 3).isBlank() ? null : celda(fila, 3).trim());
				if (!celda(fila, 4).isBlank()) {
					// Chapters are integers separated by commas and/or whitespace; for example "3,
					// 5 7" becomes [3, 5, 7].
					if (!celda(fila, 4).trim().matches("\\d+([,\\s]+\\d+)*")) {
						error(i, "ImportExport.error.capitulos", celda(fila, 4));
						continue;
					}
					p.setCapitulos(Arrays.stream(celda(fila, 4).trim().split("[,\\s]+")).map(Integer::valueOf).toList());
				}
				lista.add(p);
				actual = p;
			} else if (PreguntaImporter.RES_CORRECTA.equals(marca) || PreguntaImporter.RES_INCORRECTA.equals(marca)) {
				if (actual == null) {
					error(i, "ImportExport.error.sinPregunta");
				} else if (texto.isBlank()) {
					error(i, "ImportExport.error.sinTexto");
				} else {
					// The answer count is read before setRespuesta and used as the key of this
					// answer's empty image pair.
					final int indice = actual.getRespuestas().size();
					// Correct answers are stored with a leading "=" and incorrect ones with "~".
					actual.setRespuesta((PreguntaImporter.RES_CORRECTA.equals(marca) ? "=" : "~") + texto);
					actual.getRespuestaImagen().put(indice, new ImmutablePair<>(null, null));
				}
			} else {
				error(i, "ImportExport.error.tipo", marca);
			}
		}
		return lista;
	}

	/**
	 * Escribe las filas (mismo formato que importar).
	 */
	public void exportar(final List<String[]> filas, final TCapMisc.Formato formato, final String ruta) throws IOException {
		if (formato == TCapMisc.Formato.XLSX) {
			// Each row becomes one row of a new sheet, with every value written as a text cell.
			try (Workbook libro = new XSSFWorkbook(); OutputStream salida = new FileOutputStream(ruta)) {
				final Sheet hoja = libro.createSheet();
				for (int i = 0; i < filas.size(); i++) {
					final Row row = hoja.createRow(i);
					for (int j = 0; j < filas.get(i).length; j++) {
						row.createCell(j).setCellValue(filas.get(i)[j]);
					}
				}
				libro.write(salida);
			}
		} else {
			try (CSVWriter csv = new CSVWriter(Files.newBufferedWriter(Paths.get(ruta), StandardCharsets.UTF_8), SEPARADOR, CSVWriter.DEFAULT_QUOTE_CHARACTER,
					CSVWriter.DEFAULT_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END)) {
				csv.writeAll(filas);
			}
		}
	}

	/**
	 * Texto de una pregunta o respuesta en el fichero (con la marca de LaTeX)
	 */
	public static String texto(final String texto, final boolean latex) {
		return latex ? ES_LATEX + texto : texto;
	}

	private void error(final int fila, final String clave, final String... parametros) {
		errores.add(Misc.getBundle("ImportExport.error.linea", String.valueOf(fila + 1)) + Misc.getBundle(clave, parametros));
	}

	private static String celda(final String[] fila, final int i) {
		// Missing or null cells read as empty, so short rows never throw.
		return fila.length > i && fila[i] != null ? fila[i] : "";
	}

	private static List<String[]> leerCsv(final String ruta) throws IOException {
		try (CSVReader csv = new CSVReaderBuilder(Files.newBufferedReader(Paths.get(ruta), StandardCharsets.UTF_8))
				.withCSVParser(new CSVParserBuilder().withSeparator(SEPARADOR).withEscapeChar(CSVParser.NULL_CHARACTER).build()).build()) {
			return csv.readAll();
		} catch (final com.opencsv.exceptions.CsvException e) {
			throw new IOException(e);
		}
	}

	private static List<String[]> leerXlsx(final String ruta) throws IOException {
		final List<String[]> filas = new ArrayList<>();
		final DataFormatter formato = new DataFormatter();
		try (InputStream entrada = new FileInputStream(ruta); Workbook libro = new XSSFWorkbook(entrada)) {
			for (final Row row : libro.getSheetAt(0)) {
				// getLastCellNum is -1 for a row without cells, hence the max with 0.
				final String[] fila = new String[Math.max(row.getLastCellNum(), 0)];
				for (int j = 0; j < fila.length; j++) {
					final Cell cell = row.getCell(j);
					fila[j] = cell == null ? "" : formato.formatCellValue(cell);
				}
				// Iterating a sheet skips rows that do not exist, so empty arrays are inserted
				// until the list index equals the sheet row number; this keeps the line numbers in
				// error messages matching the spreadsheet.
				while (filas.size() < row.getRowNum()) {
					filas.add(new String[0]);
				}
				filas.add(fila);
			}
		}
		return filas;
	}
}
