/*
 * Builds a TEST or DESARROLLO test for the current course. Chosen questions are kept in
 * hPreguntas, which the random, manual and copy buttons add to. Every button action ends by
 * refreshing a label that compares how many questions are chosen with the total that the range
 * table asks for. Generating first checks the course and description. For DESARROLLO it saves only
 * the test and its formula; for TEST it sorts the chosen questions, checks them against the
 * ranges, saves the test with its models and writes the files. On close the form's settings go
 * into a bean, and the constructor reads that bean to prefill the form.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.ExamenDesarrolloRepository;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoInvalidado;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.GenerarPruebaBean;
import com.midanix.tcap.gui.beans.GenerarPruebaMatrizBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.tools.DatosGenerarPrueba;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Genera una prueba del curso: elige sus preguntas (al azar por rangos de temas o de dificultad, a mano o copiadas de
 * otra prueba), la guarda con sus modelos y escribe cada modelo en PDF; o la crea desde una matriz de respuestas.
 */
@Component
@Scope("prototype")
public class GenerarPrueba extends AbstractPruebas {

	private static final long serialVersionUID = -5393716406467934565L;

	// Columnas de la tabla de rangos (desde y hasta, capítulo o dificultad, empiezan en 1)
	private static final int DESDE = 0, HASTA = 1, CANTIDAD = 2, BARAJAR_PREGUNTAS = 3, BARAJAR_RESPUESTAS = 4;

	/**
	 * Used only to save DESDE_NUEVO tests in generar; Spring injects it after construction, so the
	 * constructor cannot use it.
	 */
	@Autowired
	private ExamenDesarrolloRepository examenDesarrolloRepository;

	private final AplComboBox<TipoPregunta> cmbTipo;
	private final AplTextField texDescripcion;
	private final AplDateField datFecha;
	private final AplCheckboxList<TemaItem> lisTemas;
	private final JRadioButton radTemas;
	private final JRadioButton radDificultad;
	private final AplTable tblRangos;
	private final AplTableModel modeloRangos;
	private final AplTextField texRespuestas;
	private final AplComboBox<Integer> cmbModelos;
	private final JCheckBox chkBarajarTemas;
	private final JCheckBox chkOmitir;
	private final AplDateField datOmitir;
	private final AplTextField texPenalizacionFallos;
	private final AplTextField texPenalizacionBlancos;
	private final AplComboBox<ExamenDto> cmbCopiar;
	private final AplTextField texFichero;
	private final JCheckBox chkCsv;
	private final AplLabel lblSeleccionadas;
	private final JButton btnAnadirRango, btnQuitarRango, btnAleatoria, btnManual, btnOrdenar, btnCopiar, btnLimpiar, btnGenerar,
			btnMatriz, btnExaminar;
	/**
	 * Chosen questions keyed by id. A repeated id replaces its entry instead of adding a
	 * duplicate, and insertion order is kept. The same map instance is handed to the
	 * DatosGenerarPrueba dialog. It is emptied on course change, by Limpiar and after generating.
	 */
	private final Map<Long, PreguntaFindValue> hPreguntas = new LinkedHashMap<>();

	/** Tema del curso en la lista: "capítulo - título" */
	record TemaItem(Tema tema) {
		@Override
		public String toString() {
			return tema.getCapitulo() + " - " + tema.getTitulo();
		}
	}

