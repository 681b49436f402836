package com.midanix.tcap.gui.inicio;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.tcap.gui.main.TCap;

/**
 * Pantalla provisional (BaseDatos): sólo el constructor que usa el programa; la escribe su propio issue.
 */
public class BaseDatos extends AbstractAplDialog {

	public BaseDatos(final TCap padre) {
		super(padre, "jfd/EnDesarrollo.jfd", "BaseDatos");
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
