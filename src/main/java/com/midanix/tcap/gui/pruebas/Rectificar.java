/*
 * A dialog that rectifies a test exam. A SeleccionExamen drives the four combos and calls
 * cargarExamen whenever the exam changes. cargarExamen builds one flat table: each question row is
 * followed by its answer rows, in the order of the model with the lowest code, and filas keeps the
 * entity behind each row. rectificar copies the correct and annulled checkboxes back into those
 * entities. A background worker then saves every question and recalculates the exam before
 * reloading. A second, read-only table shows the correct answers of each model.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.ModeloExamen;
import com.midanix.tcap.db.entity.PreguntaEnExamen;
import com.midanix.tcap.db.entity.RespuestaEnExamen;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.Configuracion;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Rectifica un examen: cambia las respuestas correctas o anula preguntas y respuestas (en el orden del
 * modelo 1), muestra la plantilla de cada modelo y recalcula todas las notas
 */
@Component
@Scope("prototype")
public class Rectificar extends AbstractAplDialog {
	private static final long serialVersionUID = -4286318030447164112L;

	/**
	 * Column indexes. Columns 0 and 1 hold the number and the text, CORRECTA and ANULADA hold the
	 * checkboxes.
	 */
	private static final int CORRECTA = 2;
	private static final int ANULADA = 3;

	@Autowired
	private ExamenRepository examenRepository;

	@Autowired
	private PreguntaEnExamenRepository preguntaEnExamenRepository;

	private final SeleccionExamen seleccion;
	private final JTable tblPreguntas;
	private final JTable tblPlantilla;
	private final JButton btnRectificar;
	private final DefaultTableModel modelo;
	/** Pregunta o respuesta de cada fila de tblPreguntas */
	private final List<Object> filas = new ArrayList<>();
	/**
	 * Every question of the exam, keyed by id, with the first one kept on duplicate ids. The
	 * entities in filas are taken from these same objects, so edits made in rectificar travel with
	 * them when they are saved.
	 */
	private Map<Long, PreguntaEnExamen> preguntas;

