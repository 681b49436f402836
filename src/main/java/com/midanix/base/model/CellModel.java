package com.midanix.base.model;

/**
 * Valor que sabe mostrarse como texto en una celda de tabla.
 */
public interface CellModel {

	/**
	 * Text shown in the table cell that holds this value.
	 */
	String getCellText();
}
