/*
 * Column model that drops one column, the first one added while the flag is set, and keeps all
 * later ones.
 */
package com.midanix.components.table;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class AplTableColumnModel extends DefaultTableColumnModel {
	private static final long serialVersionUID = 3013836889358129073L;

	private boolean first = true;

	public boolean isFirst() {
		return first;
	}

	public void setFirst(final boolean first) {
		this.first = first;
	}

	@Override
	public void addColumn(final TableColumn tCol) {
		// Calling setFirst(true) re-arms this skip, so the next added column is dropped too.
		if (this.first) {
			this.first = false;
			return;
		}
		super.addColumn(tCol);
	}
}
