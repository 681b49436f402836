/*
 * Attendance dialog for one course. procesar passes a folder of scanned class lists to the
 * repository in a background worker. When the lists belong to this course, cargar rebuilds the
 * grid for the dates read. The grid has one row per student and one column per date, and holds
 * each student's AsistenciaDto in the last column. guardar compares each cell with that DTO to
 * find edits, and exportar writes the model to a spreadsheet file. The scan folder and the last
 * export folder are kept in the bean and saved to ficheroBean, so they are reused the next time.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsistenciaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.AsistenciaDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.EstadoAsistencia;
import com.midanix.tcap.gui.beans.ControlAsistenciaBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.tools.DatosProcesoAsistencia;
import com.midanix.tcap.gui.tools.ResultadosAsistencia;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Control de asistencia del curso: lee las listas de clase escaneadas de una carpeta (lector de asistencia), muestra
 * la asistencia por alumno y fecha, deja corregirla y exportarla a una hoja de cálculo.
 */
@SuppressWarnings("serial")
@Component
@Scope("prototype")
public class ControlAsistencia extends AbstractAplDialog {
	/**
	 * Injected after the constructor, so the first grid load is done in init.
	 */
	@Autowired private AsistenciaRepository asistenciaRepository;
	private final CursoItemDto curso;
	/**
	 * Saved settings: the scan folder shown in texDirectorio and the folder used as the default
	 * for the next export.
	 */
	private final ControlAsistenciaBean bean;
	private final AplTextField texDirectorio;
	private final AplTable tblAsistencia;
	private final JButton btnExaminar;
	private final JButton btnProcesar;
	private final JButton btnExportar;
	private final JButton btnGuardar;
	/**
	 * Rebuilt by every cargar call. guardar and exportar always read the current instance.
	 */
	private AplTableModel modelo;
	/**
	 * Sorted dates of the current grid. Date column i+2 in the model holds fechas.get(i), and
	 * guardar depends on this mapping.
	 */
	private List<LocalDate> fechas = new ArrayList<>();

	public ControlAsistencia(final Window padre, final CentroItemDto centro, final AsignaturaItemDto asignatura, final CursoItemDto curso) {
		super(padre, "jfd/ControlAsistencia.jfd", "ControlAsistencia");
		this.curso = curso;
		bean = (ControlAsistenciaBean) getBean(ControlAsistenciaBean.class);
		getLabel("lblCurso", "lblCurso.text");
		getLabel("lblNombreCurso").setText(centro + " / " + asignatura + " / " + curso);
		getLabel("lblDirectorio", "ControlAsistencia.lblDirectorio.text");
		texDirectorio = getTextField("texDirectorio", "ControlAsistencia.lblDirectorio.text");
		texDirectorio.setText(bean.getDirectorioEscaneos());
		btnExaminar = getButton("btnExaminar", "ControlAsistencia.btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
		btnProcesar = getButton("btnProcesar", "ControlAsistencia.btnProcesar.toolTipText", "asistencia22", AbstractKeyHandler.getText(18));
		tblAsistencia = getTable("tblAsistencia");
		btnExportar = getButton("btnExportar", "ControlAsistencia.btnExportar.toolTipText", "exportar22", AbstractKeyHandler.getText(13));
		btnGuardar = getButton("btnGuardar", "btnGuardar.toolTipText", "guardar22", AbstractKeyHandler.getText(14));
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnExaminar) {
			// The chooser opens in the folder already typed, if there is one.
			final JFileChooser dialogo = new JFileChooser(texDirectorio.getText());
			dialogo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (dialogo.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				texDirectorio.setText(dialogo.getSelectedFile().getPath());
			}
		} else if (e.getSource() == btnProcesar) {
			procesar();
		} else if (e.getSource() == btnGuardar) {
			guardar();
		} else if (e.getSource() == btnExportar) {
			final JFileChooser dialogo = new JFileChooser();
			// Suggests a .xlsx name, taken from the bundle with the course code, in the folder of
			// the last successful export.
			dialogo.setSelectedFile(new File(bean.getExportar(), Misc.getBundle("ControlAsistencia.fichero", curso.getCodigo()) + ".xlsx"));
			if (dialogo.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				exportar(dialogo.getSelectedFile());
			}
		}
	}

	@Override
	public void setFoco() {
		texDirectorio.requestFocus();
	}