	public GenerarPrueba(final Window padre) {
		super(padre, "GenerarPrueba");
		// Settings bean whose fields prefill the controls below; salir writes the same fields from
		// the controls.
		final GenerarPruebaBean bean = (GenerarPruebaBean) getBean(GenerarPruebaBean.class);
		getLabel("lblTipo", "lblTipo.text");
		cmbTipo = getComboBox("cmbTipo", new TipoPregunta[] { TipoPregunta.TEST, TipoPregunta.DESARROLLO }, "cmbTipoPregunta.toolTipText");
		getLabel("lblDescripcion", "lblDescripcion.text");
		texDescripcion = getTextField("texDescripcion", "GenerarPrueba.texDescripcion.toolTipText");
		getLabel("lblFecha", "lblFecha.text");
		datFecha = (AplDateField) getFormCreator().getComponent("datFecha");
		datFecha.setValue(new Date());
		getLabel("lblTemas", "lblTemas.text");
		lisTemas = getCheckboxList("lisTemas", ListSelectionModel.SINGLE_SELECTION, "GenerarPrueba.lisTemas.toolTipText");
		radTemas = getRadioButton("radTemas", null, "GenerarPrueba.radTemas.text");
		radDificultad = getRadioButton("radDificultad", null, "GenerarPrueba.radDificultad.text");
		(bean.isConfiguracionTemas() ? radTemas : radDificultad).setSelected(true);
		tblRangos = getTable("tblRangos");
		modeloRangos = new AplTableModel(new ColumnConfig[] { new ColumnConfig(texto("desde"), Integer.class, true),
				new ColumnConfig(texto("hasta"), Integer.class, true), new ColumnConfig(texto("cantidad"), Integer.class, true),
				new ColumnConfig(Misc.getBundle("chkBarajarPreguntas.text"), Boolean.class, true),
				new ColumnConfig(Misc.getBundle("chkBarajarRespuestas.text"), Boolean.class, true) });
		MiscComponent.initTable(modeloRangos, tblRangos, new TCapTableCellRenderer(), new int[] { 15, 15, 20, 25, 25 }, new int[] {});
		// With no stored ranges, one default row is added: minimum 0, maximum 9, 10 questions,
		// displayed as 1 to 10.
		if (bean.getConfiguracion().isEmpty()) {
			bean.getConfiguracion().add(rango(0, 9, 10));
		}
		// Stored ranges are 0-based and shown +1; getRangos subtracts 1 again, so a stored 0..9
		// appears as 1..10 and round-trips to 0..9.
		bean.getConfiguracion().forEach(r -> modeloRangos.addRow(new Object[] { r.getMinimo() + 1, r.getMaximo() + 1, r.getCantidad(),
				r.isBarajarPreguntas(), r.isBarajarRespuestas() }));
		btnAnadirRango = getButton("btnAnadirRango", null, "crear18");
		btnQuitarRango = getButton("btnQuitarRango", null, "borrar22");
		getLabel("lblRespuestas", "GenerarPrueba.lblRespuestas.text");
		texRespuestas = getTextField("texRespuestas", "GenerarPrueba.texRespuestas.toolTipText");
		// A stored 0 means nothing was saved, so the field falls back to 4 answers per question.
		texRespuestas.setText(String.valueOf(bean.getRespuestas() == 0 ? 4 : bean.getRespuestas()));
		getLabel("lblModelos", "GenerarPrueba.lblModelos.text");
		cmbModelos = getComboBox("cmbModelos", IntStream.rangeClosed(1, 9).boxed().toArray(Integer[]::new), "GenerarPrueba.cmbModelos.toolTipText");
		// Math.max raises a stored 0 to 1, the lowest option the combo holds (1 to 9).
		cmbModelos.setSelectedItem(Math.max(1, bean.getModelos()));
		chkBarajarTemas = getCheckBox("chkBarajarTemas", "GenerarPrueba.chkBarajarTemas.text");
		chkBarajarTemas.setSelected(bean.isBarajarTemas());
		chkOmitir = getCheckBox("chkOmitir", "GenerarPrueba.chkOmitir.text");
		chkOmitir.setSelected(bean.isOmitir());
		datOmitir = (AplDateField) getFormCreator().getComponent("datOmitir");
		datOmitir.setValue(bean.getFechaOmitir());
		getLabel("lblPenalizacionFallos", "GenerarPrueba.lblPenalizacionFallos.text");
		texPenalizacionFallos = getTextField("texPenalizacionFallos");
		texPenalizacionFallos.setText(Objects.toString(bean.getPenalizacionFallos(), "0"));
		getLabel("lblPenalizacionBlancos", "GenerarPrueba.lblPenalizacionBlancos.text");
		texPenalizacionBlancos = getTextField("texPenalizacionBlancos");
		texPenalizacionBlancos.setText(Objects.toString(bean.getPenalizacionBlancos(), "0"));
		getLabel("lblCopiar", "GenerarPrueba.lblCopiar.text");
		cmbCopiar = getComboBox("cmbCopiar", "GenerarPrueba.cmbCopiar.toolTipText");
		getLabel("lblFichero", "lblFichero.text");
		texFichero = getTextField("texFichero", "GenerarPrueba.texFichero.toolTipText");
		texFichero.setText(Paths.get(Misc.getDefaultUserFolder(), texto("fichero")).toString());
		chkCsv = getCheckBox("chkCsv", "GenerarPrueba.chkCsv.text");
		lblSeleccionadas = getLabel("lblSeleccionadas");
		btnAleatoria = boton("btnAleatoria", null);
		btnManual = boton("btnManual", null);
		btnOrdenar = boton("btnOrdenar", null);
		btnCopiar = getButton("btnCopiar", null, "copiar18");
		btnLimpiar = boton("btnLimpiar", null);
		btnGenerar = getButton("btnGenerar", null, "prueba22");
		btnMatriz = boton("btnMatriz", null);
		btnExaminar = getButton("btnExaminar", null, "examinar18");
		// Shows the initial count: 0 chosen against the sum of the prefilled ranges' quantities.
		seleccionadas();
	}

