/*
 * Shows what is left after identification sheets are assigned to students for a course exam, and
 * lets the user resolve it. It splits the results in DatosProceso into three tables: errors, copy
 * failures that carry a DNI and can be retried by checkbox, and information failures without a
 * DNI, each weighted by its image count. Editing an error opens CorregirHojaIdentificacion, whose
 * outcome can add rows and removes the fixed error. Copying reassigns identities through the
 * repositories. On exit the remaining rows are saved as CorregirError and AsignarError records for
 * the exam in a background worker, or the stored ones are deleted when nothing remains.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AsignarError;
import com.midanix.tcap.db.entity.CorregirError;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Nota;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignarErrorRepository;
import com.midanix.tcap.db.repository.CorregirErrorRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.repository.dto.NotaDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new dialog for each bean request, each with its own
 * constructor arguments and table state.
 */
@Component
@Scope("prototype")
public class ResultadosAsignar extends AbstractAplDialog {

	private static final long serialVersionUID = 6900771600904938710L;

	// Columns ErroresTableModel
	private static final int ERRORES = 0;
	private static final int FALLO = 1;

	// Columns CopiarTableModel
	private static final int SELECCIONAR = 0;
	private static final int COPIAR_DATOS = 1;
	private static final int DNI = 2;

	// Columnas InformacionTableModel
	private static final int INFORMACION = 0;
	private static final int NUM_FALLIDOS = 1;

	@Autowired
	private AlumnoCursoRepository alumnoCursoRepository;

	@Autowired
	private AsignarErrorRepository asignarErrorRepository;

	@Autowired
	private CorregirErrorRepository corregirErrorRepository;

	@Autowired
	private ExamenRepository examenRepository;

	// Components Declaration
	private AplLabel lblAsignados;
	private AplLabel lblErrores;
	private AplLabel lblCopiar;
	private AplLabel lblInformacion;
	private AplTable tblErrores;
	private AplTable tblCopiar;
	private AplTable tblInformacion;
	private JButton btnEditar;
	private JButton btnMarcar;
	private JButton btnDesmarcar;
	private JButton btnCopiar;

	/**
	 * Stored errors the dialog was opened with. guardarErrores uses them to resolve rows by error
	 * id, and deletes stored errors on an empty exit only when this is non-null.
	 */
	private final List<CorregirError> errores;
	/**
	 * Source of the results and opposition failures. btnEditarActionPerformed adds to it, so later
	 * copy and save steps can find a new DNI's data.
	 */
	private final DatosProceso datos;
	private final Long idCurso;
	private final ExamenDto examenDto;
	private final Map<String, AlumnoImporter> hIdentificacion;
	private final boolean renombrar;

	private AplTableModel modeloErrores;
	private AplTableModel modeloCopiar;
	private AplTableModel modeloInformacion;

	/**
	 * Creates new form ResultadosAsignar
	 * 
	 * @param padre
	 * @param errores
	 * @param datos
	 * @param idCurso
	 * @param examenDto
	 * @param hIdentificacion
	 * @param renombrar
	 */
	public ResultadosAsignar(Window padre, List<CorregirError> errores, DatosProceso datos, Long idCurso,
			ExamenDto examenDto, Map<String, AlumnoImporter> hIdentificacion, Boolean renombrar) {
		super(padre, "jfd/ResultadosAsignar.jfd", "ResultadosAsignar");
		this.errores = errores;
		this.datos = datos;
		this.idCurso = idCurso;
		this.examenDto = examenDto;
		this.hIdentificacion = hIdentificacion;
		// renombrar is unboxed here, so callers must not pass a null Boolean.
		this.renombrar = renombrar;

		// Order matters: components must exist before the tables are built, tables before
		// cargarDatos fills them, and ajustarControles comes last because it reads row counts for
		// the buttons and the focus.
		iniciarComponentes();
		iniciarTablaErrores();
		iniciarTablaCopiar();
		iniciarTablaInformacion();
		cargarDatos();
		ajustarControles();
	}

