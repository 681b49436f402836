/*
 * Drives the cascading centre, subject and course combos that every test screen shares, and prints
 * or exports the models of an exam. Picking a centre reloads the subjects, which reloads the
 * courses, which ends in the subclass hook cursoCambiado. A guard flag keeps programmatic refills
 * from setting off this chain a second time. The last ids used are read from UserData when the
 * combos are filled and written back on exit, so the next screen opens on the same selection.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.ModeloExamen;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.opencsv.CSVWriter;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Parte común de las pantallas de pruebas: centro, asignatura y curso en cascada, restaurados y guardados en
 * UserData, y la impresión y exportación de los modelos de un examen.
 */
public abstract class AbstractPruebas extends AbstractAplDialog {

	private static final long serialVersionUID = 1L;

	@Autowired
	protected CentroRepository centroRepository;

	@Autowired
	protected AsignaturaRepository asignaturaRepository;

	@Autowired
	protected CursoRepository cursoRepository;

	@Autowired
	protected ExamenRepository examenRepository;

	@Autowired
	protected PreguntaEnExamenRepository preguntaEnExamenRepository;

	protected final AplComboBox<CentroItemDto> cmbCentro;

	protected final AplComboBox<AsignaturaItemDto> cmbAsignatura;

	protected final AplComboBox<CursoItemDto> cmbCurso;

	/**
	 * True only while cargar refills a combo, so the item events fired by removeAllItems and the
	 * selections it makes do not trigger the cascade.
	 */
	private boolean cargando;

	protected AbstractPruebas(final Window padre, final String clase) {
		super(padre, "jfd/" + clase + ".jfd", clase);
		getLabel("lblCentro", "lblCentro.text");
		getLabel("lblAsignatura", "lblAsignatura.text");
		getLabel("lblCurso", "lblCurso.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		// One listener serves all three combos and tells them apart by event source. Only SELECTED
		// events count, so the matching DESELECTED event of a change does not reload everything
		// twice.
		for (AplComboBox<?> combo : List.of(cmbCentro, cmbAsignatura, cmbCurso)) {
			combo.addItemListener(e -> {
				if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
					if (e.getSource() == cmbCentro) {
						cargarAsignaturas();
					} else if (e.getSource() == cmbAsignatura) {
						cargarCursos();
					} else {
						cursoCambiado();
					}
				}
			});
		}
	}

