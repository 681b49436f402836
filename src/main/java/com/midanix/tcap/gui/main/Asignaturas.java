package com.midanix.tcap.gui.main;

import com.midanix.components.form.AbstractAplDialog;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Pantalla provisional (Asignaturas): sólo el constructor que usa el programa; la escribe su propio issue.
 */
@Component
@Scope("prototype")
public class Asignaturas extends AbstractAplDialog {

	public Asignaturas(final TCap padre) {
		super(padre, "jfd/EnDesarrollo.jfd", "Asignaturas");
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
