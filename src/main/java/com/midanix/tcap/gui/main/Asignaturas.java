/*
 * Record form for a centre's subjects: the user picks a centre, then looks up, creates, edits or
 * deletes a subject, and edits its courses and each course's topics in two tables. AbstractAplForm
 * holds the state (CLAVE, CONSULTA, ALTA, EDICION, EDICION_CLAVE), and ajustarControles maps each
 * state to the controls that are enabled. The asignaturas list holds the centre's subjects for
 * navigation, and posicion finds the current one in it. Topic edits live in the Curso objects
 * stored in each course row's hidden column; mostrarTemas and volcarTemas move topics between
 * those objects and tblTemas. guardar then saves the subject, its courses and any deletions in one
 * transaction.
 */
package com.midanix.tcap.gui.main;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Asignaturas de un centro, con sus cursos (código, nombre; grupo del usuario al crearlo) y los temas de cada curso
 * (capítulo, título).
 */
@SuppressWarnings("serial")
@Component
@Scope("prototype")
public class Asignaturas extends AbstractAplForm<Asignatura> {
	// Columnas de las tablas
	private static final int CODIGO = 0;
	/**
	 * Both tables use these indexes. In tblTemas, column CODIGO holds the chapter number and
	 * NOMBRE the title. OBJETO holds the entity and is never editable.
	 */
	private static final int NOMBRE = 1;
	private static final int OBJETO = 2;
	@Autowired private AsignaturaRepository asignaturaRepository;
	@Autowired private CentroRepository centroRepository;
	@Autowired private CursoRepository cursoRepository;
	@Autowired private PlatformTransactionManager transactionManager;
	/**
	 * The subject shown or being edited; null in key state and during an unsaved ALTA.
	 */
	private Asignatura asignatura;
	/**
	 * The current centre's subjects in repository order, reloaded by the searches, guardar and
	 * borrar; empty until the first search.
	 */
	private List<AsignaturaItemDto> asignaturas = List.of();
	/**
	 * Stored courses removed from the table, waiting to be deleted by actualizar; cleared on
	 * reload and in key state. New unsaved courses never go here.
	 */
	private final List<Curso> cursosBorrados = new ArrayList<>();
	/**
	 * The course whose topics tblTemas shows; volcarTemas writes the rows back into it.
	 */
	private Curso cursoTemas;
	private AplComboBox<CentroItemDto> cmbCentro;
	private AplTextField texCodigo;
	private AplTextField texNombre;
	protected AplTable tblCursos;
	protected AplTable tblTemas;
	private AplTableModel modeloCursos;
	private AplTableModel modeloTemas;
	private JButton btnNuevoCurso;
	private JButton btnBorrarCurso;
	private JButton btnNuevoTema;
	private JButton btnBorrarTema;

