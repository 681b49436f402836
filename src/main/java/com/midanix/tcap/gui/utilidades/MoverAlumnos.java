/*
 * Lets the user copy or move students between two courses, each chosen through a centre, subject
 * and course cascade on an origin side and a destination side, and then saves both sides. Picking
 * a centre loads its subjects, a subject loads its courses and a course loads its students, each
 * on a background worker whose finished step starts the next load. The cargando flag stops item
 * events raised by these programmatic fills from starting duplicate loads through ItemHandler.
 * Swing client properties link each course combo to its checkbox list, each list to the List that
 * backs its model, and each subject combo to its course combo and total label. Moves between the
 * lists only change those in-memory lists until the save, which sends both lists to the repository
 * and then reloads them from the database.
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
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Copia o mueve los alumnos de un curso a otro. El usuario puede elegir si realizar un
 * movimiento o una copia.
 */

@Component
@Scope("prototype")
public class MoverAlumnos extends AbstractAplDialog {

    /**
     * Número de versión utilizado en la serialización
     */
    private static final long serialVersionUID = 6506430136814036882L;

    /**
     * Repositorio para las operaciones sobre la tabla ---> ALUMNO_CURSO
     */
    @Autowired
    private AlumnoCursoRepository alumnoCursoRepository;
    /**
     * Repositorio para las operaciones sobre la tabla ---> ASIGNATURA
     */
    @Autowired
    private AsignaturaRepository asignaturaRepository;
    /**
     * Repositorio para las operaciones sobre la tabla ---> CENTRO
     */
    @Autowired
    private CentroRepository centroRepository;
    /**
     * Repositorio para las operaciones sobre la tabla ---> CURSO
     */
    @Autowired
    private CursoRepository cursoRepository;
    /**
     * Lista de los alumnos pertenecientes al curso origen
     */
    private AplCheckboxList<AlumnoCursoDto> lisAlumnosOrigen;
    /**
     * Lista de los alumnos pertenecientes al curso destino
     */
    private AplCheckboxList<AlumnoCursoDto> lisAlumnosDestino;
    /**
     * Contiene los centros del origen
     */
    private AplComboBox<CentroItemDto> cmbCentroOrigen;
    /**
     * Contiene las asignaturas pertenecientes al origen
     */
    private AplComboBox<AsignaturaItemDto> cmbAsignaturaOrigen;
    /**
     * Contiene los cursos pertenecientes al origen
     */
    private AplComboBox<CursoItemDto> cmbCursoOrigen;
    /**
     * Contiene los centros del destino
     */
    private AplComboBox<CentroItemDto> cmbCentroDestino;
    /**
     * Contiene las asignaturas pertenecientes al destino
     */
    private AplComboBox<AsignaturaItemDto> cmbAsignaturaDestino;
    /**
     * Contiene los cursos pertenecientes al destino
     */
    private AplComboBox<CursoItemDto> cmbCursoDestino;
    /**
     * Contiene el número total del alumnos dentro del curso origen
     */
    private AplLabel lblTotalOrigen;
    /**
     * Contiene el número total del alumnos dentro del curso destino
     */
    private AplLabel lblTotalDestino;
    /**
     * Botón para marcas los alumnos del curso origen
     */
    private JButton btnMarcarOrigen;
    /**
     * Botón para desmarcar los alumnos del curso origen
     */
    private JButton btnDesmarcarOrigen;
    /**
     * Botón para mover o copiar los alumnos del curso origen al destino
     */
    private JButton btnMoverDerecha;
    /**
     * Botón para mover o copiar los alumnos del curso destino al origen
     */
    private JButton btnMoverIzquierda;
    /**
     * Botón para marcar los alumnos del curso destino
     */
    private JButton btnMarcarDestino;
    /**
     * Botón para desmarcar los alumnos del curso destino
     */
    private JButton btnDesmarcarDestino;
    /**
     * Botón para refrescar los alumnos de los check box origen y destino
     */
    private JButton btnRefrescar;
    /**
     * Botón para guardar los alumnos movidos o copiados
     */
    private JButton btnGuardar;
    /**
     * Indica si hay que realizar un proceso de copia
     */
    private JRadioButton radCopiar;
    /**
     * Indica si hay que realizar un proceso de movimiento
     */
    private JRadioButton radMover;
    /**
     * Manejador del evento ItemEvent usado en los combos
     */
    private final ItemHandler itemHandler = new ItemHandler();
    /**
     * Manejador del evento selección de los check box origen y destino
     */
    private final ListSelectionHandler listSelectionHandler = new ListSelectionHandler();
    /**
     * Manejador del evento copia o movimiento
     */
    private final OperacionItemHandler operacionItemHandler = new OperacionItemHandler();
    /**
     * Usado para los precargados
     */
    private CentroItemDto centroItemDto;
    /**
     * Usado para los precargados
     */
    private AsignaturaItemDto asignaturaItemDto;
    /**
     * Usado para los precargados
     */
    private CursoItemDto cursoItemDto;
    /**
     * Bandera para indicar que se está realizando una carga de datos
     */
    private boolean cargando = false;

