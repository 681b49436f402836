/*
 * Extends ReportBean for a grades listing with a single extra option, hiding the DNI.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.form.report.ReportBean;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("ListadoNotasBean")
public class ListadoNotasBean extends ReportBean {
	private static final long serialVersionUID = -327602190130765866L;

	@Getter
	@Setter
	private boolean ocultarDni;

	public ListadoNotasBean() {
		super();
		setFormato(EnumData.FormatoListado.PDF);
		setOcultarDni(false);
		// The default output is the bundle text for ListadoNotas.listado with the PDF extension,
		// in Swing's default directory. This matches the PDF format set above.
		setFichero(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(), Misc.getBundle("ListadoNotas.listado") + "." + EnumData.FormatoListado.PDF.getExtension()).toString());
	}
}
