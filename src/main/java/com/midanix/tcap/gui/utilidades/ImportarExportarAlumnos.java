package com.midanix.tcap.gui.utilidades;

import com.midanix.components.form.AbstractAplDialog;

import com.midanix.tcap.gui.main.TCap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Pantalla provisional (ImportarExportarAlumnos): sólo el constructor que usa Alumnos, que la muestra; la escribe su propio issue.
 */
@Component
@Scope("prototype")
public class ImportarExportarAlumnos extends AbstractAplDialog {

	public ImportarExportarAlumnos(final TCap padre, final Object centro, final Object asignatura, final Object curso, final boolean importar) {
		super(padre, "jfd/EnDesarrollo.jfd", "ImportarExportarAlumnos");
		pack();
		setLocationRelativeTo(padre);
		setVisible(true);
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
