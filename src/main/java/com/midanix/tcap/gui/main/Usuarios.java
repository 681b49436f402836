package com.midanix.tcap.gui.main;

import com.midanix.components.form.AbstractAplDialog;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Pantalla provisional (Usuarios): sólo el constructor que usa el programa; la escribe su propio issue.
 */
@Component
@Scope("prototype")
public class Usuarios extends AbstractAplDialog {

	public Usuarios(final TCap padre, final String codigo) {
		super(padre, "jfd/EnDesarrollo.jfd", "Usuarios");
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
