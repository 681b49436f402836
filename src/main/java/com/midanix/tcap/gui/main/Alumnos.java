/*
 * Swing form for paging through and editing the students enrolled in one course, with cascading
 * centre, subject and course combos that choose the course. Each database step runs in an
 * AbstractAplSwingWorker: construct queries the repositories and updates the shared fields
 * alumnoCurso, alumno, numeroAlumno and totalAlumnos, and finished shows the result. The base
 * form's Estado (CLAVE, CONSULTA, ALTA, EDICION, EDICION_CLAVE, BAJA) decides which controls are
 * enabled and where focus goes, so each state change is followed by ajustarControles. A client
 * property with key "" on texDni holds a pending focus target, which setFoco consumes once.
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
import com.midanix.components.image.DefaultImage;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.table.AbstractEditorDelegate;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellEditor;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Correccion;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.Nota;
import com.midanix.tcap.db.entity.image.AlumnoImagen;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AlumnoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.NotaDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.busquedas.BuscarAlumnos;
import com.midanix.tcap.gui.listados.ListadoAlumnos;
import com.midanix.tcap.gui.listados.ListadoMeritosAlumnos;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ImageKeyHandler;
import com.midanix.tcap.gui.tools.ShowHelp;
import com.midanix.tcap.gui.utilidades.BorrarAlumnos;
import com.midanix.tcap.gui.utilidades.ControlAsistencia;
import com.midanix.tcap.gui.utilidades.EnviarCorreo;
import com.midanix.tcap.gui.utilidades.ImportarExportarAlumnos;
import com.midanix.tcap.gui.utilidades.MeritosAlumnos;
import com.midanix.tcap.gui.utilidades.MoverAlumnos;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped Spring component, so each lookup of this bean gets a new form instance with its
 * own state.
 */
@SuppressWarnings("serial")
@Component
@Scope("prototype")
@Primary
public class Alumnos extends AbstractAplForm<AlumnoCurso> {
	private static final long serialVersionUID = 564682967434017734L;
	/**
	 * Indexes of the two tabs, used by setFoco, the key handler and the focus handler to switch
	 * between the student data and the marks table.
	 */
	protected static final int TAB_GENERAL = 0;
	protected static final int TAB_NOTAS = 1;
	// Tabla Notas
	private static final int TIPO = 0;
	/**
	 * Column indexes into modeloNotas; they must match the order of the ColumnConfig list passed
	 * in iniciarTabla.
	 */
	private static final int FECHA = 1;
	protected static final int EXAMEN = 2;
	private static final int EAN = 3;
	private static final int ACIERTOS = 4;
	private static final int FALLOS = 5;
	private static final int EN_BLANCO = 6;
	private static final int NOTA = 7;
	private static final int RESULTADO = 8;
	/**
	 * Hidden column that holds the NotaDto each row was built from, read back through getNotaDto.
	 */
	private static final int DTO = 9;
	// Repositorios
	@Autowired protected AlumnoRepository alumnoRepository;
	@Autowired protected AlumnoCursoRepository alumnoCursoRepository;
	@Autowired private AsignaturaRepository asignaturaRepository;
	@Autowired private CentroRepository centroRepository;
	@Autowired private CursoRepository cursoRepository;
	@Autowired private ExamenRepository examenRepository;
	@Autowired private MeritoRepository meritoRepository;
	// Datos
	protected Alumno alumno;
	protected AlumnoCurso alumnoCurso;
	// Otros
	private AplComboBox<CentroItemDto> cmbCentro;
	private AplComboBox<AsignaturaItemDto> cmbAsignatura;
	private AplComboBox<CursoItemDto> cmbCurso;
	private AplImageField imgFoto;
	private AplLabel lblNiu;
	private AplTable tblNotas;
	protected AplTextArea texObservaciones;
	private AplTextField texDni;
	private AplTextField texIdentificador;
	protected AplTextField texNombre;
	protected AplTextField texApellidos;
	protected AplTextField texMovil;
	protected AplTextField texNiu;
	protected AplTextField texCorreo;
	private JButton btnCorreo;
	protected JButton btnImagen;
	protected JButton btnImportar;
	protected JButton btnExportar;
	protected JButton btnMeritos;
	protected JButton btnListadoMeritos;
	protected JButton btnMoverAlumnos;
	protected JButton btnEnviarCorreos;
	protected JButton btnBorrarAlumnos;
	protected JButton btnAsistencia;
	private JCheckBox chkCorreo;
	protected JTabbedPane tabbedPane;
	/**
	 * One listener shared by cmbCentro and cmbAsignatura; cmbCurso gets none, so selecting a
	 * course reloads nothing.
	 */
	private final ItemHandler itemHandler = new ItemHandler();
	private AplTableModel modeloNotas;
	/**
	 * One label reused as the value of every RESULTADO cell and returned by ImageButtonRenderer
	 * for every row.
	 */
	private JLabel imagenTabla;
	/**
	 * Shared button that becomes the editor component of the RESULTADO column through
	 * ButtonDelegate.
	 */
	private JButton botonTabla;
	/**
	 * Course whose first student should be shown after an import; buscarAlumno reads it once and
	 * then clears it.
	 */
	private Long cursoImportado;
	/**
	 * Pending combo selections set by seleccionarCentroAsignaturaCurso; cargarAsignaturas and
	 * cargarCursos apply them when they reload their combo and then set them back to null.
	 */
	private AsignaturaItemDto asignaturaItemDto;
	private CursoItemDto cursoItemDto;
	/**
	 * numeroAlumno is the 1-based position of the shown student in the course and totalAlumnos the
	 * course size; together they drive the pagination label and the navigation buttons.
	 */
	private int totalAlumnos;
	protected int numeroAlumno;
	/**
	 * While true, ItemHandler ignores selection events, so combos filled or restored by code do
	 * not start a chain of reloads.
	 */
	private boolean cargando = false;
	/**
	 * True until the first course load, which selects the last subject and course; after that, new
	 * loads select the first item.
	 */
	private boolean seleccionarUltimo = true;
	/**
	 * Receives the key presses that KeyHandler does not map to a button action.
	 */
	protected ImageKeyHandler imageKeyHandler;

	/**
	 * Create the panel.
	 */
	public Alumnos(final Window padre) {
		// Order matters: the components must exist before iniciarTabla configures tblNotas and
		// before the focus order and ajustarControles refer to them.
		super(padre, "jfd/Alumnos.jfd", "Alumnos");
		iniciarComponentes();
		iniciarTabla();
		// In CLAVE the student fields are disabled, so after cmbCurso the next focusable entry is
		// tabbedPane; FocusHandler then sends focus back to cmbCentro.
		setFocusTraversalPolicy(new java.awt.Component[] {
				cmbCentro, cmbAsignatura, cmbCurso,
				texDni, texIdentificador, texNombre, texApellidos, texMovil, texNiu, chkCorreo, texCorreo, texObservaciones,	// Datos del alumno
				tabbedPane, tblNotas, tabbedPane
		});
		ajustarControles();
		// Stores the saved centre, subject and course ids from UserData on the combos under the
		// "seleccionarId" client property; loading the combos waits for init.
		cargarParametros();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base form handles its own buttons first; the branches below only cover this form's
		// extra buttons.
		super.actionPerformed(e);
		if (e.getSource() == btnCorreo) {
			Misc.launchMail(texCorreo.getText());
		} else if (e.getSource() == btnImagen) {
			imgFoto.getPopupMenu().showPopup(btnImagen, false);
		} else if (e.getSource() == btnImportar || e.getSource() == btnExportar) {
			// Import and export open the same dialog; the last argument is true only for the
			// import button.
			TCap.getBean("importarExportarAlumnos", ImportarExportarAlumnos.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem(), e.getSource() == btnImportar);
			setFoco();
		} else if (e.getSource() == btnMeritos) {
			btnMeritosActionPerformed();
		} else if (e.getSource() == btnListadoMeritos) {
			btnListadoMeritosActionPerformed();
		} else if (isUtilidad(e.getSource())) {
			// In evaluation mode all four utility buttons show the evaluation message instead of
			// opening their dialog.
			if (UserData.getInstance().isModoEvaluacion()) {
				TCap.getInstance().mensajeEvaluacion();
			} else if (e.getSource() == btnMoverAlumnos) {
				TCap.getBean("moverAlumnos", MoverAlumnos.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem());
			} else if (e.getSource() == btnEnviarCorreos) {
				TCap.getBean("enviarCorreo", EnviarCorreo.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem());
			} else if (e.getSource() == btnBorrarAlumnos) {
				TCap.getBean("borrarAlumnos", BorrarAlumnos.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem());
			} else if (e.getSource() == btnAsistencia) {
				TCap.getBean("controlAsistencia", ControlAsistencia.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem());
			}
			setFoco();
		}
	}

