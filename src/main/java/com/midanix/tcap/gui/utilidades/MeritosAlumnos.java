/*
 * Dialog for picking one student of a course and entering that student's scores for each detail of
 * one merit scale, stored as a map from detail id to score. Spring creates a new instance per
 * request. The constructor lays out the table with one row per detail. init runs once the
 * repositories are injected; it fills the student combo, loads the rows and shows the window.
 * Changing the student reloads the rows through cargarPuntuaciones, which also keeps the loaded
 * MeritoAlumno in a field; guardar checks the rows against detalles by index and saves that
 * record, creating it when the student had none.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.MeritoAlumno;
import com.midanix.tcap.db.entity.MeritoDet;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoMerito;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Puntuaciones de cada alumno del curso en los méritos (conceptos de tipo MERITO) del baremo del curso; los de tipo
 * CONCURSO agrupan los siguientes.
 */
@SuppressWarnings("serial")
@Component
@Scope("prototype")
public class MeritosAlumnos extends AbstractAplDialog {
	@Autowired private AlumnoCursoRepository alumnoCursoRepository;
	@Autowired private MeritoRepository meritoRepository;
	private final CursoItemDto curso;
	private final AlumnoCurso alumnoCurso;
	/**
	 * Details in the order getDetallesOrdenados returns; row i of the table stands for
	 * detalles.get(i) when loading, editing and saving alike.
	 */
	private final List<MeritoDet> detalles;
	private final AplComboBox<AlumnoCursoDto> cmbAlumno;
	private final AplTable tblMeritos;
	private final AplTableModel modelo;
	private final JButton btnGuardar;
	/**
	 * Scores record of the student last loaded or saved; null when that student has none yet,
	 * which makes guardar build a new one.
	 */
	private MeritoAlumno meritoAlumno;

	public MeritosAlumnos(final Window padre, final CentroItemDto centro, final AsignaturaItemDto asignatura, final CursoItemDto curso, final Merito merito,
			final AlumnoCurso alumnoCurso) {
		super(padre, "jfd/MeritosAlumnos.jfd", "MeritosAlumnos");
		this.curso = curso;
		this.alumnoCurso = alumnoCurso;
		this.detalles = merito.getDetallesOrdenados();
		getLabel("lblCurso", "lblCurso.text");
		getLabel("lblNombreCurso").setText(curso + " - " + merito.getCodigo());
		getLabel("lblAlumno", "lblAlumno.text");
		cmbAlumno = getComboBox("cmbAlumno", "lblAlumno.text");
		tblMeritos = getTable("tblMeritos");
		// guardar reads the score back from column index 4, so the column order here must stay in
		// step with it.
		modelo = new AplTableModel(new ColumnConfig[] { new ColumnConfig(Misc.getBundle("lblTipo.text"), String.class),
				new ColumnConfig(Misc.getBundle("descripcion"), String.class), new ColumnConfig(Misc.getBundle("MeritosAlumnos.minima"), BigDecimal.class),
				new ColumnConfig(Misc.getBundle("MeritosAlumnos.maxima"), BigDecimal.class),
				new ColumnConfig(Misc.getBundle("MeritosAlumnos.puntuacion"), BigDecimal.class, true, 6, 3) }) {
			// A score cell is editable only when the base model allows it and the row is a MERITO
			// detail; CONCURSO rows never take a score.
			@Override
			public boolean isCellEditable(final int fila, final int columna) {
				// Sólo se puntúan los méritos; el concurso suma los suyos
				return super.isCellEditable(fila, columna) && detalles.get(fila).getTipo() == TipoMerito.MERITO;
			}
		};
		// Width values for the five columns, in the order of the ColumnConfig array.
		MiscComponent.initTable(modelo, tblMeritos, new TCapTableCellRenderer(), new int[] { 12, 52, 12, 12, 12 }, new int[] {});
		// Sorting stays off because rows are matched to detalles by position in isCellEditable and
		// guardar; a re-ordered view would pair scores with the wrong detail.
		tblMeritos.setColumnSorting(false);
		btnGuardar = getButton("btnGuardar", "btnGuardar.toolTipText", "guardar22", AbstractKeyHandler.getText(14));
		ajustarControles();
	}

