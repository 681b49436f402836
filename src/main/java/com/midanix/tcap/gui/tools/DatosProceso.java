package com.midanix.tcap.gui.tools;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.tools.exam.ExParams;
import com.midanix.tcap.gui.tools.exam.ExResultado;
import com.midanix.tcap.gui.tools.exam.ProcessExam;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FilenameUtils;

/**
 * Resultado de una corrección o asignación: hojas fallidas, fallos y datos de las oposiciones
 */
@Getter
@Setter
public class DatosProceso {

	/**
	 * Column positions in the reader's failure CSV.
	 */
	public static final int FICHERO = 0;
	public static final int DESCRIPCION = 1;

	private final List<FalloCorreccion> resultados = new ArrayList<>();
	private final List<String[]> fallosOposiciones = new ArrayList<>();
	private final Map<String, Object[]> guardarOposiciones = new HashMap<>();
	// Momento de la lectura de las hojas (null si no hubo lector)
	private Date tiempoCat;
	// Hojas procesadas
	private Integer total = 0;

	/**
	 * @param lector si los resultados vienen de la lectura de una carpeta de hojas escaneadas
	 */
	public DatosProceso(final boolean lector) {
		// Without a reader there is no reading time.
		this.tiempoCat = lector ? new Date() : null;
	}

	/**
	 * Fallos del lector de hojas; las hojas procesadas son las leídas más las fallidas
	 */
	public void cargar() {
		// Total sheets = rows read + failure rows. A missing file counts as 0.
		this.total = contarFilas(Paths.get(ExParams.EXAM_CORR_ALL)) + cargarFallos(Paths.get(ExParams.EXAM_FAIL + ".csv"));
	}

	/**
	 * Fallos del lector secundario; las hojas procesadas son las leídas más las fallidas
	 */
	public void cargarSecundario() {
		this.total = contarFilas(Paths.get(ProcessExam.EXAM_CORR_ALL)) + cargarFallos(Paths.get(ProcessExam.EXAM_FAIL + ".csv"));
	}

	/**
	 * Un aviso por cada hoja del fichero de fallos (el de la resolución, si la descripción la cita)
	 */
	private int cargarFallos(final Path path) {
		int filas = 0;
		for (String[] fila : leer(path)) {
			filas++;
			String fichero = fila[FICHERO];
			String descripcion = fila.length > 1 ? fila[DESCRIPCION] : "";
			// Descriptions that mention 300x300 get the resolution message instead of the raw
			// text.
			String mensaje = descripcion != null && descripcion.contains("300x300")
					? Misc.getBundle("DatosProceso.msg.ppp", FilenameUtils.getName(fichero))
					: FilenameUtils.getName(fichero) + ": " + descripcion;
			// Reader failures carry no result and are not correctable.
			addFallo(null, false, fichero, mensaje);
		}
		return filas;
	}

	private static int contarFilas(final Path path) {
		return leer(path).size();
	}

	private static List<String[]> leer(final Path path) {
		if (!Files.exists(path)) {
			return new ArrayList<>();
		}
		// Semicolon separator. Escape char 0 turns off backslash escaping, so backslashes in
		// Windows paths are kept as they are.
		CSVParser parser = new CSVParserBuilder().withSeparator(';').withEscapeChar((char) 0).build();
		Charset charset = Charset.forName(FileMisc.getFileEncoding(path.toString()));
		try (BufferedReader br = Files.newBufferedReader(path, charset);
				CSVReader cr = new CSVReaderBuilder(br).withCSVParser(parser).withSkipLines(1).build()) {
			List<String[]> filas = new ArrayList<>();
			for (String[] fila : cr) {
				// Rows with a blank first column are dropped, so they are not counted as sheets.
				if (fila.length > 0 && !fila[FICHERO].isBlank()) {
					filas.add(fila);
				}
			}
			return filas;
		} catch (IOException e) {
			// I/O errors are rethrown unchecked.
			throw new InfrastructureException(e);
		}
	}

	public void addFallo(final ExResultado resultado, final boolean corregible, final String fichero, final String mensaje) {
		this.resultados.add(new FalloCorreccion(resultado, corregible, fichero, mensaje));
	}

	/**
	 * Los fallos (todos los resultados son fallos)
	 */
	public List<FalloCorreccion> getFallos() {
		return this.resultados;
	}

	public void addFalloOposiciones(final String mensaje, final String dni) {
		this.fallosOposiciones.add(new String[] { mensaje, dni });
	}

	/**
	 * Datos a guardar de un alumno: {Alumno, Nota, -, identificador, AlumnoCurso}
	 */
	public Object[] getGuardarOposiciones(final String dni) {
		return this.guardarOposiciones.get(dni);
	}

	public void addGuardarOposiciones(final String dni, final Object[] datos) {
		// One entry per DNI; adding the same DNI again replaces the earlier data.
		this.guardarOposiciones.put(dni, datos);
	}
}
