/*
 * Checks two listener rules. A node removed from an AplTreeModel stops reporting its changes, and
 * one re-added reports each change only once. A click on an AplButton's description runs each
 * action listener a single time.
 */
package com.midanix.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.tree.AbstractIconTreeNode;
import com.midanix.components.tree.AplTreeModel;

import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;

class ComponentListenersTest {

	/**
	 * Minimal tree node whose id is its text, with no parent id.
	 */
	private static class Nodo extends AbstractIconTreeNode<String> {
		private static final long serialVersionUID = 1L;

		Nodo(final String texto) {
			setText(texto);
		}

		@Override
		public Object[] getNodeId() {
			return new Object[] { getText() };
		}

		@Override
		public Object[] getParentNodeId() {
			return new Object[0];
		}
	}

	@Test
	void removedNodeNoLongerReportsChanges() {
		final AtomicInteger cambios = new AtomicInteger();
		// The anonymous subclass counts every fireNodeChanges call before passing it on.
		final AplTreeModel<Nodo> modelo = new AplTreeModel<>(new Nodo("raíz")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void fireNodeChanges(final AbstractIconTreeNode<?> node) {
				cambios.incrementAndGet();
				super.fireNodeChanges(node);
			}
		};
		final Nodo nodo = new Nodo("a");
		modelo.addNode(nodo, null);
		modelo.removeNode(nodo);
		// A change made while the node is out of the tree must not be counted.
		nodo.setText("b");
		// Vuelto a añadir, cada cambio se notifica una sola vez
		modelo.addNode(nodo, null);
		nodo.setText("c");
		// Only the change to "c" is counted, so an earlier registration neither lingers nor
		// doubles it.
		assertEquals(1, cambios.get());
	}

	@Test
	void clickOnDescriptionRunsEachListenerOnce() {
		final AplButton boton = new AplButton("guardar22", "Guardar", "Guarda los datos", "G");
		final AtomicInteger pulsaciones = new AtomicInteger();
		boton.addActionListener(e -> pulsaciones.incrementAndGet());
		boton.addActionListener(e -> pulsaciones.incrementAndGet());
		// The button's third child is taken as its description pane.
		final JTextPane descripcion = (JTextPane) boton.getComponent(2);
		descripcion.dispatchEvent(new MouseEvent(descripcion, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		// Two listeners each run once, giving 2. A repeated dispatch would give 4.
		assertEquals(2, pulsaciones.get());
	}
}
