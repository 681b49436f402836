package com.midanix.tcap.gui.tools.exam;

import com.midanix.components.misc.Misc;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Parámetros del programa que dibuja la hoja de respuestas dinámica: preguntas x respuestas en
 * containers columnas de questionsPerCol filas sobre la imagen infile, escrita en outfile.
 */
@Getter
@Setter
public class ExSheetParams {

	/**
	 * Resolved once at class load from the working directory (user.dir).
	 */
	private static final String TCAP_AS = Misc.getExe(Paths.get(System.getProperty("user.dir"), "TCapCoPy", "tcap_as").toString());

	private String infile = "";
	private String outfile = "";
	/**
	 * The defaults agree: 5 containers × 20 questionsPerCol = 100 questions.
	 */
	private Integer questions = 100;
	private Integer answers = 4;
	private Integer containers = 5;
	private Integer questionsPerCol = 20;

	/**
	 * The program comes first, then each option followed by its value.
	 */
	public final List<String> getParamsList() {
		List<String> paramsList = new ArrayList<>();
		paramsList.add(TCAP_AS);
		paramsList.add("--infile");
		paramsList.add(infile);
		paramsList.add("--outfile");
		paramsList.add(outfile);
		paramsList.add("--questions");
		paramsList.add(String.valueOf(questions));
		paramsList.add("--answers");
		paramsList.add(String.valueOf(answers));
		paramsList.add("--containers");
		paramsList.add(String.valueOf(containers));
		paramsList.add("--questions_per_col");
		paramsList.add(String.valueOf(questionsPerCol));
		return paramsList;
	}

}
