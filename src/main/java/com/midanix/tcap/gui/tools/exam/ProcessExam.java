package com.midanix.tcap.gui.tools.exam;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.type.TipoIdentificacion;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

/**
 * Lector secundario de hojas (plantilla SECUNDARIA, "TMC"): runTCapTmc ejecuta el programa sobre la
 * carpeta escaneada y runFileReader lee sus resultados, con el mismo formato que resxall.csv.
 */
@Setter
public class ProcessExam {

	/**
	 * Public and not final, so it can be reassigned from outside.
	 */
	public static String TMC_FOLDER = Paths.get(System.getProperty("user.dir"), "TCapCoPy", "tmc").toString();
	private static final String TCAP_TMC = Misc.getExe(Paths.get(System.getProperty("user.dir"), "TCapCoPy", "tcap_tmc").toString());
	public static final String EXAM_CORR = Paths.get(ExParams.TCAP_HOME, "secundario").toString();
	public static final String EXAM_CORR_ALL = Paths.get(EXAM_CORR, "resxall.csv").toString();
	// Lista de fallos del lector secundario (EXAM_FAIL + ".csv"), leída por DatosProceso.cargarSecundario
	public static final String EXAM_FAIL = ExParams.EXAM_FAIL + "_tmc";

	private boolean modoTCapTmc;
	private boolean okNombre, okDni, okUsarDniFile;
	/**
	 * Defaults: 135 questions, 4 answers (letters "ABCD"), opcion 1.
	 */
	private int totalPreguntas = 135, totalRespuestas = 4, opcion = 1;
	private TipoIdentificacion tipoIdentificador;
	private String scannedFolder;

	public void setModoTCapTmc() {
		modoTCapTmc = true;
	}

	/**
	 * Lanza FileNotFoundException si la carpeta no existe o está vacía.
	 */
	public void runTCapTmc() throws Exception {
		// File.list gives null for a path that is not a readable directory. Either that or a null
		// scannedFolder ends in FileNotFoundException.
		String[] ficheros = scannedFolder == null ? null : new File(scannedFolder).list();
		if (ficheros == null || ficheros.length == 0) {
			throw new FileNotFoundException(scannedFolder);
		}
		// Drops the previous results so that runFileReader never reads a file from an earlier run.
		new File(EXAM_CORR_ALL).delete();
		// answer_letters takes the first totalRespuestas letters of "ABCDE" (4 gives "ABCD"). A
		// value above 5 throws StringIndexOutOfBoundsException.
		List<String> params = new ArrayList<>(List.of(TCAP_TMC, "--exam_dir", scannedFolder, "--exam_corr", EXAM_CORR,
				"--exam_fail", EXAM_FAIL, "--max_questions", String.valueOf(totalPreguntas), "--num_answers",
				String.valueOf(totalRespuestas), "--answer_letters", "ABCDE".substring(0, totalRespuestas), "--opcion",
				String.valueOf(opcion)));
		if (modoTCapTmc) params.add("--tmc");
		if (okNombre) params.add("--ok_nombre");
		if (okDni) params.add("--ok_dni");
		if (okUsarDniFile) params.add("--ok_usar_dni_file");
		// The --is_ps flag is passed only for barcode identification.
		if (tipoIdentificador == TipoIdentificacion.CODIGO_BARRAS) params.add("--is_ps");
		new RunTCapAs().execProgram(params);
	}

	/**
	 * El identificador leído queda en getExamen().getNombre().
	 */
	public List<ExResultado> runFileReader() throws Exception {
		// When there is no result file, the result is an empty list rather than an error.
		if (!new File(EXAM_CORR_ALL).exists()) {
			return new ArrayList<>();
		}
		// With rutaCompleta false, file names are resolved against scannedFolder.
		List<ExResultado> resultados = RunTCapCo.getResultFrom1Csv(EXAM_CORR_ALL, scannedFolder, false);
		for (ExResultado resultado : resultados) {
			resultado.getExamen().getNombre().setNombre(resultado.getExamen().getDni().getDni());
		}
		return resultados;
	}

}