    /**
     * Constructor que recibe un Dialog o Frame como padre.
     * @param padre     Dialog o frame que será el padre de la ventana
     * @param centroItemDto     centro origen precargado
     * @param asignaturaItemDto asignatura origen precargada
     * @param cursoItemDto      curso origen precargado
     */
    public MoverAlumnos(final Window padre, final CentroItemDto centroItemDto,
    		final AsignaturaItemDto asignaturaItemDto, final CursoItemDto cursoItemDto) {

        // The layout comes from the named form file, so every getXxx call in iniciarComponentes
        // must name a component defined there. The preloaded items are stored before the
        // components are built and are read later by the load cascade that init starts.
        super(padre, "jfd/MoverAlumnos.jfd", "MoverAlumnos");
        this.centroItemDto = centroItemDto;
        this.asignaturaItemDto = asignaturaItemDto;
        this.cursoItemDto = cursoItemDto;
        iniciarComponentes();
        // Focus moves through the copy radio button and then the six combos, origin side first.
        setFocusTraversalPolicy(new java.awt.Component[] {
                radCopiar, cmbCentroOrigen, cmbAsignaturaOrigen, cmbCursoOrigen, cmbCentroDestino, cmbAsignaturaDestino, cmbCursoDestino});

        // Runs before the @PostConstruct init, which loads the centres and shows the window, so at
        // this point all combos and lists are still empty.
        ajustarControles();
    }

    /**
     * The action handler.
     * @param e the actionhandler.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // The superclass gets the event first for its own dialog actions. The chain below only
        // reacts to this form's buttons, compared by identity with the event source.
        super.actionPerformed(e);
        if (e.getSource() == btnMarcarOrigen) {
            // Marking and unmarking each use one method for both sides, given the list on the
            // pressed button's side.
            btnMarcarActionPerformed(lisAlumnosOrigen);
        } else if (e.getSource() == btnDesmarcarOrigen) {
            btnDesmarcarActionPerformed(lisAlumnosOrigen);
        } else if (e.getSource() == btnMoverDerecha) {
            // Right means origin to destination and left the reverse; both only change the
            // in-memory lists.
            btnMoverDerechaActionPerformed();
        } else if (e.getSource() == btnMoverIzquierda) {
            btnMoverIzquierdaActionPerformed();
        } else if (e.getSource() == btnMarcarDestino) {
            btnMarcarActionPerformed(lisAlumnosDestino);
        } else if (e.getSource() == btnDesmarcarDestino) {
            btnDesmarcarActionPerformed(lisAlumnosDestino);
        } else if (e.getSource() == btnRefrescar) {
            btnRefrescarActionPerformed();
        } else if (e.getSource() == btnGuardar) {
            btnGuardarActionPerformed();
        }
    }

    /**
     * Cierra el formulario si las listas están vacías; si no, lo limpia.
     */
    @Override
	public void salir() {
        // Disposes the dialog only when both lists have no rows; with rows on either side the form
        // is cleared instead of closed.
        if (lisAlumnosOrigen.getModel().getSize() == 0 && lisAlumnosDestino.getModel().getSize() == 0) {
            dispose();
        } else {
            limpiarForm();
        }
    }

    /**
     * Pone el foco en el primer control entrable.
     */
    @Override
	public final void setFoco() {
        // The origin centre combo starts the selection cascade.
        cmbCentroOrigen.requestFocus();
    }

    /**
     * Ajusta los controles al estado del formulario.
     */
    @Override
    protected void ajustarControles() {
        // finished of the save worker calls this method to return the form to its normal cursor,
        // control state and focus after the database work.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);
        ajustarCarga();

        controles.activar();
        setFoco();
    }

