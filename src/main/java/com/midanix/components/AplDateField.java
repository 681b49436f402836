/*
 * Wraps a date field around an inner text field and sends key and focus listeners, the input
 * verifier, the tooltip and focus requests to that field. While the field has focus, the shown
 * date loses its slashes, and also its century digits when the year starts with
 * Misc.getYearBeginning(), so only digits are edited. On focus loss the text is parsed with
 * Misc.formatParseDate and the mask is reapplied. The parsed date is then stored, or focus is
 * taken back if the text does not parse. A nullable flag and a field type set the background
 * colour and the disabled text colour.
 */
package com.midanix.components;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.elvetro.components.ui.ELDateField;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.Date;

import javax.swing.InputVerifier;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * AplDateField personalizado.
 */
public class AplDateField extends ELDateField {

    private static final long serialVersionUID = 338637224054862091L;
    private AbstractAplField.FieldType fieldType = AbstractAplField.FieldType.TEXTO;
	private boolean nullable = true;

    public AplDateField() {
        super();
        // Both the minimum and preferred heights come from the inner text field, while the widths
        // stay as the superclass computed them.
        setMinimumSize(new Dimension(getMinimumSize().width, getTextField().getMinimumSize().height));
        setPreferredSize(new Dimension(getPreferredSize().width, getTextField().getPreferredSize().height));
        setPattern(MiscComponent.getDateMask());
        getTextField().setFont(getTextField().getFont().deriveFont(Font.BOLD));
        // The disabled text colour follows fieldType, which starts as TEXTO; setFieldType changes
        // it later.
        getTextField().setDisabledTextColor(MiscComponent.getColorType(fieldType));
        getTextField().setHorizontalAlignment(SwingConstants.CENTER);
        getTextField().addFocusListener(new FocusHandler());
		// addFocusListener is overridden below to register on the text field, so this adapter is
		// attached to the inner text field and not to this component.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent fEv) {
				getTextField().requestFocus();
			}
		});
        if (!MiscComponent.isFlatLaf())
            getTextField().addFocusListener(new BorderFocusHandler());
    }

    @Override
    public void addKeyListener(KeyListener keyL) {
        synchronized (this) {
            getTextField().addKeyListener(keyL);
        }
    }

    @Override
    public final void addFocusListener(FocusListener keyL) {
        synchronized (this) {
            getTextField().addFocusListener(keyL);
        }
    }

    @Override
    public void setInputVerifier(InputVerifier inputVerifier) {
        getTextField().setInputVerifier(inputVerifier);
    }

    @Override
    public String getToolTipText() {
        return getTextField().getToolTipText();
    }

    @Override
    public void setToolTipText(String text) {
        MiscComponent.setToolTip(getTextField(), text);
    }

    public AbstractAplField.FieldType getFieldType() {
        return fieldType;
    }

    /**
     * Devuelve Date
     */
    @Override
    public Date getValue() {
		// Reads whatever text is shown at the time of the call, so while the field has focus it
		// parses the slash-free editing text.
		return Misc.formatParseDate(getTextField().getText());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The inner field is enabled or disabled too, and the background is then recomputed for
        // the new state.
        super.setEnabled(enabled);
        getTextField().setEnabled(enabled);
        setNullableBackground();
    }

    /**
     * Quita el formato de la fecha al editar y lo vuelve a aplicar al salir.
     */
    protected class FocusHandler implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
            String value = getTextField().getText();
            // Si el año empieza por el prefijo esperado, quitamos el 20 del año
            if (value.indexOf('/') != -1 && value.length() == 10){
                String year = value.substring(value.lastIndexOf('/')+1, value.length()-2);
                if (year.equals(Misc.getYearBeginning()))
                    value = value.replace("/20", "/");
            }
            // Quito barras
            getTextField().setText(value.replace("/", ""));
            getTextField().setHorizontalAlignment(SwingConstants.LEADING);
            // The check uses the slash-containing value; for any non-empty text everything is
            // selected so that typing replaces it.
            if (value.length() != 0) {
                getTextField().selectAll();
            }
        }

        @Override
        public void focusLost(FocusEvent e) {

            // Empty text clears the value. Otherwise the typed text is parsed before setPattern is
            // called, and the mask is reapplied in both branches.
            if (getTextField().getText().isEmpty()) {
                setPattern(MiscComponent.getDateMask());
                setValue(null);
            } else {
                Date date = Misc.formatParseDate(getTextField().getText());
                setPattern(MiscComponent.getDateMask());
                // If the text does not parse, no value is set, the typed text stays, and focus is
                // requested back so the user can correct it.
                if (date == null) {
                    getTextField().requestFocus();
                } else
                    setValue(date);
            }
            getTextField().setHorizontalAlignment(SwingConstants.CENTER);
        }
    }

	public boolean isEmpty() {
		return getTextField().getText().isEmpty();
	}

	public boolean isGreater(AplDateField dateField) {
		// Returns true only when both dates exist and this one is strictly later; equal dates or a
		// missing date give false.
		if (getValue()!=null && dateField.getValue()!=null && getValue().compareTo(dateField.getValue())>0) return true;
		return false;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
		setNullableBackground();
	}

	/**
	 * Uses the same three cases as the combo box, applied to the inner text field's background.
	 */
	private void setNullableBackground(){
		if (isEnabled())
			getTextField().setBackground(nullable? UIManager.getColor("TextField.background") : MiscComponent.getNotNullableColor());
		else getTextField().setBackground(UIManager.getColor("TextField.disableBackground"));
	}

    public void setFieldType(AbstractAplField.FieldType fieldType) {
        this.fieldType = fieldType;
        getTextField().setDisabledTextColor(MiscComponent.getColorType(fieldType));
    }

    @Override
    public void requestFocus() {
        // Focus is requested on both components so that it ends on the text field, where typing
        // happens.
        super.requestFocus();
        getTextField().requestFocus();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // A look-and-feel change resets the fonts, so bold is applied again on top of the UI
        // default text field font.
        getTextField().setFont(UIManager.getFont("TextField.font").deriveFont(Font.BOLD));
    }

    /**
     * Resalta el borde del campo de texto mientras tiene el foco.
     */
    private class BorderFocusHandler implements FocusListener {
        private Border border = null;
        @Override
        public void focusGained(FocusEvent e) {
            if (isEnabled()){
                // The event component is the inner text field, because this handler is registered
                // there; its border is kept so it can be restored.
                border = ((JTextField)e.getComponent()).getBorder();
				getTextField().setBorder(new LineBorder(MiscComponent.getBorderColor(), 3));
            }
        }

        @Override
        public void focusLost(FocusEvent e) {
            // If no border was saved, the UI default border for formatted text fields is used
            // instead.
            getTextField().setBorder((border == null) ? UIManager.getBorder("JFormattedTextField.border") : border);
        }
    }
}
