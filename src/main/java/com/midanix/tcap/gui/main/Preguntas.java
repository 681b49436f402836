/*
 * Edits the test questions of one tema through the states of AbstractAplForm. The selection
 * cascades centro → asignatura → curso → tema: each loader fills its component and calls the next,
 * and the cargando flag stops the listeners from starting the cascade again while items are added.
 * Choosing a tema resets the form to its first question. Questions are read and paged through
 * preguntaRepository, while numeroPregunta and totalPreguntas drive the paging buttons; saving
 * copies the fields and the answer table into the Pregunta entity. When idiomaSeleccionado is set,
 * the stored translation is shown and insert and edit are disabled.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.PreguntaTema;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.image.PreguntaImagen;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.EtiquetaRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoOperacion;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.DatosImportarPreguntas;
import com.midanix.tcap.gui.tools.ImportExport;
import com.midanix.tcap.gui.tools.PreguntaImporter;
import com.midanix.tcap.gui.utilidades.MoverPreguntas;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.Tuple;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Banco de preguntas: las preguntas de cada tema de un curso, con sus respuestas, imagen, dificultad, etiquetas y
 * traducciones.
 */
@Component
@Scope("prototype")
@Primary
public class Preguntas extends AbstractAplForm<Pregunta> {
	private static final long serialVersionUID = -6140223407516373425L;
	// Tabla de respuestas
	private static final int CORRECTA = 0;
	/**
	 * TEXTO and LATEX, like CORRECTA, are column indexes in modeloRespuestas and must follow the
	 * ColumnConfig order built in iniciarComponentes.
	 */
	private static final int TEXTO = 1;
	private static final int LATEX = 2;
	// Repositorios
	@Autowired protected PreguntaRepository preguntaRepository;
	@Autowired protected PreguntaIdiomaRepository preguntaIdiomaRepository;
	@Autowired private AsignaturaRepository asignaturaRepository;
	@Autowired private CentroRepository centroRepository;
	@Autowired private CursoRepository cursoRepository;
	@Autowired private EtiquetaRepository etiquetaRepository;
	@Autowired private PreguntaEnExamenRepository preguntaEnExamenRepository;
	// Datos
	protected Pregunta pregunta;
	/**
	 * pregunta is null in CLAVE, and in ALTA until actualizar builds it. preguntaIdioma is its
	 * translation into idiomaSeleccionado, or null when the base language is shown or there is no
	 * translation; when it is set, mostrarDatos takes the cuestion, image and answers from it.
	 */
	protected PreguntaIdioma preguntaIdioma;
	/** Idioma mostrado (código de TipoIdiomaHoja); null es el idioma base */
	protected String idiomaSeleccionado;
	// Componentes
	protected JTabbedPane tabbedPane;
	protected AplComboBox<CentroItemDto> cmbCentro;
	protected AplComboBox<AsignaturaItemDto> cmbAsignatura;
	protected AplComboBox<CursoItemDto> cmbCurso;
	protected JList<String> lisTemas;
	protected JButton btnTraducir;
	protected JButton btnPrevisualizar;
	protected JButton btnHistorial;
	protected JButton btnImportar;
	protected JButton btnExportar;
	protected JButton btnHistorialPreguntas;
	protected JButton btnPreguntasPruebas;
	protected JButton btnBorrarPreguntas;
	private JButton btnMoverPreguntas;
	private JButton btnImagen;
	private JButton btnAnadirRespuesta;
	private JButton btnQuitarRespuesta;
	private AplLabel lblIdioma;
	private AplComboBox<TipoIdiomaHoja> cmbIdioma;
	private AplTextArea texCuestion;
	private AplTextArea texObservaciones;
	private AplTextField texDificultad;
	private AplTextField texEtiquetas;
	private JCheckBox chkLatex;
	private JCheckBox chkBarajar;
	private JCheckBox chkBasica;
	private AplImageField imgImagen;
	private AplTable tblRespuestas;
	private AplTableModel modeloRespuestas;
	// Otros
	private final List<Tema> temas = new ArrayList<>();
	/** Respuesta de cada fila de la tabla de respuestas (null en las filas nuevas) */
	private final List<Respuesta> respuestasFilas = new ArrayList<>();
	/**
	 * True while code fills or selects combo and list items. Every listener in iniciarComponentes
	 * ignores events then, so one fill does not start a second cascade.
	 */
	private boolean cargando;
	/**
	 * numeroPregunta is the 1-based position of pregunta in the tema; totalPreguntas is the tema's
	 * question count. Both feed the paging label and buttons.
	 */
	private int numeroPregunta;
	private int totalPreguntas;
	// Selección pendiente (setPreguntaImportada)
	private AsignaturaItemDto asignaturaPendiente;
	/**
	 * Each pending value is read and then cleared by the loader that uses it (cargarAsignaturas,
	 * cargarCursos, cargarTemas, buscarPregunta), so it applies only once.
	 */
	private CursoItemDto cursoPendiente;
	private Long temaPendiente;
	private Long preguntaPendiente;

	public Preguntas(final Window padre) {
		super(padre, "jfd/Preguntas.jfd", "Preguntas");
		// The components must exist before the focus policy and ajustarControles use them.
		// Repositories are injected only after the constructor returns, so the first database load
		// happens in init.
		iniciarComponentes();
		setFocusTraversalPolicy(new java.awt.Component[] {cmbCentro, cmbAsignatura, cmbCurso, lisTemas, texCuestion, imgImagen,
				texDificultad, chkLatex, chkBarajar, chkBasica, texEtiquetas, tblRespuestas, texObservaciones});
		ajustarControles();
	}