    @Override
    protected void limpiarForm() {
        // guarda estado del botón
        boolean copiar = radCopiar.isSelected();

        // The copy or move choice is read before the superclass clear and re-applied after it, so
        // clearing the form keeps the operation the user picked.
        super.limpiarForm();
        lisAlumnosOrigen.removeAll();
        lisAlumnosDestino.removeAll();

        // Recupera estado del botón.
        if (copiar) {
            radCopiar.setSelected(true);
        } else {
            radMover.setSelected(true);
        }
    }

    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    /**
     * Recomputes which buttons are usable. comprobar is only evaluated when both course combos
     * have a selection, because && stops at the first false. Refresh and save need two different
     * selections, each move button also needs at least one checked student on its source side, and
     * the mark buttons only need a non-empty list. Example: both courses selected and different,
     * three checked in origin and none in destination, so the right arrow is enabled and the left
     * one disabled.
     */
    private void ajustarBotones() {
        boolean habilitar = cmbCursoOrigen.getSelectedIndex() != -1
                && cmbCursoDestino.getSelectedIndex() != -1 && comprobar();

        btnMoverDerecha.setEnabled(habilitar && !lisAlumnosOrigen.getSelectedCheckboxsList().isEmpty());
        btnMoverIzquierda.setEnabled(habilitar && !lisAlumnosDestino.getSelectedCheckboxsList().isEmpty());
        btnMarcarOrigen.setEnabled(lisAlumnosOrigen.getModel().getSize() != 0);
        btnDesmarcarOrigen.setEnabled(lisAlumnosOrigen.getModel().getSize() != 0);
        btnMarcarDestino.setEnabled(lisAlumnosDestino.getModel().getSize() != 0);
        btnDesmarcarDestino.setEnabled(lisAlumnosDestino.getModel().getSize() != 0);
        btnRefrescar.setEnabled(habilitar);
        btnGuardar.setEnabled(habilitar);
    }

    // Método para desmarcar los alumnos según el check box pulsado.
    private void btnDesmarcarActionPerformed(final AplCheckboxList<AlumnoCursoDto> lisAlumnos) {
        // The button update afterwards disables the move button for this side, since no student is
        // checked any more.
        lisAlumnos.clearSelection();
        ajustarBotones();
    }

