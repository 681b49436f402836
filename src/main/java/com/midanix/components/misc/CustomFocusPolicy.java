package com.midanix.components.misc;

import com.midanix.components.AplBankAccount;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Focus Policy personalizado
 */
public class CustomFocusPolicy extends FocusTraversalPolicy {

	/**
	 * Lista ordenada con el orden del tabulado
	 */
	private final List<Component> tabOrder = new ArrayList<>();

	/**
	 * Constructor del objeto único
	 *
	 * @param array Array con el orden de los componentes a seguir para el
	 * tabulado
	 */
	public CustomFocusPolicy(final Component[] array) {
		Collections.addAll(tabOrder, array);
	}

	/**
	 * Siguiente componente en el orden de focalización
	 *
	 * @param focusCycleRoot Componente principal
	 * @param componente Componente actual
	 * @return Siguiente componente en el orden de focalización
	 */
	@Override
	public Component getComponentAfter(final Container focusCycleRoot, final Component componente) {
		return getComponent(focusCycleRoot, componente, true);
	}

	/**
	 * Anterior componente en el orden de focalización
	 *
	 * @param focusCycleRoot Componente principal
	 * @param componente Componente actual
	 * @return Anterior componente en el orden de focalización
	 */
	@Override
	public Component getComponentBefore(final Container focusCycleRoot, final Component componente) {
		return getComponent(focusCycleRoot, componente, false);
	}

	/**
	 * Primer componente en el orden de focalización
	 *
	 * @param focusCycleRoot Componente principal
	 * @return Primer componente en el orden de focalización
	 */
	@Override
	public Component getFirstComponent(final Container focusCycleRoot) {
		for (Component auxComp : tabOrder) {
			if (auxComp != null && auxComp.isEnabled() && auxComp.isFocusable() && auxComp.isVisible()) {
				return auxComp instanceof AplBankAccount
						? ((AplBankAccount) auxComp).getNext()
						: auxComp;
			}
		}
		// Fallback when nothing is focusable; throws IndexOutOfBoundsException on an empty list.
		return tabOrder.get(0);
	}

	/**
	 * Último componente en orden de focalización
	 *
	 * @param focusCycleRoot Componente principal
	 * @return Último componente en orden de focalización
	 */
	@Override
	public Component getLastComponent(final Container focusCycleRoot) {
		Component auxComp;
		for (int i = tabOrder.size() - 1; i >= 0; i--) {
			auxComp = tabOrder.get(i);
			// Unlike getFirstComponent this does not skip null entries, so a null in the array
			// throws here.
			if (auxComp.isEnabled() && auxComp.isFocusable() && auxComp.isVisible()) {
				// For a bank account, its IBAN is kept when it already owns focus; otherwise its
				// previous part is returned.
				return auxComp instanceof AplBankAccount
						? ((AplBankAccount) auxComp).getIban().isFocusOwner()
						? ((AplBankAccount) auxComp).getIban()
						: ((AplBankAccount) auxComp).getPrevious()
						: auxComp;
			}
		}
		// Por defecto
		return tabOrder.get(tabOrder.size() - 1);
	}

	/**
	 * Componente en orden de focalización por defecto
	 *
	 * @param focusCycleRoot Componente principal
	 * @return Componente en orden de focalización por defecto
	 */
	@Override
	public Component getDefaultComponent(final Container focusCycleRoot) {
		return getFirstComponent(focusCycleRoot);
	}

	/**
	 * Componente en orden de tabulación
	 *
	 * @param focusCycleRoot Componente principal
	 * @param componente Componente actual
	 * @param avanzar Verdadero si se busca el siguiente componente en el
	 * tabulado
	 * @return Componente en orden de tabulación
	 */
	public Component getComponent(final Container focusCycleRoot, final Component componente, final boolean avanzar) {
		Component comp = componente;
		int indice = 0;
		int inc = avanzar ? 1 : -1;

		// Climbs parents until reaching a component held in tabOrder, so focus inside a child of a
		// listed component resolves to that entry; if none is found, comp ends null.
		while (comp != null && !tabOrder.contains(comp)) {
			comp = comp.getParent();
		}

		// Buscar índice en lista original
		while (indice < tabOrder.size() && tabOrder.get(indice) != comp) {
			indice++;
		}
		int j = indice + inc;

		while (j >= 0 && j < tabOrder.size()) {
			// A bank account first gives its own next or previous inner part; only when that is
			// null does the walk go on to the next tabOrder entry.
			if (comp instanceof AplBankAccount) {
				comp = avanzar ? ((AplBankAccount) comp).getNext() : ((AplBankAccount) comp).getPrevious();
				if (comp == null) {
					comp = tabOrder.get(j);
				}
			} else {
				comp = tabOrder.get(j);
			}

			if (comp instanceof AplBankAccount) {
				comp = avanzar
						? ((AplBankAccount) comp).getNext()
						: ((AplBankAccount) comp).getPrevious();
			}

			// The parent must also be visible; a null comp or a hidden parent makes the walk skip
			// to the next index.
			if (comp != null && comp.isEnabled() && comp.isFocusable() && comp.isVisible() && comp.getParent().isVisible()) {
				return comp;
			} else {
				j += inc;
			}
		}

		// Ajustar al principio o final
		return avanzar ? getFirstComponent(focusCycleRoot) : getLastComponent(focusCycleRoot);
	}
}
