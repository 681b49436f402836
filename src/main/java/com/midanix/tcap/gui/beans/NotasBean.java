/*
 * Extends ReportBean with display flags for a grades report, optional centre, subject, course and
 * exam ids, and an import/export path.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.form.report.ReportBean;
import com.midanix.components.misc.EnumData;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("NotasBean")
public class NotasBean extends ReportBean {
	private static final long serialVersionUID = -3188374233165711175L;

	@Getter
	@Setter
	private boolean ocultarDni;

	@Getter
	@Setter
	private boolean mostrarNombre;

	@Getter
	@Setter
	private boolean mostrarAciertos;

	@Getter
	@Setter
	private boolean mostrarCodigo;

	@Getter
	@Setter
	private boolean noPresentados;

	/**
	 * The four ids are boxed Long values that are never set here, so each starts null.
	 */
	@Getter
	@Setter
	private Long idCentro;

	@Getter
	@Setter
	private Long idAsignatura;

	@Getter
	@Setter
	private Long idCurso;

	@Getter
	@Setter
	private Long idExamen;

	@Getter
	@Setter
	private String importarExportar;

	public NotasBean() {
		super();
		setFormato(EnumData.FormatoListado.PDF);
		setOcultarDni(false);
		setMostrarNombre(true);
		setMostrarAciertos(true);
		setMostrarCodigo(true);
		setNoPresentados(false);
		// Both fichero and importarExportar start as Swing's default directory path, a folder
		// rather than a file name. ListadoNotasBean, by contrast, appends a file name.
		setFichero(FileSystemView.getFileSystemView().getDefaultDirectory().getPath());
		setImportarExportar(FileSystemView.getFileSystemView().getDefaultDirectory().getPath());
	}
}
