package com.midanix.tcap.gui.misc;

import com.midanix.components.table.AplTableCellRenderer;

import java.awt.Color;

/**
 * Renderizador de las tablas del programa: filas alternas con el color de TCap
 */
public class TCapTableCellRenderer extends AplTableCellRenderer {

	@Override
	protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
		// Selection takes precedence over the striping; even rows use BASE and odd rows
		// TCapMisc.TABLE_SUBCOLOR.
		if (isSelected) {
			return SELECTED;
		}
		return row % 2 == 0 ? BASE : TCapMisc.TABLE_SUBCOLOR;
	}
}