	public ResultadosAsignar(Window padre, DatosProceso datos, Long idCurso, ExamenDto examenDto,
			Map<String, AlumnoImporter> hIdentificacion, Boolean renombrar) {
		// A null error list means no stored errors are tied to this run, so an empty exit deletes
		// nothing.
		this(padre, null, datos, idCurso, examenDto, hIdentificacion, renombrar);
	}

	/*----------------------------------*/
	// OVERRIDE METHODS
	/*----------------------------------*/
	@Override
	public void actionPerformed(ActionEvent e) {
		// The base class handles its own buttons first; the rest are dispatched by event source.
		super.actionPerformed(e);
		if (e.getSource() == btnEditar)
			btnEditarActionPerformed();
		else if (e.getSource() == btnMarcar)
			btnMarcarActionPerformed();
		else if (e.getSource() == btnDesmarcar)
			btnDesmarcarActionPerformed();
		else if (e.getSource() == btnCopiar)
			btnCopiarActionPerformed();
	}

	@Override
	public void salir() {
		// Every close goes through guardarErrores, which disposes the dialog itself, either at
		// once or after its worker finishes.
		guardarErrores();
	}

	/*----------------------------------*/
	// PUBLIC METHODS
	/*----------------------------------*/
	@Override
	public void setFoco() {
		// Focus goes to the first non-empty table in the order errors, copy, information, and to
		// the exit button when all three are empty.
		if (tblErrores.getRowCount() != 0) {
			tblErrores.setSelectedRow(0);
			tblErrores.requestFocus();
		} else if (tblCopiar.getRowCount() != 0) {
			tblCopiar.setSelectedRow(0);
			tblCopiar.requestFocus();
		} else if (tblInformacion.getRowCount() != 0) {
			tblInformacion.setSelectedRow(0);
			tblInformacion.requestFocus();
		} else
			btnSalir.requestFocus();
	}

