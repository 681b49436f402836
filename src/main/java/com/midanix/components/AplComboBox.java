/*
 * Extends JComboBox so that enum items are shown by calling their getText method through
 * reflection. Enum classes whose binary names appear in a fixed exclusion list keep their default
 * toString text. A nullable flag, reapplied whenever enablement changes, picks the background
 * colour. When MiscComponent reports that FlatLaf is not in use, a thick coloured border marks
 * focus and the previous border comes back on focus loss.
 */
package com.midanix.components;

import com.midanix.components.misc.MiscComponent;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Clase personalizada de JComboBox que muestra el texto de los enumerados
 *
 */
public class AplComboBox<T> extends JComboBox<T> {

	private static final long serialVersionUID = -5570652468523928037L;
	/**
	 * Si es nullable o no
	 */
	private boolean nullable = true;
	/**
	 * Lista con los enums que no deben ser traducidos
	 */
	private final List<String> listaEnums = new ArrayList<>();

    public AplComboBox() {
        // Entries use binary names, with '$' for nested types, because the renderer compares them
        // against Class.getName().
        listaEnums.add("com.midanix.components.misc.EnumData$FormatoListado");
		listaEnums.add("com.midanix.aswir.contabilidad.type.TipoFecha");
		listaEnums.add("com.midanix.aswir.proveedores.type.TipoFormaEnvio");
		listaEnums.add("com.gexcat.gex.exam.ProcessExam$FormatoPlantilla");
		listaEnums.add("com.gexcat.gex.jpa.misc.GexCatMisc$Formato");
		listaEnums.add("com.gexcat.gex.jpa.main.extensiones.InterpretarEncuesta$FormatoInterpretar");
		listaEnums.add("com.midanix.tcap.db.type.FormatoPlantilla");
		listaEnums.add("com.midanix.tcap.gui.misc.TCapMisc$Formato");
		listaEnums.add("com.midanix.tcap.gui.misc.TCapMisc$FormatoInterpretar");
        setRenderer(new ComboBoxListCellRenderer());
        // Without FlatLaf a focus listener supplies the highlight border.
        if (!MiscComponent.isFlatLaf())
            addFocusListener(new BorderFocusHandler());
    }

	@Override
	public T getSelectedItem(){
		// The cast is unchecked because of erasure, so an item of the wrong type fails only where
		// the caller assigns the result, not here.
		return (T) super.getSelectedItem();
	}

	/**
	 * Is nullable
	 */
	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
		setNullableBackground();
	}

	/**
	 * There are three cases. Enabled and nullable gives the default background; enabled and not
	 * nullable gives the not-nullable colour; disabled gives the disabled background whatever the
	 * flag is.
	 */
	private void setNullableBackground(){
		if (isEnabled())
			setBackground(nullable? UIManager.getColor("ComboBox.background") : MiscComponent.getNotNullableColor());
		else
			setBackground(UIManager.getColor("ComboBox.disableBackground"));
	}

	@Override
	public void setEnabled(boolean b) {
		// The superclass is updated first so that isEnabled inside setNullableBackground sees the
		// new state.
		super.setEnabled(b);
		setNullableBackground();
	}

    private class BorderFocusHandler implements FocusListener {

        private Border border;

        @Override
        public void focusGained(FocusEvent e) {
            if (isEnabled()){
                // The border is saved only when the box is enabled. If it was never saved,
                // focusLost falls back to the UI default border.
                border = getBorder();
                setBorder(new LineBorder(MiscComponent.getBorderColor(),3));
            }
        }

        @Override
        public void focusLost(FocusEvent e) {
            setBorder(border==null? UIManager.getBorder("ComboBox.border") : border);
        }
    }

    public class ComboBoxListCellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 6105943161883535227L;

		@Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass sets colours and fills the text from toString, and that text stays
            // whenever no override follows.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value == null) {
                return label;
            } else if (!(value instanceof Enum) || listaEnums.contains(value.getClass().getName())) {
				return label;
			} else {
                try {
					// Needs a public no-argument getText method that returns a String. Any
					// failure, such as a missing method or a wrong return type, is caught and
					// printed, and the toString text stays.
					label.setText((String) value.getClass().getMethod("getText").invoke(value));
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
			return label;
        }
    }

}
