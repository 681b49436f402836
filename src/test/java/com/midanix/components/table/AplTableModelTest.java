/*
 * Exercises AplTableModel and its sorting through MiscComponent.sortTableRowsBy. It covers column
 * metadata, sorting with nulls and mixed case, dragging rows, partial updates and clearing. A
 * separate check builds a colour cell editor for an empty value.
 */
package com.midanix.components.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.midanix.components.misc.MiscComponent;

import java.awt.Color;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class AplTableModelTest {

	/**
	 * Joins one column's values with spaces; a null cell prints as "null".
	 */
	private static String columna(final AplTableModel m, final int c) {
		StringBuilder s = new StringBuilder();
		for (int f = 0; f < m.getRowCount(); f++) {
			s.append(m.getValueAt(f, c)).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	void addMoveSortAndRemoveRows() {
		AplTableModel m = new AplTableModel(new ColumnConfig[] { new ColumnConfig("Nombre", String.class),
				new ColumnConfig("Nota", Integer.class, false) });
		assertEquals("Nota", m.getColumnName(1));
		assertEquals(Integer.class, m.getColumnClass(1));
		assertFalse(m.isCellEditable(0, 1));
		m.addRow(new Object[] { "ana", 7 });
		m.addRow(new Object[] { "Luis", null });
		m.addRow(new Object[] { "eva", 10 });

		// Ascending by Nota puts the null first, then 7 and 10: Luis, ana, eva.
		MiscComponent.sortTableRowsBy(m, 1, true);
		assertEquals("Luis ana eva", columna(m, 0), "nulos primero, números por valor");
		MiscComponent.sortTableRowsBy(m, 1, false);
		assertEquals("eva ana Luis", columna(m, 0));
		// Sorting text ignores case, so Luis comes after eva.
		MiscComponent.sortTableRowsBy(m, 0, true);
		assertEquals("ana eva Luis", columna(m, 0), "textos sin distinguir mayúsculas");

		// Arrastrar hasta el final: el destino es la posición de inserción
		m.dragRow(0, 3);
		// Moving row 0 to 3, one past the last row, puts ana at the end.
		assertEquals("eva Luis ana", columna(m, 0));
		// Moving row 2 to 0 puts ana back in front.
		m.dragRow(2, 0);
		assertEquals("ana eva Luis", columna(m, 0));

		// The array holds only the first column, and Nota keeps its 10.
		m.updateRow(1, new Object[] { "Eva" });
		assertEquals("Eva 10", m.getValueAt(1, 0) + " " + m.getValueAt(1, 1));
		m.removeAll();
		assertEquals(0, m.getRowCount());
	}

	@Test
	void colorCellWithoutValueCanBeEdited() {
		final AplTableCellEditor editor = new AplTableCellEditor(new ColumnConfig("Color", Color.class));
		// A Color column whose cell holds null must still give an editor component.
		assertNotNull(editor.getTableCellEditorComponent(new JTable(1, 1), null, true, 0, 0));
	}
}
