package com.midanix.tcap.gui.main;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.tcap.gui.beans.TCapBean;

import java.math.BigDecimal;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Pantalla provisional (Propiedades): sólo el constructor que usa el programa; la escribe su propio issue.
 */
@Component
@Scope("prototype")
public class Propiedades extends AbstractAplDialog {

	/** Solidez por defecto del reconocimiento de las hojas */
	public static final BigDecimal SOLIDEZ = new BigDecimal("0.79");

	public Propiedades(final TCap padre, final TCapBean bean) {
		super(padre, "jfd/EnDesarrollo.jfd", "Propiedades");
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