	/** Lee las listas de la carpeta, guarda la asistencia leída y muestra sus fechas */
	public void procesar() {
		// An invalid path is rejected before it is stored, so the bean never saves a folder that
		// does not exist.
		if (!new File(texDirectorio.getText()).isDirectory()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.directorioIncorrecto"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		bean.setDirectorioEscaneos(texDirectorio.getText());
		Misc.saveBean(ficheroBean, bean);
		cargandoDatos(Misc.getBundle("ControlAsistencia.procesando"));
		new AbstractAplSwingWorker<DatosProcesoAsistencia, Void>(CLASE + ".procesar") {
			@Override
			protected DatosProcesoAsistencia construct() {
				// Runs off the event thread, and the result is handled in finished.
				return asistenciaRepository.procesar(null, bean.getDirectorioEscaneos());
			}

			@Override
			protected void finished(final DatosProcesoAsistencia datos) {
				ajustarControles();
				if (datos == null) {
					return;
				}
				// Read errors are listed in their own window in every case, even when the lists
				// belong to another course or no course was found.
				if (!datos.getErrores().isEmpty()) {
					TCap.getBean("resultadosAsistencia", ResultadosAsistencia.class, ControlAsistencia.this, datos).setVisible(true);
				}
				// A null course id means no usable list was read.
				if (datos.getIdCurso() == null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ControlAsistencia.msg.sinDatos"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
				} else if (!datos.getIdCurso().equals(curso.getId())) {
					// Listas de otro curso: quedan guardadas en el suyo
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ControlAsistencia.msg.otroCurso"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				} else {
					// Only the date range just processed is shown.
					cargar(datos.getFechaInicio(), datos.getFechaFin());
				}
			}
		}.queue(getContentPane());
	}

	/** Una fila por alumno y una columna por fecha; la última columna (oculta) es el alumno */
	private void cargar(final Date inicio, final Date fin) {
		final List<AsistenciaDto> lista = asistenciaRepository.findAsistencias(curso.getId(), inicio, fin);
		// The TreeSet merges the dates of all students, removing duplicates and sorting them
		// ascending. A date appears as a column when at least one student has an entry on it.
		final TreeSet<LocalDate> dias = new TreeSet<>();
		lista.forEach(dto -> dias.addAll(dto.getAsistencias().keySet()));
		fechas = new ArrayList<>(dias);
		final List<ColumnConfig> columnas = new ArrayList<>(List.of(new ColumnConfig(Misc.getBundle("lblDni.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblAlumno.text"), String.class)));
		// Two name columns, one per date and one final slot for the DTO column, whose width stays
		// 0.
		final int[] anchos = new int[fechas.size() + 3];
		anchos[0] = 15;
		anchos[1] = 35;
		for (int i = 0; i < fechas.size(); i++) {
			columnas.add(new ColumnConfig(fechas.get(i).format(DateTimeFormatter.ofPattern("dd/MM/yy")), EstadoAsistencia.class, true));
			// The dates share about 50 width units, with a minimum of 5 each. With 4 dates each
			// gets 50/4 = 12. With 20 dates, 50/20 = 2 is raised to 5.
			anchos[i + 2] = Math.max(5, 50 / Math.max(1, fechas.size()));
		}
		columnas.add(new ColumnConfig("", AsistenciaDto.class));
		modelo = new AplTableModel(columnas.toArray(new ColumnConfig[0]));
		for (final AsistenciaDto dto : lista) {
			final List<Object> fila = new ArrayList<>(List.of(dto.getDni(), dto.getNombreCompleto()));
			// Dates with no entry for a student show NINGUNO, so every date cell holds an
			// EstadoAsistencia, which guardar casts without a null check.
			fechas.forEach(f -> fila.add(dto.getAsistencias().getOrDefault(f, EstadoAsistencia.NINGUNO)));
			fila.add(dto);
			modelo.addRow(fila.toArray());
		}
		MiscComponent.initTable(modelo, tblAsistencia, new TCapTableCellRenderer(), anchos, new int[] {});
		// Saving and exporting are enabled only when the course has students with attendance data.
		btnGuardar.setEnabled(!lista.isEmpty());
		btnExportar.setEnabled(!lista.isEmpty());
	}

	/** Guarda las celdas cambiadas */
	public void guardar() {
		// Ends an edit still in progress so its value is in the model before the comparison.
		if (tblAsistencia.isEditing()) {
			tblAsistencia.getCellEditor().stopCellEditing();
		}
		final List<AsistenciaDto> cambios = new ArrayList<>();
		for (int fila = 0; fila < modelo.getRowCount(); fila++) {
			final AsistenciaDto dto = (AsistenciaDto) modelo.getValueAt(fila, modelo.getColumnCount() - 1);
			for (int i = 0; i < fechas.size(); i++) {
				final EstadoAsistencia estado = (EstadoAsistencia) modelo.getValueAt(fila, i + 2);
				// Each cell is compared with the DTO's stored state, using NINGUNO as the default,
				// exactly as cargar filled it. Changing an empty day to another state gives one
				// change.
				if (estado != dto.getAsistencias().getOrDefault(fechas.get(i), EstadoAsistencia.NINGUNO)) {
					cambios.add(new AsistenciaDto(dto.getAlumnoCurso(), fechas.get(i), estado));
					// The DTO is updated too, so saving again without new edits sends nothing.
					dto.getAsistencias().put(fechas.get(i), estado);
				}
			}
		}
		asistenciaRepository.updateAsistencias(cambios);
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ControlAsistencia.msg.guardado", String.valueOf(cambios.size())), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/** Exporta la rejilla a una hoja de cálculo */
	public void exportar(final File fichero) {
		try {
			asistenciaRepository.exportarAsistencia(fichero, modelo, curso.getCodigo());
		} catch (final RuntimeException ex) {
			AplOptionPane.showDialog(getContentPane(), ex.getLocalizedMessage(), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The parent folder becomes the default for the next export and is saved with the other
		// settings.
		bean.setExportar(fichero.getParent());
		Misc.saveBean(ficheroBean, bean);
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ControlAsistencia.msg.exportado", fichero.getPath()), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	@PostConstruct
	private void init() {
		if (curso == null) {
			AplOptionPane.showDialog(getOwner(), Misc.getBundle("msg.noCurso"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			dispose();
			return;
		}
		// The first load passes no date range to findAsistencias.
		cargar(null, null);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