	/**
	 * The base form handles its own buttons first, then each extra button is dispatched here. Any
	 * exception they throw is logged and shown in an error dialog.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		final Object o = e.getSource();
		try {
			if (o == btnImagen) {
				imgImagen.getPopupMenu().showPopup(btnImagen, false);
			} else if (o == btnAnadirRespuesta) {
				// Each new row gets a null entry in respuestasFilas, so the list keeps the table's
				// length; actualizar creates a new Respuesta for that row.
				modeloRespuestas.addRow(new Object[] {false, "", false});
				respuestasFilas.add(null);
			} else if (o == btnQuitarRespuesta && tblRespuestas.getSelectedRow() != -1) {
				// The edit is cancelled first so an open cell editor does not write into a removed
				// row. The row is then removed from respuestasFilas and from the model at the same
				// index.
				tblRespuestas.editingCanceled(null);
				final int fila = tblRespuestas.getSelectedRow();
				respuestasFilas.remove(fila);
				modeloRespuestas.removeRow(fila);
			} else if (o == btnImportar) {
				importar();
			} else if (o == btnExportar) {
				exportar();
			} else if (o == btnTraducir) {
				// With no translation language set, the query receives null.
				final String idioma = UserData.getInstance().getIdiomaTraducir() == null ? null : UserData.getInstance().getIdiomaTraducir().toValue();
				// The table is for viewing only; the rows it returns are not used.
				tabla(btnTraducir, filas(preguntaRepository.findTraducir(getIdTema(), idioma)), false, "Id", "lblTexto.text", "lblDificultad.text");
			} else if (o == btnPrevisualizar) {
				previsualizar();
			} else if (o == btnHistorial) {
				final List<Object[]> filas = new ArrayList<>();
				// Each audit tuple gives a timestamp in milliseconds, the user, a revision type
				// mapped to its TipoOperacion text, and the cuestion with HTML removed.
				for (final Tuple t : preguntaRepository.findAuditById(pregunta.getId())) {
					filas.add(new Object[] {new java.util.Date(((Number) t.get("timestamp")).longValue()), t.get("userName"),
							TipoOperacion.getOperacion(((Number) t.get("revisionType")).byteValue()).getText(),
							Misc.html2text(String.valueOf(t.get("cuestion")))});
				}
				tabla(btnHistorial, filas, false, "lblFecha.text", "lblUsuario.text", "lblOperacion.text", "lblTexto.text");
			} else if (o == btnHistorialPreguntas) {
				// Creation, modification or deletion can be chosen, with modification preselected;
				// cancelling gives null and nothing is listed. The filters are the current centro,
				// asignatura, curso and tema, any of which may be null.
				final TipoOperacion operacion = (TipoOperacion) JOptionPane.showInputDialog(getContentPane(), Misc.getBundle("lblOperacion.text"),
						getTitulo(), JOptionPane.QUESTION_MESSAGE, null, new TipoOperacion[] {TipoOperacion.CREACION, TipoOperacion.MODIFICACION,
								TipoOperacion.ELIMINACION}, TipoOperacion.MODIFICACION);
				if (operacion != null) {
					tabla(btnHistorialPreguntas, preguntaRepository.findHistorial(getId(cmbCentro.getSelectedItem()), getId(cmbAsignatura.getSelectedItem()),
							getIdCurso(), getIdTema(), operacion).stream().map(d -> new Object[] {d.getFecha(), d.getUsuario(), d.getTituloTema(),
									Misc.html2text(d.getCuestion())}).collect(Collectors.toList()), false,
							"lblFecha.text", "lblUsuario.text", "lblTema.text", "lblTexto.text");
				}
			} else if (o == btnPreguntasPruebas) {
				// In CONSULTA this lists the exams that contain the current question. In the other
				// states it lists the questions used in exams for the current selection, with no
				// date limits.
				if (getEstado() == CONSULTA) {
					tabla(btnPreguntasPruebas, preguntaEnExamenRepository.findExamenes(pregunta.getId()).stream()
							.map(d -> new Object[] {d.getFecha(), d.getDescripcion(), d.getCodigoAsignatura(), d.getCodigoCurso()})
							.collect(Collectors.toList()), false, "lblFecha.text", "lblExamen.text", "lblAsignatura.text", "lblCurso.text");
				} else {
					tabla(btnPreguntasPruebas, preguntaEnExamenRepository.findPreguntasExamenes(getId(cmbCentro.getSelectedItem()),
							getId(cmbAsignatura.getSelectedItem()), getIdCurso(), getIdTema(), (java.util.Date) null, (java.util.Date) null).stream()
							.map(d -> new Object[] {d.getFecha(), d.getDescripcion(), d.getTituloTema(), Misc.html2text(d.getCuestion())})
							.collect(Collectors.toList()), false, "lblFecha.text", "lblExamen.text", "lblTema.text", "lblTexto.text");
				}
			} else if (o == btnBorrarPreguntas) {
				borrarPreguntas();
			} else if (o == btnMoverPreguntas) {
				// After the move dialog, cargarTemas reloads the temas and shows the first
				// question of the selected one.
				TCap.getBean("moverPreguntas", MoverPreguntas.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(),
						cmbCurso.getSelectedItem());
				cargarTemas();
			}
		} catch (final Exception ex) {
			AplLogger.LOG.error(ex.getLocalizedMessage(), ex);
			AplOptionPane.showDialog(getContentPane(), ex.getLocalizedMessage(), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Muestra la pregunta pendiente (importada); no hace nada si no la hay.
	 */
	public void buscarPregunta() {
		// The pending id is cleared before the lookup, so a second call does nothing.
		if (preguntaPendiente != null) {
			final Long id = preguntaPendiente;
			preguntaPendiente = null;
			buscarCodigo(Pregunta.builder().id(id).build());
		}
	}

