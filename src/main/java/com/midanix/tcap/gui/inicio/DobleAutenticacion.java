/*
 * Modal second login step. The constructor creates a random six-digit code and sends it to the
 * user's e-mail through ServicioCodigo, restarts the Autenticacion timer, and finally shows the
 * dialog. On Accept, the timer must still be running and then the code must match. Any failure or
 * Cancel closes the dialog and gives control back to the Autenticacion form, while a match stops
 * the timer and starts the program.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.acceso.ServicioCodigo;
import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.event.ActionEvent;
import java.security.SecureRandom;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Segundo paso del inicio de sesión (modal): un código de un solo uso, enviado por el servicio de
 * acceso, válido mientras corre el temporizador de tres minutos de Autenticacion
 */
public class DobleAutenticacion extends AbstractAplDialog {

	private static final SecureRandom ALEATORIO = new SecureRandom();

	private final Autenticacion autenticacion;
	private final AplTextField texCodigo;
	private final JButton btnAceptar;
	private final String codigo;

	public DobleAutenticacion(final Autenticacion autenticacion) {
		super(SwingUtilities.getWindowAncestor(autenticacion), "jfd/DobleAutenticacion.jfd", "DobleAutenticacion");
		this.autenticacion = autenticacion;
		// nextInt(1000000) gives 0 to 999999, and %06d pads it, so 42 becomes "000042" and the
		// code always has six digits.
		codigo = String.format("%06d", ALEATORIO.nextInt(1000000));
		getLabel("lblCodigo", "DobleAutenticacion.lblCodigo.text");
		texCodigo = getTextField("texCodigo");
		btnAceptar = getButton("btnAceptar", "", null);
		btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
		btnSalir.setText(Misc.getBundle("btnCancelar.text"));
		getRootPane().setDefaultButton(btnAceptar);
		try {
			ServicioCodigo.enviar(Misc.getHomeDir(), UserData.getInstance().getCorreo(), codigo);
			getLabel("lblInfo", "DobleAutenticacion.msg.enviado", UserData.getInstance().getCorreo());
		} catch (Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
			AplOptionPane.showDialog(autenticacion, e.getLocalizedMessage(), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			// When sending fails, the timer is not restarted, the dialog is not shown, and the
			// login form gets its controls back.
			devolver();
			return;
		}
		// Restarted only after a successful send, so the validity window counts from the moment
		// the code was sent.
		autenticacion.timer.restart();
		texCodigo.requestFocusInWindow();
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() != btnAceptar) {
			super.actionPerformed(e);
		} else if (!autenticacion.timer.isRunning()) {
			AplOptionPane.showDialog(this, Misc.getBundle("DobleAutenticacion.msg.caducado"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			salir();
		} else if (!codigo.equals(texCodigo.getText())) {
			AplOptionPane.showDialog(this, Misc.getBundle("DobleAutenticacion.msg.incorrecto"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			salir();
		} else {
			autenticacion.timer.stop();
			dispose();
			TCap.getInstance().iniciar();
		}
	}

	/** Cancelar o fallar devuelve el formulario de inicio de sesión */
	@Override
	public void salir() {
		dispose();
		devolver();
	}

	private void devolver() {
		// Stops the timer and calls ajustarControles(false) and setFoco on the Autenticacion form.
		autenticacion.timer.stop();
		autenticacion.ajustarControles(false);
		autenticacion.setFoco();
	}

	@Override
	public void setFoco() {
		texCodigo.requestFocus();
	}
}