	/** Penalización escrita (con coma o punto decimal); vacía, cero */
	private static BigDecimal penalizacion(final AplTextField campo) {
		// Blank or null text gives zero; a comma is turned into a point, so "0,25" becomes 0.25.
		// Text that is not a number makes BigDecimal throw NumberFormatException.
		return campo.getText() == null || campo.getText().isBlank() ? BigDecimal.ZERO : new BigDecimal(campo.getText().trim().replace(',', '.'));
	}

	/**
	 * Both shuffle flags start true here; getRangos then overwrites them from the table's checkbox
	 * columns.
	 */
	private static Rango rango(final int minimo, final int maximo, final int cantidad) {
		final Rango rango = new Rango();
		rango.setMinimo(minimo);
		rango.setMaximo(maximo);
		rango.setCantidad(cantidad);
		rango.setBarajarPreguntas(true);
		rango.setBarajarRespuestas(true);
		return rango;
	}

	@Override
	public void setFoco() {
		texDescripcion.requestFocus();
	}

	/** Temas del curso (todos marcados) y pruebas de test de la asignatura de las que copiar */
	@Override
	protected void cursoCambiado() {
		final List<TemaItem> temas = new ArrayList<>();
		if (getCurso() != null) {
			// The course is reloaded by id to get its ordered topics; if it is not found, the list
			// stays empty.
			cursoRepository.findById(getCurso().getId()).map(Curso::getTemasOrdenados).orElse(List.of()).forEach(t -> temas.add(new TemaItem(t)));
		}
		lisTemas.setCheckboxModel(temas);
		// All topics start checked, so selections cover the whole course until topics are
		// unchecked.
		lisTemas.selectAll();
		// Copy sources are the subject's TEST tests only; with no subject the combo is loaded
		// empty.
		cargar(cmbCopiar, getAsignatura() == null ? List.of()
				: examenRepository.findExamenes(getAsignatura().getId(), null, TipoPregunta.TEST), null, ExamenDto::getId);
		// Questions chosen under the previous course are dropped before the label is refreshed.
		hPreguntas.clear();
		seleccionadas();
	}

	private TipoPregunta getTipo() {
		return cmbTipo.getSelectedItem();
	}

	private List<Tema> getTemas() {
		// Only checked topics are returned; callers wrap them in a HashSet for the repository.
		return lisTemas.getSelectedCheckboxsList().stream().map(TemaItem::tema).toList();
	}

