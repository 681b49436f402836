/*
 * Dialog that grades a folder of scanned answer sheets for one test exam and lists the sheets that
 * failed. SeleccionExamen chains the centre, subject, course and exam combos and calls
 * cargarFormula when an exam is chosen. cargarFormula loads the exam's stored Formula into the
 * criterion, invalidation, penalty and maximum-grade fields. The Correct button (corregir) checks
 * the folder and those fields, writes them back into the formula, and asks whether to delete
 * earlier grades. It then runs examenRepository.corregirTest in an AbstractAplSwingWorker and
 * fills the failure list from the result. Folder, sheet type, template, renaming and dimensions
 * are restored from CorregirPruebaBean in the constructor and saved in salir.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoInvalidado;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.CorregirPruebaBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.DatosProceso;
import com.midanix.tcap.gui.tools.FalloCorreccion;

import java.awt.event.ActionEvent;
import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Corrige una carpeta de hojas escaneadas de un examen tipo test con su fórmula y muestra las hojas que no se
 * han podido corregir
 */
@Component
@Scope("prototype")
public class CorregirPrueba extends AbstractAplDialog {
	private static final long serialVersionUID = 2330658165409418874L;

	@Autowired
	private ExamenRepository examenRepository;

	/**
	 * Shared combo chain. Its guardar and cargar calls persist and restore the selection.
	 */
	private final SeleccionExamen seleccion;
	private final AplTextField texDirectorio;
	private final JButton btnExaminar;
	private final AplComboBox<TCapMisc.TipoHoja> cmbTipoHoja;
	private final AplComboBox<TCapMisc.TipoPlantilla> cmbPlantilla;
	/**
	 * Index 0 holds questions, 1 answers, 2 columns and 3 questions per column. The constructor,
	 * salir and corregir all rely on this order.
	 */
	private final AplTextField[] texDimension = new AplTextField[4];
	private final JCheckBox chkRenombrar;
	private final AplComboBox<TipoCriterio> cmbCriterio;
	private final AplComboBox<TipoInvalidado> cmbInvalidado;
	private final AplTextField texPenalizacionFallos;
	private final AplTextField texPenalizacionBlancos;
	private final AplTextField texNotaMaxima;
	private final JList<String> lisFallos;
	private final JButton btnCorregir;
	/**
	 * Stays null until an exam with a stored formula is chosen. btnCorregir is enabled only when
	 * it is non-null, and corregir relies on that because it uses it without a check.
	 */
	private Formula formula;

