package com.midanix.tcap.gui.pruebas;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.tcap.gui.main.TCap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Pantalla provisional (BorrarPruebas): sólo el constructor que usa el programa; la escribe su propio issue.
 */
@Component
@Scope("prototype")
public class BorrarPruebas extends AbstractAplDialog {

	public BorrarPruebas(final TCap padre) {
		super(padre, "jfd/EnDesarrollo.jfd", "BorrarPruebas");
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
