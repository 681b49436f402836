/*
 * Dialog that changes the boot password of the encrypted embedded Derby database. cambiar first
 * validates the three password fields, then checks the current password through TCapContext.login.
 * Derby then re-encrypts with the new password, and the database is shut down. Validation warnings
 * and SQL errors end in the same warning dialog. Success and Cancel both go through salir, back to
 * the login screen.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.persistence.LoginContext;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.cfg.TCapContext;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.event.ActionEvent;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Ajustes de la base de datos de escritorio (Derby cifrada): cambio de su clave de arranque
 */
public class Ajustes extends AbstractAplDialog {

	private static final long serialVersionUID = 1L;

	private final JPasswordField texClave;
	private final JPasswordField texNueva;
	private final JPasswordField texRepetir;
	private final JButton btnAceptar;

	public Ajustes(final TCap padre) {
		super(padre, "jfd/Ajustes.jfd", "Ajustes");
		getLabel("lblBaseDatos", "Ajustes.lblBaseDatos.text", TCapMisc.getUrlConnection());
		getLabel("lblClave", "Ajustes.lblClave.text");
		getLabel("lblNueva", "Ajustes.lblNueva.text");
		getLabel("lblRepetir", "Ajustes.lblRepetir.text");
		texClave = (JPasswordField) getFormCreator().getComponent("texClave");
		texNueva = (JPasswordField) getFormCreator().getComponent("texNueva");
		texRepetir = (JPasswordField) getFormCreator().getComponent("texRepetir");
		btnAceptar = getButton("btnAceptar", "", null);
		btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
		btnSalir.setText(Misc.getBundle("btnCancelar.text"));
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == btnAceptar) {
			cambiar();
		} else {
			super.actionPerformed(e);
		}
	}

	private void cambiar() {
		final String clave = new String(texClave.getPassword());
		final String nueva = new String(texNueva.getPassword());
		String aviso = null;
		// The current password only has to be non-empty, while a new one made only of whitespace
		// is rejected. When both are missing, the message names the current-password field,
		// because it is tested first.
		if (clave.isEmpty() || nueva.isBlank()) {
			aviso = Misc.getBundle("msg.requerido", Misc.getBundle(clave.isEmpty() ? "Ajustes.lblClave.text" : "Ajustes.lblNueva.text"));
		} else if (!nueva.equals(new String(texRepetir.getPassword()))) {
			aviso = Misc.getBundle("Ajustes.msg.distintas");
		}
		// Login is attempted only after validation passes. A non-null result counts as failure and
		// is reported below rather than thrown.
		SQLException error = aviso == null ? TCapContext.login(clave) : null;
		if (aviso == null && error == null) {
			// Derby comprueba la clave anterior y vuelve a cifrar la clave de la base de datos con la nueva
			try (CallableStatement cs = LoginContext.getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('bootPassword', ?)")) {
				// Derby takes the old and new boot passwords in a single argument joined by a
				// comma, e.g. "abc" and "xyz" become "abc,xyz".
				cs.setString(1, clave + "," + nueva);
				cs.execute();
			} catch (final SQLException ex) {
				error = ex;
			}
			// Se detiene: el próximo inicio de sesión la arranca con su clave
			try {
				// This runs even if the property call failed. Derby reports a completed shutdown
				// by throwing, which is why the catch is empty.
				DriverManager.getConnection("jdbc:derby:" + TCapMisc.getUrlConnection() + ";shutdown=true");
			} catch (final SQLException ex) {
				// 08006: base de datos detenida
			}
		}
		if (error != null) {
			AplLogger.LOG.error(error.getLocalizedMessage(), error);
			// An error code of 20000 on the chained exception selects the bundle text
			// SocketValidator.validator; any other error shows its own localized message.
			aviso = null != error.getNextException() && error.getNextException().getErrorCode() == 20000 ? Misc.getBundle("SocketValidator.validator")
					: error.getLocalizedMessage();
		}
		if (aviso != null) {
			AplOptionPane.showDialog(this, aviso, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		AplOptionPane.showDialog(this, Misc.getBundle("Ajustes.msg.cambiada"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
		// Reached only when there was neither a warning nor an error.
		salir();
	}

	@Override
	public void setFoco() {
		texClave.requestFocus();
	}

	/** Vuelve al inicio de sesión */
	@Override
	public void salir() {
		TCap.getInstance().mostrarAutenticacion();
		dispose();
	}
}