	/**
	 * CONSULTA returns to CLAVE and forgets pregunta. CLAVE saves the current centro, asignatura
	 * and curso in UserData, then shows the logo panel. In ALTA or EDICION the user is asked: 0
	 * saves by clicking the save button; 1 discards and redraws the stored question, or returns to
	 * CLAVE for an unsaved new one; closing the dialog changes nothing. Other states do nothing.
	 */
	@Override
	public void salir() {
		switch (getEstado()) {
		case CONSULTA:
			setEstado(CLAVE);
			pregunta = null;
			ajustarControles();
			break;
		case CLAVE:
			guardarParametros();
			TCap.getInstance().panelLogo();
			break;
		case ALTA:
		case EDICION:
			final int opcion = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.guardar"), Misc.getBundle("msg.salir"),
					JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1);
			if (opcion == 0) {
				btnGuardar.doClick();
			} else if (opcion == 1) {
				setEstado(pregunta == null ? CLAVE : CONSULTA);
				if (pregunta != null) {
					mostrarDatos();
				}
				ajustarControles();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * In CLAVE the tema is the key, so the focus goes to the tema list.
	 */
	@Override
	public void setFoco() {
		if (getEstado() == EDICION || getEstado() == ALTA) {
			ajustarFoco();
		} else if (getEstado() == CLAVE) {
			lisTemas.requestFocus();
		} else {
			pnlGeneral.requestFocus();
		}
	}

	/**
	 * Tras importar: selecciona centro, asignatura, curso, tema e idioma y muestra la pregunta en CONSULTA.
	 */
	public void setPreguntaImportada(final CentroItemDto centro, final AsignaturaItemDto asignatura, final CursoItemDto curso, final Long idTema,
			final Long idPregunta, final TipoIdiomaHoja idioma) {
		// The pending values are set before the cascade because the loaders read them. The centro
		// and language combos change with cargando on, so their listeners neither cascade nor
		// reload, and idiomaSeleccionado is computed directly. The cascade then runs once from
		// cargarAsignaturas, and buscarPregunta replaces the tema's first question with the
		// imported one.
		asignaturaPendiente = asignatura;
		cursoPendiente = curso;
		temaPendiente = idTema;
		preguntaPendiente = idPregunta;
		cargando = true;
		cmbCentro.setSelectedItem(centro);
		cmbIdioma.setSelectedItem(idioma);
		cargando = false;
		idiomaSeleccionado = getIdioma(idioma);
		cargarAsignaturas();
		buscarPregunta();
	}

	// *************************
	// * Métodos protegidos
	// *************************

	@Override
	protected Pregunta actualizar() throws Exception {
		// A new question is built as TEST, in the user's base language (null when the base is
		// NINGUNO), and placed last in the selected tema's order. For example, a tema with 7
		// questions gives orden 8.
		if (getEstado() == ALTA) {
			pregunta = Pregunta.builder().tipo(TipoPregunta.TEST).idioma(UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO ? null
					: UserData.getInstance().getIdiomaBase().toValue()).build();
			pregunta.getTemas().add(PreguntaTema.builder().pregunta(pregunta).tema(getTema()).orden(preguntaRepository.findTotalPreguntas(getIdTema()) + 1)
					.build());
		}
		pregunta.setCuestion(texCuestion.getText());
		pregunta.setObservaciones(texObservaciones.getText());
		// An empty field stores 5. comprobar has already limited any other value to a single
		// digit.
		pregunta.setDificultad(texDificultad.isEmpty() ? 5 : Integer.valueOf(texDificultad.getText().trim()));
		pregunta.setLatex(chkLatex.isSelected());
		pregunta.setBarajar(chkBarajar.isSelected());
		pregunta.setBasica(chkBasica.isSelected());
		pregunta.setEtiquetas(Etiqueta.convertToSet(texEtiquetas.getText()));
		// The tags parsed from the text field are saved through their own repository before the
		// question is saved.
		etiquetaRepository.saveAll(pregunta.getEtiquetas());
		// Imagen: sólo se cambia si no es la leída de la base de datos (su descripción es null)
		if (imgImagen.getImageIcon() == null) {
			pregunta.setImagen(null);
		} else if (imgImagen.getImageIcon().getDescription() != null) {
			// A new image is converted to a byte array at the icon's current width and height.
			// guardarCopia is called and the link back to pregunta is set before it replaces the
			// previous image.
			final PreguntaImagen imagen = new PreguntaImagen(MiscBase.image2Array(imgImagen.getImageIcon().getImage(), "",
					imgImagen.getImageIcon().getIconWidth(), imgImagen.getImageIcon().getIconHeight()));
			imagen.guardarCopia();
			imagen.setPregunta(pregunta);
			pregunta.setImagen(imagen);
		}
		// Respuestas: se conservan las existentes (con su imagen) en el orden de la tabla
		final List<Respuesta> anteriores = pregunta.getRespuestasOrdenadas();
		// anteriores is read before this loop, so only answers that existed before this save can
		// be removed.
		for (int i = 0; i < modeloRespuestas.getRowCount(); i++) {
			// Rows with a stored Respuesta reuse it, and new rows get one linked to pregunta;
			// orden follows the row order. For example, rows [A, new, C] over stored [A, B, C]
			// give A=1, new=2, C=3, and B is removed below.
			Respuesta r = i < respuestasFilas.size() && respuestasFilas.get(i) != null ? respuestasFilas.get(i) : Respuesta.builder().pregunta(pregunta).build();
			r.setOrden(i + 1);
			r.setTexto(String.valueOf(modeloRespuestas.getValueAt(i, TEXTO)));
			r.setCorrecta(Boolean.TRUE.equals(modeloRespuestas.getValueAt(i, CORRECTA)));
			r.setLatex(Boolean.TRUE.equals(modeloRespuestas.getValueAt(i, LATEX)));
			pregunta.getRespuestas().add(r);
		}
		for (final Respuesta r : anteriores) {
			if (!respuestasFilas.contains(r)) {
				pregunta.getRespuestas().remove(r);
			}
		}
		return preguntaRepository.update(pregunta);
	}

	/**
	 * Buttons that work on a tema need one selected, and insert and edit also need the base
	 * language (idiomaSeleccionado null). The centro, asignatura and curso combos are enabled only
	 * in CLAVE.
	 */
	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		final boolean clave = getEstado() == CLAVE;
		final boolean consulta = getEstado() == CONSULTA;
		final boolean edicion = getEstado() == EDICION || getEstado() == ALTA;
		final boolean tema = getIdTema() != null;
		cmbCentro.setEnabled(clave);
		cmbAsignatura.setEnabled(clave);
		cmbCurso.setEnabled(clave);
		cmbIdioma.setEnabled(clave || consulta);
		lisTemas.setEnabled(clave || consulta);
		texCuestion.setEnabled(edicion);
		texObservaciones.setEnabled(edicion);
		texDificultad.setEnabled(edicion);
		texEtiquetas.setEnabled(edicion);
		chkLatex.setEnabled(edicion);
		chkBarajar.setEnabled(edicion);
		chkBasica.setEnabled(edicion);
		imgImagen.setEnabled(edicion);
		// In CONSULTA the image button stays enabled when there is an image, so its popup can
		// still be opened.
		btnImagen.setEnabled(edicion || consulta && imgImagen.getImageIcon() != null);
		tblRespuestas.setEnabled(edicion || consulta);
		btnAnadirRespuesta.setEnabled(edicion);
		btnQuitarRespuesta.setEnabled(edicion);
		// The tema selection is this form's key, so the change-key button is hidden.
		btnEditarClave.setVisible(false);
		// In CLAVE, first and last are offered to enter the tema. In CONSULTA they follow the
		// position: question 1 of 5 disables first and previous and leaves next and last enabled;
		// question 5 of 5 does the opposite.
		btnPrimero.setEnabled(tema && (clave || consulta && numeroPregunta > 1));
		btnAnterior.setEnabled(consulta && numeroPregunta > 1);
		btnUltimo.setEnabled(tema && (clave || consulta && numeroPregunta < totalPreguntas));
		btnSiguiente.setEnabled(consulta && numeroPregunta < totalPreguntas);
		btnNuevo.setEnabled(tema && (clave || consulta) && idiomaSeleccionado == null);
		btnEditar.setEnabled(consulta && idiomaSeleccionado == null);
		btnBuscar.setEnabled(tema && (clave || consulta));
		btnListado.setEnabled(tema && (clave || consulta));
		btnTraducir.setEnabled(tema && (clave || consulta));
		btnPrevisualizar.setEnabled(consulta);
		btnHistorial.setEnabled(consulta);
		btnImportar.setEnabled(tema && (clave || consulta));
		btnExportar.setEnabled(tema && (clave || consulta));
		btnHistorialPreguntas.setEnabled(clave || consulta);
		btnPreguntasPruebas.setEnabled(clave || consulta);
		btnMoverPreguntas.setEnabled((clave || consulta) && cmbCurso.getSelectedItem() != null);
		btnBorrarPreguntas.setEnabled((clave || consulta) && tema);
		if (consulta) {
			lblEstado.setText(Misc.getBundle("paginacion", String.valueOf(numeroPregunta), String.valueOf(totalPreguntas)));
		} else if (clave && tema) {
			// The null check covers a call before field injection, such as the one from the
			// constructor; the label then shows 0.
			lblEstado.setText(Misc.getBundle("totalPreguntas", String.valueOf(preguntaRepository == null ? 0 : preguntaRepository.findTotalPreguntas(getIdTema()))));
		}
		setFoco();
	}

	/**
	 * Foco en el primer campo editable de la pestaña de la pregunta.
	 */
	protected void ajustarFoco() {
		// The question field is on the first tab, so that tab must be shown before the field can
		// take the focus.
		tabbedPane.setSelectedIndex(0);
		texCuestion.requestFocus();
	}

	/**
	 * Answer 0 (yes) deletes the question, then shows the first remaining question of the tema, or
	 * stays in CLAVE when none is left. Any other answer keeps the question. The controls are
	 * refreshed in both cases.
	 */
	@Override
	protected void borrar() {
		final int opcion = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.confirmarBorrar"), Misc.getBundle("msg.borrar"),
				JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1);
		if (opcion == 0) {
			preguntaRepository.delete(pregunta.getId());
			pregunta = null;
			setEstado(CLAVE);
			buscarPrimero();
		}
		ajustarControles();
	}

