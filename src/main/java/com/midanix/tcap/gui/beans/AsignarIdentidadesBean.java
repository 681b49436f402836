/*
 * Holds the settings for assigning identities to scans: the scan folder, the identities source
 * with its format and separator, and a rename flag. XStream stores it under its alias.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("AsignarIdentidadesBean")
public class AsignarIdentidadesBean implements Serializable {
	private static final long serialVersionUID = 8663336646433996870L;

	@Getter
	@Setter
	private boolean renombrar;

	@Getter
	@Setter
	private TCapMisc.Formato formato;

	@Getter
	@Setter
	private String directorioEscaneos;

	@Getter
	@Setter
	private String identidades;

	@Getter
	@Setter
	private String separador;

	public AsignarIdentidadesBean() {
		super();
		setDirectorioEscaneos(Misc.getDefaultUserFolder());
		// identidades stays null until a source is chosen. The other defaults are CSV with a ';'
		// separator, and renaming is on.
		setIdentidades(null);
		setFormato(TCapMisc.Formato.CSV);
		setSeparador(";");
		setRenombrar(true);
	}
}
