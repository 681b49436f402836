package com.midanix.components;

import com.midanix.components.misc.CheckboxListItem;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Lista de checkbox mediante JList
 *
 * @param <T> tipo de los valores de las opciones
 */
public class AplCheckboxList<T> extends JList<CheckboxListItem<T>> {

	private static final long serialVersionUID = -2804379863765350433L;
	
	DefaultListModel<CheckboxListItem<T>> model;
	int selectedIndex;

	class CheckboxListCellRenderer extends JCheckBox implements ListCellRenderer<CheckboxListItem<T>> {

		private static final long serialVersionUID = -9177748186714235771L;

		@Override
		public Component getListCellRendererComponent(JList<? extends CheckboxListItem<T>> list,
				CheckboxListItem<T> value, int index, boolean isSelected, boolean cellHasFocus) {
			setFont(list.getFont());
			setBackground(list.getBackground());
			setForeground(list.getForeground());
			setEnabled(value.isEnabled());
			setSelected(value.isSelected());
			setText(value.toString());
			return this;
		}
	}

	public AplCheckboxList() {
		setCellRenderer(new CheckboxListCellRenderer());
		addMouseListener(new MouseHandler());
	}

	/**
	 * Metodo para asignar una lista de valores para las opciones del checkbox
	 *
	 * @param list
	 */
	public void setCheckboxModel(List<T> list) {
		// toArray returns Object[], so this cast holds only while T is erased; a typed array would
		// need a typed copy.
		setCheckboxModel((T[]) list.toArray());
	}

	/**
	 * Metodo para asignar un array de valores para las opciones del checkbox
	 *
	 * @param items
	 */
	public void setCheckboxModel(T... items) {
		model = new DefaultListModel<>();
		for (T obj : items) {
			model.addElement(new CheckboxListItem<>(obj));
		}

		setModel(model);
	}

	/**
	 * Metodo para saber las opciones que fueron seleccionadas
	 */
	public List<T> getSelectedCheckboxsList() {
		List<T> list = new ArrayList<>();
		if (model == null) {
			return list;
		}
		for (int i = 0; i < model.getSize(); i++) {
			if (model.getElementAt(i).isSelected()) {
				list.add(model.getElementAt(i).getItem());
			}
		}
		return list;
	}

	/**
	 * Metodo para saber cuantas opciones fueron seleccionadas
	 */
	public int getSelectedCheckboxsCount() {
		int count = 0;
		if (model == null) {
			return count;
		}
		for (int i = 0; i < model.getSize(); i++) {
			if (model.getElementAt(i).isSelected()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Metodo para obtener un item
	 */
	public T getItem(int index) {
		// Throws if no model has been set yet, unlike the other read methods that return empty
		// results.
		return model.get(index).getItem();
	}

	/**
	 * Metodo para seleccionar una opcion
	 */
	public void setSelectedCheckboxValue(T value) {
		if (value == null) {
			// A null value clears the JList row selection and leaves every check mark as it is.
			setSelectedIndex(-1);
			return;
		}
		// getItem returns null when no item equals value, which would throw here; the same applies
		// to setEnabledCheckboxValue.
		getItem(value).setSelected(true);
	}

	/**
	 * Metodo para seleccionar todas las opciones
	 */
	public void selectAll() {
		if (model == null) {
			return;
		}
		for (int i = 0; i < model.getSize(); i++) {
			// Disabled items keep their state when all are selected or cleared.
			if (model.getElementAt(i).isEnabled()) {
				model.getElementAt(i).setSelected(true);
			}
		}
		repaint();
	}

	/**
	 * Indice del ultimo objeto seleccionado
	 */
	public int getLastSelectedIndex() {
		// El valor no se reinicia al limpiar la seleccion, conserva el ultimo indice pulsado
		return selectedIndex;
	}

	/**
	 * Eliminar todas las opciones
	 */
	@Override
	public void removeAll() {
		if (model == null) {
			return;
		}
		model.removeAllElements();
	}

	/**
	 * Limpiar opciones seleccionadas
	 */
	@Override
	public void clearSelection() {
		if (model == null) {
			return;
		}
		for (int i = 0; i < model.getSize(); i++) {
			if (model.getElementAt(i).isEnabled()) {
				model.getElementAt(i).setSelected(false);
			}
		}
		repaint();
	}

	/**
	 * Habilitar/Deshabilitar opcion
	 */
	public void setEnabledCheckboxValue(T value, boolean enabled) {
		if (value == null) {
			return;
		}
		getItem(value).setEnabled(enabled);
	}

	/**
	 * Metodo para obtener un item segun otro T
	 */
	private CheckboxListItem<T> getItem(T value) {
		for (int i = 0; i < model.getSize(); i++) {
			// Matching uses equals on the stored values, so the first equal item wins when there
			// are duplicates.
			if (model.getElementAt(i).getItem().equals(value)) {
				return model.getElementAt(i);
			}
		}
		return null;
	}

	class MouseHandler extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			@SuppressWarnings("unchecked")
			AplCheckboxList<T> list = (AplCheckboxList<T>) e.getSource();
			if (!list.isEnabled()) {
				return;
			}
			if (list.getModel().getSize() == 0) {
				return;
			}
			// The index of the last click is kept here and is never reset by clearSelection.
			selectedIndex = list.locationToIndex(e.getPoint());
			// locationToIndex returns the nearest cell, so a click below the last row toggles the
			// last item.
			CheckboxListItem<T> item = list.getModel().getElementAt(selectedIndex);
			if (item.isEnabled()) {
				item.setSelected(!item.isSelected());
				list.repaint(list.getCellBounds(selectedIndex, selectedIndex));
				// Check state lives in the items, not in the list selection model, so a selection
				// event is fired by hand to tell listeners.
				list.fireSelectionValueChanged(selectedIndex, selectedIndex, false);
			}
		}
	}

}