	/**
	 * super handles the inherited events first; a change of student then reloads the rows, and the
	 * save button runs guardar, whose result is not used here.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == cmbAlumno) {
			cargarPuntuaciones();
		} else if (e.getSource() == btnGuardar) {
			guardar();
		}
	}

	@Override
	public void setFoco() {
		cmbAlumno.requestFocus();
	}

	private AlumnoCurso getAlumnoCurso() {
		// Finds the enrolment of the selected student in this course; orElseThrow raises
		// NoSuchElementException when none exists, and a student must be selected because
		// getSelectedItem is dereferenced.
		return alumnoCursoRepository.findByIdCursoAndIdAlumno(curso.getId(), cmbAlumno.getSelectedItem().getId()).orElseThrow();
	}

	private void cargarPuntuaciones() {
		// Rows are cleared before the null check so no stale scores stay on screen when nothing is
		// selected.
		modelo.removeAll();
		if (cmbAlumno.getSelectedItem() == null) {
			return;
		}
		// Replaced on every reload, so guardar writes to the record of the student last loaded.
		meritoAlumno = meritoRepository.findMeritosAlumno(getAlumnoCurso()).orElse(null);
		for (final MeritoDet det : detalles) {
			// CONCURSO rows show only their texts and limits, while MERITO rows show the stored
			// score looked up by detail id: detail 7 with stored {7=2.5} shows 2.5, and a missing
			// id or a student without a record leaves the cell empty.
			modelo.addRow(new Object[] { det.getTipo() == TipoMerito.CONCURSO ? Misc.getBundle("MeritosAlumnos.concurso") : Misc.getBundle("MeritosAlumnos.merito"),
					det.getDescripcion(), det.getPuntuacionMinima(), det.getPuntuacionMaxima(),
					meritoAlumno == null || det.getTipo() != TipoMerito.MERITO ? null : meritoAlumno.getPuntuaciones().get(det.getId()) });
		}
	}

	/** Guarda las puntuaciones del alumno; devuelve si se han guardado */
	public boolean guardar() {
		// A value still in the cell editor is not in the model yet; stopping the edit commits it
		// so the loop below reads it.
		if (tblMeritos.isEditing()) {
			tblMeritos.getCellEditor().stopCellEditing();
		}
		// Only MERITO details get an entry, and the whole map replaces the stored one.
		final HashMap<Long, BigDecimal> puntuaciones = new HashMap<>();
		for (int i = 0; i < detalles.size(); i++) {
			final MeritoDet det = detalles.get(i);
			if (det.getTipo() == TipoMerito.MERITO) {
				// Sin puntuación, cero: el listado suma todas
				final BigDecimal valor = modelo.getValueAt(i, 4) == null ? BigDecimal.ZERO : (BigDecimal) modelo.getValueAt(i, 4);
				// Rejected when above a set maximum or below zero: with maximum 5.000 and entry 6
				// the warning shows "5", since stripTrailingZeros turns 5.000 into 5, the row is
				// selected and false returns with nothing saved; with no maximum only negatives
				// fail and the message gets an empty string.
				if (det.getPuntuacionMaxima() != null && valor.compareTo(det.getPuntuacionMaxima()) > 0 || valor.signum() < 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("MeritosAlumnos.msg.maxima", det.getDescripcion(),
							det.getPuntuacionMaxima() == null ? "" : det.getPuntuacionMaxima().stripTrailingZeros().toPlainString()),
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					tblMeritos.setSelectedRow(i);
					return false;
				}
				puntuaciones.put(det.getId(), valor);
			}
		}
		// First save for this student: the record is built around the enrolment found again from
		// the selected item.
		if (meritoAlumno == null) {
			meritoAlumno = MeritoAlumno.builder().alumnoCurso(getAlumnoCurso()).build();
		}
		meritoAlumno.setPuntuaciones(puntuaciones);
		// The saved copy becomes the current record; if the repository returns empty, the field
		// goes back to null and the next save builds a new record.
		meritoAlumno = meritoRepository.saveMeritosAlumno(meritoAlumno).orElse(null);
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("MeritosAlumnos.msg.guardado", String.valueOf(cmbAlumno.getSelectedItem())), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

	/**
	 * Runs after Spring has injected the repositories, which are still null while the constructor
	 * runs, so the combo is filled here and not in the constructor.
	 */
	@PostConstruct
	private void init() {
		for (final AlumnoCursoDto dto : alumnoCursoRepository.findAlumnos(curso.getId())) {
			cmbAlumno.addItem(dto);
			// Preselects the student of the enrolment passed in by matching its alumnoId; when
			// none was passed, the selection is whatever adding the items left.
			if (alumnoCurso != null && dto.getId().equals(alumnoCurso.getId().getAlumnoId())) {
				cmbAlumno.setSelectedItem(dto);
			}
		}
		// Added only after filling, so adding and preselecting items do not each trigger a reload;
		// one explicit load follows.
		cmbAlumno.addActionListener(this);
		cargarPuntuaciones();
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
