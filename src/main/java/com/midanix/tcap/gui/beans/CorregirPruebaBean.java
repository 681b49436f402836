/*
 * Holds the options for correcting a test: the sheet layout counts, the scan folder, the sheet and
 * template types, and a rename flag. XStream stores it under its alias.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("CorregirPruebaBean")
public class CorregirPruebaBean implements Serializable {
	private static final long serialVersionUID = 31544627422202104L;

	@Getter
	@Setter
	private boolean renombrar;

	@Getter
	@Setter
	private int preguntas;

	@Getter
	@Setter
	private int respuestas;

	@Getter
	@Setter
	private int columnas;

	@Getter
	@Setter
	private int preguntasColumna;

	@Getter
	@Setter
	private String directorioEscaneos;

	@Getter
	@Setter
	private TCapMisc.TipoHoja tipoHoja;

	@Getter
	@Setter
	private TCapMisc.TipoPlantilla tipoPlantilla;

	/**
	 * preguntas, respuestas, columnas and preguntasColumna are not set here, so each starts at 0
	 * until a caller fills it.
	 */
	public CorregirPruebaBean() {
		super();
		setDirectorioEscaneos(Misc.getDefaultUserFolder());
		setTipoHoja(TCapMisc.TipoHoja.DI);
		setTipoPlantilla(TCapMisc.TipoPlantilla.HR_100x4);
		setRenombrar(true);
	}
}
