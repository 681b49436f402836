/*
 * A dialog that lists the grades of one exam and acts on them. Four combos form a cascade (centre,
 * subject, course, exam): each cargarX method refills its combo and then calls the next one down,
 * ending in cargarNotas. cargarNotas fills the list notas and the table model row for row, in the
 * same order. The cargando flag is raised during every programmatic refill, so actionPerformed and
 * editar ignore the events that refill fires. Edits in the table and the buttons write through the
 * repositories, and then the grades are reloaded. Settings are saved to the bean and UserData in
 * salir, and the first load runs in init after injection.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.misc.EnumData.FormatoListado;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;
import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.db.entity.Correccion;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.NotaRepository;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.gui.beans.NotasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ShowHelp;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.sf.jasperreports.engine.JasperFillManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;

/**
 * Notas de una prueba: tabla editable (nota o modelo, que recalcula), hoja corregida, correo a los alumnos,
 * hojas corregidas a una carpeta, exportar e importar .xlsx, libro de estadísticas, borrado y listado.
 */
@SuppressWarnings("serial")
@org.springframework.stereotype.Component
@Scope("prototype")
public class Notas extends AbstractAplDialog {
	/** Plantilla del libro de estadísticas (hojas de gráficos sobre la hoja "TCap") */
	public static final String PLANTILLA = "/xlsx/Estadisticas.xltx";
	/**
	 * Column indexes in the table model. Columns MODELO through NOTA-1 (model, hits, misses,
	 * blanks) hold integers, and NOTA holds the grade.
	 */
	private static final int MODELO = 2, NOTA = 6;
	/**
	 * Exam states passed to findExamenes, so these are the only states the exam combo is filled
	 * with.
	 */
	private static final EstadoExamen[] ESTADOS = { EstadoExamen.CORREGIDO, EstadoExamen.CERRADO, EstadoExamen.CERRADO_SIN_CALCULAR,
			EstadoExamen.DESARROLLO_CORREGIDO, EstadoExamen.DESARROLLO_CERRADO };

	@Autowired private CentroRepository centroRepository;
	@Autowired private AsignaturaRepository asignaturaRepository;
	@Autowired private CursoRepository cursoRepository;
	@Autowired private ExamenRepository examenRepository;
	@Autowired private NotaRepository notaRepository;

	/**
	 * Screen settings, loaded under the key "Notas" in the constructor and written back by
	 * guardarParametros.
	 */
	private final NotasBean bean;
	private final AplComboBox<CentroItemDto> cmbCentro;
	private final AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private final AplComboBox<CursoItemDto> cmbCurso;
	private final AplComboBox<ExamenDto> cmbExamen;
	private final AplComboBox<FormatoListado> cmbFormato;
	private final JCheckBox chkOcultarDni, chkNoPresentados, chkMostrarNombre, chkMostrarAciertos, chkMostrarCodigo;
	private final AplTextField texCarpeta;
	private final AplTable tblNotas;
	private final DefaultTableModel modelo;
	private final JButton btnExaminar, btnVer, btnCorreo, btnHojas, btnExportar, btnImportar, btnEstadisticas, btnBorrar, btnListado;
	/**
	 * Row i of the table model is notas.get(i). View indexes must go through
	 * convertRowIndexToModel before indexing this list.
	 */
	private final List<AlumnoNotaDto> notas = new ArrayList<>();
	/**
	 * True while combos or the table are refilled by code. Listeners skip their work then, so a
	 * refill does not start a second cascade or a database update.
	 */
	private boolean cargando;

