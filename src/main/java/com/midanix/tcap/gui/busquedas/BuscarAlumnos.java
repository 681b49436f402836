/*
 * Builds a search dialog over student course enrolments, filtered by centre, subject, course, DNI,
 * identifier, name and email, and lists the matches in a table. After Spring injects the
 * repositories, init queues the centre load. A chosen centre loads its subjects, and each finished
 * subject load then loads courses. Every load runs through a worker whose finished step fills a
 * combo while cargando is true, so ItemHandler ignores those selections. The three DTOs passed to
 * the constructor preselect items along that chain. getAlumnoCurso turns the selected row back
 * into an entity using the row's hidden course id and its DNI.
 */
package com.midanix.tcap.gui.busquedas;

import com.midanix.base.model.FindValue;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoFindDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BuscarAlumnos extends AbstractAplSearch<AplTextField> {
	private static final long serialVersionUID = -8037783258885398461L;
	@Autowired
	private AlumnoCursoRepository alumnoCursoRepository;
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	private AplComboBox<Object> cmbCentro;
	private AplComboBox<Object> cmbAsignatura;
	private AplComboBox<Object> cmbCurso;
	private AplTextField texDni;
	private AplTextField texIdentificador;
	private AplTextField texCorreo;
	/**
	 * One listener is shared by all three combos; it tells them apart by event source.
	 */
	private final ItemHandler itemHandler = new ItemHandler();
	/**
	 * Any of these three may be null, which means nothing is preselected; setSelectedItem matches
	 * them by equality against the loaded items.
	 */
	private final CentroItemDto centroItemDto;
	private final AsignaturaItemDto asignaturaItemDto;
	private final CursoItemDto cursoItemDto;
	/**
	 * True while a worker adds or preselects combo items, so those programmatic selections do not
	 * clear and reload the dependent combo.
	 */
	private boolean cargando = false;
	/**
	 * Column indices into modeloTabla; column 0 holds the running row number and ID_CURSO is the
	 * zero-width course id column.
	 */
	private static final int CENTRO = 1;
	private static final int ASIGNATURA = 2;
	private static final int CURSO = 3;
	private static final int DNI = 4;
	private static final int IDENTIFICADOR = 5;
	private static final int NOMBRE = 6;
	private static final int CORREO = 7;
	private static final int ID_CURSO = 8;

	public BuscarAlumnos(final Window padre, final CentroItemDto centroItemDto, final AsignaturaItemDto asignaturaItemDto,
			final CursoItemDto cursoItemDto) {
		super(padre, "jfd/BuscarAlumnos.jfd", "BuscarAlumnos", null, false, false, true);
		this.centroItemDto = centroItemDto;
		this.asignaturaItemDto = asignaturaItemDto;
		this.cursoItemDto = cursoItemDto;
		iniciarComponentes();
		// texDescripcion is inherited from the base search form, which is why it is not created in
		// iniciarComponentes.
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, texDni, texIdentificador, texDescripcion, texCorreo });
	}

	public AlumnoCurso getAlumnoCurso() {
		// With no row selected the method returns null instead of querying.
		if (tblResultado.getSelectedRow() == -1) {
			return null;
		} else {
			// The hidden course id plus the DNI identify the enrolment; the entity is fetched
			// again rather than built from the row, and null comes back if it no longer exists.
			final Long idCurso = (Long) modeloTabla.getValueAt(tblResultado.getSelectedRow(), ID_CURSO);
			final String dni = (String) modeloTabla.getValueAt(tblResultado.getSelectedRow(), DNI);
			return alumnoCursoRepository.findByIdCursoAndDni(idCurso, dni).orElse(null);
		}
	}

	@Override
	@Deprecated
	public FindValue getFindValue() {
		// Always null; callers should use getAlumnoCurso instead.
		return null;
	}

	public void setFoco() {
		cmbCentro.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// The label is cleared for an empty table; otherwise it shows the row count through the
		// "totalAlumnos" bundle message.
		lblEstado.setText(tblResultado.getRowCount() == 0 ? null
				: Misc.getBundle("totalAlumnos", String.valueOf(tblResultado.getRowCount())));
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected List<AlumnoCursoFindDto> buscarResultados() {
		// Each combo id is null while its "all" entry is selected, so that filter is left out; the
		// identifier is passed as a number, not as text.
		return alumnoCursoRepository.findAlumnosBusqueda(getCentroId(), getAsignaturaId(), getCursoId(), texDni.getText(), texIdentificador.getNumber(),
				texDescripcion.getText(), texCorreo.getText());
	}

	@Override
	protected void buscarUltimaPagina() {
		// No hace nada
	}

	@Override
	protected com.midanix.components.form.AbstractAplSearch.SearchKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	protected void iniciarTabla() {
		// Nine columns, in the order of the index constants; the name header uses the user's
		// configured student format.
		modeloTabla = new AplTableModel(new ColumnConfig[] { new ColumnConfig("", Integer.class),
				new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class), new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblDni.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblIdentificador.text"), Integer.class),
				new ColumnConfig(UserData.getInstance().getFormatoAlumno().getText(), String.class),
				new ColumnConfig(Misc.getBundle("lblCorreo.text"), String.class), new ColumnConfig("", Long.class) });
		MiscComponent.initBasicTable(modeloTabla, tblResultado, new TCapTableCellRenderer());
	}

	@Override
	protected boolean isNavegacion() {
		// Navigation is off, which is why buscarUltimaPagina can do nothing.
		return false;
	}

	@Override
	protected void mostrarResultados(final List<?> list) {
		// Row numbers continue from the page offset: on page 3 with 50 rows per page, i starts at
		// 100 and the first row shows 101.
		int i = (paginaActual - 1) * getPaginacion();
		// One array is refilled and passed to addRow for every row.
		final Object[] datos = new Object[modeloTabla.getColumnCount()];

		for (final AlumnoCursoFindDto dto : cast(AlumnoCursoFindDto.class, list)) {
			i++;
			datos[0] = i;
			datos[CENTRO] = dto.getCodigoCentro();
			datos[ASIGNATURA] = dto.getCodigoAsignatura();
			datos[CURSO] = dto.getCodigoCurso();
			datos[DNI] = dto.getDni();
			datos[IDENTIFICADOR] = dto.getIdentificador();
			datos[NOMBRE] = dto.getNombreCompleto();
			datos[CORREO] = dto.getCorreo();
			datos[ID_CURSO] = dto.getIdCurso();
			modeloTabla.addRow(datos);
		}

		// Widths for the last eight columns. The trailing 0 hides the course id column.
		MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[] { 8, 12, 12, 10, 10, 20, 28, 0 });
	}

	@Override
	protected void setValoresDefecto() {
		// If the centre was not already on "all", returning it there fires ItemHandler, which
		// resets the subject list to its single "all" entry.
		modeloTabla.removeAll();
		cmbCentro.setSelectedIndex(0);
		cmbAsignatura.setSelectedIndex(0);
		lblEstado.setText(null);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	private void ajustarLimpiar() {
		// Clear is enabled when a centre is chosen, any text filter holds text, or results are
		// shown.
		btnLimpiar.setEnabled(cmbCentro.getSelectedIndex() != 0 || !texDni.isEmpty() || !texIdentificador.isEmpty() || !texDescripcion.isEmpty()
				|| !texCorreo.isEmpty() || tblResultado.getRowCount() != 0);
	}

	/**
	 * Carga las asignaturas del centro seleccionado.
	 */
	private void cargarAsignaturas() {
		final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
				CLASE + ".cargarAsignaturas") {
			@Override
			public List<AsignaturaItemDto> construct() {
				return asignaturaRepository.findAsignaturas(getCentroId());
			}

			@Override
			public void finished(final List<AsignaturaItemDto> lista) {
				// A null list adds nothing and starts no course load.
				if (lista != null) {
					cargando = true;

					for (final AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					}

					if (asignaturaItemDto != null) {
						cmbAsignatura.setSelectedItem(asignaturaItemDto);
					}
					cargando = false;
					// Courses load for whatever subject is now selected; if it is still "all",
					// findCursos receives a null id.
					cargarCursos();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga los centros disponibles para el usuario.
	 */
	private void cargarCentros() {
		final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE
				+ ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// Administrators and coordinators pass null instead of their group id; everyone
				// else gets only their own group's centres.
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista != null) {
					cargando = true;

					for (final CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}

					if (centroItemDto != null) {
						cmbCentro.setSelectedItem(centroItemDto);
						// The listener is muted by cargando, so the subjects for a preselected
						// centre have to be loaded explicitly here.
						cargarAsignaturas();
					}

					cargando = false;
				}

				ajustarControles();
				// This runs even when the list is null, and enables Clear only when a real centre
				// is chosen.
				btnLimpiar.setEnabled(cmbCentro.getSelectedIndex() > 0);
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Carga los cursos de la asignatura seleccionada.
	 */
	private void cargarCursos() {
		final AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos") {
			@Override
			public List<CursoItemDto> construct() {
				return cursoRepository.findCursos(getAsignaturaId());
			}

			@Override
			public void finished(final List<CursoItemDto> lista) {
				if (lista != null) {
					cargando = true;

					for (final CursoItemDto dto : lista) {
						cmbCurso.addItem(dto);
					}

					if (cursoItemDto != null) {
						cmbCurso.setSelectedItem(cursoItemDto);
					}
					cargando = false;
				}
			}
		};
		worker.queue(getContentPane());
	}

	private Long getAsignaturaId() {
		// Index 0 is the placeholder string, not a DTO, so the cast happens only for later indices
		// and the placeholder yields null.
		return cmbAsignatura.getSelectedIndex() == 0 ? null : ((AsignaturaItemDto) cmbAsignatura.getSelectedItem()).getId();
	}

	private Long getCentroId() {
		return cmbCentro.getSelectedIndex() == 0 ? null : ((CentroItemDto) cmbCentro.getSelectedItem()).getId();
	}

	private Long getCursoId() {
		return cmbCurso.getSelectedIndex() == 0 ? null : ((CursoItemDto) cmbCurso.getSelectedItem()).getId();
	}

	/**
	 * Crea los componentes del panel.
	 */
	private void iniciarComponentes() {
		// Componentes del panel de búsqueda
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItem(Misc.getBundle("todos"));
		cmbCentro.addItemListener(itemHandler);
		// The prototype value fixes the combo's width no matter how long the loaded entries are.
		cmbCentro.setPrototypeDisplayValue("XXXXXXXXXX");
		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItemListener(itemHandler);
		// The listener is registered before this first item is added. With a standard combo model,
		// adding to an empty combo selects the item and fires SELECTED while cmbCurso is still
		// null, hence the null check in ItemHandler.
		cmbAsignatura.addItem(Misc.getBundle("todas"));
		cmbAsignatura.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.addItem(Misc.getBundle("todos"));
		cmbCurso.addItemListener(itemHandler);
		cmbCurso.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
		getLabel("lblDni", "lblDni.text");
		texDni = getTextField("texDni", Alumno.class, "dni", AbstractAplField.DocumentType.TEXT, "texDni.toolTipText");
		getLabel("lblIdentificador", "lblIdentificador.text");
		texIdentificador = getTextField("texIdentificador", Alumno.class, "identificador", AbstractAplField.DocumentType.NUMERIC, "texIdentificador.toolTipText");
		pnlDescripcion = getPanel("pnlDescripcion", "lblAlumno.text");
		// The name panel's label and tooltip follow the user's student-name format, the same text
		// used as the table header.
		lblDescripcion.setText(UserData.getInstance().getFormatoAlumno().getText());
		texDescripcion.setDocumentType(Alumno.class, "nombre", AbstractAplField.DocumentType.TEXT);
		MiscComponent.setToolTip(texDescripcion, UserData.getInstance().getFormatoAlumno().getText());
		getLabel("lblCorreo", "lblCorreo.text");
		texCorreo = getTextField("texCorreo", Alumno.class, "correo", AbstractAplField.DocumentType.TEXT, "texCorreo.toolTipText");

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	@PostConstruct
	private void init() {
		// The centre load is queued before the dialog is shown; its result fills cmbCentro once
		// the worker finishes.
		cargarCentros();
		setVisible(true);
	}

	/**
	 * Clase para capturar eventos de los componentes.
	 */
	private class ItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// A selection change fires both DESELECTED and SELECTED; only the latter is handled,
			// and never while a worker is filling combos.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				final Object componente = e.getSource();

				// Any centre change rebuilds the subject combo around its "all" entry; a new
				// subject list is fetched only for a real centre.
				if (componente == cmbCentro && cmbAsignatura != null) {
					// Re-adding the placeholder to the emptied combo selects it, which re-enters
					// this handler for cmbAsignatura and resets the courses in turn.
					cmbAsignatura.removeAllItems();
					cmbAsignatura.addItem(Misc.getBundle("todas"));
					ajustarLimpiar();

					if (cmbCentro.getSelectedIndex() != 0) {
						cargarAsignaturas();
					}
				} else if (componente == cmbAsignatura && cmbCurso != null) {
					// A subject change likewise resets the courses, and fetches new ones only when
					// a real subject is selected.
					cmbCurso.removeAllItems();
					cmbCurso.addItem(Misc.getBundle("todos"));

					if (cmbAsignatura.getSelectedIndex() != 0) {
						cargarCursos();
					}
				}
			}
		}
	}

	/**
	 * Clase para capturar eventos de teclado de los componentes.
	 */
	private class KeyHandler extends SearchKeyHandler {
		@Override
		public void keyReleased(KeyEvent e) {
			// Releasing a key in any of the text filters re-evaluates whether Clear should be
			// enabled.
			if (e.getComponent() instanceof AplTextField) {
				ajustarLimpiar();
			}
		}
	}
}
