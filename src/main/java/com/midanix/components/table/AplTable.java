package com.midanix.components.table;

import com.midanix.components.misc.ComponentException;
import com.midanix.components.misc.MiscComponent;

import java.awt.Font;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.DropMode;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.TransferHandler;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Version de la tabla para cubrir las deficiencias de la tabla de Swing predeterminada<br/>
 * <b>Anotaciones:</b><br/>
 * <ul>
 * <li>En el {@link ColumnConfig} se define el tipo de editor por default para esa columna, si se requiere que
 * sea diferente utilizar {@link #setColumnEditor(int, TableCellEditor)}</li>
 * </ul>
 * <br/>
 * <b>Drag and Drop</b> Drag and Drop se debe habilitar y desabilitar con {@link #setDragEnabled(boolean)}
 */
public class AplTable extends JTable {

    private static final long serialVersionUID = -7583764756744368610L;
    /**
     * One shared listener serves every table, so its remembered column and sort direction are
     * shared across all AplTable instances.
     */
    private static final MouseListener columnheaderListener = new ColumnHeaderMouseListener();
    /**
     * Colección de columnas y editores de las celdas
     */
    protected transient Map<Integer, TableCellEditor> editors;
    /**
     * Encabezado de la columna
     */
    protected transient JTable columnHeader;
    private boolean columnSorting;
    private final TransferHandler transferHandler = new AplTableRowTransferHandler(this);

    /**
     * Construye una tabla con {@link javax.swing.table.DefaultTableModel} y sin columnas
     */
    public AplTable() {
        super();
        initComponent();
    }

    /**
     * Indica si esta habilitado el ordenamiento por columnas
     *
     * @return true si el ordenamiento esta habilitado
     */
    public boolean isColumnSorting() {
        return columnSorting;
    }

    /**
     * habilita las columnas para ordenamiento
     *
     * @param sort indicador que se activa o desactiva el ordenamiento de los valores
     */
    public void setColumnSorting(final boolean sort) {
        // Comparing with the current flag keeps the shared listener from being added twice to the
        // same header or removed when it was never added.
        if (sort != columnSorting) {
            if (sort) {
                this.getTableHeader().addMouseListener(columnheaderListener);
            } else {
                this.getTableHeader().removeMouseListener(columnheaderListener);
            }
        }
        columnSorting = sort;
    }

    /**
     * Devuelve el editor de celdas para una celda especifica
     *
     * @param row    Obsoleto
     * @param column el indice de la columna a buscar
     */
    @Override
    public TableCellEditor getCellEditor(final int row, final int column) {
        final TableColumn tableColumn = this.getColumnModel().getColumn(column);
        // Lookup order: the TableColumn's own editor, then the per-column map, then the default
        // editor for the column class.
        TableCellEditor editor = tableColumn.getCellEditor();
        if (editor == null) {
            // The map is keyed by model column index, as filled by setDefaultEditorByConfig.
            editor = this.getColumnEditor(this.convertColumnIndexToModel(column));
        }
        if (editor == null) {
            editor = this.getDefaultEditor(this.getColumnClass(column));
        }
        return editor;
    }

    /**
     * Obtiene el editor de la columna como {@link AplTableCellEditor}
     *
     * @param column
     * @return
     */
    public AplTableCellEditor getCellEditor(final int column) {
        // The row is ignored by getCellEditor(int, int), so 0 is passed.
        final TableCellEditor tce = this.getCellEditor(0, column);
        if (tce instanceof AplTableCellEditor) {
            return (AplTableCellEditor) tce;
        }
        // Thrown for editors set directly on the TableColumn or the class-based defaults that are
        // not AplTableCellEditor.
        throw new ComponentException("Error, no es instancia de AplTableCellEditor");
    }

    /**
     * Obtiene la columna como configuracion
     *
     * @param columnIndex
     * @return
     */
    public ColumnConfig getColumnConfig(final int columnIndex) {
        if (this.getModel() instanceof AplTableModel) {
            // The view index is converted to model index because columns may have been reordered;
            // returns null for models other than AplTableModel.
            return ((AplTableModel) this.getModel()).getColumnConfig(this.convertColumnIndexToModel(columnIndex));
        }
        return null;
    }

    /**
     * Devuelve el editor de celdas para una columna especifica
     *
     * @param column el indice de la columna a buscar
     *
     * @return
     */
    public TableCellEditor getColumnEditor(final int column) {
        // editors stays null until setDefaultEditorByConfig runs, so lookups before then fall
        // through to the other editor sources.
        if (this.editors == null) {
            return null;
        }
        return this.editors.get(column);
    }

    /**
     * Permite eliminar o agregar un renglon por drag and drop
     *
     * @param enable
     */
    @Override
    public void setDragEnabled(final boolean enable) {
        this.getDragEnabled();
        if (enable) {
            // Enabling drag also installs the row transfer handler; disabling removes any handler,
            // including one set elsewhere.
            super.setDragEnabled(true);
            this.setTransferHandler(this.transferHandler);
        } else {
            super.setDragEnabled(false);
            this.setTransferHandler(null);
        }
    }

    public JTable getColumnHeader() {
        return this.columnHeader;
    }

    public void setColumnHeader(final JTable columnHeader) {
        this.columnHeader = columnHeader;
    }

    /**
     * Guarda el editor de la celda de una columna
     *
     * @param column el indice de la columna a buscar
     * @param editor el editor de la celda a editar
     */
    public void setColumnEditor(final int column, final TableCellEditor editor) {
        // Throws NullPointerException if setDefaultEditorByConfig has not been called yet, since
        // the map is created there.
        this.editors.put(column, editor);
    }

    /**
     * Construye el editor en base a la configuracion requerida por el usuario de esa columna
     */
    public void setDefaultEditorByConfig() {
        // Replaces any editors registered earlier, so listeners added through
        // addCellEditorListener must be added again after this call.
        this.editors = new Hashtable<>();
        for (int i = 0; i < this.getColumnCount(); i++) {
            // Must run after the columns exist; getColumnConfig returns null for non-AplTableModel
            // models, and the editor then fails reading its type.
            setColumnEditor(this.convertColumnIndexToModel(i), new AplTableCellEditor(this.getColumnConfig(i), this));
        }
    }

    /**
     * Construye el renderer en base a la configuracion requerida por el usuario de esa columna
     */
    public void setDefaultRenderByConfig(final TableCellRenderer tcr) {
        TableCellRenderer auxTcr = tcr;
        if (auxTcr == null) {
            auxTcr = new AplTableCellRenderer();
        }
        // Clearing the map leaves only the Object entry, so every column class falls back to this
        // one renderer.
        this.defaultRenderersByColumnClass.clear();
        this.defaultRenderersByColumnClass.put(Object.class, auxTcr);
    }

    @SuppressWarnings ("MagicConstant")
    private void initComponent() {
        this.setFont(this.getFont().deriveFont(Font.BOLD));
        // One extra pixel of row height compensates for the bold font set just above.
        this.setRowHeight(this.getRowHeight()+1);
        this.getTableHeader().setFont(this.getTableHeader().getFont().deriveFont(Font.BOLD));
        // Drops insert rows between existing ones, matching the row transfer handler.
        this.setDropMode(DropMode.INSERT_ROWS);
    }

    public void addCellEditorListener(final CellEditorListener listener) {
        // These listener helpers all require setDefaultEditorByConfig to have run first.
        for (final TableCellEditor cellEditor : this.editors.values()) {
            cellEditor.addCellEditorListener(listener);
        }
    }

    public void addCellEditorListener(final CellEditorListener listener, final Integer column) {
        // Throws NullPointerException when no editor is registered for that column.
        this.editors.get(column).addCellEditorListener(listener);
    }

    public void removeCellEditorListener(final CellEditorListener listener) {
        for (final TableCellEditor cellEditor : this.editors.values()) {
            cellEditor.removeCellEditorListener(listener);
        }
    }

    public void addCellKeyListener(final KeyListener listener) {
        // Stops at the first editor that is not an AplTableCellEditor, after earlier editors
        // already received the listener.
        for (final TableCellEditor cellEditor : this.editors.values()) {
            if (cellEditor instanceof AplTableCellEditor) {
                ((AplTableCellEditor) cellEditor).getComponent().addKeyListener(listener);
            } else {
                throw new ComponentException("Can\u00b4t set KeyListener on this field");
            }
        }
    }

    public void addCellKeyListener(final KeyListener listener, final Integer column) {
        if (this.editors.get(column) instanceof AplTableCellEditor) {
            ((AplTableCellEditor) this.editors.get(column)).getComponent().addKeyListener(listener);
        } else {
            throw new ComponentException("Can\u00b4t set KeyListener on this field");
        }
    }

    public void removeCellKeyListener(final KeyListener listener) {
        for (final TableCellEditor cellEditor : this.editors.values()) {
            if (cellEditor instanceof AplTableCellEditor) {
                ((AplTableCellEditor) cellEditor).getComponent().removeKeyListener(listener);
            }
        }
    }

    public void addCellFocusListener(final FocusListener listener) throws ComponentException {
        for (final TableCellEditor cellEditor : this.editors.values()) {
            if (cellEditor instanceof AplTableCellEditor) {
                ((AplTableCellEditor) cellEditor).getComponent().addFocusListener(listener);
            } else {
                throw new ComponentException("Can\u00b4t set FocusListener on this field");
            }
        }
    }

    public void addCellFocusListener(final FocusListener listener, final int column) throws ComponentException {
        if (this.editors.get(column) instanceof AplTableCellEditor) {
            ((AplTableCellEditor) this.editors.get(column)).getComponent().addFocusListener(listener);
        } else {
            throw new ComponentException("Can\u00b4t set FocusListener on this field");
        }
    }

    /**
     * Inicia la edicion de la celda en un row column especifico
     *
     * @param row
     * @param column
     * @see #getCellEditor(int, int)
     */
    @Override
    public boolean editCellAt(final int row, final int column) {
        return editCellAt(row, column, null);
    }

    /**
     * Inicia la edicion de la celda en un row column especifico
     *
     * @param row
     * @param column
     * @param evO    @see {@link EventObject}
     * @see #getCellEditor(int, int)
     */
    @Override
    public boolean editCellAt(final int row, final int column, final EventObject evO) {
        final boolean canEdit = super.editCellAt(row, column, evO);
        // Ajusta el componente del editor al area de la celda, la selecciona y le da el foco
        if (this.editorComp != null) {
            // The editor component is sized to the full cell rectangle including spacing, then the
            // cell is selected and focused.
            this.editorComp.setBounds(this.getCellRect(row, column, true));
            this.selectCell(row, column);
            // Checked again because changing the selection can end editing and clear editorComp.
            if (this.editorComp != null) {
                this.editorComp.requestFocus();
            }
        }
        return canEdit;
    }

    /**
     * Establece el foco de la tabla en la celda especificadas
     *
     * @param row
     * @param column
     */
    private void selectCell(final int row, final int column) {
        this.setRowSelectionInterval(row, row);
        this.setColumnSelectionInterval(column, column);
    }

    /**
     * Obtiene la referencia al ScrollPanel de ser el caso
     */
    public JScrollPane getScrollPane() {
        if (this.getParent() instanceof JViewport && this.getParent().getParent() instanceof JScrollPane) {
            return (JScrollPane) this.getParent().getParent();
        }
        return null;
    }

    @Override
    public void tableChanged(final TableModelEvent tbE) {
        // The superclass runs first so row counts reflect the change before the editing row is
        // compared.
        super.tableChanged(tbE);
        if (tbE.getType() == TableModelEvent.DELETE) {
            // If the row being edited falls inside the deleted range, editing is cancelled so the
            // editor does not write into a row that no longer exists.
            if ((this.getEditingRow() >= tbE.getFirstRow()) && (this.getEditingRow() <= tbE.getLastRow())) {
                this.editingCanceled(null);
            }
        }
    }

    /**
     * establece el row seleccionado si esta dentro de la tabla
     *
     * @param row int >= 0
     */
    public void setSelectedRow(final int row) {
        // Out-of-range rows, including -1, are ignored instead of throwing.
        if ((row >= 0) && (this.getRowCount() > row)) {
            this.setRowSelectionInterval(row, row);
        }
    }

    public void addListSelectionListener(final ListSelectionListener lsl) {
        this.getSelectionModel().addListSelectionListener(lsl);
    }

    public void removeListSelectionListener(final ListSelectionListener lsl) {
        this.getSelectionModel().removeListSelectionListener(lsl);
    }

    /**
     * Scrolls the table so that the row given by {@link #getSelectedRow()} is visible
     */
    public void scrollToSelection() {
        // With no selection getSelectedRow is -1, giving an empty rectangle.
        super.scrollRectToVisible(this.getCellRect(this.getSelectedRow(), 0, true));
    }

    /**
     * Listener para que permita ordenar las columnas al hacer clic en el encabezado
     */
    protected static class ColumnHeaderMouseListener extends MouseAdapter {
        private int indice = 0;
        private boolean orden = true;

        /**
         * Método que se ejecuta cuando se hace clic sobre el encabezado de una columna
         */
        @Override
        public void mouseClicked(final MouseEvent e) {
            // Encontramos la instacia de la tabla a la que esta asociado el encabezado
            final AplTable tabla = (AplTable) ((JTableHeader) e.getSource()).getTable();
            // Obtenemos el modelo de la columna
            final TableColumnModel modeloColumna = tabla.getColumnModel();
            // Obtenemos el indice de la columna seleccionada
            if (modeloColumna.getColumnIndexAtX(e.getX()) == -1) {
                // A click beyond the last column gives -1 and is ignored.
                return;
            }
            final int indiceTabla = modeloColumna.getColumn(modeloColumna.getColumnIndexAtX(e.getX())).getModelIndex();
            // Se podrá ordenar en base a la columna?
            if (indiceTabla < 0) {
                return;
            }
            // Clicking the same column again flips the direction; a new column keeps the current
            // direction rather than resetting it.
            if (indice == indiceTabla) {
                // Si se hizo click en la misma columna, invertimos el orden
                orden = !orden;
            } else {
                indice = indiceTabla;
            }
            // Ordenamos
            MiscComponent.sortTableRowsBy((AplTableModel) tabla.getModel(), indiceTabla, orden);
        }
    }
}
