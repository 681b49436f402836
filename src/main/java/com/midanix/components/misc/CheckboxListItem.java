package com.midanix.components.misc;

/**
 * Elemento de una lista de casillas: el objeto, si está marcado y si se puede marcar.
 */
public class CheckboxListItem<T> {

	private final T item;
	private boolean selected;
	/**
	 * New items start unmarked and markable.
	 */
	private boolean enabled = true;

	public CheckboxListItem(final T item) {
		this.item = item;
	}

	public T getItem() {
		return item;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		// The list shows the item's own text, and a null item shows "null".
		return String.valueOf(item);
	}
}