	public Rectificar(final TCap padre) {
		super(padre, "jfd/Rectificar.jfd", "Rectificar");
		getLabel("lblCentro", "lblCentro.text");
		getLabel("lblAsignatura", "lblAsignatura.text");
		getLabel("lblCurso", "lblCurso.text");
		getLabel("lblExamen", "lblExamen.text");
		this.seleccion = new SeleccionExamen(getComboBox("cmbCentro", "cmbCentro.toolTipText"),
				getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText"), getComboBox("cmbCurso", "cmbCurso.toolTipText"),
				getComboBox("cmbExamen", "cmbExamen.toolTipText"), TipoPregunta.TEST, this::cargarExamen, EstadoExamen.NUEVO,
				EstadoExamen.CORREGIDO);
		getPanel("pnlPreguntas", "Rectificar.pnlPreguntas.title");
		getPanel("pnlPlantilla", "Rectificar.pnlPlantilla.title");
		this.modelo = new DefaultTableModel(new Object[] { "", Misc.getBundle("Rectificar.texto"), Misc.getBundle("Rectificar.correcta"),
				Misc.getBundle("Rectificar.anulada") }, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(final int c) {
				// Question rows leave the CORRECTA cell null. Only answer rows carry a value
				// there.
				return c < CORRECTA ? String.class : Boolean.class;
			}

			@Override
			public boolean isCellEditable(final int f, final int c) {
				// && binds tighter than ||: the annulled cell is editable on every row, and the
				// correct cell only on answer rows.
				return c == ANULADA || c == CORRECTA && Rectificar.this.filas.get(f) instanceof RespuestaEnExamen;
			}
		};
		this.tblPreguntas = (JTable) getFormCreator().getComponent("tblPreguntas");
		this.tblPreguntas.setModel(this.modelo);
		this.tblPreguntas.getColumnModel().getColumn(0).setPreferredWidth(30);
		this.tblPreguntas.getColumnModel().getColumn(1).setPreferredWidth(400);
		this.tblPlantilla = (JTable) getFormCreator().getComponent("tblPlantilla");
		this.btnRectificar = getButton("btnRectificar", null, "guardar22", AbstractKeyHandler.getText(14));
		setFocusTraversalPolicy(new java.awt.Component[] { this.seleccion.cmbCentro, this.seleccion.cmbAsignatura, this.seleccion.cmbCurso,
				this.seleccion.cmbExamen, this.tblPreguntas });
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == this.btnRectificar) {
			rectificar();
		}
	}

	@Override
	public void salir() {
		this.seleccion.guardar();
		dispose();
	}

	@Override
	public void setFoco() {
		this.seleccion.cmbCentro.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// Rectifying needs a loaded exam, which means at least one row.
		this.btnRectificar.setEnabled(!this.filas.isEmpty());
	}

	/** Preguntas con sus respuestas en el orden del modelo 1 y la plantilla de todos los modelos */
	private void cargarExamen() {
		this.modelo.setRowCount(0);
		this.filas.clear();
		final ExamenDto dto = this.seleccion.getExamen();
		final Examen examen = dto == null ? null : this.examenRepository.findById(dto.getId()).orElse(null);
		if (examen != null) {
			this.preguntas = this.preguntaEnExamenRepository.findByExamenId(examen.getId()).stream()
					.collect(Collectors.toMap(PreguntaEnExamen::getId, Function.identity(), (a, b) -> a));
			// The configuration of the model with the lowest code fixes the question and answer
			// order. An exam without models makes orElseThrow fail.
			final Configuracion cfg = examen.getModelos().stream().min(Comparator.comparing(ModeloExamen::getCodigo)).orElseThrow()
					.getConfiguracion();
			// getPreguntas() holds question ids in display order, and getRespuestas(i) holds the
			// answer ids of question i in that model's order.
			for (int i = 0; i < cfg.getPreguntas().length; i++) {
				final PreguntaEnExamen pe = this.preguntas.get(cfg.getPreguntas()[i]);
				final Map<Long, RespuestaEnExamen> respuestas = pe.getRespuestas().stream()
						.collect(Collectors.toMap(RespuestaEnExamen::getId, Function.identity()));
				this.filas.add(pe);
				// Questions are numbered from 1. A null invalida shows as not annulled.
				this.modelo.addRow(new Object[] { String.valueOf(i + 1), pe.getCuestion(), null, Boolean.TRUE.equals(pe.getInvalida()) });
				final Long[] orden = cfg.getRespuestas(i);
				for (int j = 0; j < orden.length; j++) {
					final RespuestaEnExamen re = respuestas.get(orden[j]);
					this.filas.add(re);
					// Answers are labelled with an indent and a letter from 'a'. For example, j =
					// 2 gives "   c".
					this.modelo.addRow(new Object[] { "   " + (char) ('a' + j), re.getTexto(), re.isCorrecta(), Boolean.TRUE.equals(re.getInvalida()) });
				}
			}
			cargarPlantilla(examen.getId());
		} else {
			this.tblPlantilla.setModel(new DefaultTableModel());
		}
		ajustarControles();
	}

	/** Respuestas correctas de cada modelo (findTablaResultados: la columna m es el modelo m) */
	private void cargarPlantilla(final Long idExamen) {
		// One row per question. Column 0 is overwritten with the question number, and columns 1
		// onwards are one per model.
		final String[][] tabla = this.examenRepository.findTablaResultados(idExamen);
		// An empty result still keeps one column, for the question header.
		final int modelos = tabla.length == 0 ? 1 : tabla[0].length;
		final Object[] cabecera = new Object[modelos];
		cabecera[0] = Misc.getBundle("Rectificar.pregunta");
		for (int m = 1; m < modelos; m++) {
			cabecera[m] = Misc.getBundle("Rectificar.modelo", String.valueOf(m));
		}
		final Object[][] datos = new Object[tabla.length][];
		for (int p = 0; p < tabla.length; p++) {
			// Each row is cloned so that writing the number into column 0 leaves the repository's
			// array untouched.
			datos[p] = tabla[p].clone();
			datos[p][0] = String.valueOf(p + 1);
		}
		this.tblPlantilla.setModel(new DefaultTableModel(datos, cabecera) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(final int f, final int c) {
				return false;
			}
		});
	}

	/**
	 * Guarda las correctas y las anuladas (anular una pregunta anula sus respuestas) y recalcula las notas
	 */
	private void rectificar() {
		// Commits a checkbox still being edited, so its value is in the model before it is read.
		if (this.tblPreguntas.isEditing()) {
			this.tblPreguntas.getCellEditor().stopCellEditing();
		}
		// Holds the last question row seen. cargarExamen always puts a question before its
		// answers, so it is set before the first answer row.
		PreguntaEnExamen pregunta = null;
		for (int f = 0; f < this.filas.size(); f++) {
			final boolean anulada = Boolean.TRUE.equals(this.modelo.getValueAt(f, ANULADA));
			if (this.filas.get(f) instanceof PreguntaEnExamen) {
				pregunta = (PreguntaEnExamen) this.filas.get(f);
				pregunta.setInvalida(anulada);
			} else {
				final RespuestaEnExamen re = (RespuestaEnExamen) this.filas.get(f);
				re.setCorrecta(Boolean.TRUE.equals(this.modelo.getValueAt(f, CORRECTA)));
				// Annulling a question annuls every one of its answers, whatever their own
				// checkbox says.
				re.setInvalida(anulada || pregunta.getInvalida());
			}
		}
		final Long idExamen = this.seleccion.getExamen().getId();
		// The values are deduplicated and copied, so the worker works on a fixed list and not on
		// the map while it may be reloaded.
		final List<PreguntaEnExamen> lista = new ArrayList<>(new LinkedHashSet<>(this.preguntas.values()));
		cargandoDatos(Misc.getBundle("Rectificar.rectificando"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".rectificar") {
			@Override
			protected Boolean construct() throws Exception {
				// All questions are saved first, and only then is the exam reloaded and
				// recalculated, so the recalculation sees the new correct and annulled flags.
				lista.forEach(preguntaEnExamenRepository::update);
				examenRepository.rectificar(null, examenRepository.findById(idExamen).orElseThrow());
				return true;
			}

			@Override
			protected void finished(final Boolean ok) {
				// The table is reloaded in any case. The confirmation is shown only when construct
				// returned a value.
				cargarExamen();
				if (ok != null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Rectificar.msg.rectificado"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}.queue(getContentPane());
	}

	@PostConstruct
	private void init() {
		// Runs after injection, because loading the combos needs the repositories.
		this.seleccion.cargar();
		ajustarControles();
	}
}