	/** Rangos de la tabla, en base 0 */
	private List<Rango> getRangos() {
		// Commits a cell still being edited, so a number just typed is in the model before the
		// rows are read.
		tblRangos.editingStopped(null);
		final List<Rango> rangos = new ArrayList<>();
		for (int i = 0; i < modeloRangos.getRowCount(); i++) {
			// Row values are converted back to 0-based: a row shown as 1 to 10 becomes a range
			// 0..9. Empty cells read as 0, so an empty DESDE becomes -1.
			final Rango rango = rango(valor(i, DESDE) - 1, valor(i, HASTA) - 1, valor(i, CANTIDAD));
			rango.setBarajarPreguntas(Boolean.TRUE.equals(modeloRangos.getValueAt(i, BARAJAR_PREGUNTAS)));
			rango.setBarajarRespuestas(Boolean.TRUE.equals(modeloRangos.getValueAt(i, BARAJAR_RESPUESTAS)));
			rangos.add(rango);
		}
		return rangos;
	}

	private int valor(final int fila, final int columna) {
		final Object valor = modeloRangos.getValueAt(fila, columna);
		// Empty cells count as 0; any other value is read as a Number, matching the Integer column
		// class.
		return valor == null ? 0 : ((Number) valor).intValue();
	}

	/** Se omiten las preguntas usadas después de esta fecha; sin omitir, ninguna (null las omitiría todas las usadas) */
	private Date getFechaOmitir() {
		return chkOmitir.isSelected() ? datOmitir.getValue() : new Date(Long.MAX_VALUE);
	}

	private int getTotal() {
		// Sum of the quantity column, e.g. rows of 10 and 5 give 15. Because it goes through
		// getRangos, it also commits any open cell edit.
		return getRangos().stream().mapToInt(Rango::getCantidad).sum();
	}

	private void seleccionadas() {
		// The label gets two arguments: the chosen count and the requested total, e.g. "12" and
		// "15".
		lblSeleccionadas.setText(texto("lblSeleccionadas.text", String.valueOf(hPreguntas.size()), String.valueOf(getTotal())));
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		final Object boton = e.getSource();
		try {
			if (boton == btnAnadirRango) {
				// A new row shows 1 to 10 with 0 questions, so it adds nothing to the total until
				// a quantity is typed.
				modeloRangos.addRow(new Object[] { 1, 10, 0, true, true });
			} else if (boton == btnQuitarRango && tblRangos.getSelectedRow() != -1) {
				// Removes the row at the selected view index; the condition above skips this when
				// nothing is selected.
				modeloRangos.removeRow(tblRangos.getSelectedRow());
			} else if (boton == btnAleatoria) {
				// The repository receives the questions already chosen. Its results are merged by
				// id, so repeated clicks add to the set rather than replacing it.
				examenRepository.seleccionAleatoria(getAsignatura().getId(), getTipo(), new ArrayList<>(hPreguntas.values()), new HashSet<>(getTemas()),
						getRangos(), texRespuestas.getNumber(true), getFechaOmitir(), radDificultad.isSelected())
						.forEach(p -> hPreguntas.put(p.getId(), p));
			} else if (boton == btnManual) {
				// The repository returns candidate questions, and the dialog receives them
				// together with the live map, the requested total, the answer count, the topics
				// and the type.
				final List<PreguntaFindValue> lista = examenRepository.seleccionManual(getAsignatura().getId(), getTipo(), new HashSet<>(getTemas()),
						getRangos(), texRespuestas.getNumber(true), getFechaOmitir(), radDificultad.isSelected());
				TCap.getBean("datosGenerarPrueba", DatosGenerarPrueba.class, TCap.getInstance(), lista, hPreguntas, getTotal(),
						texRespuestas.getNumber(true), getTemas(), getTipo()).setVisible(true);
			} else if (boton == btnOrdenar && !hPreguntas.isEmpty()) {
				// Opens the dialog on the chosen questions only; with none chosen the click does
				// nothing.
				TCap.getBean("datosGenerarPrueba", DatosGenerarPrueba.class, TCap.getInstance(), hPreguntas, getTemas(), getTipo()).setVisible(true);
			} else if (boton == btnCopiar && cmbCopiar.getSelectedItem() != null) {
				// Copied questions are merged into the current set by id; nothing happens without
				// a selected source test.
				hPreguntas.putAll(examenRepository.findCopiarPreguntas(getAsignatura().getId(), cmbCopiar.getSelectedItem().getId(),
						getTipo(), false));
			} else if (boton == btnLimpiar) {
				hPreguntas.clear();
			} else if (boton == btnGenerar) {
				generar();
			} else if (boton == btnMatriz) {
				matriz();
			} else if (boton == btnExaminar) {
				final JFileChooser dialogo = new JFileChooser();
				setSelectedFile(dialogo, texFichero.getText());
				if (dialogo.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
					texFichero.setText(dialogo.getSelectedFile().getPath());
				}
			}
		} catch (final Exception ex) {
			// Any exception from the branches above is shown as a warning. The form stays open and
			// the label is still refreshed below.
			informar(ex.getLocalizedMessage(), JOptionPane.WARNING_MESSAGE);
		}
		seleccionadas();
	}