	@Override
	protected void buscar() {
		// Cancelling gives null and does nothing. An empty text matches every question, just like
		// the listing.
		final String texto = (String) JOptionPane.showInputDialog(getContentPane(), Misc.getBundle("lblTexto.text"), getTitulo(),
				JOptionPane.QUESTION_MESSAGE, null, null, "");
		if (texto != null) {
			seleccionar(btnBuscar, texto);
		}
	}

	/**
	 * The repository finds the previous question relative to the current one, and the position is
	 * reduced by one locally. At the start of the tema nothing changes.
	 */
	@Override
	protected void buscarAnterior() {
		final Pregunta aux = preguntaRepository.findPrevious(getIdTema(), pregunta).orElse(null);
		if (aux != null) {
			mostrar(aux, numeroPregunta - 1);
		}
	}

	/**
	 * Reloads the question by id, together with its translation when a language is selected. A
	 * missing translation is reported and the base text is shown. Without a tema the position is
	 * taken as 1.
	 */
	@Override
	protected void buscarCodigo(final Pregunta aux) {
		pregunta = preguntaRepository.findById(aux.getId()).orElse(null);
		preguntaIdioma = pregunta == null || idiomaSeleccionado == null ? null
				: preguntaIdiomaRepository.findIdioma(pregunta.getId(), idiomaSeleccionado).orElse(null);
		if (pregunta == null) {
			setEstado(CLAVE);
		} else {
			totalPreguntas = preguntaRepository.findTotalPreguntas(getIdTema());
			if (idiomaSeleccionado != null && preguntaIdioma == null) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.noIdioma"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			}
			mostrar(pregunta, getIdTema() == null ? 1 : preguntaRepository.findNumeroPregunta(getIdTema(), pregunta.getId(), pregunta.getTipo()));
		}
		ajustarControles();
	}

	/**
	 * There is no key field to look up, so this only moves the focus.
	 */
	@Override
	protected void buscarCodigo() {
		setFoco();
	}

	/**
	 * When the repository finds no first question, the form stays in CLAVE.
	 */
	@Override
	protected void buscarPrimero() {
		final Pregunta aux = preguntaRepository.findFirst(getIdTema()).orElse(null);
		if (aux != null) {
			mostrar(aux, 1);
		} else {
			setEstado(CLAVE);
			ajustarControles();
		}
	}

	/**
	 * Mirrors buscarAnterior: the position increases by one, and at the end of the tema nothing
	 * changes.
	 */
	@Override
	protected void buscarSiguiente() {
		final Pregunta aux = preguntaRepository.findNext(getIdTema(), pregunta).orElse(null);
		if (aux != null) {
			mostrar(aux, numeroPregunta + 1);
		}
	}

	/**
	 * The last question's position is the tema's total.
	 */
	@Override
	protected void buscarUltimo() {
		final Pregunta aux = preguntaRepository.findLast(getIdTema()).orElse(null);
		if (aux != null) {
			mostrar(aux, preguntaRepository.findTotalPreguntas(getIdTema()));
		}
	}

	/**
	 * editingStopped commits any cell still being edited, so its value is validated and saved.
	 */
	@Override
	protected boolean comprobar() {
		tblRespuestas.editingStopped(null);
		if (texCuestion.getText() == null || texCuestion.getText().isBlank()) {
			aviso(Misc.getBundle("msg.requerido", texCuestion.getToolTipText()));
			texCuestion.requestFocus();
			return false;
		}
		// A difficulty, when given, must be one digit from 0 to 9 after trimming; "10" and "-1"
		// are rejected.
		if (!texDificultad.isEmpty() && !texDificultad.getText().trim().matches("\\d")) {
			aviso(Misc.getBundle("Preguntas.msg.dificultad"));
			texDificultad.requestFocus();
			return false;
		}
		boolean correcta = false;
		for (int i = 0; i < modeloRespuestas.getRowCount(); i++) {
			correcta |= Boolean.TRUE.equals(modeloRespuestas.getValueAt(i, CORRECTA));
		}
		// New questions are TEST, so they need at least one answer marked correct. Stored
		// questions of another type skip this check.
		if ((pregunta == null || pregunta.getTipo() == TipoPregunta.TEST) && !correcta) {
			aviso(Misc.getBundle("Preguntas.msg.sinCorrecta"));
			tblRespuestas.requestFocus();
			return false;
		}
		return true;
	}