	@Override
	public void salir() {
		// Exit steps back one level: ALTA and CONSULTA return to choosing a course, CLAVE saves
		// the combo selection and leaves the form, and the edit states ask whether to save first.
		switch (getEstado()) {
		case ALTA:
		case CONSULTA:
			setEstado(Estado.CLAVE);
			ajustarControles();
			break;
		case CLAVE:
			guardarParametros();
			TCap.getInstance().panelLogo();
			break;
		case EDICION:
		case EDICION_CLAVE:
			// Si hay datos en los componentes, mostramos mensaje
			if (getEstado() == Estado.ALTA && alumnoCurso == null) {
				// Si estamos en alta y no hay alumno, cancelamos
				setEstado(Estado.CLAVE);
				ajustarControles();
				return;
			}
			// The last argument makes option 1 (no) the default, so pressing Enter does not save.
			int opcion = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.guardar"), Misc.getBundle("msg.salir"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1);	// Por defecto, no
			// 1. Guardar
			if (opcion == 0) {
				// Saving goes through the button so the same guardar path runs as for a click.
				btnGuardar.doClick();
			// 2. Salir sin guardar (sólo en edición)
			} else if (opcion == 1 && (getEstado() == Estado.EDICION || getEstado() == Estado.EDICION_CLAVE)) {
				// Discarding changes shows alumnoCurso again, which still holds the data loaded
				// before editing.
				setEstado(Estado.CONSULTA);
				mostrarDatos();
				ajustarControles();
			} else {
				// Any other answer, such as closing the dialog, keeps the edit state and gives
				// focus back.
				setFoco();
			}
			break;
		default:
			break;
		}
	}

	public void setCursoImportado(final Long curso) {
		cursoImportado = curso;
	}

	@Override
	public boolean setEstado(final Estado estado) {
		// ALTA is refused while the user's student limit for the current course is zero or below;
		// returning false leaves the state as it was.
		if (estado == Estado.ALTA && UserData.getInstance().getLimiteAlumnos(getIdCurso()) <= 0) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.limite"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return super.setEstado(estado);
	}

	@Override
	public void setFoco() {
		switch (getEstado()) {
		case ALTA:
		case EDICION:
			// A non-null value is a target set by comprobar, guardar or DniFocusHandler; it is
			// cleared here so it is used only once, and the notes tab is selected first when the
			// target is the table.
			JComponent aux = (JComponent) texDni.getClientProperty("");
			if (aux == null) {
				// Foco a nombre o tabla de notas
				switch (tabbedPane.getSelectedIndex()) {
				// With no pending target, ALTA starts at the DNI, while EDICION starts at the
				// identifier when the user may change it and otherwise at the name.
				case TAB_GENERAL:
					if (getEstado() == Estado.ALTA) {
						texDni.requestFocus();
					} else {
						if (texIdentificador.isEnabled()) {
							texIdentificador.requestFocus();
						} else {
							texNombre.requestFocus();
						}
					}
					break;
				case TAB_NOTAS:
					tblNotas.setSelectedRow(0);
					tblNotas.requestFocus();
					break;
				default:
					break;

				}
			} else {
				texDni.putClientProperty("", null);
				// Notas
				if (aux == tblNotas) {
					tabbedPane.setSelectedIndex(TAB_NOTAS);
				}
				aux.requestFocus();
			}
			break;
		case CLAVE:
			cmbCentro.requestFocus();
			break;
		case CONSULTA:
			// Tabla de notas
			if (tabbedPane.getSelectedIndex() == TAB_NOTAS && tblNotas.getRowCount() != 0) {
				// Keeps the current row, or selects row 0 when nothing is selected, so the table
				// has a visible selection when it takes focus.
				tblNotas.setSelectedRow(tblNotas.getSelectedRow() == -1 ? 0 : tblNotas.getSelectedRow());
				tblNotas.requestFocus();
			} else {
				pnlGeneral.requestFocus();
			}
			break;
		case EDICION_CLAVE:
			// In EDICION_CLAVE only the DNI is editable, so it gets focus on the general tab.
			if (tabbedPane.getSelectedIndex() == TAB_GENERAL) {
				texDni.requestFocus();
			} else {
				pnlGeneral.requestFocus();
			}
			break;
		default:
			pnlGeneral.requestFocus();
			break;
		}
	}

	// *************************
	// * Métodos protegidos
	// *************************

