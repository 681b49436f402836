package com.midanix.tcap.gui.main;

import com.midanix.components.form.AbstractAplDialog;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Pantalla provisional (Preguntas): sólo el constructor que usa el programa; la escribe su propio issue.
 */
@Component
@Scope("prototype")
public class Preguntas extends AbstractAplDialog {

	public void buscarPregunta() {
		// Sin búsqueda hasta que exista la pantalla
	}

	public Preguntas(final TCap padre) {
		super(padre, "jfd/EnDesarrollo.jfd", "Preguntas");
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
