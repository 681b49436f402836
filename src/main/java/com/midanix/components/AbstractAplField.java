/*
 * A Swing text field base that draws its text in bold, colors its background by the enabled and
 * nullable state, and reports blank text as null. The constructor and updateUI set the bold font,
 * and setFieldType sets the disabled text color. setEnabled clears undo history, then refreshes
 * the background, the numeric alignment and the text prompt, which is kept as a client property.
 * The focus-listener overrides keep a reference to the last PersistentFieldFocusHandler added, so
 * bind and priorValueNull can forward to it. Outside FlatLaf, an inner listener shows a thick line
 * border while the field has focus.
 */
package com.midanix.components;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.PersistentFieldFocusHandler;
import com.midanix.components.misc.TextDocument;
import com.midanix.components.misc.TextPrompt;

import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public abstract class AbstractAplField extends JTextField {
	private static final long serialVersionUID = -5467297508224269784L;
	
	/**
	 * Clave de la propiedad cliente que marca el campo como numérico.
	 */
	protected static final String IS_NUMERIC = "isNumeric";
	private static final String TEXT_PROMPT = "textPrompt";
	
	public enum FieldType {
		CLAVE, TEXTO, CONSULTA, DEBE, HABER
	}
	
	public enum DocumentType {
		TEXT, NUMERIC
	}
	
	public static final List<String> ASCII = new ArrayList<>();
	public static final List<String> NUMBERS;
	public static final List<String> TIME;
	static {
		// Codes 33 to 126 are printable ASCII without the space, each stored as a one-character
		// string.
		for(int i = 33; i <= 126; i++) {
			ASCII.add(String.valueOf((char)i));
		}
		NUMBERS = new ArrayList<>();
		// Codes 48 to 57 are the digits '0' to '9'.
		for(int i = 48; i <= 57; i++) {
			NUMBERS.add(String.valueOf((char)i));
		}
		// TIME starts as a copy of NUMBERS, so the two additions below put "." and ":" only
		// into TIME.
		TIME = new ArrayList<>(NUMBERS);
		TIME.add(".");
		TIME.add(":");
	}
	
	/**
	 * The constructor reads this default to pick the disabled text color, so it must be set before
	 * the constructor runs.
	 */
	private FieldType fieldType = FieldType.TEXTO;
	private boolean nullable = true;
	private boolean selectOnFocus = true;
	private PersistentFieldFocusHandler<?> persistentListener;
	
	public AbstractAplField() {
		setDisabledTextColor(MiscComponent.getColorType(fieldType));
		setFont(getFont().deriveFont(Font.BOLD));
		addMouseListener(new AplPopupMenu(this));
		if (!MiscComponent.isFlatLaf()) {
			addFocusListener(new BorderFocusHandler());
		}
	}
	
	@Override
	public void setEnabled(final boolean enabled) {
		// Undo history is cleared only on a real change of state, so calling setEnabled(true) on
		// an enabled field keeps it.
		if (enabled != isEnabled() && getDocument() instanceof TextDocument) {
			((TextDocument) getDocument()).clearUndoHistory();
		}
		super.setEnabled(enabled);
		// This runs after super.setEnabled because setNullableBackground reads isEnabled().
		setNullableBackground();
		//Objetos numericos: alineados al inicio si están habilitados, al final si no
		Object aux = getClientProperty(IS_NUMERIC);
        if (aux != null && (Boolean)aux) {
        	// Numeric fields are aligned leading while editable and trailing while read-only.
        	setHorizontalAlignment(enabled ? JTextField.LEADING : JTextField.TRAILING);
        }
		aux = getClientProperty(TEXT_PROMPT);
        if (aux != null) { 
        	((TextPrompt)aux).checkForPrompt();
        }
	}
	
	@Override
	public String getText() {
		return getText(true);
	}
	
	/**
	 * Every plain getText() call also lands here with trim true, so callers see trimmed text or
	 * null.
	 */
	public String getText(final boolean trim) {
		if (trim) {
			// Whitespace-only text gives null, and "  12 " gives "12".
			return super.getText().trim().length() == 0 ? null : super.getText().trim();
		} 
		return super.getText();
	}

	public FieldType getFieldType() {
		return fieldType;
	}
	
	public boolean isEmpty() {
		// Trimmed text is either null or non-blank, so this is true only when the field is blank.
		return getText() == null ? true : getText().isEmpty();
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(final boolean nullable) {
		this.nullable = nullable;
		setNullableBackground();
	}
	
	public void setNullableBackground() {
		if (isEnabled()) {
			// A disabled field always gets the disabled background, whatever its nullable flag is.
			setBackground(this.nullable ? UIManager.getColor("TextField.background") : MiscComponent.getNotNullableColor());	
		} else {
			setBackground(UIManager.getColor("TextField.disableBackground"));
		}
	}

	public boolean isSelectOnFocus() {
		return selectOnFocus;
	}

	public void setSelectOnFocus(final boolean selectOnFocus) {
		this.selectOnFocus = selectOnFocus;
	}

	public void setFieldType(final FieldType fieldType) {
		this.fieldType = fieldType;
		setDisabledTextColor(MiscComponent.getColorType(fieldType));
	}
	
	public void setTextPrompt(final String text) {
		var tp = new TextPrompt(text, this);
		tp.changeAlpha(0.3f);
	    putClientProperty(TEXT_PROMPT, tp);
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
		// Swing calls updateUI when the look and feel changes, so the bold font is derived again
		// from the new default here.
		setFont(UIManager.getFont("TextField.font").deriveFont(Font.BOLD));
	}
	
	public void bind() {
		if (persistentListener != null) persistentListener.bind();
	}
	
	public void priorValueNull() {
		if (persistentListener != null) persistentListener.priorValueNull();
	}
	
	@Override
	public synchronized void addFocusListener(final FocusListener l) {
		if (l instanceof PersistentFieldFocusHandler) {
			if (persistentListener != null) {
				removeFocusListener(l);
				AplLogger.LOG.warn("Only one instance of PersistentFieldFocusHandler is allowed per field");
			}
			persistentListener = (PersistentFieldFocusHandler<?>) l;
		}
		super.addFocusListener(l);
	}
	
	@Override
	public synchronized void removeFocusListener(final FocusListener l) {
		// Removing the tracked handler clears the reference, so bind and priorValueNull then do
		// nothing.
		if (l == persistentListener) persistentListener = null;
		super.removeFocusListener(l);
	}
	
	private class BorderFocusHandler implements FocusListener {
	    /**
	     * This holds the border saved on focus gain; it stays null if focus was gained while the
	     * field was disabled.
	     */
	    private Border border = null;
		
		@Override
	    public void focusGained(final FocusEvent e) {
	        if (AbstractAplField.this.isEnabled()) {
	            border = AbstractAplField.this.getBorder();
	            AbstractAplField.this.setBorder(new LineBorder(MiscComponent.getBorderColor(), 3));
	        }
	    }
	    @Override
	    public void focusLost(final FocusEvent e) {
    		// With no saved border, the look-and-feel text field border is restored instead.
    		AbstractAplField.this.setBorder(border == null ? UIManager.getBorder("TextField.border") : border);
	    }
	}
	
}
