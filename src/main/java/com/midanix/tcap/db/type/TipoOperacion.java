/*
 * Names the kinds of change a row can show, each with a byte code, a background colour and a
 * selected-row colour for table cells, and display text from the resource bundle. Lookups go from
 * the code or from the display text back to the constant.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTableCellRenderer;

import java.awt.Color;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum TipoOperacion {

	CREACION((byte) 0, new Color(224, 252, 224), new Color(189, 238, 189)),
	MODIFICACION((byte) 1, new Color(245, 236, 255), new Color(232, 211, 255)),
	ELIMINACION((byte) 2, AplTableCellRenderer.ERROR, AplTableCellRenderer.ERROR_SELECTED),
	/**
	 * The selected colour for NINGUNA is derived from its own grey through
	 * AplTableCellRenderer.subColor.
	 */
	NINGUNA((byte) -1, new Color(229, 229, 229), AplTableCellRenderer.subColor(new Color(229, 229, 229)));
	
	/**
	 * Only codes 0, 1 and 2 resolve; any other value, including NINGUNA's -1, gives null.
	 */
	public static TipoOperacion getOperacion(final byte tipo) {
		TipoOperacion operacion;
		
		switch(tipo) {
			case 0:
				operacion = CREACION;
				break;
			case 1:
				operacion = MODIFICACION;
				break;
			case 2:
				operacion = ELIMINACION;
				break;
			default:
				operacion = null;
				break;
		}
		
		return operacion;
	}
	
	/**
	 * Compares against the bundle text of all four constants, so the result depends on the current
	 * bundle; no match gives null.
	 */
	public static TipoOperacion getOperacion(final String text) {
		for(var o : values()) {
			if(o.getText().equals(text)) {
				return o;
			}
		}
		
		return null;
	}
	
	/**
	 * Lombok builds the constructor from these fields in declaration order, so each constant's
	 * arguments fill tipo, color and seleccion in turn.
	 */
	private final byte tipo;
	private final Color color, seleccion;
	
	public byte getTipo() {
		return tipo;
	}
	
	public Color getColor() {
		return color;
	}
	
	public Color getSeleccion() {
		return seleccion;
	}
	
	public String getText() {
		return Misc.getBundle("TipoOperacion." + name());
	}
	
}
