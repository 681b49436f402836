package com.midanix.tcap.gui.inicio;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.tcap.gui.main.TCap;

/**
 * Pantalla provisional (Esquemas): sólo el constructor que usa el programa; la escribe su propio issue.
 */
public class Esquemas extends AbstractAplDialog {

	public Esquemas(final TCap padre, final String correo) {
		super(padre, "jfd/EnDesarrollo.jfd", "Esquemas");
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
