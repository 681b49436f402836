package com.midanix.tcap.gui.inicio;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.tcap.gui.main.TCap;

/**
 * Pantalla provisional (Ajustes): sólo el constructor que usa el programa; la escribe su propio issue.
 */
public class Ajustes extends AbstractAplDialog {

	public Ajustes(final TCap padre) {
		super(padre, "jfd/EnDesarrollo.jfd", "Ajustes");
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