	@Override
	protected void crear() {
		// Nada: la pregunta se crea al guardar
	}

	@Override
	protected FormKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	/**
	 * The question is read again so editing starts from the stored values. If it has been deleted
	 * in the meantime, the form returns to CLAVE.
	 */
	@Override
	protected void editar() {
		pregunta = preguntaRepository.findById(pregunta.getId()).orElse(null);
		setEstado(pregunta == null ? CLAVE : EDICION);
		if (pregunta != null) {
			mostrarDatos();
		}
		ajustarControles();
	}

	/**
	 * La pregunta actual (guardada).
	 */
	protected Pregunta getPreguntaModificada() {
		return pregunta;
	}

	/**
	 * After a save, the form moves to CONSULTA and recomputes the count and the question's
	 * position. On failure, the error is logged and shown. A question that already has an id is
	 * reloaded into EDICION, which replaces the typed values with the stored ones; a question
	 * without an id stays in ALTA with its values.
	 */
	@Override
	protected void guardar() {
		if (!comprobar()) {
			return;
		}
		try {
			pregunta = actualizar();
			setEstado(CONSULTA);
			totalPreguntas = preguntaRepository.findTotalPreguntas(getIdTema());
			numeroPregunta = getIdTema() == null ? 1 : preguntaRepository.findNumeroPregunta(getIdTema(), pregunta.getId(), pregunta.getTipo());
			mostrarDatos();
		} catch (final Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
			AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			if (pregunta != null && pregunta.getId() != null) {
				editar();
			}
		}
		ajustarControles();
	}

	/**
	 * The cell edit is cancelled before the rows are removed, and respuestasFilas is cleared along
	 * with the model so both stay the same length.
	 */
	@Override
	protected void limpiarForm() {
		texCuestion.setText(null);
		texObservaciones.setText(null);
		texDificultad.setText(null);
		texEtiquetas.setText(null);
		chkLatex.setSelected(false);
		chkBarajar.setSelected(false);
		chkBasica.setSelected(false);
		imgImagen.setImageIcon(null);
		tblRespuestas.editingCanceled(null);
		modeloRespuestas.removeAll();
		respuestasFilas.clear();
	}

	/**
	 * Lists every question of the tema; choosing one opens it.
	 */
	@Override
	protected void listado() {
		seleccionar(btnListado, null);
	}

	/**
	 * When the centro combo is empty (no centros were loaded), the combos and tema list are filled
	 * from the question's first tema. The cuestion, image and answers come from the translation
	 * when there is one. Observations, difficulty, tags and flags always come from the base
	 * question.
	 */
	@Override
	protected void mostrarDatos() {
		if (pregunta == null) {
			return;
		}
		if (cmbCentro.getItemCount() == 0 && !pregunta.getTemas().isEmpty()) {
			mostrarCurso(pregunta.getTemasOrdenados().get(0));
		}
		limpiarForm();
		final boolean idioma = preguntaIdioma != null;
		texCuestion.setText(idioma ? preguntaIdioma.getCuestion() : pregunta.getCuestion());
		texObservaciones.setText(pregunta.getObservaciones());
		texDificultad.setText(String.valueOf(pregunta.getDificultad()));
		texEtiquetas.setText(Etiqueta.convertToString(pregunta.getEtiquetas()));
		chkLatex.setSelected(pregunta.isLatex());
		chkBarajar.setSelected(pregunta.isBarajar());
		chkBasica.setSelected(pregunta.isBasica());
		if (idioma ? preguntaIdioma.getImagen() != null : pregunta.getImagen() != null) {
			imgImagen.setImageIcon(idioma ? preguntaIdioma.getImagen().getImagenIcon() : pregunta.getImagen().getImagenIcon(),
					idioma ? preguntaIdioma.getImagen().getOriginalIcon() : pregunta.getImagen().getOriginalIcon());
		}
		if (idioma) {
			// Translated answers are sorted by orden, with null taken as 0. Their rows have LaTeX
			// off and a null respuestasFilas entry.
			preguntaIdioma.getRespuestas().stream().sorted((a, b) -> Integer.compare(a.getOrden() == null ? 0 : a.getOrden(), b.getOrden() == null ? 0 : b.getOrden()))
					.forEach((final RespuestaIdioma r) -> {
						modeloRespuestas.addRow(new Object[] {r.isCorrecta(), r.getTexto(), false});
						respuestasFilas.add(null);
					});
		} else {
			pregunta.getRespuestasOrdenadas().forEach(r -> {
				modeloRespuestas.addRow(new Object[] {r.isCorrecta(), r.getTexto(), r.isLatex()});
				respuestasFilas.add(r);
			});
		}
	}

	/**
	 * Muestra u oculta el selector de idioma.
	 */
	protected void mostrarIdioma(final boolean mostrar) {
		lblIdioma.setVisible(mostrar);
		cmbIdioma.setVisible(mostrar);
	}

	/**
	 * Clearing pregunta and the translation makes actualizar build a new question. The difficulty
	 * is prefilled with 5, the same default actualizar uses for an empty field.
	 */
	@Override
	protected void nuevo() {
		pregunta = null;
		preguntaIdioma = null;
		setEstado(ALTA);
		limpiarForm();
		texDificultad.setText("5");
		ajustarControles();
	}

	/**
	 * Redraws from the question held in memory; nothing is read from the database.
	 */
	@Override
	protected void refrescar() {
		mostrarDatos();
		ajustarControles();
	}

	// *************************
	// * Métodos privados
	// *************************

	private void aviso(final String mensaje) {
		AplOptionPane.showDialog(getContentPane(), mensaje, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Quita del tema las preguntas marcadas (las preguntas no se borran).
	 */
	private void borrarPreguntas() {
		// The selected table rows are indexes into lista, which is how they are turned into
		// question ids. Nothing happens without a selection or a confirmation. Afterwards the tema
		// is reset to its first question.
		final List<PreguntaDatosDto> lista = preguntaRepository.findPreguntas(Set.of(getIdTema()), null);
		final int[] filas = tabla(btnBorrarPreguntas, filas(lista), true, "Id", "lblTexto.text", "lblDificultad.text");
		if (filas != null && filas.length > 0 && AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.borrarPreguntas",
				String.valueOf(filas.length)), Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) == 0) {
			final Set<Long> ids = new HashSet<>();
			Arrays.stream(filas).forEach(f -> ids.add(lista.get(f).getId()));
			preguntaRepository.deletePreguntas(Set.of(getIdTema()), ids);
			temaSeleccionado();
		}
	}

