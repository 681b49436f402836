/*
 * Draws a hint label over a text component and shows it only while the component's document is
 * empty. The label copies the component's font, colour and insets, then adds itself to the
 * component under a new BorderLayout. Focus changes and text inserts or removals all re-check the
 * document length.
 */
package com.midanix.components.misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Texto de ayuda que se dibuja sobre un campo de texto mientras está vacío.
 */
public class TextPrompt extends JLabel implements FocusListener, DocumentListener {

	private static final long serialVersionUID = 1L;

	private final JTextComponent component;

	public TextPrompt(final String text, final JTextComponent component) {
		this.component = component;
		setText(text);
		setFont(component.getFont());
		setForeground(component.getForeground());
		// The empty border repeats the component's insets so the hint starts where typed text
		// would.
		setBorder(javax.swing.BorderFactory.createEmptyBorder(component.getInsets().top, component.getInsets().left,
				component.getInsets().bottom, component.getInsets().right));
		setHorizontalAlignment(LEADING);
		component.addFocusListener(this);
		component.getDocument().addDocumentListener(this);
		// The label fills the component through this layout, which replaces any layout the
		// component had.
		component.setLayout(new BorderLayout());
		component.add(this);
		// Sets the starting visibility, since a component that already holds text must not show
		// the hint.
		checkForPrompt();
	}

	/** Cambia la transparencia del texto (0 a 1). */
	public void changeAlpha(final float alpha) {
		Color c = getForeground();
		// Alpha is scaled to 0–255, so 0.5 gives (int) 127.5 = 127; a value above 1 gives more
		// than 255, which Color rejects.
		setForeground(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (alpha * 255)));
	}

	/** Muestra el texto sólo si el campo está vacío. */
	public void checkForPrompt() {
		// Only the length counts, not focus, so the hint stays visible in a focused empty field.
		setVisible(component.getDocument().getLength() == 0);
	}

	@Override
	public void focusGained(final FocusEvent e) {
		checkForPrompt();
	}

	@Override
	public void focusLost(final FocusEvent e) {
		checkForPrompt();
	}

	@Override
	public void insertUpdate(final DocumentEvent e) {
		checkForPrompt();
	}

	@Override
	public void removeUpdate(final DocumentEvent e) {
		checkForPrompt();
	}

	/**
	 * Attribute changes do not alter the length, so there is nothing to re-check.
	 */
	@Override
	public void changedUpdate(final DocumentEvent e) {
	}
}
