// Stand-in for com.elvetro.components.ui.ELDateField (Elvetro components library; not served here).
// A date field: a JComponent holding one formatted text field.
package com.elvetro.components.ui;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;

public class ELDateField extends JComponent {

	private static final long serialVersionUID = 1L;

	// Creado bajo demanda: las subclases redefinen métodos (updateUI, setEnabled...) que lo usan antes de
	// que termine este constructor.
	private JFormattedTextField textField;
	private String pattern = "dd/MM/yyyy";

	public ELDateField() {
		setLayout(new BorderLayout());
		add(getTextField(), BorderLayout.CENTER);
	}

	public JFormattedTextField getTextField() {
		if (textField == null) {
			textField = new JFormattedTextField();
		}
		return textField;
	}

	public void setPattern(final String datePattern) {
		this.pattern = datePattern;
	}

	/** Fecha escrita según el patrón, o null si está vacía o no es válida. */
	public Date getValue() {
		String texto = getTextField().getText();
		if (texto == null || texto.isBlank()) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(texto);
		} catch (ParseException e) {
			return null;
		}
	}

	/** Muestra la fecha con el patrón; null vacía el campo. */
	public void setValue(final Date value) {
		getTextField().setText(value == null ? "" : new SimpleDateFormat(pattern).format(value));
	}
}
