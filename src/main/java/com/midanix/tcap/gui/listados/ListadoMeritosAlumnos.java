package com.midanix.tcap.gui.listados;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.gui.main.TCap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Listado de méritos de los alumnos (pantalla provisional: sólo lo que usan Alumnos, el repositorio y el bean;
 * la escribe su propio issue).
 */
@Component
@Scope("prototype")
public class ListadoMeritosAlumnos extends AbstractAplDialog {

	public enum Orden {
		DNI, ALFABETICO, PUNTUACION
	}

	public ListadoMeritosAlumnos(final TCap padre, final Merito merito, final Long idCurso) {
		super(padre, "jfd/EnDesarrollo.jfd", "ListadoMeritosAlumnos");
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
