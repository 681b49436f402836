package com.midanix.components.table;

import com.midanix.components.misc.Misc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.EventObject;

import javax.swing.JComponent;

/**
 * Representa el editor para el {@link AplTableCellEditor} se recomienda almacenar el {@link JComponent} del editor
 * para evitar multiples instanciaciones de los editores
 *
 * @param <T> Tipo de los datos a almacenar o leer en el editor
 * @param <C> Componente grafico a editar en el table
 */
public abstract class AbstractEditorDelegate<T, C extends JComponent> implements ActionListener, Serializable {

    private static final long serialVersionUID = 4072937858999313994L;
    /**
     * Mensenaje de desarrollo en caso que la casteabilidad automatica no provea resultados positivos
     */
    protected final ClassCastException CLASS_CAST_EXCEPTION = new ClassCastException(
            Misc.getComponentBundle("editorDelegate.classCastException"));
    /**
     * Componente grafico a editar en el table
     */
    private final C component;
    /**
     * Objeto de tipo T a almacenar el valor del componente o la celda
     */
    protected T value;
    /**
     * Celda contenedora de este delegate
     */
    private final AplTableCellEditor cellEditor;

    /**
     * The editor is the owner notified by actionPerformed and read for the click threshold in
     * isCellEditable; a null editor makes both fail with NullPointerException.
     */
    protected AbstractEditorDelegate(final AplTableCellEditor editor, final C component) {
        this.component = component;
        cellEditor = editor;
    }

    /**
     * Obtiene el valor de la edicion de celda de tipo T
     *
     * @return Valor de la celda de tipo T
     */
    public abstract T getCellEditorValue();

    /**
     * Establece el valor del objeto a leer y/o editar
     *
     * @param value Valor de la celda de tipo T
     */
    public abstract void setValue(final Object value);

    /**
     * Detiene la edicion de la celda al dispararse una accion en el editor
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // Any action fired by the component ends editing, so the typed value is committed as soon
        // as the user confirms.
        cellEditor.stopCellEditing();
    }

    /**
     * Obtiene el componente que se podra editar dentro de la celda
     *
     * @return componente del editor
     */
    public C getComponent() {
        return component;
    }

    /**
     * indica si se realizo un evento de un tipo de componente generalmente lo dispara el mouse o el teclado
     * para acceder a este evento se utiliza el {@link AplTableCellEditor#isCellEditable(EventObject)} 
     *
     * @param anEvent Evento disparado para hacer editable la celda @see {@link EventObject}
     * @return indica si el evento del componente se realizo en la celda
     */
    public boolean isCellEditable(final EventObject anEvent) {
        // A null event means editing was started programmatically (editCellAt without an event),
        // so it is always allowed.
        if (anEvent == null) {
            return true;
        }
        if (anEvent instanceof MouseEvent) {
            // With the default threshold of 1 a single click starts editing; setting it to 2
            // requires a double click.
            if (((MouseEvent) anEvent).getClickCount() >= cellEditor.getClickCountToStart()) {
                return true;
            }
            return false;
        }
        // Focus events always start editing; any other event type, including key events, returns
        // false.
        if (anEvent instanceof FocusEvent) {
            return true;
        }
        return false;
    }

    /**
     * Indica que la celda se debe seleccionar
     *
     * @param anEvent Evento disparado para hacer editable la celda @see {@link EventObject}
     * @return siempre true para forzar la seleccion del componente
     */
    public boolean shouldSelectCell(final EventObject anEvent) {
        // Always true, so the cell is selected whenever editing starts.
        return true;
    }

}
