/*
 * Holds the parameters for generating a test: the number of models, the question and answer
 * counts, the penalties for wrong and blank answers, the topic options, an optional omit date and
 * a list of Rango entries.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.tcap.db.type.Rango;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("GenerarPruebaBean")
public class GenerarPruebaBean implements Serializable {
	private static final long serialVersionUID = -7007656543683115804L;

	@Getter
	@Setter
	private BigDecimal penalizacionFallos;

	@Getter
	@Setter
	private BigDecimal penalizacionBlancos;

	@Getter
	@Setter
	private boolean omitir;

	@Getter
	@Setter
	private boolean barajarTemas;

	@Getter
	@Setter
	private boolean configuracionTemas;

	@Getter
	@Setter
	private Date fechaOmitir;

	@Getter
	@Setter
	private int modelos;

	@Getter
	@Setter
	private int totalPreguntas;

	@Getter
	@Setter
	private int respuestas;

	@Getter
	@Setter
	private List<Rango> configuracion;

	public GenerarPruebaBean() {
		super();
		setModelos(1);
		setOmitir(false);
		setFechaOmitir(null);
		setConfiguracionTemas(true);
		// configuracion starts as an empty ArrayList rather than null, so entries can be added at
		// once. Both penalties start at BigDecimal.ZERO. totalPreguntas, respuestas and
		// barajarTemas keep their 0 or false defaults.
		setConfiguracion(new ArrayList<>());
		setPenalizacionFallos(BigDecimal.ZERO);
		setPenalizacionBlancos(BigDecimal.ZERO);
	}
}