	public Notas(final TCap padre) {
		super(padre, "jfd/Notas.jfd", "Notas");
		bean = Misc.loadBean(NotasBean.class, "Notas");
		for (String l : new String[] { "lblCentro", "lblAsignatura", "lblCurso", "lblExamen", "lblFormato", "lblCarpeta" }) {
			getLabel(l, "Notas." + l + ".text");
		}
		cmbCentro = getComboBox("cmbCentro", "");
		cmbAsignatura = getComboBox("cmbAsignatura", "");
		cmbCurso = getComboBox("cmbCurso", "");
		cmbExamen = getComboBox("cmbExamen", "");
		// The formats come from ListadoNotas. The choice is restored from the bean and used only
		// by listado.
		cmbFormato = getComboBox("cmbFormato", ListadoNotas.FORMATOS, "");
		cmbFormato.setSelectedItem(bean.getFormato());
		chkOcultarDni = getCheckBox("chkOcultarDni", "Notas.chkOcultarDni.text");
		chkNoPresentados = getCheckBox("chkNoPresentados", "Notas.chkNoPresentados.text");
		chkMostrarNombre = getCheckBox("chkMostrarNombre", "Notas.chkMostrarNombre.text");
		chkMostrarAciertos = getCheckBox("chkMostrarAciertos", "Notas.chkMostrarAciertos.text");
		chkMostrarCodigo = getCheckBox("chkMostrarCodigo", "Notas.chkMostrarCodigo.text");
		chkOcultarDni.setSelected(bean.isOcultarDni());
		chkNoPresentados.setSelected(bean.isNoPresentados());
		chkMostrarNombre.setSelected(bean.isMostrarNombre());
		chkMostrarAciertos.setSelected(bean.isMostrarAciertos());
		chkMostrarCodigo.setSelected(bean.isMostrarCodigo());
		texCarpeta = getTextField("texCarpeta", "Notas.lblCarpeta.text");
		texCarpeta.setText(bean.getImportarExportar());
		btnExaminar = getButton("btnExaminar", "Notas.btnExaminar.toolTipText", "examinar18");
		btnVer = getButton("btnVer", "Notas.verHojaRespuestas", "ver22");
		btnCorreo = getButton("btnCorreo", "Notas.btnCorreo.toolTipText", "correo22");
		btnHojas = getButton("btnHojas", "Notas.btnHojas.toolTipText", "guardar22");
		btnExportar = getButton("btnExportar", "Notas.btnExportar.toolTipText", "exportar22");
		btnImportar = getButton("btnImportar", "Notas.btnImportar.toolTipText", "importar22");
		btnEstadisticas = getButton("btnEstadisticas", "Notas.btnEstadisticas.toolTipText", "preguntas22");
		btnBorrar = getButton("btnBorrar", "Notas.btnBorrar.toolTipText", "borrar22");
		btnListado = getButton("btnListado", "Notas.btnListado.toolTipText", "listado22");
		tblNotas = getTable("tblNotas");
		// The header order must match the value order in cargarNotas: DNI, student, model, hits,
		// misses, blanks, grade.
		modelo = new DefaultTableModel(new Object[] { Misc.getBundle("lblDni.text"), TCapMisc.getReportBundle("alumno"),
				TCapMisc.getReportBundle("modelo"), TCapMisc.getReportBundle("aciertos"), TCapMisc.getReportBundle("fallos"),
				TCapMisc.getReportBundle("blancos"), TCapMisc.getReportBundle("nota") }, 0) {
			@Override
			public Class<?> getColumnClass(final int col) {
				// For example, column 3 (hits) reports Integer, column 6 reports BigDecimal, and
				// columns 0 and 1 report Object.
				return col >= MODELO && col < NOTA ? Integer.class : col == NOTA ? BigDecimal.class : Object.class;
			}

			@Override
			public boolean isCellEditable(final int fila, final int col) {
				// Only model and grade cells are editable, and only on rows that have a grade
				// record (idNota not null). The row f is a model index, so it indexes notas
				// directly.
				return (col == MODELO || col == NOTA) && notas.get(fila).getIdNota() != null;
			}
		};
		tblNotas.setModel(modelo);
		// Grades are shown right-aligned with the number of decimals set in UserData.
		tblNotas.setDefaultRenderer(BigDecimal.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(final JTable t, final Object v, final boolean s, final boolean f, final int r, final int c) {
				super.getTableCellRendererComponent(t, v, s, f, r, c);
				setHorizontalAlignment(RIGHT);
				setText(MiscBase.formatNumber(UserData.getInstance().getDecimalesNotas(), (BigDecimal) v));
				return this;
			}
		});
		modelo.addTableModelListener(this::editar);
		for (AplComboBox<?> c : new AplComboBox<?>[] { cmbCentro, cmbAsignatura, cmbCurso, cmbExamen }) {
			c.addActionListener(this);
		}
		// Only these three checkboxes change the findNotas query and so trigger a reload. The
		// aciertos and codigo checkboxes are read only when exporting or listing.
		for (JCheckBox c : new JCheckBox[] { chkOcultarDni, chkNoPresentados, chkMostrarNombre }) {
			c.addActionListener(this);
		}
		// The repositories are field-injected and not yet set here, so loading waits for init.
		// Until then, notas is empty and the buttons stay disabled.
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		final Object o = e.getSource();
		try {
			// Each combo reloads only the level below it, and that load cascades further down
			// through the cargarX chain.
			if (o == cmbCentro && !cargando) {
				cargarAsignaturas();
			} else if (o == cmbAsignatura && !cargando) {
				cargarCursos();
			} else if (o == cmbCurso && !cargando) {
				cargarExamenes();
			} else if ((o == cmbExamen || o instanceof JCheckBox) && !cargando) {
				cargarNotas();
			} else if (o == btnExaminar) {
				// The chooser opens in the folder currently typed and accepts only directories.
				final JFileChooser dialogo = new JFileChooser(texCarpeta.getText());
				dialogo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (dialogo.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					texCarpeta.setText(dialogo.getSelectedFile().getPath());
				}
			} else if (o == btnVer) {
				ver();
			} else if (o == btnCorreo) {
				enviar();
			} else if (o == btnHojas) {
				guardarHojas();
			} else if (o == btnExportar) {
				// Export and import both use <folder>/<exam description>-notas.xlsx, so a file
				// exported here can be edited and imported back from the same path.
				examenRepository.exportarNotasXls(getCurso(), getExamen().getId(), fichero("-notas.xlsx").getPath(), chkMostrarCodigo.isSelected());
				informar(Misc.getBundle("Notas.msg.guardado", fichero("-notas.xlsx").getPath()));
			} else if (o == btnImportar) {
				// The current grade list is passed along. Afterwards the grades are reloaded so
				// the table shows what was imported.
				examenRepository.importarNotasXls(getCurso(), getExamen().getId(), !TCapMisc.isTipoTest(getExamen().getEstado()),
						fichero("-notas.xlsx").getPath(), notas);
				cargarNotas();
				informar(Misc.getBundle("Notas.msg.importado"));
			} else if (o == btnEstadisticas) {
				estadisticas();
			} else if (o == btnBorrar) {
				borrar();
			} else if (o == btnListado) {
				listado();
			}
		} catch (final Exception ex) {
			// A failure in any action is shown as an error dialog. The button state is still
			// refreshed after the try.
			AplOptionPane.showDialog(getContentPane(), ex.getLocalizedMessage(), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
		}
		ajustarControles();
	}

