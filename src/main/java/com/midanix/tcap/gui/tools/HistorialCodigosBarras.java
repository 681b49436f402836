/*
 * Spring prototype dialog that lists the barcode history in a six-column table. The constructor
 * binds the form, builds the table model and sets the initial control state. The repository is
 * field-injected, so it can only be used from the @PostConstruct init, which starts the load and
 * shows the dialog. The load goes through an AbstractAplSwingWorker: construct stores the
 * repository result in lista, and finished copies it into the table model, reapplies control
 * state, reports an empty history and moves focus.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.CodigoBarrasRepository;
import com.midanix.tcap.db.repository.dto.CodigoBarrasDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Window;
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
public class HistorialCodigosBarras extends AbstractAplDialog {

	private static final long serialVersionUID = 6410990705958303779L;
	/**
	 * Column indexes used by mostrarDatos; they must follow the order of the ColumnConfig entries
	 * in iniciarTabla.
	 */
	private static final int CENTRO = 0;
	private static final int ASIGNATURA = 1;
	private static final int CURSO = 2;
	private static final int EXAMEN = 3;
	private static final int CODIGO_INICIAL = 4;
	private static final int CODIGO_FINAL = 5;

	/**
	 * Field injection: still null inside the constructor and set before init runs.
	 */
	@Autowired
	private CodigoBarrasRepository codigoBarrasRepository;	
	private AplTable tblResultados;

	private AplTableModel modeloTabla;
	/**
	 * Result of findHistorial, written by the worker's construct and read by finished and
	 * mostrarDatos.
	 */
	private List<CodigoBarrasDto> lista;

	/*************************************************************************************************/
	/************************************ INICIAR COMPONENTES ****************************************/
	/*************************************************************************************************/

	public HistorialCodigosBarras(final Window padre) {
		super(padre, "jfd/HistorialCodigosBarras.jfd", "HistorialCodigosBarras");		

		iniciarComponentes();
		iniciarTabla();
		ajustarControles();
	}

	/*************************************************************************************************/
	/************************************** OVERRIDE *************************************************/
	/*************************************************************************************************/

	@Override
	public void salir() {
		dispose();
	}

	@Override
	public final void setFoco() {		
		// Focus goes to the first row when there is data and otherwise to the exit button, so the
		// keyboard works for both an empty and a filled history.
		if(tblResultados.getRowCount() != 0 ) {
			tblResultados.setSelectedRow(0);
			tblResultados.requestFocus();			
		}
		else {
			btnSalir.requestFocus();								
		}
	}

	/*************************************************************************************************/
	/******************************************** GUI ************************************************/
	/*************************************************************************************************/	

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/*************************************************************************************************/
	/******************************************* PRIVATE *********************************************/
	/*************************************************************************************************/

	private void cargarDatos() {

		cargandoDatos(Misc.getComponentBundle("cargar"));
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".cargarDatos") {		

			@Override
			protected Boolean construct() throws Exception {		

				// The result goes to the field rather than the return value; true only signals
				// that the query completed.
				lista = codigoBarrasRepository.findHistorial();							
				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				// Rows are added only when construct returned a value and lista is set; otherwise
				// the table stays as it is, but focus is still set below.
				if((data != null) && (lista != null)) {
					mostrarDatos();
					ajustarControles();
					// Checked after mostrarDatos, so an empty history (zero rows) produces the
					// information message.
					if(tblResultados.getRowCount() == 0) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("HistorialCodigosBarras.msg.noExisten"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);						
					}					
				}			
				setFoco();
			}
		};
		worker.queue(getContentPane());			
	}

	private void iniciarComponentes() {		

		tblResultados = getTable("tblResultados");
		
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());		
	}

	private void iniciarTabla() {	
		modeloTabla = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class), 
				new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblExamen.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblInicial.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblFinal.text"), String.class),
		});

		// The first array gives one value per column in ColumnConfig order: CENTRO 20, ASIGNATURA
		// 40, CURSO 15, EXAMEN 50, CODIGO_INICIAL 15 and CODIGO_FINAL 15.
		MiscComponent.initTable(modeloTabla, tblResultados, new TCapTableCellRenderer(), new int[]{20, 40, 15, 50, 15, 15}, new int[]{});				
	}

	/*************************************************************************************************/
	/******************************************* POSCONST ********************************************/
	/*************************************************************************************************/

	@PostConstruct
	private void init() {
		// Runs after Spring has injected codigoBarrasRepository, which cargarDatos needs; calling
		// it from the constructor would hit a null repository.
		cargarDatos();				
		setVisible(true);
	}

	/*************************************************************************************************/
	/***************************************** AUXILIARES ********************************************/
	/*************************************************************************************************/

	private void mostrarDatos() {		
		// Sized from the model, so it matches the six columns. The same array is refilled for
		// every DTO before it is passed to addRow.
		Object datos[] = new Object[modeloTabla.getColumnCount()];
		for (CodigoBarrasDto aux : lista) {	
			datos[CENTRO] = aux.getCodigoCentro();	
			datos[ASIGNATURA] = aux.getCodigoAsignatura();
			datos[CURSO] = aux.getCodigoCurso();
			datos[EXAMEN] = aux.getDescripcionExamen();
			datos[CODIGO_INICIAL] = aux.getCodigoInicial();
			datos[CODIGO_FINAL] = aux.getCodigoFinal();		
			// Rows are appended without clearing the model, so each call adds the whole list
			// again; finished calls it once per load.
			modeloTabla.addRow(datos);					
		}	
	}

	
	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		// Returns null: the dialog has no editable fields to validate.
		return null;
	}	

}