	/**
	 * Adding the first item to an empty combo selects it and fires its listener, so cargando stays
	 * on while items are added and selected. The selection prefers the pending asignatura, then
	 * the one stored in UserData, then the last item. With no centro, the method returns before
	 * cargarCursos.
	 */
	private void cargarAsignaturas() {
		cmbAsignatura.removeAllItems();
		if (cmbCentro.getSelectedItem() == null) {
			return;
		}
		final List<AsignaturaItemDto> lista = asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
		cargando = true;
		lista.forEach(cmbAsignatura::addItem);
		seleccionar(cmbAsignatura, asignaturaPendiente, UserData.getInstance().getIdAsignatura());
		asignaturaPendiente = null;
		cargando = false;
		cargarCursos();
	}

	/**
	 * An empty list shows a notice and stops the cascade, leaving the combos and the tema list
	 * empty.
	 */
	private void cargarCentros() {
		final List<CentroItemDto> lista = centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null
				: UserData.getInstance().getGrupo().getId());
		if (lista.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		cargando = true;
		lista.forEach(cmbCentro::addItem);
		seleccionar(cmbCentro, null, UserData.getInstance().getIdCentro());
		cargando = false;
		cargarAsignaturas();
	}

	/**
	 * Without an asignatura, the curso combo stays empty, but cargarTemas still runs, so the tema
	 * list is cleared as well.
	 */
	private void cargarCursos() {
		cmbCurso.removeAllItems();
		if (cmbAsignatura.getSelectedItem() != null) {
			cargando = true;
			cursoRepository.findCursos(cmbAsignatura.getSelectedItem().getId()).forEach(cmbCurso::addItem);
			seleccionar(cmbCurso, cursoPendiente, UserData.getInstance().getIdCurso());
			cursoPendiente = null;
			cargando = false;
		}
		cargarTemas();
	}

	/**
	 * The pending tema is found with indexOf on a Tema that carries only its id, which matches
	 * only if Tema equality compares ids. A miss gives -1, which is treated like having no pending
	 * tema and selects index 0; on an empty list, index 0 selects nothing. temaSeleccionado then
	 * shows the first question.
	 */
	private void cargarTemas() {
		temas.clear();
		final Curso curso = getIdCurso() == null ? null : cursoRepository.findById(getIdCurso()).orElse(null);
		if (curso != null) {
			temas.addAll(curso.getTemasOrdenados());
		}
		cargando = true;
		lisTemas.setListData(temas.stream().map(Tema::getTitulo).toArray(String[]::new));
		int indice = temaPendiente == null ? 0 : temas.indexOf(Tema.builder().id(temaPendiente).build());
		lisTemas.setSelectedIndex(Math.max(indice, 0));
		temaPendiente = null;
		cargando = false;
		temaSeleccionado();
	}