	@Override
	protected void ajustarControles() {
		// Every action button, import included, needs at least one loaded row.
		final boolean hay = !notas.isEmpty();
		for (JButton b : new JButton[] { btnVer, btnCorreo, btnHojas, btnExportar, btnEstadisticas, btnBorrar, btnListado }) {
			b.setEnabled(hay);
		}
		btnImportar.setEnabled(hay);
	}

	@Override
	public void salir() {
		// Settings are stored before closing, so the next opening preselects the same centre,
		// subject, course and exam.
		guardarParametros();
		TCap.getInstance().panelLogo();
		dispose();
	}

	@Override
	public void setFoco() {
		tblNotas.requestFocus();
	}

	/** Nota o modelo cambiados en la tabla: el modelo recalcula la nota con la corrección guardada */
	private void editar(final TableModelEvent e) {
		// Skips events from programmatic loads, row inserts and deletes, and header changes (first
		// row below zero).
		if (cargando || e.getType() != TableModelEvent.UPDATE || e.getFirstRow() < 0) {
			return;
		}
		final AlumnoNotaDto dto = notas.get(e.getFirstRow());
		try {
			final Object valor = modelo.getValueAt(e.getFirstRow(), e.getColumn());
			final AlumnoNotaDto nuevo;
			// A new model number cannot simply be stored. The stored correction is recalculated
			// for that model, and it yields the grade and the hit, blank and miss counts.
			if (e.getColumn() == MODELO) {
				final Correccion c = examenRepository.recalcularNota(examenRepository.findById(getExamen().getId()).orElseThrow(), dto.getIdNota(), (Integer) valor);
				nuevo = dto(dto, c.getNota().getNota(), c.getModelo(), c.getAciertos(), c.getBlancos(), c.getFallos());
			} else {
				// A typed grade replaces only the grade. The model and counts go as null.
				nuevo = dto(dto, (BigDecimal) valor, null, null, null, null);
			}
			notaRepository.updateNotas(List.of(nuevo));
		} catch (final Exception ex) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.modelo", ex.getLocalizedMessage()), Misc.getBundle("msg.error"),
					JOptionPane.ERROR_MESSAGE);
		}
		// The reload is deferred until the current model event has finished dispatching, so the
		// table is not rebuilt inside its own listener. It also restores the stored values when
		// the update failed.
		javax.swing.SwingUtilities.invokeLater(this::cargarNotas);
	}

	/**
	 * Copies the identity and contact fields of d and replaces the grade, model and counts.
	 */
	private static AlumnoNotaDto dto(final AlumnoNotaDto d, final BigDecimal nota, final Integer modelo, final Integer aciertos,
			final Integer blancos, final Integer fallos) {
		return new AlumnoNotaDto(d.getDni(), d.getIdentificador(), d.getNombre(), d.getApellidos(), d.getEnviarCorreo(), d.getCorreo(),
				d.getIdNota(), nota, d.getCodigoBarras(), modelo, aciertos, blancos, fallos);
	}

	/**
	 * Shows the corrected answer sheet of the selected row. It does nothing when no row is
	 * selected.
	 */
	private void ver() {
		final AlumnoNotaDto dto = getSeleccionada();
		if (dto != null) {
			final File html = examenRepository.previsualizarHojaRespuesta(cmbCentro.getSelectedItem().getId(), getExamen().getId(),
					dto.getIdNota(), dto.getNota(), dto.getModelo(), true);
			new ShowHelp(html, Misc.getBundle("Notas.resultados", dto.getNombreCompleto()));
		}
	}

	private void enviar() {
		// The mail body must pass the HTML check before anything is sent.
		if (!ShowHelp.checkHTML(UserData.getInstance().getCuerpo())) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.cuerpoMensaje"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		final List<AlumnoNotaDto> lista = getSeleccionadas();
		// enviarCorreo returns the students it could not reach. Each one is then listed with its
		// error.
		final List<AlumnoNotaDto> fallos = examenRepository.enviarCorreo(null, cmbCentro.getSelectedItem().getId(), getExamen().getId(), lista, true);
		if (fallos.isEmpty()) {
			informar(Misc.getBundle("Notas.msg.enviados", String.valueOf(lista.size())));
		} else {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.noEnviados", fallos.stream()
					.map(d -> d.getNombreCompleto() + ": " + d.getError()).collect(Collectors.joining("\n"))), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE, false);
		}
	}

	/** Hojas corregidas de las filas elegidas en la carpeta &lt;examen&gt;, una por alumno */
	private void guardarHojas() throws Exception {
		final List<AlumnoNotaDto> lista = getSeleccionadas();
		// The files are matched to lista by position: file i is saved under the DNI of student i,
		// keeping its extension. For example, "h.pdf" becomes "<dni>.pdf". A name without a dot
		// gives lastIndexOf -1 and then substring(0), so the whole name is appended to the DNI.
		final List<File> ficheros = examenRepository.getFicherosCorreccion(getExamen().getId(),
				lista.stream().map(AlumnoNotaDto::getIdNota).collect(Collectors.toList()), true);
		// An empty suffix makes the target folder <chosen folder>/<exam description>. It is
		// created if missing.
		final File carpeta = fichero("");
		carpeta.mkdirs();
		for (int i = 0; i < ficheros.size(); i++) {
			final String nombre = ficheros.get(i).getName();
			Files.copy(ficheros.get(i).toPath(), new File(carpeta, lista.get(i).getDni() + nombre.substring(Math.max(0, nombre.lastIndexOf('.')))).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		informar(Misc.getBundle("Notas.msg.guardado", carpeta.getPath()));
	}

	/** Libro de estadísticas sobre la plantilla que se distribuye con el programa */
	private void estadisticas() throws Exception {
		final Examen examen = examenRepository.findById(getExamen().getId()).orElseThrow();
		// The template is a classpath resource, but generarEstadisticas takes a path, so the
		// resource is copied to a temporary file that is removed when the JVM exits.
		final File plantilla = File.createTempFile("tcap", ".xltx");
		plantilla.deleteOnExit();
		try (InputStream is = getClass().getResourceAsStream(PLANTILLA)) {
			Files.copy(is, plantilla.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The workbook is written as <exam description>-estadisticas.xlsx in the chosen folder.
		final File salida = fichero("-estadisticas.xlsx");
		examenRepository.generarEstadisticas(getCurso(), examen, examen.getFormula(), examenRepository.findTablaResultados(examen), salida.getPath(),
				plantilla.getPath());
		informar(Misc.getBundle("Notas.msg.guardado", salida.getPath()));
	}

	private void borrar() {
		final List<AlumnoNotaDto> lista = getSeleccionadas();
		// Asks for confirmation with No as the default. Only the first option (yes, index 0)
		// deletes.
		if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Notas.msg.borrar", String.valueOf(lista.size())), Misc.getBundle("msg.aviso"),
				JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION, true) == 0) {
			// Deletes the grade records of the selected rows, or of every row with a grade when
			// none is selected, and then reloads.
			notaRepository.delete(lista.stream().map(AlumnoNotaDto::getIdNota).collect(Collectors.toList()));
			cargarNotas();
		}
	}

	/** Listado de notas (/jasper/Notas.jasper) en el formato elegido */
	private void listado() throws Exception {
		final FormatoListado formato = cmbFormato.getSelectedItem();
		final Map<String, Object> parametros = TCapMisc.getDefaultParameters();
		parametros.put("titulo", getExamen().getDescripcion() + " - " + cmbCurso.getSelectedItem());
		parametros.put("mostrarNombre", chkMostrarNombre.isSelected());
		parametros.put("mostrarAciertos", chkMostrarAciertos.isSelected());
		parametros.put("mostrarCodigo", chkMostrarCodigo.isSelected());
		parametros.put("decimales", UserData.getInstance().getDecimalesNotas());
		parametros.put("cabDni", Misc.getBundle("lblDni.text"));
		final File salida = fichero("." + formato.getExtension());
		// The report is filled from the whole notas list, not from the selection. The output file
		// takes the format's extension.
		TCapMisc.exportarInforme(JasperFillManager.fillReport(getClass().getResourceAsStream("/jasper/Notas.jasper"), parametros, new DataSource(notas)),
				formato, salida);
		informar(Misc.getBundle("Notas.msg.guardado", salida.getPath()));
	}

	private void informar(final String texto) {
		AplOptionPane.showDialog(getContentPane(), texto, Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE, false);
	}

	/** Fichero de salida en la carpeta elegida: descripción del examen más el sufijo */
	private File fichero(final String sufijo) {
		// Characters that file names on Windows reject are replaced with '_'. For example,
		// "Parcial 1/2" with suffix "-notas.xlsx" gives "Parcial 1_2-notas.xlsx".
		return new File(texCarpeta.getText(), getExamen().getDescripcion().replaceAll("[\\\\/:*?\"<>|]", "_") + sufijo);
	}

	private AlumnoNotaDto getSeleccionada() {
		final int fila = tblNotas.getSelectedRow();
		// Converts the view index to a model index, because the table may be sorted.
		return fila < 0 ? null : notas.get(tblNotas.convertRowIndexToModel(fila));
	}

	/** Filas elegidas con nota; todas si no hay ninguna elegida */
	private List<AlumnoNotaDto> getSeleccionadas() {
		final List<AlumnoNotaDto> lista = new ArrayList<>();
		for (int fila : tblNotas.getSelectedRows()) {
			lista.add(notas.get(tblNotas.convertRowIndexToModel(fila)));
		}
		// With no selection, all rows are taken. Rows without a grade record are always dropped,
		// so the result can still be empty.
		return (lista.isEmpty() ? notas : lista).stream().filter(d -> d.getIdNota() != null).collect(Collectors.toList());
	}

	private CursoItemDto getCurso() {
		return cmbCurso.getSelectedItem();
	}

	private ExamenDto getExamen() {
		return cmbExamen.getSelectedItem();
	}

	private void guardarParametros() {
		// Each id is stored as null when its combo has no selection.
		bean.setIdCentro(cmbCentro.getSelectedItem() == null ? null : cmbCentro.getSelectedItem().getId());
		bean.setIdAsignatura(cmbAsignatura.getSelectedItem() == null ? null : cmbAsignatura.getSelectedItem().getId());
		bean.setIdCurso(getCurso() == null ? null : getCurso().getId());
		bean.setIdExamen(getExamen() == null ? null : getExamen().getId());
		bean.setOcultarDni(chkOcultarDni.isSelected());
		bean.setNoPresentados(chkNoPresentados.isSelected());
		bean.setMostrarNombre(chkMostrarNombre.isSelected());
		bean.setMostrarAciertos(chkMostrarAciertos.isSelected());
		bean.setMostrarCodigo(chkMostrarCodigo.isSelected());
		bean.setFormato(cmbFormato.getSelectedItem());
		bean.setImportarExportar(texCarpeta.getText());
		Misc.saveBean("Notas", bean);
		// The cargarX methods preselect from these UserData ids, so this is what restores the
		// selection on the next opening.
		UserData.getInstance().setIdCentro(bean.getIdCentro());
		UserData.getInstance().setIdAsignatura(bean.getIdAsignatura());
		UserData.getInstance().setIdCurso(bean.getIdCurso());
		UserData.getInstance().setIdExamen(bean.getIdExamen());
	}

	/**
	 * Selects the item whose key equals id. For example, with items whose ids are 4, 7 and 9 and
	 * an id of 7, index 1 is selected. A null or missing id selects index 0, and an empty combo is
	 * left with no selection.
	 */
	private static <T> void seleccionar(final AplComboBox<T> combo, final Long id, final java.util.function.Function<T, Long> clave) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (id != null && id.equals(clave.apply(combo.getItemAt(i)))) {
				combo.setSelectedIndex(i);
				return;
			}
		}
		if (combo.getItemCount() > 0) {
			combo.setSelectedIndex(0);
		}
	}

	private <T> void cargar(final AplComboBox<T> combo, final List<T> lista, final Long id, final java.util.function.Function<T, Long> clave) {
		// Raised while items are removed and added, so the combo's action events do not start the
		// cascade. The caller then goes down one level explicitly.
		cargando = true;
		combo.removeAllItems();
		lista.forEach(combo::addItem);
		seleccionar(combo, id, clave);
		cargando = false;
	}

	private void cargarCentros() {
		// Administrators and coordinators get every centre (null filter). Other users get only the
		// centres of their group.
		final List<CentroItemDto> lista = centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null
				: UserData.getInstance().getGrupo().getId());
		if (lista.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
		}
		cargar(cmbCentro, lista, UserData.getInstance().getIdCentro(), CentroItemDto::getId);
		cargarAsignaturas();
	}

	private void cargarAsignaturas() {
		// With no centre selected, the subject combo is emptied, and the levels below end up empty
		// too.
		cargar(cmbAsignatura, cmbCentro.getSelectedItem() == null ? List.of() : asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId()),
				UserData.getInstance().getIdAsignatura(), AsignaturaItemDto::getId);
		cargarCursos();
	}

	private void cargarCursos() {
		cargar(cmbCurso, cmbAsignatura.getSelectedItem() == null ? List.of() : cursoRepository.findCursos(cmbAsignatura.getSelectedItem().getId()),
				UserData.getInstance().getIdCurso(), CursoItemDto::getId);
		cargarExamenes();
	}

	private void cargarExamenes() {
		// Exams are filtered by subject, course and the ESTADOS list. With no course, the list is
		// empty and cargarNotas clears the table.
		cargar(cmbExamen, getCurso() == null ? List.of() : examenRepository.findExamenes(cmbAsignatura.getSelectedItem().getId(), getCurso().getId(), ESTADOS),
				UserData.getInstance().getIdExamen(), ExamenDto::getId);
		cargarNotas();
	}

	/** Notas del examen elegido con las opciones de la pantalla */
	public void cargarNotas() {
		// Clearing and refilling fire model events, and the flag keeps editar from treating them
		// as edits.
		cargando = true;
		notas.clear();
		modelo.setRowCount(0);
		if (getExamen() != null) {
			notas.addAll(notaRepository.findNotas(getCurso(), getExamen(), chkMostrarNombre.isSelected(), chkOcultarDni.isSelected(),
					chkNoPresentados.isSelected()));
			for (AlumnoNotaDto d : notas) {
				// The value order matches the column headers, so misses come before blanks.
				modelo.addRow(new Object[] { d.getDni(), d.getNombreCompleto(), d.getModelo(), d.getAciertos(), d.getFallos(), d.getBlancos(), d.getNota() });
			}
		}
		cargando = false;
		ajustarControles();
	}

	@PostConstruct
	private void init() {
		cargarCentros();
	}
}
