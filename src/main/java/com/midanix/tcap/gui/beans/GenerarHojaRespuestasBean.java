/*
 * Holds the layout for an answer sheet: the question, answer and column counts, the questions per
 * column, and the sheet and template types.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.tcap.gui.misc.TCapMisc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("GenerarHojaRespuestasBean")
public class GenerarHojaRespuestasBean implements Serializable {
	private static final long serialVersionUID = -5143699749010515476L;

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
	private TCapMisc.TipoHoja tipoHoja;

	@Getter
	@Setter
	private TCapMisc.TipoPlantilla tipoPlantilla;

	/**
	 * Only the two types get defaults here, the same DI and HR_100x4 values as CorregirPruebaBean.
	 * The four counts start at 0.
	 */
	public GenerarHojaRespuestasBean() {
		super();
		setTipoHoja(TCapMisc.TipoHoja.DI);
		setTipoPlantilla(TCapMisc.TipoPlantilla.HR_100x4);
	}
}
