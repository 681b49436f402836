package com.midanix.tcap.gui.main;

import com.midanix.components.form.AbstractAplDialog;

/**
 * Pantalla provisional (AcercaDe): sólo el constructor que usa el programa, que la muestra; la escribe su propio issue.
 */
public class AcercaDe extends AbstractAplDialog {

	public AcercaDe(final TCap padre) {
		super(padre, "jfd/EnDesarrollo.jfd", "AcercaDe");
		pack();
		setLocationRelativeTo(padre);
		setVisible(true);
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