	public CorregirPrueba(final TCap padre) {
		super(padre, "jfd/CorregirPrueba.jfd", "CorregirPrueba");
		getLabel("lblCentro", "lblCentro.text");
		getLabel("lblAsignatura", "lblAsignatura.text");
		getLabel("lblCurso", "lblCurso.text");
		getLabel("lblExamen", "lblExamen.text");
		// Only TEST exams in the NUEVO or CORREGIDO states are offered, and cargarFormula is
		// passed as the exam-change callback.
		this.seleccion = new SeleccionExamen(getComboBox("cmbCentro", "cmbCentro.toolTipText"),
				getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText"), getComboBox("cmbCurso", "cmbCurso.toolTipText"),
				getComboBox("cmbExamen", "cmbExamen.toolTipText"), TipoPregunta.TEST, this::cargarFormula, EstadoExamen.NUEVO,
				EstadoExamen.CORREGIDO);
		getLabel("lblDirectorio", "CorregirPrueba.lblDirectorio.text");
		this.texDirectorio = getTextField("texDirectorio", "CorregirPrueba.lblDirectorio.text");
		this.btnExaminar = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
		getLabel("lblTipoHoja", "GenerarHojaRespuestas.lblTipoHoja.text");
		this.cmbTipoHoja = getComboBox("cmbTipoHoja", TCapMisc.TipoHoja.values(), "GenerarHojaRespuestas.lblTipoHoja.text");
		getLabel("lblPlantilla", "GenerarHojaRespuestas.lblPlantilla.text");
		// The HI template is left out of the choices.
		this.cmbPlantilla = getComboBox("cmbPlantilla", Arrays.stream(TCapMisc.TipoPlantilla.values())
				.filter(t -> t != TCapMisc.TipoPlantilla.HI).toArray(TCapMisc.TipoPlantilla[]::new), "GenerarHojaRespuestas.lblPlantilla.text");
		// Changing the template toggles the four dimension fields through ajustarControles.
		this.cmbPlantilla.addItemListener(e -> ajustarControles());
		// Each name builds both the component name and the label key, e.g. "texPreguntas" and
		// "GenerarHojaRespuestas.lblPreguntas.text". That is why the order matches texDimension.
		final String[] dimension = { "Preguntas", "Respuestas", "Columnas", "PreguntasColumna" };
		for (int i = 0; i < 4; i++) {
			getLabel("lbl" + dimension[i], "GenerarHojaRespuestas.lbl" + dimension[i] + ".text");
			this.texDimension[i] = getTextField("tex" + dimension[i]);
		}
		this.chkRenombrar = getCheckBox("chkRenombrar", "CorregirPrueba.chkRenombrar.text");
		getPanel("pnlFormula", "CorregirPrueba.pnlFormula.title");
		getLabel("lblCriterio", "CorregirPrueba.lblCriterio.text");
		this.cmbCriterio = getComboBox("cmbCriterio", TipoCriterio.values(), "CorregirPrueba.lblCriterio.text");
		getLabel("lblInvalidado", "CorregirPrueba.lblInvalidado.text");
		this.cmbInvalidado = getComboBox("cmbInvalidado", TipoInvalidado.values(), "CorregirPrueba.lblInvalidado.text");
		getLabel("lblPenalizacionFallos", "CorregirPrueba.lblPenalizacionFallos.text");
		this.texPenalizacionFallos = getTextField("texPenalizacionFallos");
		getLabel("lblPenalizacionBlancos", "CorregirPrueba.lblPenalizacionBlancos.text");
		this.texPenalizacionBlancos = getTextField("texPenalizacionBlancos");
		getLabel("lblNotaMaxima", "CorregirPrueba.lblNotaMaxima.text");
		this.texNotaMaxima = getTextField("texNotaMaxima");
		getLabel("lblFallos", "ResultadosCorregir.errores");
		this.lisFallos = getList("lisFallos", ListSelectionModel.SINGLE_SELECTION, null);
		this.lisFallos.setModel(new DefaultListModel<>());
		this.btnCorregir = getButton("btnCorregir", null, "corregir18", AbstractKeyHandler.getText(14));
		// Keyboard focus order. The failure list and the buttons are not in it.
		setFocusTraversalPolicy(new java.awt.Component[] { this.seleccion.cmbCentro, this.seleccion.cmbAsignatura, this.seleccion.cmbCurso,
				this.seleccion.cmbExamen, this.texDirectorio, this.cmbTipoHoja, this.cmbPlantilla, this.chkRenombrar, this.cmbCriterio,
				this.cmbInvalidado, this.texPenalizacionFallos, this.texPenalizacionBlancos, this.texNotaMaxima });
		// Restores the values saved by salir.
		final CorregirPruebaBean bean = (CorregirPruebaBean) getBean(CorregirPruebaBean.class);
		this.texDirectorio.setText(bean.getDirectorioEscaneos());
		this.cmbTipoHoja.setSelectedItem(bean.getTipoHoja());
		this.cmbPlantilla.setSelectedItem(bean.getTipoPlantilla());
		this.chkRenombrar.setSelected(bean.isRenombrar());
		final int[] valores = { bean.getPreguntas(), bean.getRespuestas(), bean.getColumnas(), bean.getPreguntasColumna() };
		for (int i = 0; i < 4; i++) {
			this.texDimension[i].setNumber(valores[i]);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == this.btnExaminar) {
			// The chooser opens at the folder currently typed and accepts only directories.
			final JFileChooser dialogo = new JFileChooser(this.texDirectorio.getText());
			TCapMisc.setApproveButton(dialogo);
			dialogo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
				this.texDirectorio.setText(dialogo.getSelectedFile().getPath());
			}
		} else if (e.getSource() == this.btnCorregir) {
			corregir();
		}
	}

	@Override
	public void salir() {
		// Saves the exam selection and these settings before the dialog is disposed. The formula
		// fields are not saved here.
		this.seleccion.guardar();
		final CorregirPruebaBean bean = new CorregirPruebaBean();
		bean.setDirectorioEscaneos(this.texDirectorio.getText());
		bean.setTipoHoja(this.cmbTipoHoja.getSelectedItem());
		bean.setTipoPlantilla(this.cmbPlantilla.getSelectedItem());
		bean.setRenombrar(this.chkRenombrar.isSelected());
		bean.setPreguntas(this.texDimension[0].getNumber(true));
		bean.setRespuestas(this.texDimension[1].getNumber(true));
		bean.setColumnas(this.texDimension[2].getNumber(true));
		bean.setPreguntasColumna(this.texDimension[3].getNumber(true));
		Misc.saveBean(this.ficheroBean, bean);
		dispose();
	}

	@Override
	public void setFoco() {
		this.seleccion.cmbCentro.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		for (AplTextField t : this.texDimension) {
			// The four dimensions are editable only with the DINAMICA template. corregir sends 0
			// for the fixed templates.
			t.setEnabled(this.cmbPlantilla.getSelectedItem() == TCapMisc.TipoPlantilla.DINAMICA);
		}
		this.btnCorregir.setEnabled(this.formula != null);
	}

	/** Fórmula guardada del examen */
	private void cargarFormula() {
		final ExamenDto examen = this.seleccion.getExamen();
		// No exam gives a null formula. When a formula is found its values overwrite the fields;
		// when none is found the fields keep their previous contents.
		this.formula = examen == null ? null : this.examenRepository.findFormula(examen.getId());
		if (this.formula != null) {
			this.cmbCriterio.setSelectedItem(this.formula.getCriterio());
			this.cmbInvalidado.setSelectedItem(this.formula.getInvalidado());
			this.texPenalizacionFallos.setText(texto(this.formula.getPenalizacionFallos()));
			this.texPenalizacionBlancos.setText(texto(this.formula.getPenalizacionBlancos()));
			this.texNotaMaxima.setText(texto(this.formula.getNotaMaxima()));
		}
		// Re-evaluates btnCorregir against the new formula.
		ajustarControles();
	}

	private static String texto(final BigDecimal valor) {
		// Formats without trailing zeros, e.g. 2.500 becomes "2.5". toPlainString matters because
		// 10.00 stripped is 1E+1, and toString would show it in that form, while toPlainString
		// gives "10".
		return valor == null ? null : valor.stripTrailingZeros().toPlainString();
	}

	private static BigDecimal numero(final AplTextField campo) {
		// Accepts a comma as the decimal mark, e.g. " 0,25 " gives 0.25. An empty field gives
		// null, and text that is not a number throws NumberFormatException, which corregir
		// catches.
		return campo.isEmpty() ? null : new BigDecimal(campo.getText().trim().replace(',', '.'));
	}

	/**
	 * Comprueba la carpeta y la fórmula; con el examen ya corregido pregunta si se borran las notas anteriores
	 */
	private void corregir() {
		final File directorio = new File(this.texDirectorio.getText());
		// A missing path or a plain file stops here with a warning and focus goes back to the
		// folder field.
		if (!directorio.isDirectory()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.directorioIncorrecto"), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			this.texDirectorio.requestFocus();
			return;
		}
		// The setters run in order, so if a later field fails to parse, the earlier ones have
		// already changed the formula object before the warning.
		try {
			this.formula.setCriterio(this.cmbCriterio.getSelectedItem());
			this.formula.setInvalidado(this.cmbInvalidado.getSelectedItem());
			this.formula.setPenalizacionFallos(numero(this.texPenalizacionFallos));
			this.formula.setPenalizacionBlancos(numero(this.texPenalizacionBlancos));
			this.formula.setNotaMaxima(numero(this.texNotaMaxima));
		} catch (final NumberFormatException e) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CorregirPrueba.msg.formula"), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		final ExamenDto examen = this.seleccion.getExamen();
		boolean borrarNotas = false;
		// Only an already corrected exam asks. YES deletes the earlier grades, NO keeps them, and
		// Cancel or closing the dialog aborts.
		if (examen.getEstado() == EstadoExamen.CORREGIDO) {
			final int opcion = JOptionPane.showConfirmDialog(getContentPane(), Misc.getBundle("CorregirPrueba.msg.borrarNotas"),
					getTitulo(), JOptionPane.YES_NO_CANCEL_OPTION);
			if (opcion != JOptionPane.YES_OPTION && opcion != JOptionPane.NO_OPTION) {
				return;
			}
			borrarNotas = opcion == JOptionPane.YES_OPTION;
		}
		// Copies the flag into an effectively final variable so the anonymous worker can read it.
		final boolean borrar = borrarNotas;
		// Maps the sheet type to TipoIdentificacion by constant name, so both enums must share the
		// names. valueOf throws otherwise.
		final TipoIdentificacion tipo = TipoIdentificacion.valueOf(this.cmbTipoHoja.getSelectedItem().name());
		final TCapMisc.TipoPlantilla plantilla = this.cmbPlantilla.getSelectedItem();
		final boolean dinamica = plantilla == TCapMisc.TipoPlantilla.DINAMICA;
		final Integer[] dim = new Integer[4];
		for (int i = 0; i < 4; i++) {
			// Fixed templates send 0 for every dimension and ignore whatever is typed.
			dim[i] = dinamica ? this.texDimension[i].getNumber(true) : 0;
		}
		((DefaultListModel<String>) this.lisFallos.getModel()).clear();
		cargandoDatos(Misc.getBundle("CorregirPrueba.corrigiendo"));
		// construct makes the grading call and finished receives its DatosProceso, and queue
		// starts the worker on this content pane.
		new AbstractAplSwingWorker<DatosProceso, Void>(CLASE + ".corregir") {
			@Override
			protected DatosProceso construct() throws Exception {
				// Passes the formula as edited above, together with the rename flag and the
				// delete-grades choice.
				return examenRepository.corregirTest(null, seleccion.getCurso(), examen, directorio.getPath(), tipo, plantilla, dim[0], dim[1],
						dim[2], dim[3], formula, chkRenombrar.isSelected(), borrar);
			}

			@Override
			protected void finished(final DatosProceso datos) {
				// Refreshes the buttons whatever the outcome.
				ajustarControles();
				// A null result adds nothing to the list and shows no summary.
				if (datos != null) {
					final List<FalloCorreccion> fallos = datos.getResultados();
					for (FalloCorreccion f : fallos) {
						// Prefixes the sheet's file name unless the message already contains it.
						// For example, "/scans/a.jpg" with "unreadable" gives "a.jpg: unreadable".
						// With no file, hoja is "", which every message contains, so the message
						// appears alone.
						final String hoja = f.getFichero() == null ? "" : new File(f.getFichero()).getName();
						((DefaultListModel<String>) lisFallos.getModel()).addElement(f.getMensaje().contains(hoja) ? f.getMensaje()
								: hoja + ": " + f.getMensaje());
					}
					// The summary gives the number of failed sheets.
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CorregirPrueba.msg.corregido", String.valueOf(fallos.size())),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					// Reloads the exam list so that a state changed by the grading shows up.
					seleccion.recargarExamenes();
				}
			}
		}.queue(getContentPane());
	}

	@PostConstruct
	private void init() {
		// Runs after injection because loading the selection may call cargarFormula, which needs
		// examenRepository, and the constructor runs before that field is set.
		this.seleccion.cargar();
		ajustarControles();
	}
}
