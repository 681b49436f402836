/*
 * Reorders the rows of an AplTable by drag and drop. At drag start, createTransferable packs the
 * selected row index. On drop, importData reads the index back, clamps the drop row, asks the
 * table's AplTableModel to move the row with dragRow, and reselects it. Drops are accepted only
 * onto the same table and only as moves.
 */
package com.midanix.components.table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Reordena las filas de una AplTable arrastrándolas (AplTableModel.dragRow).
 */
public class AplTableRowTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	/**
	 * A flavor private to this handler that carries an Integer row index, so data dragged from
	 * other sources is refused.
	 */
	private final DataFlavor flavor = new DataFlavor(Integer.class, "Fila");
	private final AplTable table;

	public AplTableRowTransferHandler(final AplTable table) {
		this.table = table;
	}

	@Override
	protected Transferable createTransferable(final JComponent c) {
		// Read when the drag starts; it is -1 when no row is selected, and importData ignores that
		// value.
		final Integer fila = table.getSelectedRow();
		return new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { flavor };
			}

			@Override
			public boolean isDataFlavorSupported(final DataFlavor f) {
				return flavor.equals(f);
			}

			@Override
			public Object getTransferData(final DataFlavor f) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(f)) {
					throw new UnsupportedFlavorException(f);
				}
				return fila;
			}
		};
	}

	@Override
	public boolean canImport(final TransferSupport support) {
		return support.getComponent() == table && support.isDrop() && support.isDataFlavorSupported(flavor);
	}

	@Override
	public int getSourceActions(final JComponent c) {
		return MOVE;
	}

	@Override
	public boolean importData(final TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		int destino = ((JTable.DropLocation) support.getDropLocation()).getRow();
		int max = table.getModel().getRowCount();
		// An out-of-range drop row is sent to the end: with 5 rows, -1 or 7 becomes 5.
		if (destino < 0 || destino > max) {
			destino = max;
		}
		try {
			Integer origen = (Integer) support.getTransferable().getTransferData(flavor);
			// Dropping a row onto its own index changes nothing and reports false.
			if (origen != null && origen != -1 && !Objects.equals(origen, destino)) {
				((AplTableModel) table.getModel()).dragRow(origen, destino);
				// When dropping below the source, the selection goes one above the drop index:
				// origen 1 with destino 4 selects 3, while origen 4 with destino 1 selects 1.
				int fila = destino > origen ? destino - 1 : destino;
				table.getSelectionModel().setSelectionInterval(fila, fila);
				return true;
			}
		} catch (Exception e) {
			// Any failure while reading the index or moving the row reports the drop as not
			// imported.
			return false;
		}
		return false;
	}
}
