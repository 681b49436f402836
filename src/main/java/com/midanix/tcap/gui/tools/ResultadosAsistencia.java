/*
 * Shows the errors collected in a DatosProcesoAsistencia, one per row of a single-column table,
 * with a label giving the count. Everything happens in the constructor in a fixed order. Controls
 * are bound from the form, the table model is built, the errors are copied in and the count label
 * is updated. Only then is the control state set, so focus handling can see whether any rows
 * exist. The error list is read once, so errors added to datos later do not appear.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ResultadosAsistencia extends AbstractAplDialog {

	private static final long serialVersionUID = -8290726555558460606L;
	
	private AplLabel lblErrores; 
	private AplTable tblErrores;
	
	/**
	 * Source of the error list; it is only read, through getErrores.
	 */
	private final DatosProcesoAsistencia datos; 

	private AplTableModel modeloErrores;
	
	/*************************************************************************************************/
	/************************************ INICIAR COMPONENTES ****************************************/
	/*************************************************************************************************/

	public ResultadosAsistencia(final Window padre, final DatosProcesoAsistencia datos) {
		super(padre, "jfd/ResultadosAsistencia.jfd", "ResultadosAsistencia");
		this.datos = datos;

		// The order matters: the table must be bound before its model is built, and rows must be
		// loaded before ajustarControles calls setFoco, which checks the row count.
		iniciarComponentes();
		iniciarTabla();		
		cargarDatos();		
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
	public void setFoco() {
		// The first row is selected when errors exist; an empty list puts focus on the exit
		// button.
		if(tblErrores.getRowCount() != 0 ) {
			tblErrores.setSelectedRow(0);
			tblErrores.requestFocus();			
		}
		else {
			btnSalir.requestFocus();								
		}			
	}
	
	/*************************************************************************************************/
	/****************************************** PROTEGIDO ********************************************/
	/*************************************************************************************************/
	
	@Override
	protected void ajustarControles() {		
		// Restores the default cursor, reactivates the controls and sets focus last, since focus
		// depends on the rows already loaded.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();						
		controles.activar();
		setFoco();
	}       
	
	/**********************************************************************************************/
	/*************************************** GUI GENERICA *****************************************/
	/**********************************************************************************************/
	
	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		// There is no input to validate, so it returns null.
		return null;
	}
	
    /*************************************************************************************************/
	/******************************************* PRIVATE *********************************************/
	/*************************************************************************************************/

	private void actualizarFicheros() {
		// Red when at least one error is listed, black otherwise.
		lblErrores.setForeground(tblErrores.getRowCount() > 0 ? Color.RED : Color.BLACK);
		// The row count fills the label's bundle text. For example, three flagged rows in cargar
		// give three rows here, a red label and the value "3".
		lblErrores.setText(Misc.getBundle("lblErrores.text", new String[] {String.valueOf(tblErrores.getRowCount())}));
	}

	private void cargarDatos() {			
		// Errors are added first so actualizarFicheros reads the final row count.
		mostrarErrores();
		actualizarFicheros();
	}

	private void iniciarComponentes() {
		// Starts with empty arguments; actualizarFicheros replaces the text with one that includes
		// the count.
		lblErrores = getLabel("lblErrores", "lblErrores.text", new String[] {});
		tblErrores = getTable("tblErrores");
				
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());		
	}
	
	private void iniciarTabla() {
		modeloErrores = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig(Misc.getBundle("ResultadosAsistencia.errores"), String.class)});
		MiscComponent.initTable(modeloErrores, tblErrores, new TCapTableCellRenderer(), new int[]{50}, new int[] {});	
		
		// Sorting is off so rows keep the order in which the errors were added.
		tblErrores.setColumnSorting(false);
	}

	/*************************************************************************************************/
	/***************************************** AUXILIARES ********************************************/
	/*************************************************************************************************/
	
	private void mostrarErrores() {
		for (String error : datos.getErrores()) {
			// A new array is built for each row and holds one message; an empty list leaves the
			// table with zero rows.
			modeloErrores.addRow(new Object[] {error});			
		}
	}	
}
