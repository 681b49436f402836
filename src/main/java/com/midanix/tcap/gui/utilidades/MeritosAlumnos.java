package com.midanix.tcap.gui.utilidades;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.gui.main.TCap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Pantalla provisional (MeritosAlumnos): sólo el constructor que usa Alumnos, que la muestra; la escribe su propio issue.
 */
@Component
@Scope("prototype")
public class MeritosAlumnos extends AbstractAplDialog {

	public MeritosAlumnos(final TCap padre, final Object centro, final Object asignatura, final Object curso, final Merito merito, final AlumnoCurso alumnoCurso) {
		super(padre, "jfd/EnDesarrollo.jfd", "MeritosAlumnos");
		pack();
		setLocationRelativeTo(padre);
		setVisible(true);
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
