/*
 * Shows the first-run registration panel built from a form file and collects the user's email.
 * Once the email passes validation, it stores it in UserData, sets the registration flag on the
 * TCap singleton and moves on to authentication. The text field and both buttons share one
 * listener, actionPerformed, so pressing Enter in the field acts like Aceptar.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Registro en el primer inicio: pide el correo del usuario y sigue con la elección del inicio
 */
public class Registro extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JTextField texCorreo;
	private JButton btnAceptar;
	private JButton btnCancelar;

	public Registro() {
		// If the form cannot be loaded, the error is shown and logged, and the fields stay null.
		try {
			FormCreator formCreator = new FormCreator(FormLoader.load("jfd/Registro.jfd"));
			add(formCreator.createPanel());
			formCreator.getLabel("lblCorreo").setText(Misc.getBundle("lblCorreo.text"));
			formCreator.getLabel("lblInfo").setText(Misc.getBundle("Registro.lblInfo.text"));
			texCorreo = formCreator.getTextField("texCorreo");
			texCorreo.setToolTipText(Misc.getBundle("texCorreo.toolTipText"));
			texCorreo.addActionListener(this);
			btnAceptar = boton(formCreator, "btnAceptar");
			btnCancelar = boton(formCreator, "btnCancelar");
		} catch (Exception e) {
			AplOptionPane.showDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Looks up a button in the form by name. It takes the label and mnemonic from bundle keys
	 * built from that name, such as "btnAceptar.text", and sends its clicks to actionPerformed.
	 */
	private JButton boton(final FormCreator formCreator, final String nombre) {
		JButton boton = formCreator.getButton(nombre);
		boton.setText(Misc.getBundle(nombre + ".text"));
		boton.setMnemonic(Misc.getMnemonic(Misc.getBundle(nombre + ".mnemonic")));
		boton.addActionListener(this);
		return boton;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == btnCancelar) {
			// Cancel ends the whole program.
			System.exit(0);
		}
		String correo = texCorreo.getText().trim().toLowerCase(Locale.ENGLISH);
		// An invalid email gets a warning and focus goes back to the field, leaving this panel in
		// place.
		if (!MiscBase.isEmail(correo)) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCorreo.requestFocus();
			return;
		}
		UserData.getInstance().setCorreo(correo);
		// The email is stored and the flag set before mostrarAutenticacion is called, so both are
		// in place when that screen starts.
		TCap.getInstance().registro = true;
		TCap.getInstance().mostrarAutenticacion();
	}

	public void setFoco() {
		texCorreo.requestFocus();
	}
}
