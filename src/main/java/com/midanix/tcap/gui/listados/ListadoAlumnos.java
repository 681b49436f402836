/*
 * Spring builds a new instance each time this dialog is requested. After injection, init either
 * shows it or, when there is no course, warns and disposes it. The constructor builds the controls
 * from the form, with defaults from a fresh ReportBean. actionPerformed dispatches browse, format
 * change, preview and save. Preview and save both go through generar, which queries the course's
 * students and fills the report; guardar then exports that report in the selected format through
 * TCapMisc.
 */
package com.midanix.tcap.gui.listados;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.form.report.ReportBean;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData.FormatoListado;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Listado de los alumnos del curso (informe /jasper/ListadoAlumnos.jasper): se ve en pantalla o se guarda en el
 * formato elegido.
 */
@SuppressWarnings({ "serial", "deprecation" })
@Component
@Scope("prototype")
public class ListadoAlumnos extends AbstractAplDialog {
	// Field injection happens after the constructor, so the repository is only usable from init
	// onward.
	@Autowired private AlumnoCursoRepository alumnoCursoRepository;
	// May be null; init then closes the dialog without showing it.
	private final CursoItemDto curso;
	private final AplComboBox<FormatoListado> cmbFormato;
	private final AplTextField texFichero;
	private final JButton btnExaminar;
	private final JButton btnVer;
	private final JButton btnAceptar;

	public ListadoAlumnos(final Window padre, final CentroItemDto centro, final AsignaturaItemDto asignatura, final CursoItemDto curso) {
		super(padre, "jfd/ListadoAlumnos.jfd", "ListadoAlumnos");
		this.curso = curso;
		final ReportBean bean = new ReportBean();
		getLabel("lblFormato", "ListadoAlumnos.lblFormato.text");
		// The formats offered for export; the selected one also drives the extension rewrite in
		// actionPerformed.
		cmbFormato = getComboBox("cmbFormato", new FormatoListado[] { FormatoListado.PDF, FormatoListado.DOCX, FormatoListado.XLSX, FormatoListado.ODT,
				FormatoListado.ODS, FormatoListado.PPTX }, "ListadoAlumnos.lblFormato.text");
		cmbFormato.setSelectedItem(bean.getFormato());
		getLabel("lblFichero", "ListadoAlumnos.lblFichero.text");
		texFichero = getTextField("texFichero", "ListadoAlumnos.lblFichero.text");
		// The default path is the bean's folder plus a bundle-formatted name holding the course
		// code, ending in ".pdf". A null course contributes an empty code.
		texFichero.setText(new File(String.valueOf(bean.getFichero()), Misc.getBundle("ListadoAlumnos.fichero", curso == null ? "" : curso.getCodigo()) + ".pdf").getPath());
		btnExaminar = getButton("btnExaminar", "ListadoAlumnos.btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
		btnVer = getButton("btnVer", "ListadoAlumnos.btnVer.toolTipText", "ver22", AbstractKeyHandler.getText(18));
		btnAceptar = getButton("btnAceptar", "ListadoAlumnos.btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(14));
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Lets the base class process the event before this dialog's own sources are checked.
		super.actionPerformed(e);
		if (e.getSource() == btnExaminar) {
			final JFileChooser dialogo = new JFileChooser();
			// Opens the chooser at the path already typed; on cancel the field keeps its text.
			setSelectedFile(dialogo, texFichero.getText());
			if (dialogo.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				texFichero.setText(dialogo.getSelectedFile().getPath());
			}
		} else if (e.getSource() == cmbFormato) {
			// Swaps the extension: the regex removes a final dot with the following characters
			// that are not a dot or path separator, then appends the lowercase format name. For
			// example, "C:\lst\alumnos.pdf" with DOCX becomes "C:\lst\alumnos.docx", and
			// "dir.v2/alumnos" has nothing removed and becomes "dir.v2/alumnos.docx".
			texFichero.setText(texFichero.getText().replaceAll("\\.[^.\\\\/]*$", "") + "." + cmbFormato.getSelectedItem().name().toLowerCase(Misc.getLocale()));
		} else if (e.getSource() == btnVer) {
			final JasperPrint informe = generar();
			if (informe != null) {
				// Opens the viewer only when generar produced a report; otherwise generar has
				// already shown a message.
				new JasperViewer(this, informe, Misc.getComponentBundle("visor"));
			}
		} else if (e.getSource() == btnAceptar) {
			// Saves to whatever path is currently in the field.
			guardar(new File(texFichero.getText()));
		}
	}

	@Override
	public void setFoco() {
		btnVer.requestFocus();
	}

	/** Rellena el informe con los alumnos del curso; null si no tiene */
	public JasperPrint generar() {
		// Passes a null course id when there is no course.
		final var alumnos = alumnoCursoRepository.findAlumnos(curso == null ? null : curso.getId());
		// With no students there is nothing to print: it informs the user and returns null, which
		// both callers treat as "do nothing".
		if (alumnos.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.noExisten"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		// Starts from the shared default parameters and adds this report's title and column
		// headers; the title uses the course's string form.
		final Map<String, Object> parametros = TCapMisc.getDefaultParameters();
		parametros.put("titulo", Misc.getBundle("ListadoAlumnos.title") + ": " + curso);
		parametros.put("cabDni", Misc.getBundle("lblDni.text"));
		parametros.put("cabIdentificador", Misc.getBundle("lblIdentificador.text"));
		parametros.put("cabNombre", Misc.getBundle("lblAlumno.text"));
		try {
			// Loads the compiled report from the classpath on each call; any failure while filling
			// it is shown and turned into null.
			return JasperFillManager.fillReport(getClass().getResourceAsStream("/jasper/ListadoAlumnos.jasper"), parametros, new DataSource(alumnos));
		} catch (final Exception ex) {
			AplOptionPane.showDialog(getContentPane(), ex.getLocalizedMessage(), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	/** Guarda el listado en el formato elegido; devuelve si se ha guardado */
	public boolean guardar(final File fichero) {
		// Regenerates the report even after a preview, so the file reflects the data at save time.
		final JasperPrint informe = generar();
		if (informe == null) {
			return false;
		}
		try {
			// Takes the format from the combo at save time, not from the file name's extension.
			TCapMisc.exportarInforme(informe, cmbFormato.getSelectedItem(), fichero);
		} catch (final Exception ex) {
			AplOptionPane.showDialog(getContentPane(), ex.getLocalizedMessage(), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Reports success with the path exactly as it was typed.
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ListadoAlumnos.msg.guardado", fichero.getPath()), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

	@PostConstruct
	private void init() {
		// Sin curso elegido no hay alumnos que tratar
		if (curso == null) {
			AplOptionPane.showDialog(getOwner(), Misc.getBundle("msg.elegirCurso"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			dispose();
			return;
		}
		// The format listener is added only here, after the constructor has set the initial
		// selection, so that selection does not trigger the extension rewrite.
		cmbFormato.addActionListener(this);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