	public Asignaturas(final Window padre) {
		super(padre, "jfd/Asignaturas.jfd", "Asignaturas");
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		// The prototype value fixes the combo's width at twenty characters, whatever the centre
		// names are.
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCodigo", "lblCodigo.text");
		texCodigo = getTextField("texCodigo", Asignatura.class, "codigo", AbstractAplField.DocumentType.TEXT, "texCodigo.toolTipText");
		getLabel("lblNombre", "lblNombre.text");
		texNombre = getTextField("texNombre", Asignatura.class, "nombre", AbstractAplField.DocumentType.TEXT, "texNombre.toolTipText");
		getPanel("pnlCursos", "Asignaturas.pnlCursos.title");
		tblCursos = getTable("tblCursos");
		modeloCursos = modelo(new ColumnConfig[] { new ColumnConfig(Misc.getBundle("lblCodigo.text"), String.class, true, 20, 0),
				new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class, true, 100, 0), new ColumnConfig("", Curso.class) });
		// The third column carries the Curso entity, so each row stays paired with its entity
		// through edits and removals.
		MiscComponent.initTable(modeloCursos, tblCursos, new TCapTableCellRenderer(), new int[] { 30, 70, 0 }, new int[0]);
		tblCursos.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Reacts once per finished selection change, so the topics are flushed and reloaded only
		// once.
		tblCursos.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				mostrarTemas();
			}
		});
		getPanel("pnlTemas", "Asignaturas.pnlTemas.title");
		tblTemas = getTable("tblTemas");
		modeloTemas = modelo(new ColumnConfig[] { new ColumnConfig(Misc.getBundle("lblCapitulo.text"), Integer.class, true, 4, 0),
				new ColumnConfig(Misc.getBundle("lblTitulo.text"), String.class, true, 255, 0), new ColumnConfig("", Tema.class) });
		MiscComponent.initTable(modeloTemas, tblTemas, new TCapTableCellRenderer(), new int[] { 15, 85, 0 }, new int[0]);
		// Topic selection only affects the topic buttons.
		tblTemas.addListSelectionListener(e -> ajustarBotones());
		btnNuevoCurso = getButton("btnNuevoCurso", "Asignaturas.btnNuevoCurso.toolTipText", "crear18");
		btnBorrarCurso = getButton("btnBorrarCurso", "Asignaturas.btnBorrarCurso.toolTipText", "borrar22");
		btnNuevoTema = getButton("btnNuevoTema", "Asignaturas.btnNuevoTema.toolTipText", "crear18");
		btnBorrarTema = getButton("btnBorrarTema", "Asignaturas.btnBorrarTema.toolTipText", "borrar22");
		setUltimoClave(texCodigo, texCodigo);
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, texCodigo, texNombre, tblCursos, tblTemas });
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		// Commits any cell being edited before rows are added or removed, so the typed value lands
		// in the right row.
		terminarEdicion();
		if (e.getSource() == btnNuevoCurso) {
			// A new course row has an empty code and name and a fresh Curso without id; selecting
			// it shows its empty topic list through the selection listener.
			modeloCursos.addRow(new Object[] { null, null, Curso.builder().build() });
			tblCursos.setSelectedRow(modeloCursos.getRowCount() - 1);
		} else if (e.getSource() == btnBorrarCurso && tblCursos.getSelectedRow() != -1) {
			final Curso curso = (Curso) modeloCursos.getValueAt(tblCursos.getSelectedRow(), OBJETO);
			// Only a stored course needs a database delete; a new one simply disappears with its
			// row.
			if (curso.getId() != null) {
				cursosBorrados.add(curso);
			}
			// Cleared before the row is removed, so mostrarTemas does not flush the topic rows
			// into the course being dropped.
			cursoTemas = null;
			modeloCursos.removeRow(tblCursos.getSelectedRow());
			mostrarTemas();
		} else if (e.getSource() == btnNuevoTema && cursoTemas != null) {
			// A new topic is numbered after the last row, e.g. three rows give chapter 4; its Tema
			// is created later by volcarTemas.
			modeloTemas.addRow(new Object[] { modeloTemas.getRowCount() + 1, null, null });
			tblTemas.setSelectedRow(modeloTemas.getRowCount() - 1);
		} else if (e.getSource() == btnBorrarTema && tblTemas.getSelectedRow() != -1) {
			modeloTemas.removeRow(tblTemas.getSelectedRow());
		}
		// Button states are recomputed after every action, including any new selection.
		ajustarBotones();
	}

	@Override
	public void salir() {
		// From key state, exit returns to the logo panel. From consultation, or from an ALTA with
		// no subject, it goes back to key state. Otherwise refrescar reloads the subject and
		// unsaved edits are dropped.
		if (getEstado() == Estado.CLAVE) {
			TCap.getInstance().panelLogo();
		} else if (getEstado() == Estado.CONSULTA || getEstado() == Estado.ALTA && asignatura == null) {
			setEstado(Estado.CLAVE);
			ajustarControles();
		} else {
			refrescar();
		}
	}

	@Override
	public void setFoco() {
		if (getEstado() == Estado.CLAVE) {
			cmbCentro.requestFocus();
		} else if (getEstado() == Estado.EDICION_CLAVE) {
			texCodigo.requestFocus();
		} else if (getEstado() == Estado.EDICION || getEstado() == Estado.ALTA) {
			texNombre.requestFocus();
		} else {
			pnlGeneral.requestFocus();
		}
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		final boolean clave = getEstado() == Estado.CLAVE;
		final boolean edicion = getEstado() == Estado.EDICION || getEstado() == Estado.ALTA;
		cmbCentro.setEnabled(clave);
		texCodigo.setEnabled(clave || getEstado() == Estado.EDICION_CLAVE);
		texNombre.setEnabled(edicion);
		tblCursos.setEnabled(!clave);
		tblTemas.setEnabled(!clave);
		// New and navigation need a centre, because every search goes by its id.
		btnNuevo.setEnabled(btnNuevo.isEnabled() && cmbCentro.getSelectedItem() != null);
		btnPrimero.setEnabled(btnPrimero.isEnabled() && cmbCentro.getSelectedItem() != null);
		btnUltimo.setEnabled(btnUltimo.isEnabled() && cmbCentro.getSelectedItem() != null);
		// For example, with five subjects, position 0 enables only Siguiente and position 4 only
		// Anterior.
		btnAnterior.setEnabled(getEstado() == Estado.CONSULTA && posicion() > 0);
		btnSiguiente.setEnabled(getEstado() == Estado.CONSULTA && posicion() < asignaturas.size() - 1);
		btnListado.setEnabled(false);
		if (clave) {
			// Key state drops all course and topic rows and any pending deletions, so nothing
			// carries over to the next subject.
			modeloCursos.removeAll();
			modeloTemas.removeAll();
			cursosBorrados.clear();
			cursoTemas = null;
		} else if (getEstado() == Estado.CONSULTA) {
			// The page text is one-based, e.g. the second of five subjects gives "2" and "5".
			lblEstado.setText(Misc.getBundle("paginacion", String.valueOf(posicion() + 1), String.valueOf(asignaturas.size())));
		}
		ajustarBotones();
		setFoco();
	}

	@Override
	protected Asignatura actualizar() {
		// A new subject is tied to the selected centre by id only.
		if (asignatura == null) {
			asignatura = new Asignatura();
			asignatura.setCentro(Centro.builder().id(getIdCentro()).build());
		}
		asignatura.setCodigo(texCodigo.getText());
		asignatura.setNombre(texNombre.getText());
		// The subject is saved first, so every course points to the saved instance; this runs
		// inside guardar's transaction.
		final Asignatura guardada = asignaturaRepository.save(asignatura);
		for (int i = 0; i < modeloCursos.getRowCount(); i++) {
			final Curso curso = (Curso) modeloCursos.getValueAt(i, OBJETO);
			// Code and name typed in the grid overwrite the entity's fields before it is saved.
			curso.setCodigo((String) modeloCursos.getValueAt(i, CODIGO));
			curso.setNombre((String) modeloCursos.getValueAt(i, NOMBRE));
			curso.setAsignatura(guardada);
			// El curso nuevo es del grupo de trabajo del usuario
			if (curso.getId() == null) {
				curso.setGrupo(UserData.getInstance().getGrupo());
			}
			cursoRepository.save(curso);
		}
		for (final Curso curso : cursosBorrados) {
			// Deletions run after all saves.
			cursoRepository.deleteById(curso.getId());
		}
		return guardada;
	}

	@Override
	protected void borrar() {
		// Goes ahead only when the confirmation dialog returns 0.
		if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Asignaturas.msg.confirmarBorrar"), Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) != 0) {
			return;
		}
		try {
			// Courses and subject are deleted in one transaction, so if a constraint blocks any
			// delete, nothing is removed.
			new TransactionTemplate(transactionManager).execute(s -> {
				for (final CursoItemDto curso : cursoRepository.findCursos(asignatura.getId())) {
					cursoRepository.deleteById(curso.getId());
				}
				asignaturaRepository.deleteById(asignatura.getId());
				return null;
			});
		} catch (final DataIntegrityViolationException e) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noBorrar"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The position is taken before the reload, then the previous subject is shown: deleting
		// index 3 shows index 2, and deleting index 0 shows the new first one. ir handles an empty
		// list.
		final int i = posicion();
		asignaturas = asignaturaRepository.findAsignaturas(getIdCentro());
		ir(Math.max(i - 1, 0));
	}

	@Override
	protected void buscar() {
		// The user picks from the centre's subjects; cancel returns null and nothing changes.
		final Object item = JOptionPane.showInputDialog(getContentPane(), Misc.getBundle("lblAsignatura.text"), getTitulo(), JOptionPane.QUESTION_MESSAGE, null, asignaturaRepository.findAsignaturas(getIdCentro()).toArray(), null);
		if (item != null) {
			cargar(((AsignaturaItemDto) item).getId());
		}
	}

	@Override
	protected void buscarAnterior() {
		ir(posicion() - 1);
	}

	@Override
	protected void buscarCodigo() {
		// An empty code does nothing.
		if (!texCodigo.isEmpty()) {
			buscarCodigo(Asignatura.builder().codigo(texCodigo.getText()).build());
		}
	}

	@Override
	protected void buscarCodigo(final Asignatura aux) {
		asignaturas = asignaturaRepository.findAsignaturas(getIdCentro());
		asignatura = null;
		// The code must match exactly, case included, against the freshly loaded list.
		asignaturas.stream().filter(a -> a.getCodigo().equals(aux.getCodigo())).findFirst().ifPresent(a -> cargar(a.getId()));
		// Un código nuevo pasa al alta
		if (asignatura == null) {
			setEstado(Estado.ALTA);
			ajustarControles();
		}
	}

	@Override
	protected void buscarPrimero() {
		asignaturas = asignaturaRepository.findAsignaturas(getIdCentro());
		ir(0);
	}

	@Override
	protected void buscarSiguiente() {
		ir(posicion() + 1);
	}

	@Override
	protected void buscarUltimo() {
		asignaturas = asignaturaRepository.findAsignaturas(getIdCentro());
		ir(asignaturas.size() - 1);
	}

	@Override
	protected boolean comprobar() {
		terminarEdicion();
		volcarTemas();
		// The first missing value wins: subject code, then name, then the courses in row order.
		String requerido = texCodigo.isEmpty() ? texCodigo.getToolTipText() : texNombre.isEmpty() ? texNombre.getToolTipText() : null;
		// The loop stops after the first course that has a problem.
		for (int i = 0; requerido == null && i < modeloCursos.getRowCount(); i++) {
			final Curso curso = (Curso) modeloCursos.getValueAt(i, OBJETO);
			// Only the course code is required, not its name.
			if (vacio(modeloCursos.getValueAt(i, CODIGO))) {
				requerido = Misc.getBundle("lblCurso.text") + " - " + Misc.getBundle("lblCodigo.text");
			}
			// Checks the Curso's own topics, which volcarTemas has just updated for the course on
			// screen; within one course, a topic problem replaces the code message.
			for (final Tema tema : curso.getTemas()) {
				if (tema.getCapitulo() == null || vacio(tema.getTitulo())) {
					requerido = Misc.getBundle("Asignaturas.pnlTemas.title") + " - " + Misc.getBundle("lblTitulo.text");
				}
			}
		}
		if (requerido != null) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", requerido), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	protected void crear() {
		// Nada
	}

	@Override
	protected void editar() {
		setEstado(Estado.EDICION);
		ajustarControles();
	}

	@Override
	protected void editarClave() {
		setEstado(Estado.EDICION_CLAVE);
		ajustarControles();
	}

	@Override
	protected void guardar() {
		if (!comprobar()) {
			return;
		}
		try {
			// The whole of actualizar runs in one transaction, so a constraint failure rolls back
			// the subject and its courses together.
			asignatura = new TransactionTemplate(transactionManager).execute(s -> actualizar());
		} catch (final DataIntegrityViolationException e) {
			// The message is chosen by constraint name in the root cause: "asg_unq" means a
			// duplicate subject, "tem_unq" a duplicate chapter, and anything else gets
			// msg.noBorrar. A null message becomes "null" and matches neither.
			final String msj = String.valueOf(e.getMostSpecificCause().getMessage()).toLowerCase(Misc.getLocale());
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle(msj.contains("asg_unq") ? "Asignaturas.msg.duplicado" : msj.contains("tem_unq") ? "Asignaturas.msg.capitulo" : "msg.noBorrar"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			// El alta fallida no deja asignatura (persist ya le ha dado identificador)
			if (getEstado() == Estado.ALTA) {
				asignatura = null;
			}
			return;
		}
		// Reloads the list so navigation includes a new subject, then shows the subject as stored.
		asignaturas = asignaturaRepository.findAsignaturas(getIdCentro());
		cargar(asignatura.getId());
	}

	@Override
	protected void listado() {
		// Sin listado
	}

	@Override
	protected void mostrarDatos() {
		texCodigo.setText(asignatura.getCodigo());
		texNombre.setText(asignatura.getNombre());
		// Cleared before the rows go, so the selection change does not flush old topic rows into a
		// course.
		cursoTemas = null;
		cursosBorrados.clear();
		modeloTemas.removeAll();
		modeloCursos.removeAll();
		for (final CursoItemDto dto : cursoRepository.findCursos(asignatura.getId())) {
			// Each course is loaded as a full entity, because the row keeps it for editing and
			// saving.
			final Curso curso = cursoRepository.findById(dto.getId()).orElseThrow();
			modeloCursos.addRow(new Object[] { curso.getCodigo(), curso.getNombre(), curso });
		}
		if (modeloCursos.getRowCount() > 0) {
			// Selecting the first row shows its topics through the selection listener.
			tblCursos.setSelectedRow(0);
		}
	}

	@Override
	protected void limpiarForm() {
		// El centro se conserva
		final Object centro = cmbCentro.getSelectedItem();
		super.limpiarForm();
		cmbCentro.setSelectedItem(centro);
	}

	@Override
	protected void refrescar() {
		// With nothing loaded it returns to key state; otherwise it reloads from the database,
		// discarding unsaved edits.
		if (asignatura == null) {
			setEstado(Estado.CLAVE);
			ajustarControles();
		} else {
			cargar(asignatura.getId());
		}
	}

	private void ajustarBotones() {
		final boolean edicion = getEstado() == Estado.EDICION || getEstado() == Estado.ALTA;
		btnNuevoCurso.setEnabled(edicion);
		btnBorrarCurso.setEnabled(edicion && tblCursos.getSelectedRow() != -1);
		btnNuevoTema.setEnabled(edicion && cursoTemas != null);
		btnBorrarTema.setEnabled(edicion && tblTemas.getSelectedRow() != -1);
	}

	/** Tabla que sólo se edita en alta o edición */
	private AplTableModel modelo(final ColumnConfig[] columnas) {
		return new AplTableModel(columnas) {
			@Override
			public boolean isCellEditable(final int fila, final int columna) {
				// The entity column is never editable; the others only in EDICION or ALTA.
				return columna != OBJETO && (getEstado() == Estado.EDICION || getEstado() == Estado.ALTA);
			}
		};
	}

	private void cargar(final Long id) {
		// An id that no longer exists leaves the state and the screen unchanged.
		asignatura = asignaturaRepository.findById(id).orElse(null);
		if (asignatura != null) {
			setEstado(Estado.CONSULTA);
			mostrarDatos();
			ajustarControles();
		}
	}

	private Long getIdCentro() {
		return cmbCentro.getSelectedItem() == null ? null : cmbCentro.getSelectedItem().getId();
	}

	@PostConstruct
	private void init() {
		// An admin or coordinator passes null instead of a group id.
		final List<CentroItemDto> centros = centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
		if (centros.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
		}
		centros.forEach(cmbCentro::addItem);
		TCapMisc.selectLastItem(cmbCentro);
		ajustarControles();
	}

	private void ir(final int i) {
		if (asignaturas.isEmpty()) {
			setEstado(Estado.CLAVE);
			ajustarControles();
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			// The index is clamped: with five subjects, 7 gives 4 and -1 gives 0.
			cargar(asignaturas.get(Math.max(0, Math.min(i, asignaturas.size() - 1))).getId());
		}
	}

	/** Los temas de la tabla pasan al curso que se mostraba y se muestran los del curso seleccionado */
	private void mostrarTemas() {
		terminarEdicion();
		volcarTemas();
		modeloTemas.removeAll();
		// With no selection cursoTemas stays null, which disables the new-topic button.
		cursoTemas = tblCursos.getSelectedRow() == -1 ? null : (Curso) modeloCursos.getValueAt(tblCursos.getSelectedRow(), OBJETO);
		if (cursoTemas != null) {
			for (final Tema tema : cursoTemas.getTemasOrdenados()) {
				modeloTemas.addRow(new Object[] { tema.getCapitulo(), tema.getTitulo(), tema });
			}
		}
		ajustarBotones();
	}

	private int posicion() {
		// Linear search by id; returns -1 when there is no subject or it is not in the list.
		for (int i = 0; asignatura != null && i < asignaturas.size(); i++) {
			if (asignaturas.get(i).getId().equals(asignatura.getId())) {
				return i;
			}
		}
		return -1;
	}

	private void terminarEdicion() {
		for (final AplTable tabla : new AplTable[] { tblCursos, tblTemas }) {
			if (tabla != null && tabla.getCellEditor() != null) {
				// Stops the active cell edit so its value reaches the model.
				tabla.getCellEditor().stopCellEditing();
			}
		}
	}

	private static boolean vacio(final Object valor) {
		// Blank means null or whitespace only, such as "  ".
		return valor == null || valor.toString().isBlank();
	}

	private void volcarTemas() {
		if (cursoTemas == null) {
			return;
		}
		final Set<Tema> temas = new HashSet<>();
		for (int i = 0; i < modeloTemas.getRowCount(); i++) {
			Tema tema = (Tema) modeloTemas.getValueAt(i, OBJETO);
			if (tema == null) {
				// A new row gets a Tema bound to the shown course. It is stored back in the row so
				// the next flush reuses it instead of creating another.
				tema = Tema.builder().curso(cursoTemas).build();
				modeloTemas.setValueAt(tema, i, OBJETO);
			}
			tema.setCapitulo((Integer) modeloTemas.getValueAt(i, CODIGO));
			tema.setTitulo((String) modeloTemas.getValueAt(i, NOMBRE));
			temas.add(tema);
		}
		// retainAll drops topics whose rows were deleted, and addAll then adds the new ones.
		cursoTemas.getTemas().retainAll(temas);
		cursoTemas.getTemas().addAll(temas);
	}
}
