package com.midanix.tcap.gui.utilidades;

import com.midanix.components.form.AbstractAplDialog;

import com.midanix.tcap.gui.main.TCap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Pantalla provisional (BorrarAlumnos): sólo el constructor que usa Alumnos, que la muestra; la escribe su propio issue.
 */
@Component
@Scope("prototype")
public class BorrarAlumnos extends AbstractAplDialog {

	public BorrarAlumnos(final TCap padre, final Object centro, final Object asignatura, final Object curso) {
		super(padre, "jfd/EnDesarrollo.jfd", "BorrarAlumnos");
		pack();
		setLocationRelativeTo(padre);
		setVisible(true);
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
