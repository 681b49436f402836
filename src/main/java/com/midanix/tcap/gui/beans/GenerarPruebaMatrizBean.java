/*
 * Holds the answer count and the file path used to generate a test matrix.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("GenerarPruebaMatrizBean")
public class GenerarPruebaMatrizBean implements Serializable {
	private static final long serialVersionUID = 8038545886694758202L;

	@Getter
	@Setter
	private int respuestas;

	@Getter
	@Setter
	private String fichero;

	public GenerarPruebaMatrizBean() {
		super();
		// fichero starts as the default user folder rather than a file, and respuestas starts at
		// 0.
		setFichero(Misc.getDefaultUserFolder());
	}
}