	@Override
	protected AlumnoCurso actualizar() throws Exception {
		// In EDICION_CLAVE only the DNI and the identifier derived from it change; the other
		// fields and the enrolment are left as loaded.
		if (getEstado() == Estado.EDICION_CLAVE) {
			alumno.setDni(texDni.getText());
			alumno.setIdentificador(texIdentificador.getNumber());
		} else {
			if (getEstado() == Estado.ALTA) {
				// In ALTA, alumno may already hold an existing student found by buscarCodigo from
				// the identifier; only when none was found is a new student built from the DNI.
				if (alumno == null) {
					alumno = Alumno.builder().dni(texDni.getText()).nombre("").apellidos("").build();
				}
				// A new enrolment links the student to the course returned by getIdCurso, using a
				// Curso that carries only its id.
				alumnoCurso = new AlumnoCurso(alumno, Curso.builder().id(getIdCurso()).build());
			}
			if (getEstado() != Estado.EDICION_CLAVE) {
				alumno.setIdentificador(texIdentificador.getNumber());
				alumno.setNiu(texNiu.getText());
				alumno.setNombre(texNombre.getText());
				alumno.setApellidos(texApellidos.getText());
				alumno.setCorreo(texCorreo.getText());
				alumno.setMovil(texMovil.getText());
				alumno.setEnviarCorreo(chkCorreo.isSelected());
				// Añadimos la imagen
				if (imgFoto.getImageIcon() == null) {
					alumno.removeImagen(null);
				} else if (imgFoto.getImageIcon().getDescription() != null) {
					// Sólo se ejecuta si la imagen actual no es la que se ha obtenido desde la base de datos (si es la obtenida, la description es null)
					AlumnoImagen imagen = new AlumnoImagen(imgFoto.getImageIcon(), imgFoto.getOriginal());
					imagen.setAlumno(alumno);
					alumno.addImagen(imagen);
				}
				alumnoCurso.setObservaciones(texObservaciones.getText());
			}

		}
		// After the update, the enrolment is read again by course id and student id, so the caller
		// gets the stored state, or null if it cannot be found.
		final AlumnoCurso aux = alumnoCursoRepository.update(alumnoCurso);
		return alumnoCursoRepository.findByIdCursoAndIdAlumno(aux.getCurso().getId(), aux.getAlumno().getId()).orElse(null);
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		final boolean clave = getEstado() == Estado.CLAVE;
		final boolean consulta = getEstado() == Estado.CONSULTA;
		final boolean edicion = getEstado() == Estado.EDICION;
		final boolean edicionClave = getEstado() == Estado.EDICION_CLAVE;
		final boolean alta = getEstado() == Estado.ALTA;

		// Enter moves focus across the whole content pane while choosing a course, and only inside
		// the tabs otherwise; it is switched on only in CLAVE, EDICION and ALTA.
		MiscComponent.setFocusEnter(clave ? getContentPane() : tabbedPane, clave || edicion || alta);
		cmbCentro.setEnabled(clave);
		cmbAsignatura.setEnabled(clave);
		cmbCurso.setEnabled(clave);
		texDni.setEnabled(edicionClave || alta);
		// El identificador sólo se puede cambiar en edición o alta, sin proyecto y si el usuario tiene permiso
		texIdentificador.setEnabled((edicion || alta) && TCap.getInstance().getProyecto() == null && UserData.getInstance().isModificarIdentificador());
		texNombre.setEnabled(edicion || alta);
		texApellidos.setEnabled(edicion || alta);
		texMovil.setEnabled(edicion || alta);
		texNiu.setEnabled(edicion || alta);
		chkCorreo.setEnabled(edicion || alta);
		texCorreo.setEnabled(edicion || alta);
		texObservaciones.setEnabled(edicion || alta);
		imgFoto.setEnabled(edicion || alta);
		tblNotas.setEnabled(consulta || edicion || alta);
		// In CLAVE the first and last buttons need a course; in CONSULTA they depend on the
		// position. For example, at 1 of 5, first and previous are off and last and next are on;
		// at 5 of 5 it is the other way round.
		btnPrimero.setEnabled(clave && cmbCurso.getSelectedItem() != null || consulta && numeroAlumno != 1);
		btnAnterior.setEnabled(consulta && btnPrimero.isEnabled());
		btnUltimo.setEnabled(clave && cmbCurso.getSelectedItem() != null || consulta && numeroAlumno != totalAlumnos);
		btnSiguiente.setEnabled(consulta && btnUltimo.isEnabled());
		// New is allowed while choosing a course, once one is selected, or while viewing a
		// student.
		btnNuevo.setEnabled(clave && cmbCurso.getSelectedItem() != null || consulta);
		// The mail button follows whether the address is a valid email; KeyHandler.keyReleased
		// updates it again on each key typed in texCorreo.
		btnCorreo.setEnabled(MiscBase.isEmail(texCorreo.getText()));
		// The image button is active while editing, and in CONSULTA only when there is an image to
		// show.
		btnImagen.setEnabled(consulta && imgFoto.getImageIcon() != null || edicion || alta);
		btnImportar.setEnabled(clave || consulta);
		btnExportar.setEnabled(clave || consulta);
		btnMeritos.setEnabled(clave || consulta);
		btnListadoMeritos.setEnabled(clave || consulta);
		if (consulta) {
			// In CONSULTA the merits tooltip names the shown student; otherwise it shows the
			// generic text.
			MiscComponent.setToolTip(btnMeritos, Misc.getBundle("MeritosAlumnos.title.alumno", getNombreCompleto(), AbstractKeyHandler.getText(87)));
		} else {
			MiscComponent.setToolTip(btnMeritos, Misc.getBundle("Alumnos.btnMeritos.toolTipText", AbstractKeyHandler.getText(87)));
		}
		// The bulk utilities act on the whole course, so they are only available while choosing a
		// course.
		btnMoverAlumnos.setEnabled(clave);
		btnEnviarCorreos.setEnabled(clave);
		btnBorrarAlumnos.setEnabled(clave);
		btnAsistencia.setEnabled(clave);
		if (consulta) {
			// Shows the position, for example "3" of "12".
			lblEstado.setText(Misc.getBundle("paginacion", String.valueOf(numeroAlumno), String.valueOf(totalAlumnos)));
			// Fuerza el fin de la edición de la celda de la tabla de notas para que se vea el cambio inmediatamente
			tblNotas.editingCanceled(null);
		}
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	protected void borrar() {
		// The previous state is kept so it can be restored if the user does not confirm.
		final Estado aux = getEstado();
		setEstado(Estado.BAJA);
		ajustarControles();
		// Option 1 (no) is the default answer.
		final int opcion = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.confirmarBorrar"), Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1);	// Por defecto, no
		if (opcion == 0) {
			cargandoDatos(Misc.getBundle("Alumnos.borrando"));
			final AbstractAplSwingWorker<Boolean, Integer> worker = new AbstractAplSwingWorker<Boolean, Integer>(CLASE + ".borrar") {
				@Override
				public Boolean construct() {
					// Resta 1 al total de alumnos para luego no actualizarlo
					totalAlumnos--;
					boolean borrar = false;
					// Si hay un solo curso, se pregunta si se quiere borrar el alumno
					if (alumnoCursoRepository.countByIdAlumno(alumno.getId()) == 1) {
						// Se pide confirmación del usuario
						borrar =  ((Integer) ask((OptionDialog) new AplOptionPane(getContentPane(), Misc.getBundle("Alumnos.msg.borrar"), Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1))).intValue() == 0;	// Por defecto, no
					}
					alumnoCursoRepository.delete(alumnoCurso, borrar);
					return true;
				}

				@Override
				public void finished(final Boolean data) {
					if (data != null) {
						setEstado(Estado.CONSULTA);
						if (totalAlumnos > 0) {
							// After deleting student k of n, the form shows k-1, or for k=1 it
							// sets the position to 0 and loads the next one, which makes it 1.
							// Example: deleting 1 of 4 leaves total 3 and shows the new first
							// student as 1 of 3.
							if (numeroAlumno > 1) {
								buscarAnterior();
							} else {
								numeroAlumno--;
								buscarSiguiente();
							}
						} else {
							// When no students remain, the form goes back to choosing a course.
							setEstado(Estado.CLAVE);
						}
					}
					ajustarControles();
				}
			};
			worker.queue(getContentPane());
		} else {
			// Cancelling restores the state saved before BAJA.
			setEstado(aux);
			ajustarControles();
		}
	}

	protected void buscar() {
		// The search dialog starts with the current centre, subject and course; a null result
		// means it was cancelled.
		final BuscarAlumnos buscar = TCap.getBean("buscarAlumnos", BuscarAlumnos.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem());
		final AlumnoCurso aux = buscar.getAlumnoCurso();
		// Si se ha cancelado la búsqueda, se devuelve el foco
		if (aux == null) {
			setFoco();
		} else {
			// Actualizamos los datos del curso en los combos
			alumnoCurso = aux;
			// The combos are moved to the found enrolment's course before it is loaded again by
			// key.
			seleccionarCentroAsignaturaCurso(alumnoCurso);
			buscarCodigo(alumnoCurso);
		}
	}

	protected void buscarAlumno() {
		// Runs only after setCursoImportado has given a course.
		if (cursoImportado == null) {
			return;
		}
		cargandoDatos(Misc.getBundle("Alumnos.cargandoAlumno"));
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAlumno") {
			@Override
			public Boolean construct() {
				// Loads the first student of the imported course together with its position and
				// the course total.
				alumnoCurso = alumnoCursoRepository.findFirst(cursoImportado).orElse(null);
				numeroAlumno = alumnoCursoRepository.findNumeroAlumno(alumnoCurso);
				totalAlumnos = alumnoCursoRepository.findTotalAlumnos(cursoImportado);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (alumnoCurso == null) {
						setEstado(Estado.CLAVE);
					} else {
						setEstado(Estado.CONSULTA);
						seleccionarCentroAsignaturaCurso(alumnoCurso);
						mostrarDatos();
					}
				}
				// The imported course is cleared whatever the result, so it is used only once.
				cursoImportado = null;
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	protected void buscarAnterior() {
		cargandoDatos(Misc.getBundle("Alumnos.cargandoAnterior"));
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior") {
			@Override
			public Boolean construct() {
				// The previous student is found from the current course and student; with no
				// enrolment loaded, nothing is looked up.
				if (alumnoCurso != null) {
					alumnoCurso = alumnoCursoRepository.findPrevious(alumnoCurso.getCurso().getId(), alumno).orElse(null);
				}
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (alumnoCurso != null) {
						mostrarDatos();
						// The position changes only when a previous enrolment was found.
						numeroAlumno--;
					}
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	protected void buscarCodigo() {
		// Used when the DNI field loses focus in ALTA: with no enrolment loaded, it looks up the
		// typed DNI in the current course using a probe AlumnoCurso whose identifier is null.
		if (alumnoCurso == null) {
			if (validarDni()) {
				final Curso curso = Curso.builder().id(getIdCurso()).build();
				final Alumno alumno = Alumno.builder().dni(texDni.getText()).identificador(null).build();
				final AlumnoCurso alumnoCurso = AlumnoCurso.builder().curso(curso).alumno(alumno).build();
				buscarCodigo(alumnoCurso);
			}
		} else {
			// With an enrolment already loaded, no lookup is needed and only focus is restored.
			setFoco();
		}
	}

	@Override
	protected void buscarCodigo(final AlumnoCurso aux) {
		cargandoDatos(Misc.getBundle("cargandoAlumno"));
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo") {
			@Override
			public Boolean construct() {
				// Position 0 marks that the probe matched no enrolment; the total is read again
				// for the current course either way.
				alumnoCurso = alumnoCursoRepository.findAlumno(aux).orElse(null);
				numeroAlumno = alumnoCurso == null ? 0 : alumnoCursoRepository.findNumeroAlumno(alumnoCurso);
				totalAlumnos = alumnoCursoRepository.findTotalAlumnos(getIdCurso());
				// In ALTA, with no enrolment in this course, the student is looked up by the
				// identifier derived from the DNI, so an existing student can be enrolled;
				// actualizar reuses this alumno.
				if (alumnoCurso == null && getEstado() == Estado.ALTA) {
					alumno = alumnoRepository.findByIdentificador(TCapMisc.getIdentificador(texDni.getText())).orElse(null);
				}
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				// A match in the course switches to CONSULTA on the general tab; otherwise the
				// form fills in the existing student's data, or just the identifier derived from
				// the DNI.
				if (alumnoCurso != null) {
					setEstado(Estado.CONSULTA);
					mostrarDatos();
					tabbedPane.setSelectedIndex(TAB_GENERAL);
				} else {
					if (alumno != null) {
						mostrarDatosAlumno(alumno);
					} else {
						texIdentificador.setNumber(TCapMisc.getIdentificador(texDni.getText()));
					}
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	protected void buscarPrimero() {
		cargandoDatos(Misc.getBundle("Alumnos.cargandoPrimero"));
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero") {
			@Override
			public Boolean construct() {
				// Loads the first enrolment of the course and the total; an empty course returns
				// to CLAVE with a message.
				alumnoCurso = alumnoCursoRepository.findFirst(getIdCurso()).orElse(null);
				totalAlumnos = alumnoCursoRepository.findTotalAlumnos(getIdCurso());
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (alumnoCurso == null) {
						setEstado(Estado.CLAVE);
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.noExisten"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					} else {
						setEstado(Estado.CONSULTA);
						mostrarDatos();
						// The first student is position 1.
						numeroAlumno = 1;
					}
					ajustarControles();
				}
			}
		};
		worker.queue(getContentPane());
	}

	protected void buscarSiguiente() {
		cargandoDatos(Misc.getBundle("Alumnos.cargandoSiguiente"));
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente") {
			@Override
			public Boolean construct() {
				if (alumnoCurso != null) {
					// The next student is found from the current course and student, in the same
					// way as buscarAnterior.
					alumnoCurso = alumnoCursoRepository.findNext(alumnoCurso.getCurso().getId(), alumno).orElse(null);
				}
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (alumnoCurso != null) {
						mostrarDatos();
						// The position changes only when a next enrolment was found.
						numeroAlumno++;
					}
				}
				ajustarControles();
			}
		};
		worker.queue(this);
	}

	protected void buscarUltimo() {
		cargandoDatos(Misc.getBundle("Alumnos.cargandoUltimo"));
		// alumnoCurso is cleared before the worker runs, so a failed lookup leaves no stale
		// enrolment behind.
		alumnoCurso = null;
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo") {
			@Override
			public Boolean construct() {
				alumnoCurso = alumnoCursoRepository.findLast(getIdCurso()).orElse(null);
				totalAlumnos = alumnoCursoRepository.findTotalAlumnos(getIdCurso());
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (alumnoCurso == null) {
						setEstado(Estado.CLAVE);
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.noExisten"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					} else {
						setEstado(Estado.CONSULTA);
						mostrarDatos();
						// The last student's position equals the total, for example 12 of 12.
						numeroAlumno = totalAlumnos;
					}
					ajustarControles();
				}
			}
		};
		worker.queue(getContentPane());
	}

	protected boolean comprobar() {
		// An empty identifier is filled from the DNI before the checks, so it never blocks saving.
		if (texIdentificador.isEmpty()) {
			texIdentificador.setNumber(TCapMisc.getIdentificador(texDni.getText()));
		}
		if (texNombre.isEmpty()) {
			tabbedPane.setSelectedIndex(TAB_GENERAL);
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texNombre.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			// The pending focus target makes setFoco return to the missing field after the save
			// ends.
			texDni.putClientProperty("", texNombre);
			return false;
		}
		if (texApellidos.isEmpty()) {
			tabbedPane.setSelectedIndex(TAB_GENERAL);
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texApellidos.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texDni.putClientProperty("", texApellidos);
			return false;
		}

		// The email is optional, but when present it must be a valid address.
		if (!texCorreo.isEmpty() && !MiscBase.isEmail(texCorreo.getText())) {
			tabbedPane.setSelectedIndex(TAB_GENERAL);
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCorreo.requestFocus();
			return false;
		}
		return true;
	}

	protected void crear() {
		// Nada
	}

	@Override
	protected FormKeyHandler createKeyHandler() {
		// Supplies this form's KeyHandler to the base form.
		return new KeyHandler();
	}

	protected void editar() {
		// The state is set before the reload so the controls show edit mode while the enrolment is
		// read again by course and student id.
		setEstado(Estado.EDICION);
		cargandoDatos(Misc.getBundle("Alumnos.cargando"));
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {
			@Override
			public Boolean construct() {
				alumnoCurso = alumnoCursoRepository.findByIdCursoAndIdAlumno(alumnoCurso.getCurso().getId(), alumnoCurso.getAlumno().getId()).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					// If the enrolment no longer exists, the form returns to choosing a course.
					if (alumnoCurso == null) {
						setEstado(Estado.CLAVE);
					} else {
						mostrarDatos();
					}
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	protected void editarClave() {
		// Same as editar but for EDICION_CLAVE, and the enrolment is read again by course id and
		// DNI.
		setEstado(Estado.EDICION_CLAVE);
		cargandoDatos(Misc.getBundle("Alumnos.cargando"));
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editarClave") {
			@Override
			public Boolean construct() {
				alumnoCurso = alumnoCursoRepository.findByIdCursoAndDni(alumnoCurso.getCurso().getId(), alumnoCurso.getAlumno().getDni()).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (alumnoCurso == null) {
						setEstado(Estado.CLAVE);
					} else {
						mostrarDatos();
					}
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	protected String getDni() {
		return texDni.getText();
	}

	protected void guardar() {
		// Moving focus to pnlGeneral first takes it off the field being edited; DniFocusHandler
		// skips its lookup when focus goes to pnlGeneral.
		pnlGeneral.requestFocus();

	    if (texDni.isEmpty()) {
			tabbedPane.setSelectedIndex(TAB_GENERAL);
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texDni.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texDni.requestFocus();
			return;
    	}
		// validarDni may complete or uppercase the DNI in the field and shows its own warning when
		// invalid.
		if (!validarDni()) {
			return;
		}
		// Se cambia el identificador porque se ha cambiado el DNI en EDICION_CLAVE
		// Si el DNI no ha cambiado, no se guarda
		if (getEstado() == Estado.EDICION_CLAVE) {
			// In EDICION_CLAVE an unchanged DNI ends the edit without saving; a changed one gets a
			// new identifier derived from it.
			if (alumno.getDni().equals(texDni.getText())) {
				setEstado(Estado.CONSULTA);
				ajustarControles();
				return;
			} else {
				texIdentificador.setNumber(TCapMisc.getIdentificador(texDni.getText()));
			}
		}
		cargandoDatos(Misc.getBundle("Alumnos.guardando"));
		final AbstractAplSwingWorker<Boolean, Integer> worker = new AbstractAplSwingWorker<Boolean, Integer>(CLASE + ".guardar") {
			// Id of the student treated as unassigned when the new identifier is saved through
			// guardarNoAsignado.
			Long idNoAsignado = null;

			@Override
			public Boolean construct() throws Exception {
	    		// Comprueba que el identificador no esté duplicado
				if (getEstado() == Estado.EDICION_CLAVE) {
					// Checks whether the new identifier is already in use for this student.
					final boolean existe = alumnoRepository.existsByIdAlumnoAndIdentificador(alumno.getId(), texIdentificador.getNumber());
					// Si existe un alumno con ese identificador y es un No asignado
					if (existe && alumno.getNombre().startsWith(Misc.getBundle("lblNombre.text")) && alumno.getApellidos().startsWith(Misc.getBundle("lblApellidos.text"))) {
						// Si el curso no tiene ya ese identificador, se guarda como no asignado
						idNoAsignado = alumno.getId();
						if (!alumnoCursoRepository.existsByIdAlumnoAndIdCursoAndIdentificador(idNoAsignado, alumnoCurso.getCurso().getId(), texIdentificador.getNumber())) {
							final AlumnoCurso aux = alumnoCursoRepository.guardarNoAsignado(alumnoCurso, (tblNotas.getRowCount() == 0 ? null : getNotaDto(0).getId()), texIdentificador.getNumber());
							alumnoCurso = alumnoCursoRepository.findByIdCursoAndIdAlumno(aux.getCurso().getId(), aux.getAlumno().getId()).orElse(null);
							return true;
						}
					}
					// Existe un duplicado
					if (existe) {
						// Any other duplicate shows a warning, and false keeps the edit state so
						// the user can change the DNI.
						ask((OptionDialog) new AplOptionPane(getContentPane(), Misc.getBundle("Alumnos.msg.duplicado"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE));
						return false;
					}
				}
				// En alta, si el DNI ya existe en el curso, se muestra ese alumno
				if (getEstado() == Estado.ALTA) {
					// In ALTA, a DNI already enrolled in the course shows that enrolment instead
					// of creating a second one.
					alumnoCurso = alumnoCursoRepository.findByIdCursoAndDni(getIdCurso(), texDni.getText()).orElse(null);
					if (alumnoCurso != null) {
						return true;
					}
				}
				// Se comprueban datos
				if (!comprobar()) {
					return false;
				}
				// Actualiza al alumno
				try {
					// The stored enrolment, its position and the course total are refreshed
					// together after the save.
					alumnoCurso = actualizar();
					numeroAlumno = alumnoCurso == null ? 0 : alumnoCursoRepository.findNumeroAlumno(alumnoCurso);
					totalAlumnos = alumnoCursoRepository.findTotalAlumnos(getIdCurso());
				} catch (final Exception e) {
					// Se busca de nuevo al alumno guardado para que muestre los datos
					try {
						// On failure the enrolment is read again by DNI, so alumno and alumnoCurso
						// match what is stored.
						alumnoCurso = alumnoCursoRepository.findByIdCursoAndDni(alumnoCurso.getCurso().getId(), alumnoCurso.getAlumno().getDni()).orElse(null);
						alumno = alumnoCurso == null ? null : alumnoCurso.getAlumno();
					} catch (final Exception e2) {
						AplLogger.LOG.error(e2.getLocalizedMessage(), e2);
					}
					// Se comprueba qué campo contiene un valor duplicado
					if (e instanceof DataIntegrityViolationException) {
						// The constraint name is searched in the lowercased message of the cause's
						// cause; each known unique constraint maps to a warning and to the field
						// that setFoco focuses next.
						final String msj = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
						String error = null;
						if (msj.contains("alu_unq_dni")) {
							error = Misc.getBundle("Alumnos.errorDni");
							texDni.putClientProperty("", texDni);
						} else if (msj.contains("alu_unq_identificador")) {
							error = Misc.getBundle("Alumnos.msg.duplicado");
							texDni.putClientProperty("", texIdentificador);
						} else if (msj.contains("alu_unq_niu")) {
							error = Misc.getBundle("Alumnos.errorNiu");
							texDni.putClientProperty("", texNiu);
						} else if (msj.contains("alu_unq_correo")) {
							error = Misc.getBundle("Alumnos.errorCorreo");
							texDni.putClientProperty("", texCorreo);
						}
						if (error != null) {
							AplOptionPane.showDialog(getContentPane(), error, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
							return false;
						}
					}
					// Errors that are not recognised duplicates are rethrown to the worker.
					throw e;
		    	}
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				// Only a successful save shows the data again, and alumno is taken from the saved
				// enrolment.
				if (data != null && data) {
					alumno = alumnoCurso.getAlumno();
					mostrarDatos();
				}
				// null moves to CLAVE, true to CONSULTA, and false keeps the current state.
				setEstado(data == null ? Estado.CLAVE : data != null && data ? Estado.CONSULTA : getEstado());
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	@Override
	protected void limpiarForm() {
		// Limpia lo guardado
		final CentroItemDto centroDto = cmbCentro.getSelectedItem();
		final AsignaturaItemDto asignaturaDto = cmbAsignatura.getSelectedItem();
		final CursoItemDto cursoDto = cmbCurso.getSelectedItem();
		super.limpiarForm();
		texDni.putClientProperty("", null);
		alumno = null;
		alumnoCurso = null;
		numeroAlumno = 0;
		totalAlumnos = 0;
		// Clearing the pending course makes getIdCurso fall back to the course combo.
		cursoItemDto = null;
		modeloNotas.removeAll();
		// Repone los parámetros, y lo hace cargando=true para que no entre al actualizar asignaturas o cursos
		cargando = true;
		cmbCentro.setSelectedItem(centroDto);
		cmbAsignatura.setSelectedItem(asignaturaDto);
		cmbCurso.setSelectedItem(cursoDto);
		cargando = false;
	}

	protected void listado() {
		// Opens the list for the current centre, subject and course, then gives focus back.
		TCap.getBean("listadoAlumnos", ListadoAlumnos.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem());
		setFoco();
	}

	protected void mostrarDatos() {
		// Needs a non-null alumnoCurso; it also updates alumno, which navigation uses as its key.
		alumno = alumnoCurso.getAlumno();
		mostrarDatosAlumno(alumno);
		mostrarNotas();
		texObservaciones.setText(alumnoCurso.getObservaciones());
	}

	protected void nuevo() {
		// Clears the form but keeps the combo selection, then enters ALTA; setEstado refuses ALTA
		// when the student limit is reached.
		limpiarForm();
		setEstado(Estado.ALTA);
		ajustarControles();
		tabbedPane.setSelectedIndex(TAB_GENERAL);
	}

	protected void refrescar() {
		cargandoDatos(Misc.getBundle("Alumnos.refrescando"));
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {
			@Override
			public Boolean construct() {
				// Reads the enrolment again by course id and DNI and shows it if it still exists.
				alumnoCurso = alumnoCursoRepository.findByIdCursoAndDni(alumnoCurso.getCurso().getId(), alumnoCurso.getAlumno().getDni()).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (alumnoCurso != null) {
						mostrarDatos();
					}
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	protected void seleccionarCentroAsignaturaCurso(final AlumnoCurso alumnoCurso) {
		// Only the first combo that differs is changed; the rest follows through the chain of
		// reloads, since cargarAsignaturas applies asignaturaItemDto and cargarCursos applies
		// cursoItemDto. If only the course differs it is selected directly, and cursoItemDto stays
		// set, so getIdCurso returns it.
		final CentroItemDto centroItemDto = new CentroItemDto(alumnoCurso.getCurso().getAsignatura().getCentro());
		asignaturaItemDto = new AsignaturaItemDto(alumnoCurso.getCurso().getAsignatura());
		cursoItemDto = new CursoItemDto(alumnoCurso.getCurso());
		if (cmbCentro.getSelectedItem() == null || !cmbCentro.getSelectedItem().equals(centroItemDto)) {
			cmbCentro.setSelectedItem(centroItemDto);
		} else {
			if (cmbAsignatura.getSelectedItem() == null || !cmbAsignatura.getSelectedItem().equals(asignaturaItemDto)) {
				cmbAsignatura.setSelectedItem(asignaturaItemDto);
			} else {
				if (cmbCurso.getSelectedItem() == null || !cmbCurso.getSelectedItem().equals(cursoItemDto)) {
					cmbCurso.setSelectedItem(cursoItemDto);
				}
			}
		}
	}

	protected void setDni(final String aux) {
		texDni.setText(aux);
	}

	/**
	 * Returns null.
	 */
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		// No implementado
		return null;
	}

	// *************************
	// * Métodos privados
	// *************************

	private void btnListadoMeritosActionPerformed() {
		// The merits list needs a merit setup for the course and at least one student with a
		// score; each missing case shows a message and stops.
		final Merito merito = meritoRepository.findMeritoCurso(getIdCurso()).orElse(null);
		if (merito == null) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.noMeritos"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
			setFoco();
			return;
		}
		final int alumnos = meritoRepository.countMeritoAlumno(merito.getCurso().getId());
		if (alumnos == 0) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.noPuntuaciones"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
			setFoco();
			return;
		}
		TCap.getBean("listadoMeritosAlumnos", ListadoMeritosAlumnos.class, TCap.getInstance(), merito, getIdCurso()).setVisible(true);
		setFoco();
	}

	private void btnMeritosActionPerformed() {
		// Merits need students in the course and a merit setup; the dialog gets the current
		// enrolment, which is null while choosing a course.
		final List<AlumnoCursoDto> alumnos = alumnoCursoRepository.findAlumnos(getIdCurso());
		if (alumnos.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.noExisten"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
			setFoco();
			return;
		}
		final Merito merito = meritoRepository.findMeritoCurso(getIdCurso()).orElse(null);
		if (merito == null) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.noMeritos"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
			setFoco();
			return;
		}
		TCap.getBean("meritosAlumnos", MeritosAlumnos.class, TCap.getInstance(), cmbCentro.getSelectedItem(), cmbAsignatura.getSelectedItem(), cmbCurso.getSelectedItem(), merito, alumnoCurso);
	}

	private void cargarAsignaturas() {
		// The subject combo is emptied before the query, which uses the selected centre's id.
		cmbAsignatura.removeAllItems();
		final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas") {
			@Override
			protected List<AsignaturaItemDto> construct() throws Exception {
				return asignaturaRepository.findAsignaturas(cmbCentro.getSelectedItem().getId());
			}

			@Override
			protected void finished(final List<AsignaturaItemDto> lista) {
				// No subjects clears the subject and course combos and shows a message through
				// mensajeAsignaturas.
				if (lista == null || lista.size() == 0) {
					mensajeAsignaturas();
				} else {
					// With cargando set, filling and selecting subjects does not trigger
					// ItemHandler; cargarCursos is called once, explicitly, at the end.
					cargando = true;
					for (final AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					}
					// A pending subject from seleccionarCentroAsignaturaCurso wins over the
					// default choice.
					if (asignaturaItemDto != null) {
						cmbAsignatura.setSelectedItem(asignaturaItemDto);
						asignaturaItemDto = null;
					} else {
						// Último registro
						if (seleccionarUltimo) {
							TCapMisc.selectLastItem(cmbAsignatura);
						} else {
							cmbAsignatura.setSelectedIndex(0);
						}
					}
					cargando = false;
					cargarCursos();
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCentros() {
		final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// Administrators and coordinators get every centre, since the group filter is
				// null; other users get only their group's centres.
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					cmbCentro.setSelectedIndex(-1);
				} else {
					// Filling and selecting the centre under cargando avoids one reload through
					// ItemHandler; cargarAsignaturas is then called directly.
					cargando = true;
					for (final CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}
					// Último registro
					TCapMisc.selectLastItem(cmbCentro);
					cargando = false;
					ajustarControles();
					cargarAsignaturas();
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCursos() {
		cmbCurso.removeAllItems();
		final AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos") {
			@Override
			protected List<CursoItemDto> construct() throws Exception {
				return cursoRepository.findCursos(cmbAsignatura.getSelectedItem().getId());
			}

			@Override
			protected void finished(final List<CursoItemDto> lista) {
				// Courses are added without cargando because cmbCurso has no item listener.
				for (final CursoItemDto dto : lista) {
					cmbCurso.addItem(dto);
				}
				// Si hay al menos un curso
				if (cmbCurso.getItemCount() > 0) {
					// A pending course from seleccionarCentroAsignaturaCurso is selected and then
					// cleared.
					if (cursoItemDto != null) {
						cmbCurso.setSelectedItem(cursoItemDto);
						cursoItemDto = null;
					} else {
						// The navigation buttons are switched on here, since ajustarControles is
						// not called after a course load.
						btnPrimero.setEnabled(true);
						btnUltimo.setEnabled(true);
						btnNuevo.setEnabled(true);
						// Último registro
						if (seleccionarUltimo) {
							TCapMisc.selectLastItem(cmbCurso);
							// Only the first automatic choice takes the last course; for example,
							// a later change of subject selects course index 0.
							seleccionarUltimo = false;
						} else {
							cmbCurso.setSelectedIndex(0);
						}
					}
				}
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarParametros() {
		// Each combo receives the id the user last used, saved in UserData by guardarParametros.
		cmbCentro.putClientProperty("seleccionarId", UserData.getInstance().getIdCentro());
		cmbAsignatura.putClientProperty("seleccionarId", UserData.getInstance().getIdAsignatura());
		cmbCurso.putClientProperty("seleccionarId", UserData.getInstance().getIdCurso());
	}

	private boolean comprobarCuerpoMensaje() {
		// Comprueba formato etiquetas HTML en el mensaje
		if (!ShowHelp.checkHTML(UserData.getInstance().getCuerpo())) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.cuerpoMensaje"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			setFoco();
			return false;
		}
		return true;
	}

	private Long getIdCurso() {
		// Prioriza el curso pendiente de seleccionar sobre el seleccionado en el combo
		return cursoItemDto == null ? cmbCurso.getSelectedItem() == null ? null : cmbCurso.getSelectedItem().getId() : cursoItemDto.getId();
	}

	private String getNombreCompleto() {
		// Used in the merits tooltip while viewing a student.
		return texNombre.getText() + " " + texApellidos.getText();
	}

	private void guardarParametros() {
		// The selection is saved only when UserData has no exam id; an empty combo (index -1) is
		// saved as null.
		if (UserData.getInstance().getIdExamen() == null) {
			UserData.getInstance().setIdCentro(cmbCentro.getSelectedIndex() == -1 ? null : cmbCentro.getSelectedItem().getId());
			UserData.getInstance().setIdAsignatura(cmbAsignatura.getSelectedIndex() == -1 ? null : cmbAsignatura.getSelectedItem().getId());
			UserData.getInstance().setIdCurso(cmbCurso.getSelectedIndex() == -1 ? null : cmbCurso.getSelectedItem().getId());
		}
	}

	private void iniciarComponentes() {
		// Components are looked up by the names in the form layout; the prototype values set each
		// combo's width without measuring its items.
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
		// TabPane
		tabbedPane = getTabbedPane("tabbedPane");
		// Changing tab moves focus through setFoco; gaining focus on the tabs is handled by
		// FocusHandler.
		tabbedPane.addChangeListener(new ChangeHandler());
		tabbedPane.addFocusListener(new FocusHandler());
		// Datos del alumno
		iniciarTab(tabbedPane, TAB_GENERAL, "pnlGeneral");
		getLabel("lblDni", "lblDni.text");
		texDni = getTextField("texDni", Alumno.class, "dni", AbstractAplField.DocumentType.TEXT, "texDni.toolTipText");
		// Losing focus on the DNI can start the lookup of the student; see DniFocusHandler.
		texDni.addFocusListener(new DniFocusHandler());
		getLabel("lblIdentificador", "lblIdentificador.text");
		texIdentificador = getTextField("texIdentificador", Alumno.class, "identificador", AbstractAplField.DocumentType.NUMERIC, "texIdentificador.toolTipText");
		getLabel("lblNombre", "lblNombre.text");
		texNombre = getTextField("texNombre", Alumno.class, "nombre", AbstractAplField.DocumentType.TEXT, "texNombre.toolTipText");
		getLabel("lblApellidos", "lblApellidos.text");
		texApellidos = getTextField("texApellidos", Alumno.class, "apellidos", AbstractAplField.DocumentType.TEXT, "texApellidos.toolTipText");
		getLabel("lblMovil");
		texMovil = getTextField("texMovil", Alumno.class, "movil", AbstractAplField.DocumentType.TEXT);
		lblNiu = getLabel("lblNiu", "lblNiu.text");
		texNiu = getTextField("texNiu", Alumno.class, "niu", AbstractAplField.DocumentType.TEXT, "texNiu.toolTipText");
		chkCorreo = getCheckBox("chkCorreo");
		getLabel("lblCorreo", "lblCorreo.text");
		texCorreo = getTextField("texCorreo", Alumno.class, "correo", AbstractAplField.DocumentType.TEXT, "texCorreo.toolTipText", false);
		btnCorreo = getButton("btnCorreo", "btnCorreo.toolTipText", "correoAlumno18", AbstractKeyHandler.getText(19));
		getLabel("lblObservaciones", "lblObservaciones.text");
		texObservaciones = getTextArea("texObservaciones", AlumnoCurso.class, "observaciones", "texObservaciones.toolTipText");
		// Imagen
		imgFoto = getImageField("imgFoto");
		imgFoto.setChooseTitle(Misc.getBundle("Alumnos.imgFoto.dialogTitle"));
		// The image key handler is tied to the photo field and gets the keys that KeyHandler does
		// not map.
		imageKeyHandler = new ImageKeyHandler(imgFoto);
		btnImagen = getButton("btnImagen", null, "imagen18", AbstractKeyHandler.getText(29));
		// Notas
		iniciarTab(tabbedPane, TAB_NOTAS, "pnlNotas");
		tblNotas = getTable("tblNotas");
		// Importar/Exportar
		btnImportar = getButton("btnImportar", "ImportarExportarAlumnos.btnImportar.toolTipText", "importar22", AbstractKeyHandler.getText(27));
		btnExportar = getButton("btnExportar", "ImportarExportarAlumnos.btnExportar.toolTipText", "exportar22", AbstractKeyHandler.getText(28));
		btnMeritos = getButton("btnMeritos", null, "meritos22", AbstractKeyHandler.getText(87));
		// The merit buttons are shown only to administrators and coordinators.
		btnMeritos.setVisible(UserData.getInstance().isAdminOrCoordinador());
		btnListadoMeritos = getButton("btnListadoMeritos", null, "listadoMeritos22", AbstractKeyHandler.getText(88));
		btnListadoMeritos.setVisible(UserData.getInstance().isAdminOrCoordinador());
		// Utilidades
		btnMoverAlumnos = getButton("btnMoverAlumnos", null, "mover22", AbstractKeyHandler.getText(85));
		btnEnviarCorreos = getButton("btnEnviarCorreos", "btnCorreo.toolTipText", "correo22", AbstractKeyHandler.getText(41));
		btnBorrarAlumnos = getButton("btnBorrarAlumnos", "BorrarAlumnos.btnBorrarAlumnos.toolTipText", "borrarTodo22", AbstractKeyHandler.getText(34));
		btnAsistencia = getButton("btnAsistencia", null, "asistencia22", AbstractKeyHandler.getText(23));
		// Attendance is shown and enabled only when no project is active.
		btnAsistencia.setEnabled(TCap.getInstance().getProyecto() == null);
		btnAsistencia.setVisible(TCap.getInstance().getProyecto() == null);
		// Tabla de notas
		imagenTabla = new JLabel(MiscComponent.getIcon("ver18.png"));
		imagenTabla.setHorizontalAlignment(SwingConstants.CENTER);
		imagenTabla.setOpaque(true);
		botonTabla = new JButton(MiscComponent.getIcon("ver18.png"));
		botonTabla.setContentAreaFilled(false);
		botonTabla.setFocusPainted(false);
		// Si se trabaja con proyecto, se ocultan campos para introducir NIU
		if (TCap.getInstance().getProyecto() != null) {
			lblNiu.setVisible(false);
			texNiu.setVisible(false);
		}
	}

	private void iniciarTabla() {
		// The columns are listed in the order of TIPO..DTO; RESULTADO has no type and DTO has an
		// empty title.
		modeloNotas = new AlumnosTableModel(
				new ColumnConfig(Misc.getBundle("lblTipo.text"), TipoPregunta.class),
				new ColumnConfig(Misc.getBundle("lblFecha.text"), Date.class),
				new ColumnConfig(Misc.getBundle("lblExamen.text"), String.class),
				new ColumnConfig(Misc.getBundle("Alumnos.codigoBarras"), String.class),
				new ColumnConfig(Misc.getBundle("aciertos"), Correccion.class, "aciertos"),
				new ColumnConfig(Misc.getBundle("fallos"), Correccion.class, "fallos"),
				new ColumnConfig(Misc.getBundle("blancos"), Correccion.class, "blancos"),
				new ColumnConfig(Misc.getBundle("lblNota.text"), Nota.class, "nota"),
				new ColumnConfig(Misc.getBundle("hojaRespuestas")),	//RESULTADO
				new ColumnConfig("", NotaDto.class));	// DTO
		// In both arrays the fourth entry (EAN) is 0 without a project and 18 with one, and the
		// last entry (DTO) is 0.
		MiscComponent.initTable(modeloNotas, tblNotas,
				new AlumnosTableCellRenderer(),
				TCap.getInstance().getProyecto() == null ?
						// Sin código de barras
						new int[] {14, 14, 65, 0, 10, 10, 10, 10, 15, 0} :
						// Con código de barras
						new int[] {14, 14, 65, 18, 10, 10, 10, 10, 18, 0},
				new int[0]);
		// Cursor de mano sobre la columna de resultado
		tblNotas.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(final MouseEvent e) {
				int col, fil;
				col = tblNotas.columnAtPoint(e.getPoint());
				fil = tblNotas.rowAtPoint(e.getPoint());
				// The hand cursor appears only over the results cell of rows whose exam state is
				// not one of the DESARROLLO states.
				tblNotas.setCursor(col != RESULTADO || isDesarrollo(getNotaDto(fil).getEstado()) ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		});
		// The results column gets its own renderer and a button editor, so a click on it opens the
		// answer sheet.
		tblNotas.getColumnModel().getColumn(RESULTADO).setCellRenderer(new ImageButtonRenderer());
		tblNotas.setColumnEditor(RESULTADO, new ImageButtonEditor(tblNotas.getColumnConfig(RESULTADO)));
		tblNotas.setRowHeight(26);
	}

	@PostConstruct
	private void init() {
		// Runs after injection, so the repositories used by the chain centre, subjects, courses
		// are available here.
		cargarCentros();
	}

	private boolean isDesarrollo(final EstadoExamen estado) {
		// True for the three DESARROLLO states; these rows get no icon, tooltip or button in the
		// results column.
		if (estado == EstadoExamen.DESARROLLO_NUEVO || estado == EstadoExamen.DESARROLLO_CORREGIDO || estado == EstadoExamen.DESARROLLO_CERRADO) {
			return true;
		}
		return false;
	}

	private boolean isUtilidad(final Object aux) {
		// The four course utilities share the evaluation-mode check in actionPerformed.
		if (aux == btnMoverAlumnos || aux == btnEnviarCorreos || aux == btnBorrarAlumnos || aux == btnAsistencia) {
			return true;
		}
		return false;
	}

	private void mensajeAsignaturas() {
		// Selecciona el index=-1 del combobox de asignaturas
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		btnPrimero.setEnabled(false);
		btnUltimo.setEnabled(false);
		btnNuevo.setEnabled(false);
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	private void mostrarDatosAlumno(final Alumno alumno) {
		// Fills only the student fields; enrolment data such as observations is set by
		// mostrarDatos.
		texDni.setText(alumno.getDni());
		texIdentificador.setNumber(alumno.getIdentificador());
		texNiu.setText(alumno.getNiu());
		texNombre.setText(alumno.getNombre());
		texApellidos.setText(alumno.getApellidos());
		texCorreo.setText(alumno.getCorreo());
		texMovil.setText(alumno.getMovil());
		chkCorreo.setSelected(alumno.isEnviarCorreo());
		// Without a stored image, DefaultImage.noImage is used for both the shown and the original
		// icon.
		imgFoto.setImageIcon(alumno.getImagen() == null ? DefaultImage.noImage : alumno.getImagen().getImagenIcon(), alumno.getImagen() == null ? DefaultImage.noImage : alumno.getImagen().getOriginalIcon());
	}

	private void mostrarNotas() {
		// Rows are rebuilt from the marks of the current enrolment, so alumnoCurso must not be
		// null.
		modeloNotas.removeAll();
		final List<NotaDto> lista = alumnoCursoRepository.findNotas(alumnoCurso.getId());
		final Object[] datos = new Object[modeloNotas.getColumnCount()];
		for (final NotaDto dto : lista) {
			datos[TIPO] = TCapMisc.getTipo(dto.getEstado()).getText();
			datos[FECHA] = TCapMisc.toDate(dto.getFechaExamen());
			datos[EXAMEN] = dto.getDescripcionExamen();
			datos[EAN] = dto.getCodigoBarras();
			datos[ACIERTOS] = dto.getAciertosCorreccion();
			datos[FALLOS] = dto.getFallosCorreccion();
			datos[EN_BLANCO] = dto.getBlancosCorreccion();
			datos[NOTA] = dto.getNota();
			// El botón está activado si es tipo test
			imagenTabla.setIcon(isDesarrollo(dto.getEstado()) ? null : MiscComponent.getIcon("ver18.png"));
			datos[RESULTADO] = imagenTabla;
			datos[DTO] = dto;
			modeloNotas.addRow(datos);
		}
	}

	private boolean validarDni() {
		// The DNI is uppercased with the user's locale, even when validation is switched off.
		texDni.setText(texDni.getText().toUpperCase(UserData.getInstance().getLocale()));
		if (UserData.getInstance().isValidarDni()) {
			String dni = texDni.getText();
			// El usuario ha introducido un dni de 8 cifras, le asignamos su letra automáticamente
			if (dni.length() == 8) {
				dni += String.valueOf(MiscBase.getDniLetter(texDni.getText()));
			}
			final boolean valid = Misc.nifValidation(dni);
			if (valid) {
				// Only a valid value is written back to the field, including any appended letter.
				texDni.setText(dni);
			} else {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.dni"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				texDni.requestFocus();
			}
			return valid;
		} else {
			return true;
		}
	}

	// *************************
	// * Clases privadas
	// *************************

	private NotaDto getNotaDto(final int fila) {
		// Returns the NotaDto stored in the hidden DTO column of that model row.
		return ((NotaDto) modeloNotas.getValueAt(fila, DTO));
	}

	private class KeyHandler extends FormKeyHandler {
		private KeyHandler() {
			super(Alumnos.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// Keys go first to the main window's handler and then to the base form's handler,
			// before this form's own mappings.
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);

			// While editing with the marks table focused, two actions leave the table for the
			// general tab, one to the first editable field and the other to observations; any
			// other key is consumed so the table does not act on it.
			if ((getEstado() == Estado.EDICION || getEstado() == Estado.ALTA) && e.getComponent() == tblNotas) {
				// Acciones que sacan el foco de la tabla de notas
				if (getAction(e.getModifiersEx(), e.getKeyCode()) == 43 || getAction(e.getModifiersEx(), e.getKeyCode()) == 44) {
					// Foco al primer campo editable o a observaciones
					tabbedPane.setSelectedIndex(TAB_GENERAL);
					if (getAction(e.getModifiersEx(), e.getKeyCode()) == 43) {
						if (getEstado() == Estado.ALTA) {
							texDni.requestFocus();
						} else {
							if (texIdentificador.isEnabled()) {
								texIdentificador.requestFocus();
							} else {
								texNombre.requestFocus();
							}
						}
					} else {
						texObservaciones.requestFocus();
					}
				} else {
					e.consume();
				}
			}

			// Mapped actions click their button, so the button's own action runs as for a mouse
			// click.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 28:
				btnExportar.doClick();
				break;
			case 27:
				btnImportar.doClick();
				break;
			case 29:
				btnImagen.doClick();
				break;
			case 19:
				btnCorreo.doClick();
				break;
			case 85:
				btnMoverAlumnos.doClick();
				break;
			case 41:
				btnEnviarCorreos.doClick();
				break;
			case 34:
				btnBorrarAlumnos.doClick();
				break;
			case 23:
				btnAsistencia.doClick();
				break;
			case 87:
				btnMeritos.doClick();
				break;
			case 88:
				btnListadoMeritos.doClick();
				break;
			case -1:
				// -1 means no mapped action, so the event is left unconsumed.
				return;
			default:
				// Unmapped keys go to the image handler and the event is not consumed here.
				imageKeyHandler.keyPressed(e);
				return;
			}
			// Only keys handled by a button click are consumed.
			e.consume();
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			// Keeps the mail button in step with the address while the user types.
			if (e.getComponent() == texCorreo) {
				btnCorreo.setEnabled(MiscBase.isEmail(texCorreo.getText()));
			}
		}
	}

	private class ItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only SELECTED events count, so one change of selection reloads once, and nothing
			// reloads while cargando is set.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				final Object componente = e.getSource();
				if (componente == cmbCentro) {
					cargarAsignaturas();
				} else if (componente == cmbAsignatura) {
					cargarCursos();
				}
			}
		}
	}

	// Renderiza la columna de botones de las tablas
	private class ImageButtonRenderer extends TCapTableCellRenderer {
		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			// Pinta el fondo según propiedades (cebra, selección o color tabla)
			if (isSelected) {
				// Selected rows use the selection colour; others alternate, with even rows (0, 2,
				// ...) in BASE and odd rows in TABLE_SUBCOLOR.
				imagenTabla.setBackground(SELECTED);
			} else {
				if (row % 2 == 0) {
					imagenTabla.setBackground(BASE);
				} else {
					imagenTabla.setBackground(TCapMisc.TABLE_SUBCOLOR);
				}
			}
			// The tooltip is shown only for rows that have an answer sheet.
			MiscComponent.setToolTip(imagenTabla, isDesarrollo(getNotaDto(row).getEstado()) ? null : Misc.getBundle("Notas.verHojaRespuestas"));
			return imagenTabla;
		}
	}

	// Editor de la columna de resultado
	private class ImageButtonEditor extends AplTableCellEditor {
		private static final long serialVersionUID = 9055848367220422969L;

		public ImageButtonEditor(final ColumnConfig column) {
			super(column);
		}

		protected void setEditor(final ColumnConfig config) {
			// The column's editor delegate is the button delegate, so editing a results cell
			// presses botonTabla.
			delegate = new ButtonDelegate(this);
		}
	}

	private class FocusHandler extends FocusAdapter {
		@Override
		public void focusGained(final FocusEvent e) {
			// Salta de cmbCurso a cmbCentro o viceversa
			if (getEstado() == Estado.CLAVE) {
				final java.awt.Component componente = e.getOppositeComponent();
				if (componente == cmbCurso) {
					cmbCentro.requestFocus();
				} else if (componente == cmbCentro) {
					cmbCurso.requestFocus();
				}
			} else if (getEstado() == Estado.ALTA || getEstado() == Estado.EDICION) {
				final java.awt.Component componente = e.getOppositeComponent();
				// Leaving the last general field forward, or the first editable one backward,
				// selects the notes tab, and ChangeHandler then moves focus into the table. Coming
				// from the table goes back to the general tab, and going backward lands on
				// observations.
				if (componente == texObservaciones || componente == texDni || componente == texNombre && !texIdentificador.isEnabled() || componente == texIdentificador) {
					tabbedPane.setSelectedIndex(TAB_NOTAS);
				} else if (componente == tblNotas) {
					tabbedPane.setSelectedIndex(TAB_GENERAL);
					if (!Misc.isTraversalForward(e)) {
						texObservaciones.requestFocus();
					}
				}
			}
		}
	}

	private class DniFocusHandler extends FocusAdapter {
		@Override
		public void focusLost(final FocusEvent e) {
			final Estado estado = getEstado();
			boolean dniIsEmpty = texDni.isEmpty();

    		// With an empty DNI in ALTA or EDICION_CLAVE, the identifier derived from it is
    		// cleared too.
    		if ((estado == Estado.ALTA || estado == Estado.EDICION_CLAVE) && dniIsEmpty) {
				// Con el DNI vacío en alta o edición de clave, se limpia el identificador
    			texIdentificador.setText(null);
    			return;
    		}

    		final java.awt.Component oppositeComponent = e.getOppositeComponent();
    		// Sólo se busca en alta, con DNI, si el foco no pasa a Guardar, Salir o al panel general
			if ((!(estado == Estado.ALTA)) || oppositeComponent == null || oppositeComponent == btnGuardar || oppositeComponent == btnSalir || oppositeComponent == pnlGeneral || dniIsEmpty) {
    			return;
    		}
    		// Se ignora el foco que pasa a un diálogo
    		if (oppositeComponent.getParent().getParent() instanceof JOptionPane) {
    			return;
    		}
    		if (oppositeComponent instanceof JComponent && TCapMisc.foundGeneralForm(oppositeComponent)) {
    			// The destination is remembered so setFoco sends focus there once the lookup has
    			// finished.
    			texDni.putClientProperty("", oppositeComponent);
    			buscarCodigo();
    		}
    	}
	}

	private class ChangeHandler implements ChangeListener {
		@Override
		public void stateChanged(final ChangeEvent e) {
			// Every tab change moves focus to that tab's control through setFoco.
			setFoco();
		}
	}

	// Editor del botón que muestra la hoja de respuestas
	private class ButtonDelegate extends AbstractEditorDelegate<Void, JButton> {
		private static final long serialVersionUID = -4285464787999811767L;

		public ButtonDelegate(final AplTableCellEditor editor) {
			// Uses the shared botonTabla and listens for its clicks.
			super(editor, botonTabla);
			getComponent().addActionListener(this);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Comprueba formato etiquetas HTML en el mensaje
			if (!comprobarCuerpoMensaje()) {
				return;
			}
			// Genera la hoja de respuestas en segundo plano
			cargandoDatos(Misc.getBundle("cargandoHojasRespuestas"));
			final AbstractAplSwingWorker<File, Void> worker = new AbstractAplSwingWorker<File, Void>(Alumnos.this.CLASE + ".ButtonDelegateActionPerformed") {
				// The row is read when the worker is created, so a later change of selection does
				// not change which mark is used.
				final int fila = tblNotas.getSelectedRow();

				@Override
				public File construct() throws Exception {
					final NotaDto notaDto = getNotaDto(fila);
					// Generates the answer sheet preview for the enrolment's centre and the row's
					// exam, mark id, mark value and model.
					return examenRepository.previsualizarHojaRespuesta(
							alumnoCurso.getCurso().getAsignatura().getCentro().getId(),
							getNotaDto(fila).getIdExamen(),
							notaDto.getId(),
							notaDto.getNota(),
							notaDto.getModelo(),
							true);
				}

				@Override
				public void finished(final File data) {
					// The controls are adjusted even when no file was produced; a file is opened
					// in ShowHelp with the student's name in the title.
					ajustarControles();
					if (data != null) {
						new ShowHelp(data, Misc.getBundle("Notas.resultados", TCapMisc.getTextoAlumno(alumno.getApellidos(), alumno.getNombre())));
					}
				}
			};
			worker.queue(getContentPane());
		}

		@Override
		public Void getCellEditorValue() {
			// The button holds no value, so the editor returns null and setValue does nothing.
			return null;
		}

		public void setValue(final Object value) {
			// No implementado
		}
	}

	private class AlumnosTableModel extends AplTableModel {
		private static final long serialVersionUID = -4721330108506135476L;

		public AlumnosTableModel(final ColumnConfig... config) {
			super(config);
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			// Sólo la de resultado
			if (column == RESULTADO && !isDesarrollo(getNotaDto(row).getEstado())) {
				return true;
			}
			return false;
		}
	}

	private class AlumnosTableCellRenderer extends TCapTableCellRenderer {
		@Override
		protected void setValue(final JComponent componente, final Object value) {
			// BigDecimal values are right-aligned and formatted with the user's number of decimals
			// for marks; other values use the default rendering.
			if (value instanceof BigDecimal) {
				((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.RIGHT);
				((AplTableCellRenderer.InertLabel) componente).setText(MiscBase.formatNumber(UserData.getInstance().getDecimalesNotas(), (BigDecimal) value));
			} else {
				super.setValue(componente, value);
			}
		}
	}
}
