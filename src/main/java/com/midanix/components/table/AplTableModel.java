package com.midanix.components.table;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AplTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 2571325149638184303L;

	private final ColumnConfig[] config;

	/**
	 * The array is copied, but the ColumnConfig objects are shared, so renaming through
	 * updateColumnName also changes the caller's instances.
	 */
	public AplTableModel(final ColumnConfig[] config) {
		super();
		this.config = Arrays.copyOf(config, config.length);
		this.setColumnNames();
	}

	/**
	 * Adjusts the preferred width of each column to fit its header and cells.
	 *
	 * @param table table to measure
	 */
	public void calcColumnWidth(final JTable table) {
		// Each column's width is the wider of its header and its widest cell, plus ten times the
		// column margin. The header renderer is called with row -1.
		final TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
		final TableColumnModel columns = table.getColumnModel();
		for (int i = 0; i < columns.getColumnCount(); i++) {
			final TableColumn column = columns.getColumn(i);
			int headerWidth = -1;
			int cellWidth = -1;
			if (headerRenderer != null) {
				final Component c = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, i);
				headerWidth = c.getPreferredSize().width;
			}
			for (int row = 0; row < table.getRowCount(); row++) {
				final TableCellRenderer r = table.getCellRenderer(row, i);
				final Component c = r.getTableCellRendererComponent(table, table.getValueAt(row, i), false, false, row, i);
				cellWidth = Math.max(cellWidth, c.getPreferredSize().width);
			}
			column.setPreferredWidth(Math.max(headerWidth + 10 * columns.getColumnMargin(),
					cellWidth + 10 * columns.getColumnMargin()));
		}
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		return this.config[columnIndex].getType();
	}

	/**
	 * Returns the configuration of a column.
	 * @param columnIndex Column index
	 * @return Configuration of the column
	 */
	public ColumnConfig getColumnConfig(final int columnIndex) {
		return this.config[columnIndex];
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		return this.config[columnIndex].isEditable();
	}

	/**
	 * Rows are removed one at a time from the top, each firing its own change event.
	 */
	public void removeAll() {
		int i = this.getRowCount();
		while (i > 0) {
			this.removeRow(0);
			--i;
		}
	}

	/**
	 * Change the content of a full row.
	 * @param row Row to change
	 * @param rowData New content of the row
	 */
	public void updateRow(final int row, final Object[] rowData) {
		// Only the first rowData.length columns are set, so a shorter array leaves the rest of the
		// row unchanged.
		for (int i = 0; i < rowData.length; i++) {
			this.setValueAt(rowData[i], row, i);
		}
	}

	/**
	 * Change the name of a column.
	 * @param column Column index
	 * @param name New name of the column
	 */
	public void updateColumnName(final int column, final String name) {
		this.config[column].setName(name);
		this.setColumnNames();
	}

	private void setColumnNames() {
		final String[] names = new String[this.config.length];
		for (int i = 0; i < this.config.length; i++) {
			names[i] = this.config[i].getName();
		}
		this.setColumnIdentifiers(names);
	}

	/**
	 * Moves one row. A downward target is reduced by one because the row is taken out before it is
	 * reinserted. Example: moving 2 to 5 lands the row at index 4.
	 */
	public void dragRow(final int fromIndex, final int toIndex) {
		this.moveRow(fromIndex, fromIndex, toIndex > fromIndex ? toIndex - 1
				: toIndex);
	}
}
