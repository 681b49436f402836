/*
 * Holds the inputs for generating a barcode sheet: how many codes, the starting code, a position
 * pair, a template path and the output file.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.gui.tools.AbstractGenerarHoja;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("GenerarHojaCodigoBarrasBean")
public class GenerarHojaCodigoBarrasBean implements Serializable {
	private static final long serialVersionUID = 3858196597861803439L;

	@Getter
	@Setter
	private int cantidad;

	@Getter
	@Setter
	private int posX;

	@Getter
	@Setter
	private int posY;

	@Getter
	@Setter
	private String plantilla;

	@Getter
	@Setter
	private String codigoInicial;

	@Getter
	@Setter
	private String fichero;

	public GenerarHojaCodigoBarrasBean() {
		super();
		setCodigoInicial("10000001");
		// posX and posY default to 1500 and 650. cantidad is never set here, so it stays 0.
		setPosX(1500);
		setPosY(650);
		setPlantilla(Misc.getDefaultUserFolder());
		// fichero is the default user folder joined with PLANTILLA, a dot and the PDF extension,
		// as in folder/PLANTILLA.ext. plantilla holds only the folder.
		setFichero(Paths.get(Misc.getDefaultUserFolder(), AbstractGenerarHoja.PLANTILLA + "." + FormatoPlantilla.PDF.getExtension()).toString());
	}
}