	private void exportar() {
		final JFileChooser dialogo = new JFileChooser();
		if (dialogo.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		exportar(dialogo.getSelectedFile().getAbsolutePath());
	}

	/**
	 * Exporta las preguntas del tema actual (CSV salvo que la ruta acabe en .xlsx).
	 */
	void exportar(final String fichero) {
		// A path that does not end in .csv or .xlsx (checked in lower case) gets .csv appended:
		// "preguntas" becomes "preguntas.csv", and "Preguntas.XLSX" is kept as it is. Only the
		// tema's TEST questions are exported, in the language shown.
		String ruta = fichero;
		if (!ruta.toLowerCase().endsWith(".csv") && !ruta.toLowerCase().endsWith(".xlsx")) {
			ruta += ".csv";
		}
		final List<PreguntaDatosDto> lista = preguntaRepository.findPreguntas(Set.of(getIdTema()), TipoPregunta.TEST);
		preguntaRepository.exportar(idiomaSeleccionado, lista, new ImportExport(), TipoPregunta.TEST, ImportExport.getFormato(ruta), ruta);
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.exportadas", String.valueOf(lista.size()), ruta),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Gives the id of a centro or asignatura item. Any other value, including a curso item or
	 * null, gives null; getIdCurso covers the curso.
	 */
	private Long getId(final Object item) {
		return item instanceof CentroItemDto c ? c.getId() : item instanceof AsignaturaItemDto a ? a.getId() : null;
	}

	/** Código del idioma mostrado; null para el idioma base (o si no se trabaja con idiomas) */
	private static String getIdioma(final TipoIdiomaHoja idioma) {
		final TipoIdiomaHoja base = UserData.getInstance().getIdiomaBase();
		return idioma == null || base == TipoIdiomaHoja.NINGUNO || idioma == base ? null : idioma.toValue();
	}

	private Long getIdCurso() {
		return cmbCurso.getSelectedItem() == null ? null : cmbCurso.getSelectedItem().getId();
	}

	private Long getIdTema() {
		return getTema() == null ? null : getTema().getId();
	}

	/**
	 * Returns null when nothing is selected or the selected index is beyond temas, so each caller
	 * must handle a null tema.
	 */
	private Tema getTema() {
		return lisTemas == null || lisTemas.getSelectedIndex() < 0 || lisTemas.getSelectedIndex() >= temas.size() ? null : temas.get(lisTemas.getSelectedIndex());
	}

	/**
	 * These stored ids are what the combo seleccionar matches the next time the form loads its
	 * combos.
	 */
	private void guardarParametros() {
		UserData.getInstance().setIdCentro(getId(cmbCentro.getSelectedItem()));
		UserData.getInstance().setIdAsignatura(getId(cmbAsignatura.getSelectedItem()));
		UserData.getInstance().setIdCurso(getIdCurso());
	}

	private void importar() throws Exception {
		final JFileChooser dialogo = new JFileChooser();
		if (dialogo.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			importar(dialogo.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Lee el fichero y abre la importación en el tema actual (avisa de los errores del fichero).
	 */
	void importar(final String ruta) throws Exception {
		// At most the first 20 errors are shown. A file with no errors and no questions shows the
		// empty-file message instead. A valid file opens the import dialog for the current
		// selection and tema, with TEST questions.
		final ImportExport importExport = new ImportExport();
		final List<PreguntaImporter> lista = importExport.importar(ruta);
		if (!importExport.getErrores().isEmpty() || lista.isEmpty()) {
			final List<String> errores = importExport.getErrores().isEmpty() ? List.of(Misc.getBundle("ImportExport.error.vacio")) : importExport.getErrores();
			AplOptionPane.showDialog(getContentPane(), String.join("\n", errores.subList(0, Math.min(20, errores.size()))), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE, false);
			return;
		}
		TCap.getBean("datosImportarPreguntas", DatosImportarPreguntas.class, TCap.getInstance(), cmbCentro.getSelectedItem(),
				cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem(), getIdTema(), lista, TipoPregunta.TEST, false).showDialog();
		setFoco();
	}

	/**
	 * Components are looked up by name in the layout. The item listeners wire the cascade and
	 * react only to SELECTED events while cargando is off. The language listener recomputes
	 * idiomaSeleccionado and reloads the question only in CONSULTA.
	 */
	private void iniciarComponentes() {
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		lblIdioma = getLabel("lblIdioma", "lblIdioma.text");
		cmbIdioma = getComboBox("cmbIdioma", TipoIdiomaHoja.valuesIdiomas(), "cmbIdioma.toolTipText");
		getPanel("pnlTemas", "lblTemas.text");
		lisTemas = getList("lisTemas", ListSelectionModel.SINGLE_SELECTION, "Preguntas.lisTemas.toolTipText");
		tabbedPane = getTabbedPane("tabbedPane");
		iniciarTab(tabbedPane, 0, "pnlPregunta");
		getLabel("lblCuestion", "lblCuestion.text");
		texCuestion = getTextArea("texCuestion", null, null, "texCuestion.toolTipText");
		imgImagen = getImageField("imgImagen");
		imgImagen.setChooseTitle(Misc.getBundle("seleccionarImagen"));
		btnImagen = getButton("btnImagen", null, "imagen18", AbstractKeyHandler.getText(29));
		getLabel("lblDificultad", "lblDificultad.text");
		texDificultad = getTextField("texDificultad", Pregunta.class, "dificultad", AbstractAplField.DocumentType.NUMERIC, "texDificultad.toolTipText");
		chkLatex = getCheckBox("chkLatex");
		chkBarajar = getCheckBox("chkBarajar", "chkBarajarRespuestas.text");
		chkBasica = getCheckBox("chkBasica", "Preguntas.chkBasica.text");
		getLabel("lblEtiquetas", "lblEtiquetas.text");
		texEtiquetas = getTextField("texEtiquetas", "texEtiquetas.toolTipText");
		getLabel("lblRespuestas", "lblRespuestas.text");
		tblRespuestas = getTable("tblRespuestas");
		btnAnadirRespuesta = getButton("btnAnadirRespuesta", "Preguntas.btnAnadirRespuesta.toolTipText", "crear18");
		btnQuitarRespuesta = getButton("btnQuitarRespuesta", "Preguntas.btnQuitarRespuesta.toolTipText", "desmarcar18");
		getLabel("lblObservaciones", "lblObservaciones.text");
		texObservaciones = getTextArea("texObservaciones", Pregunta.class, "observaciones", "texObservaciones.toolTipText");
		btnTraducir = getButton("btnTraducir", "Preguntas.btnTraducir.toolTipText", "traducir22", AbstractKeyHandler.getText(87));
		btnPrevisualizar = getButton("btnPrevisualizar", "btnPrevisualizarPregunta.toolTipText", "ver22", AbstractKeyHandler.getText(30));
		btnHistorial = getButton("btnHistorial", "Preguntas.btnHistorial.toolTipText", "preguntas22", AbstractKeyHandler.getText(31));
		btnImportar = getButton("btnImportar", "Preguntas.btnImportar.toolTipText", "importar22", AbstractKeyHandler.getText(27));
		btnExportar = getButton("btnExportar", "Preguntas.btnExportar.toolTipText", "exportar22", AbstractKeyHandler.getText(28));
		btnHistorialPreguntas = getButton("btnHistorialPreguntas", "Preguntas.btnHistorialPreguntas.toolTipText", "listado22", AbstractKeyHandler.getText(32));
		btnPreguntasPruebas = getButton("btnPreguntasPruebas", "Preguntas.btnPreguntasPruebas.toolTipText", "prueba22", AbstractKeyHandler.getText(33));
		btnMoverPreguntas = getButton("btnMoverPreguntas", "Preguntas.btnMoverPreguntas.toolTipText", "mover22", AbstractKeyHandler.getText(85));
		btnBorrarPreguntas = getButton("btnBorrarPreguntas", "Preguntas.btnBorrarPreguntas.toolTipText", "borrarTodo22", AbstractKeyHandler.getText(34));
		// The column order must match CORRECTA, TEXTO and LATEX.
		modeloRespuestas = new AplTableModel(new ColumnConfig[] {new ColumnConfig(Misc.getBundle("Preguntas.correcta"), Boolean.class, true),
				new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class, true), new ColumnConfig("LaTeX", Boolean.class, true)});
		com.midanix.components.misc.MiscComponent.initTable(modeloRespuestas, tblRespuestas, new com.midanix.tcap.gui.misc.TCapTableCellRenderer(),
				new int[] {12, 76, 12}, new int[0]);
		// The view row indexes from getSelectedRow are used directly on the model and on
		// respuestasFilas, so the rows are kept in model order.
		tblRespuestas.setColumnSorting(false);
		tblRespuestas.setPreferredScrollableViewportSize(new Dimension(400, 120));
		cmbCentro.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				cargarAsignaturas();
			}
		});
		cmbAsignatura.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				cargarCursos();
			}
		});
		cmbCurso.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				cargarTemas();
			}
		});
		cmbIdioma.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				idiomaSeleccionado = getIdioma(cmbIdioma.getSelectedItem());
				if (pregunta != null && getEstado() == CONSULTA) {
					buscarCodigo(pregunta);
				}
			}
		});
		lisTemas.addListSelectionListener(e -> {
			// Events during an adjustment, such as a drag, are ignored until the selection
			// settles.
			if (!e.getValueIsAdjusting() && !cargando) {
				temaSeleccionado();
			}
		});
		setTitle(getTitulo());
	}

	/**
	 * Runs after injection. If selecting the base language changes the combo, the listener sets
	 * idiomaSeleccionado to null, since getIdioma maps the base to null. The selector is visible
	 * only for a base language other than NINGUNO. Only this exact class loads the centros; for
	 * subclasses, mostrarDatos fills the combos.
	 */
	@PostConstruct
	private void init() {
		cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaBase());
		mostrarIdioma(UserData.getInstance().getIdiomaBase() != null && UserData.getInstance().getIdiomaBase() != TipoIdiomaHoja.NINGUNO);
		// ModificarPregunta muestra el curso de su pregunta
		if (getClass() == Preguntas.class) {
			cargarCentros();
		}
	}

	/**
	 * Shared step after every lookup: sets the question, its translation and its position,
	 * recounts the tema, and redraws the form in CONSULTA.
	 */
	private void mostrar(final Pregunta aux, final int numero) {
		pregunta = aux;
		preguntaIdioma = idiomaSeleccionado == null ? null : preguntaIdiomaRepository.findIdioma(aux.getId(), idiomaSeleccionado).orElse(null);
		numeroPregunta = numero;
		totalPreguntas = preguntaRepository.findTotalPreguntas(getIdTema());
		setEstado(CONSULTA);
		mostrarDatos();
		ajustarControles();
	}

	/**
	 * Combos con el centro, asignatura, curso y tema de la pregunta (cuando no se han cargado).
	 */
	private void mostrarCurso(final Tema tema) {
		// Each empty combo receives the single item from the question's path, which becomes
		// selected. cargando keeps these additions from starting the cascade, and temas gets the
		// single tema so getTema finds it at index 0.
		cargando = true;
		cmbCentro.addItem(new CentroItemDto(tema.getCurso().getAsignatura().getCentro()));
		cmbAsignatura.addItem(new AsignaturaItemDto(tema.getCurso().getAsignatura()));
		cmbCurso.addItem(new CursoItemDto(tema.getCurso()));
		temas.add(tema);
		lisTemas.setListData(new String[] {tema.getTitulo()});
		lisTemas.setSelectedIndex(0);
		cargando = false;
	}

	/**
	 * Fills the one- or two-column report, depending on the user setting, with this question's
	 * data and the previsualizacion flag. The viewer is created with exit-on-close off, so closing
	 * it does not end the application.
	 */
	private void previsualizar() throws Exception {
		final Map<String, Object> parametros = TCapMisc.getDefaultParameters();
		parametros.put("previsualizacion", Boolean.TRUE);
		final JasperPrint print = JasperFillManager.fillReport(getClass().getResourceAsStream(UserData.getInstance().isDobleColumna()
				? "/jasper/ConsultarPruebaX2.jasper" : "/jasper/ConsultarPrueba.jasper"), parametros, new DataSource(preguntaRepository.previsualizar(pregunta)));
		final JasperViewer visor = new JasperViewer(print, false);
		visor.setTitle(Misc.getComponentBundle("visor"));
		visor.setVisible(true);
	}

	/**
	 * Lista (toda o la que contiene el texto) de las preguntas del tema; muestra la elegida.
	 */
	private void seleccionar(final JButton boton, final String texto) {
		// Filtering is case-insensitive on the text with HTML removed, and a null text keeps every
		// question. The chosen row index maps back into lista, and only a confirmed single
		// selection opens a question.
		final List<PreguntaDatosDto> lista = preguntaRepository.findPreguntas(Set.of(getIdTema()), null).stream()
				.filter(d -> texto == null || Misc.html2text(d.getCuestion()).toLowerCase().contains(texto.toLowerCase())).collect(Collectors.toList());
		if (lista.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.noExisten"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		final int[] filas = tabla(boton, filas(lista), false, "Id", "lblTexto.text", "lblDificultad.text");
		if (filas != null && filas.length == 1) {
			buscarCodigo(Pregunta.builder().id(lista.get(filas[0]).getId()).build());
		}
	}

	/**
	 * A pending item takes priority; otherwise the item whose id equals the stored id is chosen,
	 * or else the last item. With ids 3, 5 and 9, stored id 5 selects index 1, while stored id 7
	 * or null selects 9.
	 */
	private static <T> void seleccionar(final AplComboBox<T> combo, final T pendiente, final Long id) {
		if (pendiente != null) {
			combo.setSelectedItem(pendiente);
			return;
		}
		for (int i = 0; i < combo.getItemCount(); i++) {
			final T item = combo.getItemAt(i);
			final Long aux = item instanceof CentroItemDto c ? c.getId() : item instanceof AsignaturaItemDto a ? a.getId()
					: item instanceof CursoItemDto k ? k.getId() : null;
			if (aux != null && aux.equals(id)) {
				combo.setSelectedIndex(i);
				return;
			}
		}
		TCapMisc.selectLastItem(combo);
	}

	/**
	 * Row layout is Id, text without HTML, difficulty, matching the column keys passed along with
	 * it to tabla.
	 */
	private static List<Object[]> filas(final List<PreguntaDatosDto> lista) {
		return lista.stream().map(d -> new Object[] {d.getId(), Misc.html2text(d.getCuestion()), d.getDificultad()}).collect(Collectors.toList());
	}

	/**
	 * Muestra filas en una tabla (la forma más sencilla de los resultados); devuelve las filas elegidas o null.
	 */
	private int[] tabla(final JButton boton, final List<Object[]> filas, final boolean multiple, final String... columnas) {
		// With single selection the first row is preselected, so OK picks it without a click. The
		// title is the button tooltip without a trailing bracketed part: "Texto (atajo)" gives
		// "Texto". Returns the selected view row indexes on OK, and null on cancel or close.
		final ColumnConfig[] config = new ColumnConfig[columnas.length];
		for (int i = 0; i < columnas.length; i++) {
			config[i] = new ColumnConfig(Misc.getBundle(columnas[i]), Object.class);
		}
		final AplTableModel modelo = new AplTableModel(config);
		filas.forEach(modelo::addRow);
		final AplTable tabla = new AplTable();
		tabla.setModel(modelo);
		tabla.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		if (!multiple && !filas.isEmpty()) {
			tabla.setRowSelectionInterval(0, 0);
		}
		final JScrollPane scroll = new JScrollPane(tabla);
		scroll.setPreferredSize(new Dimension(800, 300));
		final String titulo = boton.getToolTipText() == null ? getTitulo() : boton.getToolTipText().replaceAll(" \\(.*\\)$", "");
		return JOptionPane.showConfirmDialog(getContentPane(), scroll, titulo, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
				? tabla.getSelectedRows() : null;
	}

	/**
	 * pregunta is cleared and the state set to CLAVE before buscarPrimero, so a tema with no
	 * questions leaves no current question.
	 */
	private void temaSeleccionado() {
		pregunta = null;
		setEstado(CLAVE);
		buscarPrimero();
	}

	/**
	 * Passes each key press to the main window first, then to the form's own handler.
	 */
	private class KeyHandler extends FormKeyHandler {
		private KeyHandler() {
			super(Preguntas.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);
		}
	}
}
