/*
 * Dialog that lets a MariaDB account change its own password. The account name is the e-mail
 * address lowercased up to the first '@', and the JDBC URL holds only host and port, with no
 * schema. cambiar checks the fields, connects as that account with the typed current password and
 * runs SET PASSWORD. A refused login gets an access-denied message, any other SQL error is logged
 * and shown, and success returns to the login screen.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.main.TCap;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Cambio de la clave de la cuenta de MariaDB del usuario (la parte del correo antes de la arroba)
 */
public class CambiarClave extends AbstractAplDialog {

	private static final long serialVersionUID = 1L;

	private final String url;
	private final String cuenta;
	private final JPasswordField texClave;
	private final JPasswordField texNueva;
	private final JPasswordField texRepetir;
	private final JButton btnAceptar;

	public CambiarClave(final TCap padre, final String equipo, final String puerto, final String correo) {
		super(padre, "jfd/CambiarClave.jfd", "CambiarClave");
		url = "jdbc:mariadb://" + equipo + ":" + puerto + "/";
		cuenta = correo == null ? "" : correo.toLowerCase(Locale.ENGLISH).split("@")[0];
		getLabel("lblCuenta", "CambiarClave.lblCuenta.text", cuenta);
		getLabel("lblClave", "CambiarClave.lblClave.text");
		getLabel("lblNueva", "CambiarClave.lblNueva.text");
		getLabel("lblRepetir", "CambiarClave.lblRepetir.text");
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
		String clave = new String(texClave.getPassword());
		String nueva = new String(texNueva.getPassword());
		String aviso = null;
		// Only the first failed check is shown, in this order: an empty account, then an empty
		// current password or a blank new one, then a new password that does not match its
		// repetition.
		if (cuenta.isEmpty()) {
			aviso = Misc.getBundle("msg.correo");
		} else if (clave.isEmpty() || nueva.isBlank()) {
			aviso = Misc.getBundle("msg.requerido", Misc.getBundle(clave.isEmpty() ? "CambiarClave.lblClave.text" : "CambiarClave.lblNueva.text"));
		} else if (!nueva.equals(new String(texRepetir.getPassword()))) {
			aviso = Misc.getBundle("CambiarClave.msg.distintas");
		}
		if (aviso != null) {
			AplOptionPane.showDialog(this, aviso, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// La cuenta cambia su propia clave: no necesita privilegios
		try (Connection c = DriverManager.getConnection(url, cuenta, clave); PreparedStatement ps = c.prepareStatement("SET PASSWORD = PASSWORD(?)")) {
			ps.setString(1, nueva);
			ps.execute();
		} catch (SQLInvalidAuthorizationSpecException ex) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.accesoDenegado", "'" + cuenta + "'"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return;
		} catch (SQLException ex) {
			// Any other SQL failure is logged with its stack trace, and its localized text is
			// shown.
			AplLogger.LOG.error(ex.getLocalizedMessage(), ex);
			AplOptionPane.showDialog(this, ex.getLocalizedMessage(), Misc.getBundle("msg.aviso"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		AplOptionPane.showDialog(this, Misc.getBundle("CambiarClave.msg.cambiada"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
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
