package com.midanix.components;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JPanel;
import javax.swing.JTextField;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.misc.TextDocument;

/**
 * Cuenta bancaria: IBAN (4 caracteres) y número de cuenta (20 dígitos).
 */
public class AplBankAccount extends JPanel {

	private static final long serialVersionUID = 1L;

	private final AplTextField iban = new AplTextField();
	private final AplTextField cuenta = new AplTextField();

	public AplBankAccount() {
		iban.setDocument(new TextDocument(4, iban));
		iban.setColumns(4);
		cuenta.setDocument(new TextDocument(20, AbstractAplField.NUMBERS, cuenta));
		cuenta.setColumns(20);
		add(iban);
		add(cuenta);
	}

	public JTextField getIban() {
		return iban;
	}

	/** Parte siguiente a la que tiene el foco, o null al salir. */
	public Component getNext() {
		// Order is iban, then cuenta, then null to leave the panel; focus coming from outside
		// enters at iban.
		return iban.isFocusOwner() ? cuenta : cuenta.isFocusOwner() ? null : iban;
	}

	/** Parte anterior a la que tiene el foco, o null al salir. */
	public Component getPrevious() {
		// Reverse order: cuenta, then iban, then null; focus coming from outside enters at cuenta.
		return cuenta.isFocusOwner() ? iban : iban.isFocusOwner() ? null : cuenta;
	}

	/** Pega una cuenta completa del portapapeles repartida entre el IBAN y el número. */
	public void pasteAccount() {
		try {
			String texto = ((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor))
					.replaceAll("[\\s-]", "");
			iban.setText(texto.substring(0, Math.min(4, texto.length())));
			cuenta.setText(texto.length() > 4 ? texto.substring(4) : "");
		} catch (Exception e) {
			// Clipboard content that is not text is only logged, and the fields keep their values.
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}
}
