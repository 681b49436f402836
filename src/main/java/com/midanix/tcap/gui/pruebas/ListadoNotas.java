/*
 * Builds a grade report for one course over a date range, with one column per test, using the
 * classpath template /jasper/ListadoNotas.jasper. The report is either shown in a viewer or
 * exported in the chosen format. The centre, subject and course combos cascade: init fills centres
 * after injection, and each selection reloads the next combo through actionPerformed, preselecting
 * ids stored in UserData. generar refuses an empty period or more than COLUMNAS tests before
 * filling the report. salir stores the format, file and DNI option in a bean and the chosen ids in
 * UserData.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.misc.EnumData.FormatoListado;
import com.midanix.components.misc.Misc;
import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.NotaRepository;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.ListadoNotasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Listado de las notas de un curso en las pruebas de un periodo (/jasper/ListadoNotas.jasper, una columna por
 * prueba): se ve en pantalla o se guarda en el formato elegido.
 */
@SuppressWarnings({ "serial", "deprecation" })
@Component
@Scope("prototype")
public class ListadoNotas extends AbstractAplDialog {
	// The formats offered in cmbFormato; each one's extension is used to rename the output file.
	static final FormatoListado[] FORMATOS = { FormatoListado.PDF, FormatoListado.DOCX, FormatoListado.XLSX, FormatoListado.ODT,
			FormatoListado.ODS, FormatoListado.PPTX };
	/** Columnas de notas del informe */
	public static final int COLUMNAS = 10;

	// Field-injected after the constructor runs, which is why centres are loaded in init rather
	// than in the constructor.
	@Autowired private CentroRepository centroRepository;
	@Autowired private AsignaturaRepository asignaturaRepository;
	@Autowired private CursoRepository cursoRepository;
	@Autowired private NotaRepository notaRepository;

	private final ListadoNotasBean bean;
	private final AplComboBox<CentroItemDto> cmbCentro;
	private final AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private final AplComboBox<CursoItemDto> cmbCurso;
	private final AplComboBox<TipoPregunta> cmbTipo;
	private final AplComboBox<FormatoListado> cmbFormato;
	private final AplDateField datDesde, datHasta;
	private final JCheckBox chkOcultarDni;
	private final AplTextField texFichero;
	private final JButton btnExaminar, btnVer, btnAceptar;