	/*----------------------------------*/
	// PROTECTED METHODS
	/*----------------------------------*/
	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		// The total is shown only when the process recorded a tiempoCat value; otherwise the
		// status text is cleared.
		lblEstado.setText(datos.getTiempoCat() == null ? null
				: Misc.getBundle("lblTotal.text", new String[] { datos.getTotal().toString() }));
		ajustarBotones();
		setFoco();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda", new String[] {}),
				Misc.getBundle("msg.informacion", new String[] {}), JOptionPane.INFORMATION_MESSAGE);
	}

	/*----------------------------------*/
	// PROTECTED METHODS
	/*----------------------------------*/
	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(java.awt.Component component) {
		return null;
	}

	/*----------------------------------*/
	// PRIVATE METHODS
	/*----------------------------------*/
	private void actualizarFicheros() {
		// The assigned count depends on the rows left in all three tables, so it is recomputed
		// whenever rows change. The errors label turns red while any error row remains.
		lblAsignados.setText(datos.getTiempoCat() == null ? null
				: Misc.getBundle("lblAsignados.text", new String[] { getAsignados() }));
		lblErrores.setForeground(tblErrores.getRowCount() > 0 ? Color.RED : Color.BLACK);
		lblErrores
				.setText(Misc.getBundle("lblErrores.text", new String[] { String.valueOf(tblErrores.getRowCount()) }));
	}

	private void actualizarFicherosCopiar() {
		lblAsignados.setText(datos.getTiempoCat() == null ? null
				: Misc.getBundle("lblAsignados.text", new String[] { getAsignados() }));
		// Recomputes the assigned count and colours the copy label while copy rows remain.
		lblCopiar.setForeground(tblCopiar.getRowCount() > 0 ? TCapMisc.TEXT_PLAIN_COLOR : Color.BLACK);
		lblCopiar.setText(Misc.getBundle("lblCopiar.text", new String[] { String.valueOf(tblCopiar.getRowCount()) }));
	}

	private void ajustarBotones() {
		// Edit needs an error row; mark, unmark and copy need at least one copy row.
		btnEditar.setEnabled(tblErrores.getRowCount() != 0);

		btnMarcar.setEnabled(tblCopiar.getRowCount() != 0);
		btnDesmarcar.setEnabled(tblCopiar.getRowCount() != 0);
		btnCopiar.setEnabled(tblCopiar.getRowCount() != 0);
	}

	private void btnCopiarActionPerformed() {
		boolean msj = false;
		// Iterating from the last row down keeps the indexes of unvisited rows valid after
		// removeRow. For example, with rows 0 to 3 and rows 1 and 3 selected, row 3 is removed
		// first and row 1 is still row 1.
		for (int i = tblCopiar.getRowCount() - 1; i >= 0; i--) {
			if (isSeleccionada(i)) {
				String dni = getDni(i);
				Object[] aux = datos.getGuardarOposiciones(dni);
				Alumno alumno = (Alumno) aux[0];
				AlumnoCurso alumnoCurso = (AlumnoCurso) aux[4];
				// The AlumnoCurso built from the student and course is checked for a grade on this
				// exam. The break removes at most one matching grade before the identity is saved.
				AlumnoCurso ac = new AlumnoCurso(alumno, alumnoCurso.getCurso());
				// Comprobamos que ya tiene un examen con nota
				for (NotaDto dto : alumnoCursoRepository.findNotas(ac.getId()))
					if (dto.getIdExamen().equals(examenDto.getId())) {
						examenRepository.borrarNotaAlumno(ac.getId(), dto.getIdExamen());
						break;
					}
				// The count passed is the number of grades of the AlumnoCurso stored at index 4 of
				// the saved data, not of the one built above.
				alumnoCursoRepository.guardarIdentidad(aux, alumnoCursoRepository.findNotas(alumnoCurso.getId()).size());
				modeloCopiar.removeRow(i);
				msj = true;
			}
		}
		// The message appears once only, and only if at least one row was copied.
		if (msj)
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("ResultadosAsignar.msg.identidadesAsignadas", new String[] {}),
					Misc.getBundle("msg.informacion", new String[] {}), JOptionPane.INFORMATION_MESSAGE);
		// Verificamos si tenemos registros para posicionar el cursor
		if (tblErrores.getRowCount() == 0 && tblCopiar.getRowCount() == 0)
			btnSalir.doClick();
		else if (tblCopiar.getRowCount() != 0) {
			tblCopiar.setSelectedRow(0);
			tblCopiar.requestFocus();
		} else
			setFoco();
		// Refreshes the labels after the rows have been removed, so the assigned count includes
		// the copied rows.
		actualizarFicherosCopiar();
	}

	private void btnDesmarcarActionPerformed() {
		for (int i = 0; i < tblCopiar.getRowCount(); i++)
			modeloCopiar.setValueAt(Boolean.FALSE, i, SELECCIONAR);
	}

	private void btnEditarActionPerformed() {
		// Ctrl+H reaches this method without a selection check, while a double click is only
		// accepted when a row is selected.
		int fila = tblErrores.getSelectedRow();
		FalloCorreccion falloCorreccion = getFalloCorreccion(fila);
		if (!falloCorreccion.isCorregible()) {
			AplOptionPane.showDialog(getContentPane(), falloCorreccion.getMensaje(),
					Misc.getBundle("msg.aviso", new String[] {}), JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (falloCorreccion.getImageIcon() == null) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("ResultadosAsignar.msg.errorHojaIdentificacion", new String[] {}),
					Misc.getBundle("msg.aviso", new String[] {}), JOptionPane.WARNING_MESSAGE);
			tblErrores.requestFocus();
			return;
		}
		// The correction dialog receives the same course, exam, identification map and renombrar
		// flag, plus the selected failure.
		CorregirHojaIdentificacion corregirHojaIdentificacion = TCap.getBean("corregirHojaIdentificacion",
				CorregirHojaIdentificacion.class, TCap.getInstance(), idCurso, examenDto, falloCorreccion,
				hIdentificacion, renombrar);
		corregirHojaIdentificacion.setVisible(true);

		// Verificamos que no nos hayan dado a cancelar o guardar y cerrar
		if (corregirHojaIdentificacion.getDatos() != null) {
			// The same arrays are filled and passed to addRow for every failure.
			Object[] datos = new Object[modeloCopiar.getColumnCount()];
			Object[] datosInformacion = new Object[modeloInformacion.getColumnCount()];
			List<String[]> fallos = corregirHojaIdentificacion.getDatos().getFallosOposiciones();
			// The first failure's DNI decides where every entry goes: to the information table
			// when it is null, and to the copy table otherwise.
			if (!fallos.isEmpty()) {
				// Por último, leemos los datos
				for (String[] fallo : fallos)
					if (fallos.get(0)[1] == null) {
						datosInformacion[INFORMACION] = fallo[0];
						datosInformacion[NUM_FALLIDOS] = getNumFallidos(fallo[0]);
						modeloInformacion.addRow(datosInformacion);
					} else {
						datos[SELECCIONAR] = false;
						datos[COPIAR_DATOS] = fallo[0];
						datos[DNI] = fallo[1];
						modeloCopiar.addRow(datos);
					}
				// Por último añadimos mensaje de que ha habido un error en la copia
				if (fallos.get(0)[1] != null) {
					// Only the first failure is registered in datos, with its saved data copied
					// from the correction dialog, so btnCopiarActionPerformed can later look it up
					// by that DNI.
					this.datos.addFalloOposiciones(fallos.get(0)[0], fallos.get(0)[1]);
					this.datos.addGuardarOposiciones(fallos.get(0)[1], corregirHojaIdentificacion.getDatos()
							.getGuardarOposiciones(fallos.get(0)[1]));
				}
			}
		}

		// Verificamos que lo hayamos corregido
		if (corregirHojaIdentificacion.isCorregido()) {
			// Borramos el posible error de asignar examen
			if (falloCorreccion.getIdError() != null)
				corregirErrorRepository.delete(falloCorreccion.getIdError());
			// The error row is removed only when the sheet was actually corrected; a cancel leaves
			// it in place.
			modeloErrores.removeRow(fila);
			actualizarFicheros();
			actualizarFicherosCopiar();
			// Verificamos si tenemos registros para posicionar el cursor
			if (tblErrores.getRowCount() == 0 && tblCopiar.getRowCount() == 0 && tblInformacion.getRowCount() == 0)
				btnSalir.doClick();
			else if (tblErrores.getRowCount() != 0) {
				// Keeps the selection in range after removal. For example, removing row 4 of 5
				// leaves rows 0 to 3, so row 3 is selected.
				tblErrores.setSelectedRow(fila > tblErrores.getRowCount() - 1 ? tblErrores.getRowCount() - 1 : fila);
				tblErrores.requestFocus();
			} else
				setFoco();
		}
		// Buttons are re-evaluated even when nothing was corrected, since failures may have been
		// added to the copy table.
		ajustarBotones();
	}

	private void btnMarcarActionPerformed() {
		for (int i = 0; i < tblCopiar.getRowCount(); i++)
			modeloCopiar.setValueAt(Boolean.TRUE, i, SELECCIONAR);
	}

	private void cargarDatos() {
		mostrarErrores();
		actualizarFicheros();
		actualizarFicherosCopiar();
		// The label shows the sum of image counts, not the number of information rows.
		lblInformacion.setForeground(tblInformacion.getRowCount() > 0 ? TCapMisc.TEXT_INFO_COLOR : Color.BLACK);
		lblInformacion.setText(
				Misc.getBundle("lblInformacion.text", new String[] { String.valueOf(getTotalFallidos()) }));
	}

	private String getAsignados() {
		// Assigned equals the total minus the pending rows. For example, a total of 40 with 3
		// error rows, 2 copy rows and information counts of 1 and 4 gives 40-3-2-5 = 30.
		return String.valueOf(
				datos.getTotal().intValue() - tblErrores.getRowCount() - tblCopiar.getRowCount() - getTotalFallidos());
	}

	private AsignarError getAsignarError(Examen examen, int fila) {
		String dni = getDni(fila);
		String mensaje = (String) modeloCopiar.getValueAt(fila, COPIAR_DATOS);
		// Without a DNI there is no saved data to look up, so only the message and the exam are
		// recorded.
		if (dni == null)
			return AsignarError.builder().mensaje(mensaje).examen(examen).build();
		// Saved data layout used here: index 0 is the student, 1 the grade, 3 the identifier and 4
		// the AlumnoCurso.
		Object[] aux = datos.getGuardarOposiciones(dni);
		Alumno alumno = (Alumno) aux[0];
		Nota nota = (Nota) aux[1];
		String identificador = (String) aux[3];
		AlumnoCurso alumnoCurso = (AlumnoCurso) aux[4];
		return AsignarError.builder().dni(dni).identificador(identificador).mensaje(mensaje).alumno(alumno)
				.curso(alumnoCurso.getCurso()).examen(examen).nota(nota).build();
	}

	private String getDni(int fila) {
		return (String) modeloCopiar.getValueAt(fila, DNI);
	}

	private FalloCorreccion getFalloCorreccion(int fila) {
		return (FalloCorreccion) modeloErrores.getValueAt(fila, FALLO);
	}

	private int getNumFallidos(String mensaje) {
		String aux = mensaje.toLowerCase(Misc.getLocale());
		// Counts image file names in the lowercased message. For example, "a.JPG y b.jpeg" gives 1
		// + 1 = 2; ".jpeg" does not contain ".jpg", so nothing is counted twice.
		int imagenes = StringUtils.countMatches(aux, ".jpg") + StringUtils.countMatches(aux, ".jpeg");
		// A message with no image name still counts as one failure.
		return imagenes == 0 ? 1 : imagenes;
	}

	private int getTotalFallidos() {
		int numFallidos = 0;
		for (int i = 0; i < tblInformacion.getRowCount(); i++)
			numFallidos += (Integer) modeloInformacion.getValueAt(i, NUM_FALLIDOS);
		return numFallidos;
	}

	private void guardarErrores() {
		// With nothing pending there is nothing to save, so the dialog closes without a worker.
		if (tblErrores.getRowCount() == 0 && tblCopiar.getRowCount() == 0 && tblInformacion.getRowCount() == 0) {
			if (errores != null) {
				corregirErrorRepository.deleteErroresAsignar(examenDto.getId());
				asignarErrorRepository.deleteErrores(examenDto.getId());
			}
			dispose();
			return;
		}

		// Shows the loading state while the worker saves the errors.
		cargandoDatos(Misc.getBundle("guardandoErrores", new String[] {}));

		AbstractAplSwingWorker<Integer, Void> worker = new AbstractAplSwingWorker<Integer, Void>(
				CLASE + ".guardarErrores") {

			@Override
			protected Integer construct() throws Exception {
				// The exam entity is loaded by id and is null if it is not found; it is attached
				// to each AsignarError.
				Examen examen = examenRepository.findById(examenDto.getId()).orElse(null);
				List<CorregirError> listaCorregir = new ArrayList<CorregirError>();
				List<AsignarError> listaAsignar = new ArrayList<AsignarError>();

				// Lista de CorregirError
				for (int i = 0; i < tblErrores.getRowCount(); i++) {
					FalloCorreccion fallo = getFalloCorreccion(i);

					// Error rows that cannot be corrected are not stored as CorregirError records.
					if (fallo.isCorregible()) {
						// A row without an error id is new and is built from the failure; a row
						// with an id reuses the matching entry from the original list.
						Long idError = fallo.getIdError();

						if (idError == null)
							listaCorregir.add(new CorregirError(fallo));
						else
							listaCorregir.add(
									errores.stream().filter(e -> e.getId().equals(idError)).findFirst().orElse(null));
					}
				}

				// Lista de AsignarError
				for (int i = 0; i < tblCopiar.getRowCount(); i++)
					listaAsignar.add(getAsignarError(examen, i));

				// Lista de InformacionError
				for (int i = 0; i < tblInformacion.getRowCount(); i++)
					listaAsignar.add(new AsignarError((String) modeloInformacion.getValueAt(i, INFORMACION)));

				// Lista de Errores
				if (!(listaCorregir.isEmpty() && listaAsignar.isEmpty())) {
					// Both lists are saved together for the exam when either one has entries.
					corregirErrorRepository.saveErroresAsignar(examenDto.getId(), listaCorregir);
					asignarErrorRepository.saveErrores(examenDto.getId(), listaAsignar);
				}
				// The returned count decides whether finished shows the results warning.
				return listaCorregir.size() + listaAsignar.size();
			}

			@Override
			protected void finished(Integer data) {
				// Mostramos el mensaje con el resultado
				if (data != null && data > 0)
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.resultados", new String[] {}),
							Misc.getBundle("msg.aviso", new String[] {}), JOptionPane.WARNING_MESSAGE);
				// The dialog is disposed after saving, whatever the count.
				dispose();
			}
		};
		worker.execute(getContentPane());
	}

	/*----------------------------------*/
	// PRIVATE: USER INTERFACE
	/*----------------------------------*/
	private void iniciarComponentes() {
		lblAsignados = getLabel("lblAsignados", "lblAsignados.text");
		lblErrores = getLabel("lblErrores", "lblErrores.text");
		tblErrores = getTable("tblErrores");
		// The Ctrl+H hint matches the shortcut handled in KeyHandler.
		btnEditar = getButton("btnEditar", null, "editar18",
				new String[] { AbstractKeyHandler.getCtrlText(KeyEvent.VK_H) });
		lblCopiar = getLabel("lblCopiar", "lblCopiar.text");
		tblCopiar = getTable("tblCopiar");
		lblInformacion = getLabel("lblInformacion", "lblInformacion.text");
		tblInformacion = getTable("tblInformacion");
		// The action codes 20, 22 and 30 in these hints are the same ones KeyHandler maps to these
		// buttons in the copy table.
		btnMarcar = getButton("btnMarcar", null, "marcar18", new String[] { AbstractKeyHandler.getText(20) });
		btnDesmarcar = getButton("btnDesmarcar", null, "desmarcar18", new String[] { AbstractKeyHandler.getText(22) });
		btnCopiar = getButton("btnCopiar", null, "participantes18", new String[] { AbstractKeyHandler.getText(30) });

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	private void iniciarTablaCopiar() {
		modeloCopiar = new AplTableModel(new ColumnConfig[] { new ColumnConfig("", Boolean.class, true),
				new ColumnConfig(Misc.getBundle("ResultadosAsignar.copiarDatos", new String[] {}), String.class),
				new ColumnConfig("", String.class), });
		// Column widths 5, 100 and 0 give a narrow checkbox column, the message column, and a
		// zero-width DNI column.
		MiscComponent.initTable(modeloCopiar, tblCopiar, new TCapTableCellRenderer(), new int[] { 5, 100, 0 },
				new int[] {});
		tblCopiar.setColumnSorting(false);
		tblCopiar.addMouseListener(new MouseHandler());
	}

	private void iniciarTablaErrores() {
		modeloErrores = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig(Misc.getBundle("ResultadosCorregir.errores", new String[] {}), String.class),
				new ColumnConfig("", FalloCorreccion.class), });
		MiscComponent.initTable(modeloErrores, tblErrores, new TCapTableCellRenderer(), new int[] { 50, 0 },
				new int[] { 0 });
		tblErrores.setColumnSorting(false);
		tblErrores.addMouseListener(new MouseHandler());
	}

	private void iniciarTablaInformacion() {
		modeloInformacion = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig(Misc.getBundle("ResultadosCorregir.informacion", new String[] {}), String.class),
				new ColumnConfig("", Integer.class), });
		MiscComponent.initTable(modeloInformacion, tblInformacion, new TCapTableCellRenderer(), new int[] { 150, 0 },
				new int[] {});
		tblInformacion.setColumnSorting(false);
		tblInformacion.addMouseListener(new MouseHandler());
	}

	private boolean isSeleccionada(int fila) {
		return (Boolean) modeloCopiar.getValueAt(fila, SELECCIONAR);
	}

	private void mostrarErrores() {
		// A failure that cannot be corrected and has no result goes to the information table;
		// every other failure goes to the error table with its FalloCorreccion stored in the
		// hidden column.
		Object[] datos = new Object[modeloErrores.getColumnCount()];
		Object[] datosInformacion = new Object[modeloInformacion.getColumnCount()];
		// Obtenemos los errores
		for (FalloCorreccion falloCorreccion : this.datos.getResultados())
			if (!falloCorreccion.isCorregible() && falloCorreccion.getResultado() == null) {
				datosInformacion[INFORMACION] = falloCorreccion.getMensaje();
				datosInformacion[NUM_FALLIDOS] = getNumFallidos(falloCorreccion.getMensaje());
				modeloInformacion.addRow(datosInformacion);
			} else {
				datos[ERRORES] = falloCorreccion.getMensaje();
				datos[FALLO] = falloCorreccion;
				modeloErrores.addRow(datos);
			}

		// Obtenemos los fallos de las oposiciones
		datos = new Object[modeloCopiar.getColumnCount()];
		// Opposition failures with a DNI become unchecked copy rows.
		for (String[] fallo : this.datos.getFallosOposiciones())
			if (fallo[1] != null) {
				datos[SELECCIONAR] = false;
				datos[COPIAR_DATOS] = fallo[0];
				datos[DNI] = fallo[1];
				modeloCopiar.addRow(datos);
			}

		// Fallos de las oposiciones sin DNI
		datos = new Object[modeloInformacion.getColumnCount()];
		// Failures without a DNI are added through the datosInformacion array; the fresh array
		// assigned to datos just above is not used by this loop.
		for (String[] fallo : this.datos.getFallosOposiciones())
			if (fallo[1] == null) {
				datosInformacion[INFORMACION] = fallo[0];
				datosInformacion[NUM_FALLIDOS] = getNumFallidos(fallo[0]);
				modeloInformacion.addRow(datosInformacion);
			}
		// Auto resize is turned off only when information rows exist.
		if (tblInformacion.getRowCount() != 0)
			tblInformacion.setAutoResizeMode(AplTable.AUTO_RESIZE_OFF);
	}

	/*----------------------------------*/
	// PRIVATE CLASSES
	/*----------------------------------*/
	private class KeyHandler extends DialogKeyHandler {
		private KeyHandler() {
			super(ResultadosAsignar.this);
		}

		public void keyPressed(KeyEvent e) {
			// The base handler runs first, and this handler then adds the dialog's own shortcuts.
			super.keyPressed(e);

			// Control+H = Editar
			if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_H) {
				// Ctrl+H with no other modifier works from any component.
				btnEditar.doClick();
				e.consume();
			}

			// Acción de edición en la tabla de errores
			if (e.getComponent() == tblErrores)
				if (getAction(e.getModifiersEx(), e.getKeyCode()) == 42) {
					// Action 42 edits only when the error table has focus.
					btnEditar.doClick();
					e.consume();
				}

			// Acciones de la tabla de copiar
			if (e.getComponent() == tblCopiar) {
				switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 20:
					btnMarcar.doClick();
					break;
				case 22:
					btnDesmarcar.doClick();
					break;
				case 30:
					btnCopiar.doClick();
					break;
				case 45:
					// Action 45 flips the checkbox of the selected copy row.
					Boolean sel = (Boolean) modeloCopiar.getValueAt(tblCopiar.getSelectedRow(), SELECCIONAR);
					modeloCopiar.setValueAt(!sel, tblCopiar.getSelectedRow(), SELECCIONAR);
					break;
				default:
					// Unmapped keys return early, so they are not consumed and keep their normal
					// table behaviour.
					return;
				}
				e.consume();
			}
		}
	}

	private class MouseHandler extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// A double click opens editing only on the error table and only when a row is
			// selected.
			if (e.getComponent() == tblErrores && e.getClickCount() == 2
					&& tblErrores.getSelectedRow() != -1)
				btnEditar.doClick();
		}
	}
}
