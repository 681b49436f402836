package com.midanix.tcap.gui.tools;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.main.TCap;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JRadioButton;

/**
 * Elección del modo de inicio (modal): crear un esquema (multiusuario), conectar con un servidor
 * (multipuesto) o, fuera del registro, la base de datos de escritorio
 */
public class SeleccionarInicio extends AbstractAplDialog {

	public enum TipoInicio {
		CREAR, CONECTAR, GEXCAT
	}

	private final JRadioButton radCrear;
	private final JRadioButton radConectar;
	private final JRadioButton radGexCat;
	private final JButton btnAceptar;
	private TipoInicio tipoInicio;

	/**
	 * @param gexcat nombre de la opción de escritorio, o null para no ofrecerla
	 */
	public SeleccionarInicio(final String gexcat) {
		// The owner is the main TCap window, so the dialog is centred on it and tied to it.
		super(TCap.getInstance(), "jfd/SeleccionarInicio.jfd", "SeleccionarInicio");
		radCrear = getRadioButton("radCrear", null, "SeleccionarInicio.radCrear.text");
		radConectar = getRadioButton("radConectar", null, "SeleccionarInicio.radConectar.text");
		radGexCat = getRadioButton("radGexCat", null, "");
		radGexCat.setText(gexcat);
		// A null gexcat leaves the desktop option hidden and without text.
		radGexCat.setVisible(gexcat != null);
		// Con la opción de escritorio (modo de escritorio), elegida de antemano
		(gexcat == null ? radCrear : radGexCat).setSelected(true);
		btnAceptar = getButton("btnAceptar", "", null);
		btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
		btnSalir.setText(Misc.getBundle("btnCancelar.text"));
		getRootPane().setDefaultButton(btnAceptar);
		pack();
		setLocationRelativeTo(getOwner());
		// Shown from the constructor, so callers read getTipoInicio once construction returns.
		setVisible(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == btnAceptar) {
			// GEXCAT is the fallback when neither of the first two options is selected.
			tipoInicio = radCrear.isSelected() ? TipoInicio.CREAR : radConectar.isSelected() ? TipoInicio.CONECTAR : TipoInicio.GEXCAT;
			dispose();
		} else {
			// Any other source, such as btnSalir, goes to the superclass and leaves tipoInicio
			// null, which means cancelled.
			super.actionPerformed(e);
		}
	}

	/**
	 * @return la opción elegida, o null si se canceló
	 */
	public TipoInicio getTipoInicio() {
		return tipoInicio;
	}

	@Override
	public void setFoco() {
		(radGexCat.isSelected() ? radGexCat : radCrear).requestFocus();
	}
}