	public ListadoNotas(final TCap padre) {
		super(padre, "jfd/ListadoNotas.jfd", "ListadoNotas");
		// Saved format, file and DNI option from the last close.
		bean = Misc.loadBean(ListadoNotasBean.class, "ListadoNotas");
		for (String l : new String[] { "lblCentro", "lblAsignatura", "lblCurso", "lblTipo", "lblDesde", "lblHasta", "lblFormato", "lblFichero" }) {
			getLabel(l, "ListadoNotas." + l + ".text");
		}
		cmbCentro = getComboBox("cmbCentro", "");
		cmbAsignatura = getComboBox("cmbAsignatura", "");
		cmbCurso = getComboBox("cmbCurso", "");
		cmbTipo = getComboBox("cmbTipo", TipoPregunta.values(), "");
		cmbFormato = getComboBox("cmbFormato", FORMATOS, "");
		// Set before cmbFormato gets this dialog as listener, so restoring the saved format does
		// not rewrite the saved file name.
		cmbFormato.setSelectedItem(bean.getFormato());
		datDesde = (AplDateField) getFormCreator().getComponent("datDesde");
		datHasta = (AplDateField) getFormCreator().getComponent("datHasta");
		chkOcultarDni = getCheckBox("chkOcultarDni", "Notas.chkOcultarDni.text");
		chkOcultarDni.setSelected(bean.isOcultarDni());
		texFichero = getTextField("texFichero", "ListadoNotas.lblFichero.text");
		texFichero.setText(bean.getFichero());
		btnExaminar = getButton("btnExaminar", "Notas.btnExaminar.toolTipText", "examinar18");
		btnVer = getButton("btnVer", "ListadoNotas.btnVer.toolTipText", "ver22");
		btnAceptar = getButton("btnAceptar", "ListadoNotas.btnAceptar.toolTipText", "guardar22");
		// Listeners are added last, after the combos are set up.
		cmbCentro.addActionListener(this);
		cmbAsignatura.addActionListener(this);
		cmbFormato.addActionListener(this);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == cmbCentro) {
			cargarAsignaturas();
		} else if (e.getSource() == cmbAsignatura) {
			cargarCursos();
		} else if (e.getSource() == cmbFormato) {
			// Drops a trailing extension and appends the new one. The regex removes only a final
			// dot followed by characters with no dot or slash, so "notas.pdf" loses ".pdf". In
			// "C:\dir.v2\notas" the dot comes before a backslash, so nothing is removed.
			texFichero.setText(texFichero.getText().replaceAll("\\.[^.\\\\/]*$", "") + "." + cmbFormato.getSelectedItem().getExtension());
		} else if (e.getSource() == btnExaminar) {
			final JFileChooser dialogo = new JFileChooser();
			setSelectedFile(dialogo, texFichero.getText());
			if (dialogo.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				texFichero.setText(dialogo.getSelectedFile().getPath());
			}
		} else if (e.getSource() == btnVer) {
			// Null means generar has already shown a message.
			final JasperPrint informe = generar();
			if (informe != null) {
				new JasperViewer(TCap.getInstance(), informe, Misc.getComponentBundle("visor"));
			}
		} else if (e.getSource() == btnAceptar) {
			final JasperPrint informe = generar();
			if (informe != null) {
				try {
					// Export errors are caught here and shown without closing the dialog.
					TCapMisc.exportarInforme(informe, cmbFormato.getSelectedItem(), new File(texFichero.getText()));
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.guardado", texFichero.getText()), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE, false);
				} catch (final Exception ex) {
					AplOptionPane.showDialog(getContentPane(), ex.getLocalizedMessage(), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	@Override
	public void salir() {
		bean.setFormato(cmbFormato.getSelectedItem());
		bean.setFichero(texFichero.getText());
		bean.setOcultarDni(chkOcultarDni.isSelected());
		Misc.saveBean("ListadoNotas", bean);
		// A combo with no selection stores null.
		UserData.getInstance().setIdCentro(cmbCentro.getSelectedItem() == null ? null : cmbCentro.getSelectedItem().getId());
		UserData.getInstance().setIdAsignatura(cmbAsignatura.getSelectedItem() == null ? null : cmbAsignatura.getSelectedItem().getId());
		UserData.getInstance().setIdCurso(cmbCurso.getSelectedItem() == null ? null : cmbCurso.getSelectedItem().getId());
		TCap.getInstance().panelLogo();
		dispose();
	}

	@Override
	public void setFoco() {
		btnAceptar.requestFocus();
	}

	/** Informe con una columna por prueba del periodo; null (y aviso) si no hay notas o hay demasiadas pruebas */
	public JasperPrint generar() {
		final CursoItemDto curso = cmbCurso.getSelectedItem();
		final TipoPregunta tipo = cmbTipo.getSelectedItem();
		// Without a course the list is empty, which leads to the no-tests message below.
		final List<ExamenDto> columnas = curso == null ? List.of() : notaRepository.findFechas(curso.getId(), tipo, datDesde.getValue(), datHasta.getValue());
		// Example: 0 tests gives noExisten, 12 tests exceed COLUMNAS (10) and give the columns
		// message, and 7 tests continue. Both messages receive COLUMNAS as their argument.
		String aviso = columnas.isEmpty() ? "ListadoNotas.msg.noExisten" : columnas.size() > COLUMNAS ? "ListadoNotas.msg.columnas" : null;
		if (aviso != null) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle(aviso, String.valueOf(COLUMNAS)), Misc.getBundle("msg.informacion"),
					JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		// The same test list is passed so that row grades line up with the column headers set
		// below.
		final List<AlumnoNotaDto> filas = notaRepository.listadoNotas(curso.getId(), tipo, datDesde.getValue(), datHasta.getValue(),
				chkOcultarDni.isSelected(), columnas);
		final Map<String, Object> parametros = TCapMisc.getDefaultParameters();
		parametros.put("titulo", Misc.getBundle("ListadoNotas.title") + ": " + curso);
		parametros.put("cabDni", Misc.getBundle("lblDni.text"));
		parametros.put("cabNombre", TCapMisc.getReportBundle("alumno"));
		parametros.put("decimales", UserData.getInstance().getDecimalesNotas());
		// Header parameters col0 up to col(n-1) get each test's date; with fewer than COLUMNAS
		// tests the higher col parameters are not set.
		for (int i = 0; i < columnas.size(); i++) {
			parametros.put("col" + i, MiscBase.formatDate(TCapMisc.toDate(columnas.get(i).getFecha())));
		}
		try {
			// Template loading and fill errors are shown as an error and yield null, like the
			// checks above.
			return JasperFillManager.fillReport(getClass().getResourceAsStream("/jasper/ListadoNotas.jasper"), parametros, new DataSource(filas));
		} catch (final Exception ex) {
			AplOptionPane.showDialog(getContentPane(), ex.getLocalizedMessage(), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}


	private void cargarAsignaturas() {
		cmbAsignatura.removeAllItems();
		if (cmbCentro.getSelectedItem() != null) {
			// After loading, the stored subject is reselected; cmbAsignatura's listener then
			// reloads the courses.
			asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId()).forEach(cmbAsignatura::addItem);
			seleccionar(cmbAsignatura, UserData.getInstance().getIdAsignatura());
		}
	}

	private void cargarCursos() {
		cmbCurso.removeAllItems();
		if (cmbAsignatura.getSelectedItem() != null) {
			// Courses of the selected subject; the stored course id is reselected if present.
			cursoRepository.findCursos(cmbAsignatura.getSelectedItem().getId()).forEach(cmbCurso::addItem);
			seleccionar(cmbCurso, UserData.getInstance().getIdCurso());
		}
	}

	// Matches by id on course, subject or centre DTOs; any other item type would fail the centre
	// cast. With a null id or no match, the selection is left as is. If several items matched, the
	// last one would stay selected.
	private static void seleccionar(final AplComboBox<?> combo, final Long id) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			final Object item = combo.getItemAt(i);
			if (id != null && id.equals(item instanceof CursoItemDto ? ((CursoItemDto) item).getId() : item instanceof AsignaturaItemDto
					? ((AsignaturaItemDto) item).getId() : ((CentroItemDto) item).getId())) {
				combo.setSelectedIndex(i);
			}
		}
	}

	@PostConstruct
	private void init() {
		// Admins and coordinators get all centres (null filter); other users get only their
		// group's centres.
		centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId())
				.forEach(cmbCentro::addItem);
		// Restores the stored centre, which starts the cascade to subjects and courses.
		seleccionar(cmbCentro, UserData.getInstance().getIdCentro());
	}
}
