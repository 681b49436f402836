package com.midanix.tcap.gui.tools.exam;

import com.midanix.components.misc.Misc;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Parámetros del programa de imagen body de la hoja (sin opciones).
 */
public class ExBodyParams {

	/**
	 * Fixed once at class load from the working directory at that moment. The list holds only the
	 * program.
	 */
	private static final String TCAP_IMAGE = Misc.getExe(Paths.get(System.getProperty("user.dir"), "TCapCoPy", "tcap_body").toString());

	public final List<String> getParamsList() {
		List<String> paramsList = new ArrayList<>();
		paramsList.add(TCAP_IMAGE);
		return paramsList;
	}

}
