/*
 * Drives a record form through its CLAVE, CONSULTA and EDICION states and two permissions. It
 * checks which buttons ajustarControles enables and which keyboard shortcuts reach their actions.
 * Ficha records the name of each action it runs in hecho, so the final list shows which of the key
 * presses took effect and in what order.
 */
package com.midanix.components.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.base.type.Permiso;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.Misc;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Los botones de una ficha según el estado y el permiso, y sus atajos (necesita DISPLAY). */
class AbstractAplFormTest {

	static class Ficha extends AbstractAplForm<Object> {
		private static final long serialVersionUID = 1L;
		final List<String> hecho = new ArrayList<>();

		Ficha() {
			super(null, "jfd/PruebaFicha.jfd", "PruebaFicha");
		}

		// @formatter:off
		@Override protected Object actualizar() { return null; }
		@Override protected void borrar() { hecho.add("borrar"); }
		@Override protected void buscar() { hecho.add("buscar"); }
		@Override protected void buscarAnterior() { hecho.add("anterior"); }
		@Override protected void buscarCodigo(final Object entidad) { }
		@Override protected void buscarCodigo() { }
		@Override protected void buscarPrimero() { hecho.add("primero"); }
		@Override protected void buscarSiguiente() { hecho.add("siguiente"); }
		@Override protected void buscarUltimo() { hecho.add("ultimo"); }
		@Override protected boolean comprobar() { return true; }
		@Override protected void crear() { }
		@Override protected void editar() { hecho.add("editar"); }
		@Override protected void guardar() { hecho.add("guardar"); }
		@Override protected void listado() { }
		@Override protected void mostrarDatos() { }
		@Override protected void refrescar() { }
		@Override public void setFoco() { }
		// @formatter:on

		void pulsar(final int modificadores, final int tecla) {
			getKeyHandler().keyPressed(new KeyEvent(pnlGeneral, KeyEvent.KEY_PRESSED, 0, modificadores, tecla, KeyEvent.CHAR_UNDEFINED));
		}
	}

	@BeforeAll
	static void bundle() {
		Misc.setProjectBundlePath("bundle/Prueba");
		Misc.setLocale(Locale.getDefault());
	}

	@Test
	void buttonsAndShortcutsFollowStateAndPermission() {
		Ficha f = new Ficha();
		AplTextField codigo = (AplTextField) f.getFormCreator().getComponent("texCodigo");
		codigo.setText("17");
		// In CLAVE, ajustarControles empties the code field and leaves only new, search, help and
		// exit enabled.
		f.ajustarControles();
		assertNull(codigo.getText(), "CLAVE vacía la ficha");
		assertTrue(f.btnNuevo.isEnabled() && f.btnBuscar.isEnabled() && f.btnAyuda.isEnabled() && f.btnSalir.isEnabled());
		assertFalse(f.btnEditar.isEnabled() || f.btnSiguiente.isEnabled() || f.btnGuardar.isEnabled() || codigo.isEnabled());
		// Of these two presses the expected list keeps only buscar, so Ctrl+PageDown has no effect
		// while Siguiente is disabled.
		f.pulsar(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_PAGE_DOWN);
		f.pulsar(0, KeyEvent.VK_F4);

		f.setEstado(AbstractAplDialog.CONSULTA);
		f.ajustarControles();
		assertTrue(f.btnEditar.isEnabled() && f.btnSiguiente.isEnabled() && f.btnBorrar.isEnabled());
		// In CONSULTA the same Ctrl+PageDown now adds siguiente, and F3 adds editar.
		f.pulsar(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_PAGE_DOWN);
		f.pulsar(0, KeyEvent.VK_F3);
		// A read-only permission disables edit, new and delete even in CONSULTA.
		f.setPermiso(Permiso.CONSULTA);
		f.ajustarControles();
		assertFalse(f.btnEditar.isEnabled() || f.btnNuevo.isEnabled() || f.btnBorrar.isEnabled());

		f.setEstado(AbstractAplDialog.EDICION);
		f.setPermiso(Permiso.CONTROL_TOTAL);
		f.ajustarControles();
		// In EDICION with full permission save and refresh are enabled and search is not; F9 then
		// adds guardar.
		assertTrue(f.btnGuardar.isEnabled() && f.btnRefrescar.isEnabled());
		assertFalse(f.btnBuscar.isEnabled());
		f.pulsar(0, KeyEvent.VK_F9);
		assertEquals(List.of("buscar", "siguiente", "editar", "guardar"), f.hecho);
		f.dispose();
	}
}