    /**
     * Saves only when the two selections differ and neither list exceeds the per-course maximum;
     * the database work runs on a worker started by queue.
     */
    private void btnGuardarActionPerformed() {
        // comprobarMaximoAlumnos shows its own warning when it fails, so this method shows nothing
        // extra.
        if (comprobar() && comprobarMaximoAlumnos()) {
            cargandoDatos("guardar");
            AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(
                    CLASE + ".btnGuardar") {
                @Override
                public Boolean construct() throws Exception {
                    Long idOrigen = getCursoItemDto(cmbCursoOrigen).getId();
                    Long idDestino = getCursoItemDto(cmbCursoDestino).getId();

                    // Copy mode sends each course id with the full list shown on its own side.
                    // Move mode passes the destination-side list with the origin id then the
                    // destination id, and the origin-side list with the ids swapped. getLista
                    // hands the repository copies, not the lists backing the models.
                    if (radCopiar.isSelected()) {
                        alumnoCursoRepository.copyAlumnos(idOrigen, getLista(lisAlumnosOrigen));
                        alumnoCursoRepository.copyAlumnos(idDestino, getLista(lisAlumnosDestino));
                    } else {
                        alumnoCursoRepository.moveAlumnos(idOrigen, idDestino, getLista(lisAlumnosDestino));
                        alumnoCursoRepository.moveAlumnos(idDestino, idOrigen, getLista(lisAlumnosOrigen));
                    }
                    // finished shows the success message only for a non-null result.
                    return true;
                }

                @SuppressWarnings("boxing")
                @Override
                protected void exceptionManagement(final Exception e) {
                    // Only a constraint violation found two causes below the Spring exception,
                    // whose lowercased message contains not_fk_alumno_curso, gets the specific
                    // warning naming the origin course. Every other failure goes to the superclass
                    // handling. The message is lowercased with the application locale before the
                    // check.
                    if (e instanceof DataIntegrityViolationException) {
                        if (e.getCause().getCause() instanceof SQLIntegrityConstraintViolationException) {
                            String msj = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
                            if (msj.contains("not_fk_alumno_curso")) {
                                AplOptionPane.showDialog(getContentPane(),
                                        Misc.getBundle("MoverAlumnos.msg.errorMover",
                                                cmbCursoOrigen.getSelectedItem().toString()),
                                        Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                                // Returning here skips the generic handling, so only one dialog is
                                // shown.
                                return;
                            }
                        }
                    }
                    super.exceptionManagement(e);
                }

                @SuppressWarnings("boxing")
                @Override
                public void finished(final Boolean data) {
                    // The copy or move message follows the radio button state at the moment
                    // finished runs.
                    if (data != null) {
                        AplOptionPane.showDialog(getContentPane(),
                                radCopiar.isSelected() ? Misc.getBundle("MoverAlumnos.msg.copiar")
                                        : Misc.getBundle("MoverAlumnos.msg.mover"),
                                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    }
                    // Restores the form and then clicks refresh, which reloads both lists from the
                    // database so the rows shown match what was stored. Refresh only acts when its
                    // button is enabled, since doClick on a disabled button fires no action.
                    ajustarControles();
                    btnRefrescar.doClick();
                }
            };
            worker.queue(getContentPane());
        }
    }

    private void btnMoverDerechaActionPerformed() {
        // radMover decides whether students leave the source list; in copy mode they stay on both
        // sides.
        moverAlumnos(lisAlumnosOrigen, lisAlumnosDestino, radMover.isSelected());
    }

    private void btnMoverIzquierdaActionPerformed() {
        moverAlumnos(lisAlumnosDestino, lisAlumnosOrigen, radMover.isSelected());
    }

    private void btnRefrescarActionPerformed() {
        // Reloads both sides from the database, replacing any moves not yet saved.
        cargarAlumnos(cmbCursoOrigen);
        cargarAlumnos(cmbCursoDestino);
    }

    // Método para marcar los alumnos del check box pulsado.
    private void btnMarcarActionPerformed(final AplCheckboxList<AlumnoCursoDto> lisAlumnos) {
        lisAlumnos.selectAll();
        ajustarBotones();
    }

    /**
     * Loads the students of the course selected in cmbCurso into the checkbox list linked to that
     * combo through its empty-key client property.
     */
    @SuppressWarnings({ "unchecked", "boxing" })
    private void cargarAlumnos(final AplComboBox<CursoItemDto> cmbCurso) {
        final AplCheckboxList<AlumnoCursoDto> lisAlumnos = (AplCheckboxList<AlumnoCursoDto>) cmbCurso
                .getClientProperty("");

        // The old backing list is emptied in place before the reload is queued; the new rows
        // arrive in a fresh list in finished.
        if (lisAlumnos.getClientProperty("") != null) {
            ((List<AlumnoCursoDto>) lisAlumnos.getClientProperty("")).clear();
        }

        AbstractAplSwingWorker<List<AlumnoCursoDto>, Void> worker = new AbstractAplSwingWorker<List<AlumnoCursoDto>, Void>(
                CLASE + ".cargarAlumnos") {
            @Override
            protected List<AlumnoCursoDto> construct() throws Exception {
                return alumnoCursoRepository.findAlumnos(getCursoItemDto(cmbCurso).getId());
            }

            @Override
            protected void finished(final List<AlumnoCursoDto> lista) {
                if (lista != null) {
                    // The rows are copied into a new mutable list. The same list is set as the
                    // checkbox model and stored as the empty-key client property, which getModelo
                    // returns to moverAlumnos and getLista.
                    List<AlumnoCursoDto> listModel = new ArrayList<>(lista);
                    lisAlumnos.setCheckboxModel(listModel);

                    // The side being loaded is chosen by comparing cmbCurso with cmbCursoOrigen by
                    // identity.
                    if (cmbCurso == cmbCursoOrigen) {
                        btnMarcarOrigen.setEnabled(lisAlumnos.getModel().getSize() != 0);
                        btnDesmarcarOrigen.setEnabled(lisAlumnos.getModel().getSize() != 0);
                    } else {
                        btnMarcarDestino.setEnabled(lisAlumnos.getModel().getSize() != 0);
                        btnDesmarcarDestino.setEnabled(lisAlumnos.getModel().getSize() != 0);
                    }
                    lisAlumnos.putClientProperty("", listModel);
                    if (cmbCurso == cmbCursoOrigen) {
                        lblTotalOrigen.setText(Misc.getBundle("totalAlumnos",
                                String.valueOf(lisAlumnosOrigen.getModel().getSize())));
                    } else {
                        lblTotalDestino.setText(Misc.getBundle("totalAlumnos",
                                String.valueOf(lisAlumnosDestino.getModel().getSize())));
                    }
                }
                // Also runs when the load returned null, so button state follows the latest
                // attempt.
                ajustarBotones();
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Fills a subject combo for the given centre and, when the centre has subjects, continues to
     * the course combo on the same side.
     */
    @SuppressWarnings("boxing")
    private void cargarAsignaturas(final AplComboBox<AsignaturaItemDto> cmbAsignatura,
            final CentroItemDto centroItem) {
        // Cleared before the worker starts, so subjects of the previous centre are gone while the
        // new ones load.
        cmbAsignatura.removeAllItems();
        AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
                CLASE + ".cargarAsignaturas") {
            @Override
            protected List<AsignaturaItemDto> construct() throws Exception {
                return asignaturaRepository.findAsignaturas(centroItem.getId());
            }

            @Override
            protected void finished(final List<AsignaturaItemDto> lista) {
                // With no subjects the chain stops here, and mensajeAsignaturas empties the paired
                // course combo and student list.
                if (lista == null || lista.size() == 0) {
                    mensajeAsignaturas(cmbAsignatura, centroItem);
                } else {
                    // Set while items are added and the preload is selected, so ItemHandler
                    // ignores the SELECTED events this raises. The cascade is instead driven by
                    // the explicit cargarCursos call below.
                    cargando = true;
                    for (AsignaturaItemDto dto : lista) {
                        cmbAsignatura.addItem(dto);
                    }

                    // The preloaded subject is applied to the first subject load that finishes,
                    // normally the origin one started by cargarCentros. It is then dropped, so
                    // later centre changes keep the combo's own selection.
                    if (asignaturaItemDto != null) {
                        cmbAsignatura.setSelectedItem(asignaturaItemDto);
                        asignaturaItemDto = null;
                    }

                    cargando = false;
                    // The course combo to refill is chosen by the identity of the subject combo.
                    cargarCursos(cmbAsignatura == cmbAsignaturaOrigen ? cmbCursoOrigen : cmbCursoDestino,
                            getAsignaturaItemDto(cmbAsignatura));
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Fills both centre combos with the same items: all centres for administrators and
     * coordinators, or only those of the user's group for anyone else.
     */
    @SuppressWarnings("boxing")
    private void cargarCentros() {
        AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(
                CLASE + ".cargarCentros") {
            @Override
            public List<CentroItemDto> construct() {
                // A null filter passes no group id to the repository; other users are filtered by
                // their group's id.
                return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null
                        : UserData.getInstance().getGrupo().getId());
            }

            @Override
            public void finished(final List<CentroItemDto> lista) {
                if (lista != null && lista.size() != 0) {
                    cargando = true;
                    for (CentroItemDto dto : lista) {
                        cmbCentroOrigen.addItem(dto);
                        cmbCentroDestino.addItem(dto);
                    }

                    // The origin side starts at the preloaded centre and the destination side
                    // starts with no selection. So only the origin cascade is started here, and
                    // the destination loads once the user picks a centre there.
                    cmbCentroOrigen.setSelectedItem(centroItemDto);
                    cmbCentroDestino.setSelectedIndex(-1);
                    cargando = false;
                    cargarAsignaturas(cmbAsignaturaOrigen, getCentroItemDto(cmbCentroOrigen));
                } else {
                    // With no centres both combos are left without a selection and nothing else is
                    // loaded.
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"),
                            Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    cmbCentroOrigen.setSelectedIndex(-1);
                    cmbCentroDestino.setSelectedIndex(-1);
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Fills a course combo for a subject, then loads the selected course's students, or only
     * refreshes the buttons when no course ends up selected.
     */
    @SuppressWarnings("boxing")
    private void cargarCursos(final AplComboBox<CursoItemDto> cmbCurso, final AsignaturaItemDto asignaturaItem) {
        // The items are removed first, so when the worker returns null the combo stays empty and
        // nothing else happens.
        cmbCurso.removeAllItems();
        AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(
                CLASE + ".cargarCursos") {
            @Override
            protected List<CursoItemDto> construct() throws Exception {
                return cursoRepository.findCursos(asignaturaItem.getId());
            }

            @Override
            protected void finished(final List<CursoItemDto> lista) {
                if (lista != null) {
                    cargando = true;
                    for (CursoItemDto dto : lista) {
                        cmbCurso.addItem(dto);
                    }
                    // Hiding and showing an open popup redisplays it with the newly added items.
                    if (cmbCurso.isPopupVisible()) {
                        cmbCurso.hidePopup();
                        cmbCurso.showPopup();
                    }

                    // As with the subject, the preloaded course is applied to the first course
                    // load that finishes and then cleared.
                    if (cursoItemDto != null) {
                        cmbCurso.setSelectedItem(cursoItemDto);
                        cursoItemDto = null;
                    }
                    cargando = false;
                    // cargando hid the selection events, so the student load is started here
                    // directly.
                    if (cmbCurso.getSelectedIndex() != -1) {
                        cargarAlumnos(cmbCurso);
                    } else {
                        ajustarBotones();
                    }
                }
            }
        };
        worker.queue(getContentPane());
    }

    /**
     * Returns false only when centre, subject and course are all equal on both sides by equals,
     * meaning the same course was picked twice. For example, the same centre and subject with
     * different courses returns true. It reads all three combos on both sides, and ajustarBotones
     * only calls it when both course combos have a selection.
     */
    private boolean comprobar() {
        if (getCentroItemDto(cmbCentroOrigen).equals(getCentroItemDto(cmbCentroDestino))
                && getAsignaturaItemDto(cmbAsignaturaOrigen).equals(getAsignaturaItemDto(cmbAsignaturaDestino))
                && getCursoItemDto(cmbCursoOrigen).equals(getCursoItemDto(cmbCursoDestino))) {
            return false;
        }
        return true;
    }

    @SuppressWarnings("boxing")
    private boolean comprobarMaximoAlumnos() {
        // Each side is checked on its own, and only a count strictly above getMaximoAlumnosCurso
        // blocks the save. With a maximum of 30, a list of 30 passes, while 31 shows the warning
        // and returns false.
        if (lisAlumnosOrigen.getModel().getSize() > UserData.getInstance().getMaximoAlumnosCurso()
                || lisAlumnosDestino.getModel().getSize() > UserData.getInstance().getMaximoAlumnosCurso()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.limite"),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    private AsignaturaItemDto getAsignaturaItemDto(final AplComboBox<AsignaturaItemDto> cmbAsignatura) {
        return cmbAsignatura.getSelectedItem();
    }

    private CentroItemDto getCentroItemDto(final AplComboBox<CentroItemDto> cmbCentro) {
        return cmbCentro.getSelectedItem();
    }

    private CursoItemDto getCursoItemDto(final AplComboBox<CursoItemDto> cmbCurso) {
        return cmbCurso.getSelectedItem();
    }

    /**
     * moverAlumnos uses this copy as a snapshot of the destination taken before any student is
     * added.
     */
    private List<AlumnoCursoDto> getLista(final AplCheckboxList<AlumnoCursoDto> lisAlumnos) {
        // devolvemos una copia de la lista del modelo
        return new ArrayList<>(getModelo(lisAlumnos));
    }

    /**
     * The empty-key client property of a checkbox list is its backing student list, set only in
     * cargarAlumnos and moverAlumnos; before the first load of a side it is null.
     */
    @SuppressWarnings("unchecked")
    private List<AlumnoCursoDto> getModelo(final AplCheckboxList<AlumnoCursoDto> lista) {
        return (List<AlumnoCursoDto>) lista.getClientProperty("");
    }

    /**
     * Builds every control by name from the form file and wires the event handlers and
     * client-property links that the rest of the class relies on.
     */
    private void iniciarComponentes() {
        getPanel("pnlOperacion", "lblOperacion.text");
        radCopiar = getRadioButton("radCopiar", null, "radCopiar.text");
        radCopiar.addItemListener(operacionItemHandler);

        radMover = getRadioButton("radMover", null, "radMover.text");
        radMover.addItemListener(operacionItemHandler);

        getLabel("lblCentroOrigen", "lblCentro.text");
        cmbCentroOrigen = getComboBox("cmbCentroOrigen", "cmbCentro.toolTipText");
        cmbCentroOrigen.addItemListener(itemHandler);
        // The prototype value sizes the combo from its text instead of the longest item, so the
        // width stays fixed as items change.
        cmbCentroOrigen.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

        getLabel("lblAsignaturaOrigen", "lblAsignatura.text");
        cmbAsignaturaOrigen = getComboBox("cmbAsignaturaOrigen", "cmbAsignatura.toolTipText");
        cmbAsignaturaOrigen.addItemListener(itemHandler);
        cmbAsignaturaOrigen.setPrototypeDisplayValue(new AsignaturaItemDto(
                "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));

        getLabel("lblCursoOrigen", "lblCurso.text");
        cmbCursoOrigen = getComboBox("cmbCursoOrigen", "cmbCurso.toolTipText");
        cmbCursoOrigen.addItemListener(itemHandler);
        cmbCursoOrigen.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));

        lisAlumnosOrigen = getCheckboxList("lisAlumnosOrigen", 2,
                "lisAlumnos.toolTipText");
        lisAlumnosOrigen.addListSelectionListener(listSelectionHandler);

        // This link lets cargarAlumnos and mensajeAsignaturas get from a course combo to the list
        // it feeds.
        cmbCursoOrigen.putClientProperty("", lisAlumnosOrigen);
        lblTotalOrigen = getLabel("lblTotalOrigen", "");

        // The number given to AbstractKeyHandler.getText is the same action code that KeyHandler
        // maps back to this button.
        btnMarcarOrigen = getButton("btnMarcarOrigen", "btnMarcarAlumnos.toolTipText", "marcar18",
                AbstractKeyHandler.getText(23));
        btnDesmarcarOrigen = getButton("btnDesmarcarOrigen", "btnDesmarcarAlumnos.toolTipText", "desmarcar18",
                AbstractKeyHandler.getText(24));

        getLabel("lblCentroDestino", "lblCentro.text");
        cmbCentroDestino = getComboBox("cmbCentroDestino", "cmbCentro.toolTipText");
        cmbCentroDestino.addItemListener(itemHandler);
        cmbCentroDestino.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));

        getLabel("lblAsignaturaDestino", "lblAsignatura.text");
        cmbAsignaturaDestino = getComboBox("cmbAsignaturaDestino", "cmbAsignatura.toolTipText");
        cmbAsignaturaDestino.addItemListener(itemHandler);
        cmbAsignaturaDestino.setPrototypeDisplayValue(new AsignaturaItemDto(
                "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));

        getLabel("lblCursoDestino", "lblCurso.text");
        cmbCursoDestino = getComboBox("cmbCursoDestino", "cmbCurso.toolTipText");
        cmbCursoDestino.addItemListener(itemHandler);
        cmbCursoDestino.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));

        lisAlumnosDestino = getCheckboxList("lisAlumnosDestino", 2,
                "lisAlumnos.toolTipText");
        lisAlumnosDestino.addListSelectionListener(listSelectionHandler);

        cmbCursoDestino.putClientProperty("", lisAlumnosDestino);
        lblTotalDestino = getLabel("lblTotalDestino", "");

        // Subject combos point to their course combo and total label, so mensajeAsignaturas can
        // clear the right side starting from the subject combo alone.
        cmbAsignaturaOrigen.putClientProperty("curso", cmbCursoOrigen);
        cmbAsignaturaOrigen.putClientProperty("total", lblTotalOrigen);
        cmbAsignaturaDestino.putClientProperty("curso", cmbCursoDestino);
        cmbAsignaturaDestino.putClientProperty("total", lblTotalDestino);

        btnMarcarDestino = getButton("btnMarcarDestino", "btnMarcarAlumnos.toolTipText", "marcar18",
                AbstractKeyHandler.getText(20));
        btnDesmarcarDestino = getButton("btnDesmarcarDestino", "btnDesmarcarAlumnos.toolTipText", "desmarcar18",
                AbstractKeyHandler.getText(22));

        btnMoverDerecha = getButton("btnMoverDerecha", null, "derecha18", AbstractKeyHandler.getText(79));
        btnMoverIzquierda = getButton("btnMoverIzquierda", null, "izquierda18", AbstractKeyHandler.getText(78));

        btnRefrescar = getButton("btnRefrescar", "btnRefrescar.toolTipText", "refrescar22",
                AbstractKeyHandler.getText(13));
        btnGuardar = getButton("btnGuardar", "btnGuardar.toolTipText", "guardar22",
                AbstractKeyHandler.getText(14));

        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    /**
     * Selecciona la copia por defecto, carga los centros y muestra la ventana.
     */
    @PostConstruct
    private void init() {
        // Copy is the default operation. The centres load on a worker, so the window may appear
        // before the combos are filled.
        radCopiar.setSelected(true);
        cargarCentros();

        setVisible(true);
    }

    /**
     * Handles a centre with no subjects: clears the subject selection, the paired course combo and
     * its student list, resets the total label, and tells the user which centre has none.
     */
    private void mensajeAsignaturas(final AplComboBox<AsignaturaItemDto> cmbAsignatura,
            final CentroItemDto centroItem) {
        cmbAsignatura.setSelectedIndex(-1);

        final AplComboBox<CursoItemDto> cmbCurso = (AplComboBox<CursoItemDto>) cmbAsignatura
                .getClientProperty("curso");
        cmbCurso.removeAllItems();
        final AplCheckboxList<AlumnoCursoDto> lisAlumnos = (AplCheckboxList<AlumnoCursoDto>) cmbCurso
                .getClientProperty("");
        lisAlumnos.removeAll();
        ((AplLabel) cmbAsignatura.getClientProperty("total")).setText(Misc.getBundle("totalAlumnos",
                String.valueOf(lisAlumnos.getModel().getSize())));

        ajustarBotones();
        AplOptionPane.showDialog(getContentPane(),
                Misc.getBundle("msg.noExistenAsignaturas", centroItem.getCodigo()),
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Copies or moves the checked students from lisOrigen into lisDestino in memory only; nothing
     * reaches the database until the save.
     */
    @SuppressWarnings("boxing")
    private void moverAlumnos(final AplCheckboxList<AlumnoCursoDto> lisOrigen,
            final AplCheckboxList<AlumnoCursoDto> lisDestino, final boolean borrar) {
        List<AlumnoCursoDto> listModelOrigen = getModelo(lisOrigen);
        List<AlumnoCursoDto> listModelDestino = getModelo(lisDestino);
        List<AlumnoCursoDto> destino = getLista(lisDestino);

        // A student is added only when no snapshot row shares its id and the destination list does
        // not already contain it; with borrar it is also removed from the source. Example in copy
        // mode: origin [A id 1, B id 2], destination [C id 3, D id 2], A and B checked. The origin
        // stays [A, B] and the destination becomes [C, D, A].
        for (AlumnoCursoDto alumno : lisOrigen.getSelectedCheckboxsList()) {
            boolean anadir = true;
            if (borrar) {
                listModelOrigen.remove(alumno);
            }
            // Ids are compared against the snapshot taken before this loop; the contains check
            // below also catches students already added earlier in the same loop.
            for (AlumnoCursoDto aux : destino) {
                if (alumno.getId().equals(aux.getId())) {
                    anadir = false;
                    break;
                }
            }
            if (!listModelDestino.contains(alumno) && anadir) {
                listModelDestino.add(alumno);
            }
        }
        // Models and client properties are set again with the same lists, so the lists redraw and
        // stay tied to their backing data.
        lisOrigen.setCheckboxModel(listModelOrigen);
        lisOrigen.putClientProperty("", listModelOrigen);
        lisDestino.setCheckboxModel(listModelDestino);
        lisDestino.putClientProperty("", listModelDestino);

        // Both totals are updated because a move changes both sides.
        lblTotalOrigen.setText(Misc.getBundle("totalAlumnos",
                String.valueOf(lisAlumnosOrigen.getModel().getSize())));
        lblTotalDestino.setText(Misc.getBundle("totalAlumnos",
                String.valueOf(lisAlumnosDestino.getModel().getSize())));
        ajustarBotones();
    }

    /**
     * Muestra el aviso de ayuda en desarrollo.
     */
    @Override
	protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);}

    /**
     * Supplies the keyboard handler that turns shortcut actions into clicks on this form's
     * buttons.
     */
    @Override
    protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    /**
     * Drives the cascade from user choices: a centre reloads the subjects on its side, a subject
     * reloads the courses, and a course reloads the students.
     */
    private class ItemHandler implements ItemListener {

       	@Override
        public void itemStateChanged(final ItemEvent e) {
            // Only SELECTED events count, and none while cargando is set, so programmatic fills do
            // not repeat loads that the workers already chain.
            if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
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
                    cargarAlumnos(cmbCursoOrigen);
                } else if (componente == cmbCursoDestino) {
                    cargarAlumnos(cmbCursoDestino);
                }
            }
        }
    }

    /**
     * Passes each key to the main window's handler and the dialog handler first, then turns this
     * form's action codes into button clicks.
     */
    private class KeyHandler extends AbstractAplDialog.DialogKeyHandler {
        private KeyHandler() {
            super(MoverAlumnos.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            TCap.getInstance().fireKeyHandler(e);
            super.keyPressed(e);

            // Each case uses the action code given to the matching button in iniciarComponentes.
            // doClick means a disabled button ignores its shortcut too.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
            case 79:
                btnMoverDerecha.doClick();
                break;
            case 78:
                btnMoverIzquierda.doClick();
                break;
            case 14:
                btnGuardar.doClick();
                break;
            case 13:
                btnRefrescar.doClick();
                break;
            case 23:
                btnMarcarOrigen.doClick();
                break;
            case 24:
                btnDesmarcarOrigen.doClick();
                break;
            case 20:
                btnMarcarDestino.doClick();
                break;
            case 22:
                btnDesmarcarDestino.doClick();
                break;

            default:
                // Other actions return without consuming the event, leaving it to other listeners.
                return;
            }
            // Reached only after a matching button was clicked.
            e.consume();
        }
    }

    private class ListSelectionHandler implements ListSelectionListener {
    	@Override
        public void valueChanged(final ListSelectionEvent e) {
            // Waits until the selection stops adjusting, so buttons are recomputed once per change
            // instead of on every intermediate event.
            if (!e.getValueIsAdjusting()) {
                ajustarBotones();
            }
        }
    }

    private class OperacionItemHandler implements ItemListener {
       	@Override
        public void itemStateChanged(final ItemEvent e) {
            // Switching between copy and move re-evaluates the buttons. Only SELECTED is handled,
            // so the deselection event fired by the other radio button is ignored.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                ajustarBotones();
            }
        }
    }
}
