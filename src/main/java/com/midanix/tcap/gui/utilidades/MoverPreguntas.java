/*
 * Lets the user move or copy questions between two topics, each picked through a cascade of
 * centre, subject, course and topic combo boxes with a checkbox list of its questions. Each
 * cascade level loads in a background worker whose finished step fills the combo and starts the
 * next level, while the shared cargando flag keeps the item listener from reacting to these
 * programmatic fills. Transfers between the two lists happen only in memory, on the list models
 * kept as client properties, until Guardar sends both lists to the question repository and reloads
 * them. Client properties also link each topic combo to its list and label, and each subject combo
 * to the course and topic combos below it.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Diálogo para mover o copiar preguntas entre temas.
 * 
 */
@Component
@Scope("prototype")
public class MoverPreguntas extends AbstractAplDialog {
	@SuppressWarnings("hiding")
	private static final long serialVersionUID = 1L;
	/** Repositorio de Preguntas */
	@Autowired
	private PreguntaRepository preguntaRepository;
	/** Repositorio de Asignaturas */
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	/** Repositorio de Centros */
	@Autowired
	private CentroRepository centroRepository;
	/** Repositorio de Cursos */
	@Autowired
	private CursoRepository cursoRepository;
	/** Lista de preguntas del origen */
	private AplCheckboxList<PreguntaDatosDto> lisPreguntasOrigen;
	/** Lista de preguntas del destino */
	private AplCheckboxList<PreguntaDatosDto> lisPreguntasDestino;
	/** Centro de origen */
	private AplComboBox<CentroItemDto> cmbCentroOrigen;
	/** Asignatura de origen */
	private AplComboBox<AsignaturaItemDto> cmbAsignaturaOrigen;
	/** Curso de origen */
	private AplComboBox<CursoItemDto> cmbCursoOrigen;
	/** Tema de origen */
	private AplComboBox<String> cmbTemaOrigen;
	/** Tipo de preguntas */
	private AplComboBox<TipoPregunta> cmbTipo;
	/** Centro de destino */
	private AplComboBox<CentroItemDto> cmbCentroDestino;
	/** Asignatura de destino */
	private AplComboBox<AsignaturaItemDto> cmbAsignaturaDestino;
	/** Curso de destino */
	private AplComboBox<CursoItemDto> cmbCursoDestino;
	/** Tema de destino */
	private AplComboBox<String> cmbTemaDestino;
	/** Total preguntas origen */
	private AplLabel lblTotalOrigen;
	/** Total preguntas destino */
	private AplLabel lblTotalDestino;
	/** Seleccionar todo origen */
	private JButton btnMarcarOrigen;
	/** Deseleccionar todo origen */
	private JButton btnDesmarcarOrigen;
	/** Mover/Copiar derecha */
	private JButton btnMoverDerecha;
	/** Mover/Copiar izquierda */
	private JButton btnMoverIzquierda;
	/** Seleccionar todo destino */
	private JButton btnMarcarDestino;
	/** Deseleccionar todo destino */
	private JButton btnDesmarcarDestino;
	/** Refrescar */
	private JButton btnRefrescar;
	/** Guardar */
	private JButton btnGuardar;
	/** Copiar */
	private JRadioButton radCopiar;
	/** Mover */
	private JRadioButton radMover;
	/** Manejador de eventos sobre combos */
	private final ItemHandler itemHandler = new ItemHandler();
	/** Manejador de eventos sobre listas */
	private final ListSelectionHandler listSelectionHandler = new ListSelectionHandler();
	/** Manejador de eventos sobre operación */
	private final OperacionItemHandler operacionItemHandler = new OperacionItemHandler();
	/** Centro inicial */
	private CentroItemDto centroItemDto;
	/** Asignatura inicial */
	private AsignaturaItemDto asignaturaItemDto;
	/** Curso inicial */
	private CursoItemDto cursoItemDto;
	/** Indica si estamos cargando */
	private boolean cargando = false;
	/** Temas de origen */
	private final Map<String, Tema> hTemasOrigen = new Hashtable<String, Tema>();
	/** Temas de destino */
	private final Map<String, Tema> hTemasDestino = new Hashtable<String, Tema>();

