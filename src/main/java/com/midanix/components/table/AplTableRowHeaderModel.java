/*
 * Column model that keeps only one column, the first one added while the flag is set, and caps its
 * width at 40 pixels; every other column is ignored.
 */
package com.midanix.components.table;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class AplTableRowHeaderModel extends DefaultTableColumnModel {

	private static final long serialVersionUID = 3308703527262968999L;

	protected boolean first = true;

	protected int fixedColumns = 1;

	public AplTableRowHeaderModel() {
		this.setFixedColumns(1);
	}

	public boolean isFirst() {
		return this.first;
	}

	public void setFirst(final boolean first) {
		this.first = first;
	}

	public int getFixedColumns() {
		return this.fixedColumns;
	}

	@Override
	public void addColumn(final TableColumn tbC) {
		if (this.first) {
			tbC.setMaxWidth(40);
			super.addColumn(tbC);
			this.first = false;
			// The constructor sets this to 1, so after the one accepted column it reads 0. Each
			// accept re-armed through setFirst(true) lowers it again.
			--this.fixedColumns;
		}
	}

	public final void setFixedColumns(final int fixedColumns) {
		this.fixedColumns = fixedColumns;
	}
}
