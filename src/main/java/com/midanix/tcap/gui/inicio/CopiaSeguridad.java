package com.midanix.tcap.gui.inicio;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.tcap.gui.main.TCap;

/**
 * Pantalla provisional (CopiaSeguridad): sólo el constructor que usa el programa; la escribe su propio issue.
 */
public class CopiaSeguridad extends AbstractAplDialog {

	public CopiaSeguridad(final TCap padre) {
		super(padre, "jfd/EnDesarrollo.jfd", "CopiaSeguridad");
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
