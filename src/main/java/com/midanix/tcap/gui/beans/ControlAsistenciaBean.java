/*
 * Keeps two folder paths for attendance control: where scans are read and where results are
 * exported.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("ControlAsistenciaBean")
public class ControlAsistenciaBean implements Serializable {
	private static final long serialVersionUID = 4151814146434937001L;

	@Getter
	@Setter
	private String directorioEscaneos;

	@Getter
	@Setter
	private String exportar;

	public ControlAsistenciaBean() {
		super();
		setDirectorioEscaneos(Misc.getDefaultUserFolder());
		// The export path starts at Swing's FileSystemView default directory, while scans start at
		// Misc.getDefaultUserFolder(), so the two can differ.
		setExportar(FileSystemView.getFileSystemView().getDefaultDirectory().getPath());
	}
}