	/**
	 * Runs after injection because the repositories are still null inside the constructor. Filling
	 * the centres cascades down to cursoCambiado.
	 */
	@PostConstruct
	private void cargarCentros() {
		// Admins and coordinators get every centre (null filter). Other users are limited to their
		// session group's id, so a group must already be set in the session.
		cargar(cmbCentro, centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null
				: UserData.getInstance().getGrupo().getId()), UserData.getInstance().getIdCentro(), CentroItemDto::getId);
		if (cmbCentro.getItemCount() == 0) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
					JOptionPane.INFORMATION_MESSAGE);
		}
		cargarAsignaturas();
	}

	private void cargarAsignaturas() {
		// With no centre selected, the subject combo is emptied, which then leaves the course
		// combo empty and getCurso null.
		cargar(cmbAsignatura, getCentro() == null ? List.of() : asignaturaRepository.findAsignaturas(getCentro().getId()),
				UserData.getInstance().getIdAsignatura(), AsignaturaItemDto::getId);
		cargarCursos();
	}

	private void cargarCursos() {
		cargar(cmbCurso, getAsignatura() == null ? List.of() : cursoRepository.findCursos(getAsignatura().getId()),
				UserData.getInstance().getIdCurso(), CursoItemDto::getId);
		cursoCambiado();
	}

	/** Llena el combo sin disparar la cascada y selecciona el último id usado, o el primero. */
	protected <T> void cargar(final AplComboBox<T> combo, final List<T> lista, final Long id, final Function<T, Long> fid) {
		// Selects index 0 first, then moves to the item whose id equals the stored one. With three
		// items and a stored id matching the second, the second ends up selected. With no match,
		// the first is selected. An empty list leaves index -1, so the getter returns null.
		cargando = true;
		combo.removeAllItems();
		lista.forEach(combo::addItem);
		combo.setSelectedIndex(lista.isEmpty() ? -1 : 0);
		lista.stream().filter(x -> Objects.equals(fid.apply(x), id)).findFirst().ifPresent(combo::setSelectedItem);
		cargando = false;
	}

	/** Al cambiar el curso (también tras cargar los combos). */
	protected abstract void cursoCambiado();

	protected CentroItemDto getCentro() {
		return cmbCentro.getSelectedItem();
	}

	protected AsignaturaItemDto getAsignatura() {
		return cmbAsignatura.getSelectedItem();
	}

	protected CursoItemDto getCurso() {
		return cmbCurso.getSelectedItem();
	}

	/** Exámenes del curso en esos estados (todos sin estados) */
	protected List<ExamenDto> getExamenes(final EstadoExamen... estados) {
		// A non-null course implies a non-null subject, because cargarCursos only fills courses
		// for a selected subject.
		return getCurso() == null ? new ArrayList<>()
				: examenRepository.findExamenes(getAsignatura().getId(), getCurso().getId(), (TipoPregunta) null, estados);
	}

	/** Guarda la selección y el examen indicado (null deja el anterior) para la próxima pantalla */
	protected void guardarParametros(final Long idExamen) {
		// Null selections are stored as null ids, so the next screen falls back to the first item
		// of each combo.
		UserData.getInstance().setIdCentro(getCentro() == null ? null : getCentro().getId());
		UserData.getInstance().setIdAsignatura(getAsignatura() == null ? null : getAsignatura().getId());
		UserData.getInstance().setIdCurso(getCurso() == null ? null : getCurso().getId());
		// A null exam id leaves the exam saved earlier untouched. The combo ids are always
		// overwritten.
		if (idExamen != null) {
			UserData.getInstance().setIdExamen(idExamen);
		}
	}

	@Override
	public void salir() {
		// Saves the current selection before closing, so it is restored the next time a test
		// screen opens.
		guardarParametros(null);
		dispose();
	}

	/** Botón con el texto CLASE.name.text y la ayuda CLASE.name.toolTipText del bundle */
	protected JButton boton(final String name, final String icono) {
		final JButton boton = getButton(name, null, icono);
		boton.setText(texto(name + ".text"));
		return boton;
	}

	protected String texto(final String clave, final String... params) {
		return Misc.getBundle(CLASE + "." + clave, params);
	}

	protected void informar(final String mensaje, final int tipo) {
		// The dialog title follows the message type: errors, warnings, and everything else as
		// information.
		AplOptionPane.showDialog(getContentPane(), mensaje, Misc.getBundle(tipo == JOptionPane.ERROR_MESSAGE ? "msg.error"
				: tipo == JOptionPane.WARNING_MESSAGE ? "msg.aviso" : "msg.informacion"), tipo);
	}

	protected boolean confirmar(final String mensaje) {
		// True only when the first option (yes) is chosen. Closing the dialog or answering no
		// gives false.
		return AplOptionPane.showDialog(getContentPane(), mensaje, getTitulo(), JOptionPane.QUESTION_MESSAGE,
				AplOptionPane.Opcion.YES_NO, 1) == 0;
	}

	/** Modelos del examen ordenados por código */
	protected List<ModeloExamen> getModelos(final Examen examen) {
		// Sorts a copy, so the order of the exam's own model collection is left unchanged.
		final List<ModeloExamen> modelos = new ArrayList<>(examen.getModelos());
		modelos.sort(Comparator.comparing(ModeloExamen::getCodigo));
		return modelos;
	}

	/** Informe de un modelo del examen (ConsultarPrueba[X2].jasper, sin marca de previsualización) */
	protected JasperPrint informe(final Map<Long, PreguntaFindValue> preguntas, final ModeloExamen modelo) throws JRException {
		final Map<String, Object> parametros = TCapMisc.getDefaultParameters();
		parametros.put("previsualizacion", Boolean.FALSE);
		// The two-column setting picks the X2 template and is also passed to generarModelo, so the
		// data and the layout stay in step.
		final boolean doble = UserData.getInstance().isDobleColumna();
		return JasperFillManager.fillReport(getClass().getResourceAsStream(doble ? "/jasper/ConsultarPruebaX2.jasper"
				: "/jasper/ConsultarPrueba.jasper"), parametros, new DataSource(examenRepository.generarModelo(preguntas, modelo, false,
						UserData.getInstance().isNegrita(), doble)));
	}

	/**
	 * Escribe cada modelo del examen en "<fichero>_<modelo>.pdf" (y, con csv, también su exportación en .csv).
	 * @return los ficheros escritos
	 */
	protected List<File> imprimir(final Long idExamen, final String fichero, final boolean csv) throws JRException, IOException {
		// Throws NoSuchElementException if the exam id is not found. The questions are loaded once
		// and reused for every model.
		final Examen examen = examenRepository.findById(idExamen).orElseThrow();
		final Map<Long, PreguntaFindValue> preguntas = preguntaEnExamenRepository.findPreguntas(examen);
		// Drops a trailing .pdf or .csv in any letter case before the model suffix is added. For
		// example, "notas.PDF" with model code A becomes "notas_A.pdf", or "notas_A.csv" when csv
		// is set.
		final String base = fichero.replaceFirst("(?i)\\.(pdf|csv)$", "");
		final List<File> ficheros = new ArrayList<>();
		for (ModeloExamen modelo : getModelos(examen)) {
			final File pdf = new File(base + "_" + modelo.getCodigo() + (csv ? ".csv" : ".pdf"));
			// Creates any missing folders on the path. A bare file name has no parent and is
			// written to the working directory.
			if (pdf.getParentFile() != null) {
				pdf.getParentFile().mkdirs();
			}
			if (csv) {
				// The CSV writer is closed by try-with-resources, which flushes each model's rows
				// before the next file is started.
				try (CSVWriter writer = new CSVWriter(new FileWriter(pdf))) {
					writer.writeAll(examenRepository.exportar(preguntas, modelo));
				}
			} else {
				JasperExportManager.exportReportToPdfFile(informe(preguntas, modelo), pdf.getPath());
			}
			// The returned list holds one file per model, in code order.
			ficheros.add(pdf);
		}
		return ficheros;
	}
}
