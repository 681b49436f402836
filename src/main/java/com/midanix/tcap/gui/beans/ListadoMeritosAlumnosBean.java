/*
 * Extends ReportBean with the options for a student merit listing: only admitted students, show
 * names, show scores, hide the DNI, and the sort order. The format and output file are inherited
 * from ReportBean.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.form.report.ReportBean;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.listados.ListadoMeritosAlumnos;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("ListadoMeritosAlumnosBean")
public class ListadoMeritosAlumnosBean extends ReportBean {
	private static final long serialVersionUID = 1080774614145792075L;

	@Getter
	@Setter
	private boolean soloAdmitidos;

	@Getter
	@Setter
	private boolean mostrarNombre;

	@Getter
	@Setter
	private boolean mostrarPuntuaciones;

	@Getter
	@Setter
	private boolean ocultarDni;

	@Getter
	@Setter
	private ListadoMeritosAlumnos.Orden orden;

	public ListadoMeritosAlumnosBean() {
		super();
		setOrden(ListadoMeritosAlumnos.Orden.DNI);
		setSoloAdmitidos(false);
		setMostrarNombre(true);
		setMostrarPuntuaciones(true);
		setOcultarDni(false);
		setFormato(EnumData.FormatoListado.PDF);
		// The default file name is the bundle text for ListadoMeritosAlumnos.listado plus the PDF
		// extension, placed in Swing's default directory. The format is set to PDF on the line
		// above, so the two agree.
		setFichero(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(), Misc.getBundle("ListadoMeritosAlumnos.listado") + "." + EnumData.FormatoListado.PDF.getExtension()).toString());
	}
}