	/**
	 * Constructor.
	 * 
	 * @param padre Ventana padre
	 * @param centroItemDto
	 *            Centro inicial
	 * @param asignaturaItemDto
	 *            Asignatura inicial
	 * @param cursoItemDto
	 *            Curso inicial
	 */
	public MoverPreguntas(final Window padre, final CentroItemDto centroItemDto,
			final AsignaturaItemDto asignaturaItemDto,
			final CursoItemDto cursoItemDto) {
		// The layout comes from the jfd resource named here; the initial centre, subject and
		// course are only stored at this point and are consumed once, by the first loads that find
		// them, after which they are set to null.
		super(padre, "jfd/MoverPreguntas.jfd", "MoverPreguntas");
		this.centroItemDto = centroItemDto;
		this.asignaturaItemDto = asignaturaItemDto;
		this.cursoItemDto = cursoItemDto;
		// Components must exist before the focus order and control setup below use them; data
		// loading waits for init, because autowired repositories are not yet injected while the
		// constructor runs.
		iniciarComponentes();
		setFocusTraversalPolicy(new java.awt.Component[] { radCopiar, cmbCentroOrigen,
				cmbAsignaturaOrigen, cmbCursoOrigen, cmbTemaOrigen, cmbTipo,
				cmbCentroDestino, cmbAsignaturaDestino, cmbCursoDestino,
				cmbTemaDestino });
		ajustarControles();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base class handles its own actions first; then the event source picks the handler,
		// with the mark and unmark handlers shared by both sides and told which list to act on.
		super.actionPerformed(e);
		if (e.getSource() == btnMarcarOrigen) {
			btnMarcarActionPerformed(lisPreguntasOrigen);
		} else if (e.getSource() == btnDesmarcarOrigen) {
			btnDesmarcarActionPerformed(lisPreguntasOrigen);
		} else if (e.getSource() == btnMoverDerecha) {
			btnMoverDerechaActionPerformed();
		} else if (e.getSource() == btnMoverIzquierda) {
			btnMoverIzquierdaActionPerformed();
		} else if (e.getSource() == btnMarcarDestino) {
			btnMarcarActionPerformed(lisPreguntasDestino);
		} else if (e.getSource() == btnDesmarcarDestino) {
			btnDesmarcarActionPerformed(lisPreguntasDestino);
		} else if (e.getSource() == btnRefrescar) {
			btnRefrescarActionPerformed();
		} else if (e.getSource() == btnGuardar) {
			btnGuardarActionPerformed();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void salir() {
		// A first exit with any question loaded only clears the form; the dialog is disposed only
		// when both lists are already empty, so two exits in a row close it.
		if ((lisPreguntasOrigen.getModel().getSize() == 0)
				&& (lisPreguntasDestino.getModel().getSize() == 0)) {
			dispose();
		} else {
			limpiarForm();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.midanix.components.form.AbstractAplDialog#setFoco()
	 */
	@Override
	public final void setFoco() {
		cmbCentroOrigen.requestFocus();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.midanix.components.form.AbstractAplDialog#ajustarControles()
	 */
	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		setFoco();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void limpiarForm() {
		// The copy/move choice is read before the base reset and restored afterwards, so clearing
		// the form keeps the operation the user picked.
		boolean copiar = radCopiar.isSelected();
		super.limpiarForm();
		lisPreguntasOrigen.removeAll();
		lisPreguntasDestino.removeAll();
		if (copiar) {
			radCopiar.setSelected(true);
		} else {
			radMover.setSelected(true);
		}
	}

	/**
	 * Validación del formulario; no se valida nada.
	 * 
	 * @param component Componente
	 * @return <b>null</b>
	 */
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/**
	 * Ayuda.
	 */
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Ajusta los botones.
	 */
	private void ajustarBotones() {
		// Transfer, refresh and save need both topics selected and different; the short-circuit
		// means comprobar, which reads the selected topics, runs only when both combos have a
		// selection, and each arrow also needs at least one checked question on its own side.
		boolean habilitar = (cmbTemaOrigen.getSelectedIndex() != -1)
				&& (cmbTemaDestino.getSelectedIndex() != -1) && comprobar();
		btnMoverDerecha.setEnabled(habilitar
				&& !lisPreguntasOrigen.getSelectedCheckboxsList().isEmpty());
		btnMoverIzquierda.setEnabled(habilitar
				&& !lisPreguntasDestino.getSelectedCheckboxsList().isEmpty());
		btnMarcarOrigen.setEnabled(lisPreguntasOrigen.getModel().getSize() != 0);
		btnDesmarcarOrigen.setEnabled(lisPreguntasOrigen.getModel().getSize() != 0);
		btnMarcarDestino.setEnabled(lisPreguntasDestino.getModel().getSize() != 0);
		btnDesmarcarDestino.setEnabled(lisPreguntasDestino.getModel().getSize() != 0);
		btnRefrescar.setEnabled(habilitar);
		btnGuardar.setEnabled(habilitar);
	}

	/**
	 * Deselecciona las preguntas.
	 * 
	 * @param lisPreguntas
	 *            Lista de preguntas
	 */
	private void btnDesmarcarActionPerformed(final AplCheckboxList<PreguntaDatosDto> lisPreguntas) {
		// Unchecks every question in the given list, then re-evaluates the buttons because the
		// arrow for that side depends on a non-empty selection.
		lisPreguntas.clearSelection();
		ajustarBotones();
	}

	/**
	 * Guarda los cambios entre origen y destino.
	 */
	private void btnGuardarActionPerformed() {
		// Saving is refused when both sides point to the same topic; the current in-memory lists
		// of both sides are what gets persisted.
		if (comprobar()) {
			cargandoDatos("guardar");
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(
					CLASE + ".btnGuardar") {
				@Override
				public Boolean construct() throws Exception {
					Long idOrigen = getTemaId(cmbTemaOrigen, hTemasOrigen);
					Long idDestino = getTemaId(cmbTemaDestino, hTemasDestino);
					// In copy mode each topic id is paired with the full current content of its
					// own list; in move mode the calls take the two topic ids as a pair, once per
					// direction, with the list of the side that receives the questions.
					if (radCopiar.isSelected()) {
						preguntaRepository.copyPreguntasDto(idOrigen, getLista(lisPreguntasOrigen));
						preguntaRepository.copyPreguntasDto(idDestino, getLista(lisPreguntasDestino));
					} else {
						preguntaRepository.movePreguntasDto(idOrigen, idDestino, getLista(lisPreguntasDestino));
						preguntaRepository.movePreguntasDto(idDestino, idOrigen, getLista(lisPreguntasOrigen));
					}
					return true;
				}

				@Override
				public void finished(final Boolean data) {
					if (data != null) {
						AplOptionPane.showDialog(
								getContentPane(),
								radCopiar.isSelected() ? Misc.getBundle("MoverPreguntas.msg.copiar")
										: Misc.getBundle("MoverPreguntas.msg.mover"),
								Misc.getBundle("msg.informacion"),
								JOptionPane.INFORMATION_MESSAGE);
					}
					// After any outcome the controls are restored and Refrescar reloads both lists
					// from the repository, replacing the in-memory edits with the stored state.
					ajustarControles();
					btnRefrescar.doClick();
				}
			};
			worker.queue(getContentPane());
		}
	}

	/**
	 * Mueve las preguntas de origen a destino.
	 */
	private void btnMoverDerechaActionPerformed() {
		// The radio decides whether the checked questions leave the source list (move) or stay in
		// it (copy).
		moverPreguntas(lisPreguntasOrigen, lisPreguntasDestino, radMover.isSelected());
	}

	/**
	 * Mueve las preguntas de destino a origen.
	 */
	private void btnMoverIzquierdaActionPerformed() {
		moverPreguntas(lisPreguntasDestino, lisPreguntasOrigen, radMover.isSelected());
	}

	/**
	 * Refresca las listas.
	 */
	private void btnRefrescarActionPerformed() {
		// Reloads each side from its selected topic, discarding any unsaved transfers.
		cargarPreguntas(cmbTemaOrigen);
		cargarPreguntas(cmbTemaDestino);
	}

	/**
	 * Marca todas las preguntas.
	 * 
	 * @param lisPreguntas
	 *            Lista de preguntas
	 */
	private void btnMarcarActionPerformed(final AplCheckboxList<PreguntaDatosDto> lisPreguntas) {
		lisPreguntas.selectAll();
		ajustarBotones();
	}

	/**
	 * Carga las preguntas de un tema.
	 * 
	 * @param cmbTema
	 *            Tema
	 */
	private void cargarPreguntas(final AplComboBox<String> cmbTema) {
		// Each topic combo carries its checkbox list under the empty-string client property, set
		// in iniciarComponentes, so one method serves both sides.
		@SuppressWarnings("unchecked")
		AplCheckboxList<PreguntaDatosDto> lisPreguntas = (AplCheckboxList<PreguntaDatosDto>) cmbTema
				.getClientProperty("");
		// The list itself keeps its model under the same empty key; that model is emptied in place
		// before the query runs, and a new one replaces it when the worker finishes.
		if (lisPreguntas.getClientProperty("") != null) {
			@SuppressWarnings("unchecked")
			List<PreguntaDatosDto> listModel = (List<PreguntaDatosDto>) lisPreguntas.getClientProperty("");
			listModel.clear();
		}
		AbstractAplSwingWorker<List<PreguntaDatosDto>, Void> worker = new AbstractAplSwingWorker<List<PreguntaDatosDto>, Void>(
				CLASE + ".cargarPreguntas") {
			@Override
			protected List<PreguntaDatosDto> construct() throws Exception {
				// Topic titles are the map keys, so the selected title is looked up in the map of
				// its own side; if two topics of a course share a title, the map keeps only the
				// later one.
				Map<String, Tema> hTemas = (cmbTema == cmbTemaOrigen) ? hTemasOrigen : hTemasDestino;
				Tema tema = (cmbTema.getSelectedItem() == null) ? null : hTemas.get(cmbTema.getSelectedItem());
				if (tema == null) {
					return new ArrayList<>();
				}
				// The type filter applies only to the origin list and only when a type other than
				// NINGUNO is chosen; the destination always shows all questions of its topic.
				TipoPregunta tipo = ((cmbTipo.getSelectedItem() != TipoPregunta.NINGUNO)
						&& (cmbTema != cmbTemaDestino)) ? cmbTipo.getSelectedItem() : null;
				// With no topic selected an empty list is shown; the query takes a set, here
				// with a single id.
				return preguntaRepository.findPreguntas(new HashSet<Long>(Arrays.asList(tema.getId())), tipo);
			}

			@Override
			protected void finished(final List<PreguntaDatosDto> lista) {
				if (lista != null) {
					// The loaded result is copied into a new list that becomes both the checkbox
					// model and the client property, so later transfers edit this copy and not the
					// worker result.
					List<PreguntaDatosDto> listModel = new ArrayList<>(lista);
					lisPreguntas.setCheckboxModel(listModel);
					if (cmbTema == cmbTemaOrigen) {
						btnMarcarOrigen.setEnabled(lisPreguntas
								.getModel().getSize() != 0);
						btnDesmarcarOrigen.setEnabled(lisPreguntas
								.getModel().getSize() != 0);
					} else {
						btnMarcarDestino.setEnabled(lisPreguntas
								.getModel().getSize() != 0);
						btnDesmarcarDestino.setEnabled(lisPreguntas
								.getModel().getSize() != 0);
					}
					// Stored so moverPreguntas and getLista find the same list object the checkbox
					// list displays.
					lisPreguntas.putClientProperty("", listModel);
					if (cmbTema == cmbTemaOrigen) {
						lblTotalOrigen.setText(Misc.getBundle(
								"totalPreguntas",
								String.valueOf(lisPreguntasOrigen.getModel().getSize())));
					} else {
						lblTotalDestino.setText(Misc
								.getBundle(
										"totalPreguntas",
										String.valueOf(lisPreguntasDestino.getModel().getSize())));
					}
				}
				ajustarBotones();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga las asignaturas de un centro.
	 * 
	 * @param cmbAsignatura
	 *            Asignatura
	 * @param centroItem Centro
	 */
	private void cargarAsignaturas(final AplComboBox<AsignaturaItemDto> cmbAsignatura, final CentroItemDto centroItem) {
		// Emptying the combo first keeps stale subjects from staying visible while the query runs.
		cmbAsignatura.removeAllItems();
		AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
				CLASE + ".cargarAsignaturas") {
			@Override
			protected List<AsignaturaItemDto> construct() throws Exception {
				return asignaturaRepository.findAsignaturas(centroItem.getId());
			}

			@Override
			protected void finished(final List<AsignaturaItemDto> lista) {
				// A missing or empty result clears everything below the subject combo and tells
				// the user this centre has no subjects.
				if ((lista == null) || (lista.size() == 0)) {
					mensajeAsignaturas(cmbAsignatura, centroItem);
				} else {
					// Programmatic fills fire selection events; with cargando set the item
					// listener ignores them, so the cascade below is started once and explicitly
					// after the fill.
					cargando = true;
					for (AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					}
					// The initial subject is applied only on the first load that gets here, then
					// dropped, so later centre changes keep the combo default selection.
					if (asignaturaItemDto != null) {
						cmbAsignatura.setSelectedItem(asignaturaItemDto);
						asignaturaItemDto = null;
					}
					cargando = false;
					// Picks the course combo of the same side by comparing combo identity, then
					// loads courses for whatever subject ended up selected.
					cargarCursos(cmbAsignatura == cmbAsignaturaOrigen ? cmbCursoOrigen : cmbCursoDestino,
							getAsignaturaItemDto(cmbAsignatura));
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga los centros.
	 */
	private void cargarCentros() {
		AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(
				CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// Administrators and coordinators get every centre, signalled by a null group id;
				// other users only get the centres of their own group.
				return centroRepository.findCentros(UserData
						.getInstance().isAdminOrCoordinador() ? null : UserData
						.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if ((lista == null) || (lista.size() == 0)) {
					AplOptionPane.showDialog(getContentPane(),
							Misc.getBundle("msg.noExistenCentros"),
							Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					// With no centres both combos are left without a selection and nothing further
					// is loaded.
					cmbCentroOrigen.setSelectedIndex(-1);
					cmbCentroDestino.setSelectedIndex(-1);
				} else {
					cargando = true;
					for (CentroItemDto dto : lista) {
						cmbCentroOrigen.addItem(dto);
						cmbCentroDestino.addItem(dto);
					}
					// Both combos hold the same centres, but only the origin starts on the initial
					// centre; the destination stays empty until the user picks one, and only the
					// origin cascade is started here.
					cmbCentroOrigen.setSelectedItem(centroItemDto);
					cmbCentroDestino.setSelectedIndex(-1);
					cargando = false;
					cargarAsignaturas(cmbAsignaturaOrigen, getCentroItemDto(cmbCentroOrigen));
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga los cursos de una asignatura.
	 * 
	 * @param cmbCurso
	 *            Curso
	 * @param asignaturaItem
	 *            Asignatura
	 */
	private void cargarCursos(final AplComboBox<CursoItemDto> cmbCurso,
			final AsignaturaItemDto asignaturaItem) {
		// Like the subject load, the combo is emptied before the query so old courses are not
		// shown meanwhile.
		cmbCurso.removeAllItems();
		AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(
				CLASE + ".cargarCursos") {
			@Override
			protected List<CursoItemDto> construct() throws Exception {
				return cursoRepository.findCursos(asignaturaItem.getId());
			}

			@Override
			protected void finished(final List<CursoItemDto> lista) {
				// An empty result still reaches cargarTemas; with no course selected it passes
				// null, which clears the topics and the question list of that side.
				if (lista != null) {
					cargando = true;
					for (CursoItemDto dto : lista) {
						cmbCurso.addItem(dto);
					}
					// Hiding and showing an open popup makes it show the items just added.
					if (cmbCurso.isPopupVisible()) {
						cmbCurso.hidePopup();
						cmbCurso.showPopup();
					}
					// The initial course is applied once and then dropped, as with the subject.
					if (cursoItemDto != null) {
						cmbCurso.setSelectedItem(cursoItemDto);
						cursoItemDto = null;
					}
					cargando = false;
					// Identity comparison chooses the topic combo on the same side.
					cargarTemas(cmbCurso == cmbCursoOrigen ? cmbTemaOrigen : cmbTemaDestino,
							getCursoItemDto(cmbCurso));
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Comprueba si el origen y el destino tienen el mismo tema.
	 * 
	 * @return <b>true</b> Diferentes temas <br>
	 *         <b>false</b> El mismo tema.
	 */
	private boolean comprobar() {
		// Returns false only when centre, subject and course are equal on both sides and the two
		// selected topic ids match; for example the same centre, subject and course with topic ids
		// 12 and 12 give false, which disables transfer, refresh and save.
		if ((getCentroItemDto(cmbCentroOrigen).equals(getCentroItemDto(cmbCentroDestino)))
				&& (getAsignaturaItemDto(cmbAsignaturaOrigen).equals(getAsignaturaItemDto(cmbAsignaturaDestino)))
				&& (getCursoItemDto(cmbCursoOrigen).equals(getCursoItemDto(cmbCursoDestino)))
				&& (hTemasOrigen.get(cmbTemaOrigen.getSelectedItem()).getId()
						.equals(hTemasDestino.get(cmbTemaDestino.getSelectedItem()).getId()))) {
			return false;
		}
		return true;
	}

	/**
	 * Carga los temas de un curso.
	 * 
	 * @param cmbTema
	 *            Combo de temas
	 * @param cursoItem
	 *            Curso
	 */
	private void cargarTemas(final AplComboBox<String> cmbTema, final CursoItemDto cursoItem) {
		// A null course means nothing to list, so the question list is reloaded right away and
		// will come back empty because no topic is selected.
		cmbTema.removeAllItems();
		if (cursoItem == null) {
			cargarPreguntas(cmbTema);
			return;
		}
		AbstractAplSwingWorker<Curso, Void> worker = new AbstractAplSwingWorker<Curso, Void>(
				CLASE + ".cargarTemas") {
			@Override
			protected Curso construct() throws Exception {
				// An absent course becomes null, and finished then leaves the combo empty.
				return cursoRepository.findById(cursoItem.getId()).orElse(null);
			}

			@Override
			protected void finished(final Curso curso) {
				if (curso != null) {
					cargando = true;
					// The side map is rebuilt from scratch so titles from a previous course cannot
					// resolve to a topic of another course.
					Map<String, Tema> hTemas = (cmbTema == cmbTemaOrigen) ? hTemasOrigen : hTemasDestino;
					hTemas.clear();
					curso.getTemasOrdenados().forEach(t -> {
						cmbTema.addItem(t.getTitulo());
						hTemas.put(t.getTitulo(), t);
					});
					if (cmbTema.isPopupVisible()) {
						cmbTema.hidePopup();
						cmbTema.showPopup();
					}
					cargando = false;
					cargarPreguntas(cmbTema);
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Devuelve la asignatura seleccionada.
	 * 
	 * @param cmbAsignatura
	 *            Asignatura
	 * @return Asignatura seleccionada
	 */
	private AsignaturaItemDto getAsignaturaItemDto(final AplComboBox<AsignaturaItemDto> cmbAsignatura) {
		return cmbAsignatura.getSelectedItem();
	}

	/**
	 * Devuelve el centro seleccionado.
	 * 
	 * @param cmbCentro
	 *            Centro
	 * @return Centro seleccionado
	 */
	private CentroItemDto getCentroItemDto(final AplComboBox<CentroItemDto> cmbCentro) {
		return cmbCentro.getSelectedItem();
	}

	/**
	 * Devuelve el curso seleccionado.
	 * 
	 * @param cmbCurso
	 *            Curso
	 * @return Curso seleccionado
	 */
	private CursoItemDto getCursoItemDto(final AplComboBox<CursoItemDto> cmbCurso) {
		return cmbCurso.getSelectedItem();
	}

	/**
	 * Devuelve el identificador del tema seleccionado.
	 * 
	 * @param cmbTema
	 *            Tema
	 * @param hTemas Lista de temas
	 * @return Identificador del tema
	 */
	private Long getTemaId(final AplComboBox<String> cmbTema, final Map<String, Tema> hTemas) {
		// Resolves the selected title through the side map; callers reach this only after
		// comprobar has run with both topics selected.
		return hTemas.get(cmbTema.getSelectedItem()).getId();
	}

	/**
	 * Devuelve una lista con el modelo de una lista de preguntas.
	 * 
	 * @param lisPreguntas Lista de preguntas
	 * @return Lista con preguntas
	 */
	private List<PreguntaDatosDto> getLista(final AplCheckboxList<PreguntaDatosDto> lisPreguntas) {
		// A copy of the live model, so callers can iterate it while the model itself is changed.
		return new ArrayList<>(getModelo(lisPreguntas));
	}

	/**
	 * Devuelve el modelo de la lista de preguntas.
	 * 
	 * @param lista Lista de preguntas
	 * @return Lista de preguntas
	 */
	@SuppressWarnings("unchecked")
	private List<PreguntaDatosDto> getModelo(final AplCheckboxList<PreguntaDatosDto> lista) {
		// The model stored by cargarPreguntas or moverPreguntas; it is null before the first load
		// of that side.
		return (List<PreguntaDatosDto>) lista.getClientProperty("");
	}

	/**
	 * Inicia los componentes del formulario.
	 */
	private void iniciarComponentes() {
		// Each component is built from the layout by name, with the resource key of its text or
		// tool tip, and registered with the handler for its kind of event.
		getPanel("pnlOperacion", "lblOperacion.text");
		radCopiar = getRadioButton("radCopiar", null, "radCopiar.text");
		radCopiar.addItemListener(operacionItemHandler);
		radMover = getRadioButton("radMover", null, "radMover.text");
		radMover.addItemListener(operacionItemHandler);
		getLabel("lblCentroOrigen", "lblCentro.text");
		cmbCentroOrigen = getComboBox("cmbCentroOrigen", "cmbCentro.toolTipText");
		cmbCentroOrigen.addItemListener(itemHandler);
		// Prototype values fix the combo widths so they do not resize with the length of each
		// loaded name.
		cmbCentroOrigen.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
		getLabel("lblAsignaturaOrigen", "lblAsignatura.text");
		cmbAsignaturaOrigen = getComboBox("cmbAsignaturaOrigen", "cmbAsignatura.toolTipText");
		cmbAsignaturaOrigen.addItemListener(itemHandler);
		cmbAsignaturaOrigen.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCursoOrigen", "lblCurso.text");
		cmbCursoOrigen = getComboBox("cmbCursoOrigen", "cmbCurso.toolTipText");
		cmbCursoOrigen.addItemListener(itemHandler);
		cmbCursoOrigen.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
		getLabel("lblTemaOrigen", "lblTema.text");
		cmbTemaOrigen = getComboBox("cmbTemaOrigen", "cmbTema.toolTipText");
		cmbTemaOrigen.addItemListener(itemHandler);
		cmbTemaOrigen.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		getLabel("lblTipo", "lblTipo.text");
		cmbTipo = getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");
		cmbTipo.addItemListener(itemHandler);
		lisPreguntasOrigen = getCheckboxList("lisPreguntasOrigen",
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION,
				"MoverPreguntas.lisPreguntas.toolTipText");
		lisPreguntasOrigen.addListSelectionListener(listSelectionHandler);
		// Links the topic combo to its list under the empty key, which cargarPreguntas and
		// mensajeAsignaturas use to find the list of the same side.
		cmbTemaOrigen.putClientProperty("", lisPreguntasOrigen);
		lblTotalOrigen = getLabel("lblTotalOrigen", "");
		btnMarcarOrigen = getButton("btnMarcarOrigen", "btnMarcarPreguntas.toolTipText",
				"marcar18", AbstractKeyHandler.getText(23));
		btnDesmarcarOrigen = getButton("btnDesmarcarOrigen", "btnDesmarcarPreguntas.toolTipText",
				"desmarcar18", AbstractKeyHandler.getText(24));
		getLabel("lblCentroDestino", "lblCentro.text");
		cmbCentroDestino = getComboBox("cmbCentroDestino", "cmbCentro.toolTipText");
		cmbCentroDestino.addItemListener(itemHandler);
		cmbCentroDestino.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
		getLabel("lblAsignaturaDestino", "lblAsignatura.text");
		cmbAsignaturaDestino = getComboBox("cmbAsignaturaDestino", "cmbAsignatura.toolTipText");
		cmbAsignaturaDestino.addItemListener(itemHandler);
		cmbAsignaturaDestino.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCursoDestino", "lblCurso.text");
		cmbCursoDestino = getComboBox("cmbCursoDestino", "cmbCurso.toolTipText");
		cmbCursoDestino.addItemListener(itemHandler);
		cmbCursoDestino.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
		getLabel("lblTemaDestino", "lblTema.text");
		cmbTemaDestino = getComboBox("cmbTemaDestino", "cmbTema.toolTipText");
		cmbTemaDestino.addItemListener(itemHandler);
		cmbTemaDestino.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		lisPreguntasDestino = getCheckboxList("lisPreguntasDestino",
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION,
				"MoverPreguntas.lisPreguntas.toolTipText");
		lisPreguntasDestino.addListSelectionListener(listSelectionHandler);
		cmbTemaDestino.putClientProperty("", lisPreguntasDestino);
		lblTotalDestino = getLabel("lblTotalDestino", "");
		btnMarcarDestino = getButton("btnMarcarDestino", "btnMarcarPreguntas.toolTipText",
				"marcar18", AbstractKeyHandler.getText(20));
		btnDesmarcarDestino = getButton("btnDesmarcarDestino", "btnDesmarcarPreguntas.toolTipText",
				"desmarcar18", AbstractKeyHandler.getText(22));
		btnMoverDerecha = getButton("btnMoverDerecha", null,
				"derecha18", AbstractKeyHandler.getText(79));
		btnMoverIzquierda = getButton("btnMoverIzquierda", null,
				"izquierda18", AbstractKeyHandler.getText(78));
		btnRefrescar = getButton("btnRefrescar", "btnRefrescar.toolTipText",
				"refrescar22", AbstractKeyHandler.getText(13));
		btnGuardar = getButton("btnGuardar", "btnGuardar.toolTipText",
				"guardar22", AbstractKeyHandler.getText(14));
		setTitle(getTitulo());
		// These links let mensajeAsignaturas walk from a subject combo down to its course combo,
		// topic combo and total label without knowing which side it is on.
		cmbAsignaturaOrigen.putClientProperty("curso", cmbCursoOrigen);
		cmbCursoOrigen.putClientProperty("tema", cmbTemaOrigen);
		cmbTemaOrigen.putClientProperty("total", lblTotalOrigen);
		cmbAsignaturaDestino.putClientProperty("curso", cmbCursoDestino);
		cmbCursoDestino.putClientProperty("tema", cmbTemaDestino);
		cmbTemaDestino.putClientProperty("total", lblTotalDestino);
		// Sizes the dialog relative to the main application panel.
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Inicializa los datos y muestra el diálogo.
	 */
	@PostConstruct
	private void init() {
		// Runs after Spring has injected the repositories, which the loads need; copy is the
		// default operation and the type filter starts at NINGUNO, meaning no filter.
		radCopiar.setSelected(true);
		cargarCentros();
		cmbTipo.setSelectedItem(TipoPregunta.NINGUNO);
		setVisible(true);
	}

	/**
	 * Mensaje cuando no existen asignaturas.
	 * 
	 * @param cmbAsignatura Asignatura
	 * @param centroItem Centro
	 */
	@SuppressWarnings("unchecked")
	private void mensajeAsignaturas(final AplComboBox<AsignaturaItemDto> cmbAsignatura, final CentroItemDto centroItem) {
		// Clears the course and topic combos and the question list below this subject combo,
		// resets the total label and buttons, and only then shows the message naming the centre
		// code.
		cmbAsignatura.setSelectedIndex(-1);
		AplComboBox<CursoItemDto> cmbCurso = (AplComboBox<CursoItemDto>) cmbAsignatura.getClientProperty("curso");
		cmbCurso.removeAllItems();
		AplComboBox<String> cmbTema = (AplComboBox<String>) cmbCurso.getClientProperty("tema");
		cmbTema.removeAllItems();
		AplCheckboxList<PreguntaDatosDto> lisPreguntas = (AplCheckboxList<PreguntaDatosDto>) cmbTema
				.getClientProperty("");
		lisPreguntas.removeAll();
		((AplLabel) cmbTema.getClientProperty("total")).setText(Misc
				.getBundle("totalPreguntas",
						String.valueOf(lisPreguntas.getModel().getSize())));
		ajustarBotones();
		AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas", centroItem.getCodigo()),
				Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Mueve las preguntas seleccionadas de una lista hacia la otra.
	 * 
	 * @param lisOrigen
	 *            Lista origen
	 * @param lisDestino
	 *            Lista destino
	 * @param borrar
	 *            Mover: true o copiar: false
	 */
	private void moverPreguntas(final AplCheckboxList<PreguntaDatosDto> lisOrigen,
			final AplCheckboxList<PreguntaDatosDto> lisDestino,
			final boolean borrar) {
		// The two models are edited in place and written back to both lists at the end, so the
		// displayed lists and their client properties stay the same objects.
		List<PreguntaDatosDto> listModelOrigen = getModelo(lisOrigen);
		List<PreguntaDatosDto> listModelDestino = getModelo(lisDestino);
		// A snapshot of the destination taken before any addition; duplicates are detected by id
		// against it, while the contains test below also catches questions added earlier in this
		// same loop.
		List<PreguntaDatosDto> destino = getLista(lisDestino);
		for (PreguntaDatosDto pregunta : lisOrigen.getSelectedCheckboxsList()) {
			boolean anadir = true;
			// In move mode each checked question leaves the source model; in copy mode the source
			// stays as it was.
			if (borrar) {
				listModelOrigen.remove(pregunta);
			}
			// Example: source ids 1, 2 and 3, destination id 2, with 1 and 2 checked and move
			// selected; both leave the source, only 1 is added, so the source shows 3 and the
			// destination shows 2 and 1.
			for (PreguntaDatosDto aux : destino) {
				if (pregunta.getId().equals(aux.getId())) {
					anadir = false;
					break;
				}
			}
			if (!listModelDestino.contains(pregunta) && anadir) {
				listModelDestino.add(pregunta);
			}
		}
		// Re-setting the models refreshes both checkbox lists, and the totals are recomputed from
		// what they now show.
		lisOrigen.setCheckboxModel(listModelOrigen);
		lisOrigen.putClientProperty("", listModelOrigen);
		lisDestino.setCheckboxModel(listModelDestino);
		lisDestino.putClientProperty("", listModelDestino);
		lblTotalOrigen.setText(Misc.getBundle("totalPreguntas",
				String.valueOf(lisPreguntasOrigen.getModel().getSize())));
		lblTotalDestino.setText(Misc.getBundle("totalPreguntas",
				String.valueOf(lisPreguntasDestino.getModel().getSize())));
		ajustarBotones();
	}

	/**
	 * Crea el manejador de teclado del diálogo.
	 * 
	 * @return Manejador de teclado
	 */
	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	/**
	 * Manejador de eventos sobre combos.
	 * 
	 */
	private class ItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only new selections made by the user count; fills done with cargando set are
			// ignored, and each combo reloads just the level below it on its own side.
			if ((e.getStateChange() == ItemEvent.SELECTED) && !cargando) {
				Object componente = e.getSource();
				if (componente == cmbCentroOrigen) {
					cargarAsignaturas(cmbAsignaturaOrigen, getCentroItemDto(cmbCentroOrigen));
				} else if (componente == cmbCentroDestino) {
					cargarAsignaturas(cmbAsignaturaDestino, getCentroItemDto(cmbCentroDestino));
				} else if (componente == cmbAsignaturaOrigen) {
					cargarCursos(cmbCursoOrigen, getAsignaturaItemDto(cmbAsignaturaOrigen));
				} else if (componente == cmbAsignaturaDestino) {
					cargarCursos(cmbCursoDestino, getAsignaturaItemDto(cmbAsignaturaDestino));
				} else if (componente == cmbCursoOrigen) {
					cargarTemas(cmbTemaOrigen, getCursoItemDto(cmbCursoOrigen));
				} else if (componente == cmbCursoDestino) {
					cargarTemas(cmbTemaDestino, getCursoItemDto(cmbCursoDestino));
				} else if (componente == cmbTemaOrigen) {
					cargarPreguntas(cmbTemaOrigen);
				} else if (componente == cmbTemaDestino) {
					cargarPreguntas(cmbTemaDestino);
				} else if (componente == cmbTipo) {
					// The type filter only affects the origin list, so only that list is reloaded,
					// and only when an origin topic is selected.
					if (cmbTemaOrigen.getSelectedIndex() != -1) {
						cargarPreguntas(cmbTemaOrigen);
					}
				}
			}
		}
	}

	/**
	 * Manejador de teclado.
	 * 
	 */
	private class KeyHandler extends DialogKeyHandler {
		/**
		 * Constructor.
		 */
		private KeyHandler() {
			super(MoverPreguntas.this);
		}

		/*
		 * (non-Javadoc)
		 * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
		 */
		@Override
		public void keyPressed(final KeyEvent e) {
			// The application-wide key handler and the base dialog handler see the key before it
			// is mapped to an action of this dialog.
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);
			// Each action code triggers the matching button through doClick, so the shortcut
			// follows the same path as a mouse click.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 23:
				btnMarcarOrigen.doClick();
				break;
			case 24:
				btnDesmarcarOrigen.doClick();
				break;
			case 79:
				btnMoverDerecha.doClick();
				break;
			case 78:
				btnMoverIzquierda.doClick();
				break;
			case 13:
				btnRefrescar.doClick();
				break;
			case 14:
				btnGuardar.doClick();
				break;
			case 20:
				btnMarcarDestino.doClick();
				break;
			case 22:
				btnDesmarcarDestino.doClick();
				break;
			default:
				// Keys without an action of this dialog return here and are left unconsumed for
				// other listeners.
				return;
			}
			e.consume();
		}
	}

	/**
	 * Manejador de eventos sobre listas.
	 * 
	 */
	private class ListSelectionHandler implements ListSelectionListener {
		/*
		 * (non-Javadoc)
		 * @see
		 * javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event
		 * .ListSelectionEvent)
		 */
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Intermediate events during a drag are skipped; buttons are re-evaluated once the
			// selection settles.
			if (!e.getValueIsAdjusting()) {
				ajustarBotones();
			}
		}
	}

	/**
	 * Manejador de eventos sobre operaciones.
	 * 
	 */
	private class OperacionItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only the newly selected radio button triggers the update, not the one being
			// deselected.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				ajustarBotones();
			}
		}
	}
}