	/**
	 * Fórmula de la prueba con sus penalizaciones. Con alguna penalización el criterio es el específico (el que las
	 * aplica); sin ninguna, el estándar.
	 */
	Formula getFormula(final int preguntas) {
		final BigDecimal fallos = penalizacion(texPenalizacionFallos);
		final BigDecimal blancos = penalizacion(texPenalizacionBlancos);
		return Formula.builder().criterio(fallos.signum() + blancos.signum() == 0 ? TipoCriterio.ESTANDAR : TipoCriterio.ESPECIFICO)
				.invalidado(TipoInvalidado.ELIMINA).notaMaxima(BigDecimal.TEN).totalPreguntas(preguntas).penalizacionFallos(fallos)
				.penalizacionBlancos(blancos).build();
	}

	private boolean comprobarDatos() {
		// The course is checked first, so when both are missing the message names the course.
		if (getCurso() == null || texDescripcion.getText() == null || texDescripcion.getText().isBlank()) {
			informar(Misc.getBundle("msg.requerido", getCurso() == null ? Misc.getBundle("lblCurso.text") : Misc.getBundle("lblDescripcion.text")),
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	/** Guarda la prueba con sus modelos y escribe cada modelo en PDF (y en CSV si se pide) */
	private void generar() throws Exception {
		if (!comprobarDatos()) {
			return;
		}
		// Read before branching but used only by the TEST branch.
		final List<Rango> rangos = getRangos();
		// An empty date field means today.
		final Date fecha = datFecha.getValue() == null ? new Date() : datFecha.getValue();
		final Examen examen;
		if (getTipo() == TipoPregunta.DESARROLLO) {
			// Las pruebas de desarrollo no guardan preguntas (findExamenes las distingue por eso)
			examen = Examen.builder().descripcion(texDescripcion.getText()).fecha(TCapMisc.toLocalDate(fecha)).estado(EstadoExamen.DESARROLLO_NUEVO)
					.curso(Curso.builder().id(getCurso().getId()).build()).build();
			examen.addFormula(getFormula(0));
			examenDesarrolloRepository.save(examen);
			informar(texto("msg.generada", texDescripcion.getText()), JOptionPane.INFORMATION_MESSAGE);
		} else {
			// A TEST needs at least one chosen question; otherwise nothing is saved.
			if (hPreguntas.isEmpty()) {
				informar(Misc.getBundle("DatosGenerarPrueba.msg.noPreguntas"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			final List<PreguntaFindValue> preguntas = new ArrayList<>(hPreguntas.values());
			// Questions are sorted by PreguntaFindValue's own ordering, so the map's insertion
			// order does not decide their order.
			Collections.sort(preguntas);
			// Runs before generarExamen; if it throws, the exception reaches the warning in
			// actionPerformed and nothing is saved.
			examenRepository.comprobarConfiguracion(preguntas, rangos, true);
			examen = examenRepository.generarExamen(getCurso().getId(), texDescripcion.getText(), getFormula(preguntas.size()), fecha, preguntas,
					rangos, cmbModelos.getSelectedItem(), chkBarajarTemas.isSelected());
			// ficheros.get(0) below needs this call to return at least one file; the message
			// reports the first file's folder.
			final List<File> ficheros = imprimir(examen.getId(), texFichero.getText(), false);
			if (chkCsv.isSelected()) {
				// The CSV pass writes to the same path with the flag set; its files are not
				// counted in the message.
				imprimir(examen.getId(), texFichero.getText(), true);
			}
			informar(texto("msg.generadaFicheros", texDescripcion.getText(), String.valueOf(ficheros.size()), ficheros.get(0).getParent()),
					JOptionPane.INFORMATION_MESSAGE);
		}
		// Stores the new test's id. Clearing the set and calling cursoCambiado then resets the
		// form and the label as after a course change.
		guardarParametros(examen.getId());
		hPreguntas.clear();
		cursoCambiado();
	}

	/** Prueba desde un libro .xlsx con las respuestas correctas de cada modelo en columnas */
	private void matriz() {
		if (!comprobarDatos()) {
			return;
		}
		// The matrix settings are kept under their own name, separate from this form's bean; the
		// last chosen file seeds the chooser.
		final GenerarPruebaMatrizBean bean = (GenerarPruebaMatrizBean) getBean(GenerarPruebaMatrizBean.class, "GenerarPruebaMatriz");
		final JFileChooser dialogo = new JFileChooser();
		dialogo.setFileFilter(new FileNameExtensionFilter("Excel (.xlsx)", "xlsx"));
		setSelectedFile(dialogo, bean.getFichero());
		// Cancelling the chooser leaves everything unchanged.
		if (dialogo.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			bean.setFichero(dialogo.getSelectedFile().getPath());
			bean.setRespuestas(texRespuestas.getNumber(true));
			// Saved before generating, so the chosen file and answer count are kept even if
			// generation throws.
			Misc.saveBean("GenerarPruebaMatriz", bean);
			final Examen examen = examenRepository.generarPruebaMatriz(getCurso().getId(), texDescripcion.getText(),
					datFecha.getValue() == null ? new Date() : datFecha.getValue(), bean.getRespuestas(), bean.getFichero(), getFormula(0));
			guardarParametros(examen.getId());
			informar(texto("msg.generada", texDescripcion.getText()), JOptionPane.INFORMATION_MESSAGE);
			cursoCambiado();
		}
	}

	@Override
	public void salir() {
		// A fresh bean is filled from the controls instead of reusing the loaded one, so every
		// stored field reflects the form at close.
		final GenerarPruebaBean bean = new GenerarPruebaBean();
		bean.setConfiguracion(getRangos());
		bean.setTotalPreguntas(getTotal());
		bean.setConfiguracionTemas(radTemas.isSelected());
		bean.setRespuestas(texRespuestas.getNumber(true));
		bean.setModelos(cmbModelos.getSelectedItem());
		bean.setBarajarTemas(chkBarajarTemas.isSelected());
		bean.setOmitir(chkOmitir.isSelected());
		bean.setFechaOmitir(datOmitir.getValue());
		try {
			// Both penalties are set inside one try, so a non-numeric fallos value also skips
			// blancos.
			bean.setPenalizacionFallos(penalizacion(texPenalizacionFallos));
			bean.setPenalizacionBlancos(penalizacion(texPenalizacionBlancos));
		} catch (final NumberFormatException e) {
			// Se guardan a cero
		}
		// Written to ficheroBean.
		Misc.saveBean(ficheroBean, bean);
		super.salir();
	}
}
