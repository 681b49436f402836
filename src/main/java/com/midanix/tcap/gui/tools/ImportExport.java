package com.midanix.tcap.gui.tools;

/**
 * Importación y exportación de preguntas: marcas de los textos LaTeX en los ficheros
 */
public class ImportExport {

	/** Texto LaTeX */
	public static final String ES_LATEX = "$LATEX$";
	/** Texto LaTeX entre dólares dobles (empieza por ES_LATEX, que se comprueba después) */
	public static final String ES_LATEX_DOBLE = ES_LATEX + "$";
}
