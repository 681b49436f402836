package com.midanix.tcap.gui.inicio;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.tcap.gui.main.TCap;

/**
 * Pantalla provisional (CambiarClave): sólo el constructor que usa el programa; la escribe su propio issue.
 */
public class CambiarClave extends AbstractAplDialog {

	public CambiarClave(final TCap padre, final String equipo, final String puerto, final String correo) {
		super(padre, "jfd/EnDesarrollo.jfd", "CambiarClave");
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
