/*
 * Holds the inputs for generating identification sheets: the count, the starting code, the output
 * file and optional instructions text.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.tools.AbstractGenerarHoja;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("GenerarHojaIdentificacionBean")
public class GenerarHojaIdentificacionBean implements Serializable {
	private static final long serialVersionUID = -1543393028797284888L;

	@Getter
	@Setter
	private int cantidad;

	@Getter
	@Setter
	private String codigoInicial;

	@Getter
	@Setter
	private String fichero;

	@Getter
	@Setter
	private String instrucciones;

	public GenerarHojaIdentificacionBean() {
		super();
		setCodigoInicial("10000001");
		setInstrucciones(null);
		// No extension is appended here, so fichero is the default user folder joined with
		// PLANTILLA alone. instrucciones starts null and cantidad starts at 0.
		setFichero(Paths.get(Misc.getDefaultUserFolder(), AbstractGenerarHoja.PLANTILLA).toString());
	}
}
