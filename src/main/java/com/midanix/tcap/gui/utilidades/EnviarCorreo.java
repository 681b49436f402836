package com.midanix.tcap.gui.utilidades;

import com.midanix.components.form.AbstractAplDialog;

import com.midanix.tcap.gui.main.TCap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Pantalla provisional (EnviarCorreo): sólo el constructor que usa Alumnos, que la muestra; la escribe su propio issue.
 */
@Component
@Scope("prototype")
public class EnviarCorreo extends AbstractAplDialog {

	public EnviarCorreo(final TCap padre, final Object centro, final Object asignatura, final Object curso) {
		super(padre, "jfd/EnDesarrollo.jfd", "EnviarCorreo");
		pack();
		setLocationRelativeTo(padre);
		setVisible(true);
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
