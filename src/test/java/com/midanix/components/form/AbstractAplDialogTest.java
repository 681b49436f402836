package com.midanix.components.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.ComponentException;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Una pantalla mínima cargada de src/test/resources/jfd/Prueba.jfd (necesita DISPLAY). */
class AbstractAplDialogTest {

	static class Prueba extends AbstractAplDialog {
		private static final long serialVersionUID = 1L;
		int salidas;
		int ayudas;

		Prueba() {
			super(null, "jfd/Prueba.jfd", "Prueba");
		}

		@Override
		public void setFoco() {
		}

		@Override
		public void salir() {
			salidas++;
		}

		@Override
		protected void ayuda() {
			ayudas++;
		}
	}

	@BeforeAll
	static void bundle() {
		Misc.setProjectBundlePath("bundle/Prueba");
		Misc.setLocale(Locale.getDefault());
	}

	private static void pulsar(final JComponent c, final int modificadores, final int tecla) {
		KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, modificadores, tecla, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : c.getKeyListeners()) {
			l.keyPressed(e);
		}
	}

	@Test
	void cargaElFormularioYAplicaLosTextosDelBundle() {
		Prueba p = new Prueba();
		assertEquals("Pantalla de prueba", p.getTitulo());
		assertSame(p.pnlGeneral, ((JPanel) p.getContentPane()).getComponent(0), "sin pnlGeneral, el panel raíz");
		assertEquals(AbstractAplDialog.Estado.CLAVE, p.getEstado());

		assertEquals("Nombre", p.getLabel("lblNombre").getText(), "la etiqueta conserva el texto del formulario");
		assertEquals("Nombre del alumno", p.getLabel("lblNombre", "lblNombre.text").getText());
		assertEquals("", p.getLabel("lblEstado", "").getText());
		JButton aceptar = p.getButton("btnAceptar", "btnAceptar.toolTipText", "ver22", AbstractKeyHandler.getText(42));
		assertEquals("Aceptar (" + AbstractKeyHandler.getText(42) + ")", aceptar.getToolTipText());
		assertEquals("Ayuda de Pantalla de prueba (" + AbstractKeyHandler.getText(4) + ")", p.btnAyuda.getToolTipText());
		assertNull(p.getButton("btnSalir", "", null).getToolTipText());
		assertEquals("Datos personales", ((TitledBorder) p.getPanel("pnlDatos", "pnlDatos.title").getBorder()).getTitle());
		JRadioButton uno = p.getRadioButton("radUno", null, "radUno.text");
		assertEquals("Copiar", uno.getText());
		uno.setSelected(true);
		p.getRadioButton("radDos", null, null).setSelected(true);
		assertFalse(uno.isSelected(), "los botones del mismo grupo se excluyen");

		JTabbedPane tabs = p.getTabbedPane("tabbedPane");
		p.iniciarTab(tabs, 1, "pnlNotas");
		p.iniciarTab(tabs, 0, "pnlDatos");
		assertEquals("Calificaciones", tabs.getTitleAt(1));
		assertEquals("Datos", tabs.getTitleAt(0), "sin clave se queda el título del formulario");
		assertSame(p.getTable("tblNotas"), p.getScrollPane("scpNotas").getViewport().getView());

		assertThrows(ComponentException.class, () -> p.getTextField("noExiste"));
		assertThrows(ClassCastException.class, () -> p.getTable("texNombre"));
		p.dispose();
	}

	@Test
	void teclasCargaYLimpiezaDelFormulario() {
		Prueba p = new Prueba();
		AplTextField nombre = p.getTextField("texNombre", "texNombre.toolTipText");
		AplComboBox<String> tipo = p.getComboBox("cmbTipo", new String[] { "A", "B" }, null);
		AplDateField fecha = (AplDateField) p.getFormCreator().getComponent("datFecha");
		AplTable tabla = p.getTable("tblNotas");
		assertEquals("Nombre", nombre.getToolTipText());

		// Escape sale y F1 muestra la ayuda desde cualquier componente del formulario
		pulsar(nombre, 0, KeyEvent.VK_ESCAPE);
		pulsar(p.pnlGeneral, 0, KeyEvent.VK_F1);
		pulsar(nombre, 0, KeyEvent.VK_F2);
		assertEquals(1, p.salidas);
		assertEquals(1, p.ayudas);

		// cargandoDatos resuelve las claves del bundle de componentes y desactiva los controles, también los de
		// dentro de pestañas y paneles de desplazamiento
		p.cargandoDatos("cargar");
		assertEquals(Misc.getComponentBundle("cargar"), p.lblEstado.getText());
		assertFalse(nombre.isEnabled());
		assertFalse(tabla.isEnabled());
		p.ajustarControles();
		assertNull(p.lblEstado.getText());
		assertTrue(nombre.isEnabled() && tabla.isEnabled() && p.btnSalir.isEnabled());
		p.cargandoDatos("Leyendo alumnos");
		p.lblEstado.setText("Total: 3");
		p.ajustarCarga();
		assertEquals("Total: 3", p.lblEstado.getText(), "sólo se quita el mensaje de la carga");

		nombre.setText("Ana");
		tipo.setSelectedIndex(1);
		fecha.setValue(new Date());
		p.limpiarForm();
		assertNull(nombre.getText());
		assertEquals(-1, tipo.getSelectedIndex());
		assertNull(fecha.getValue());
		p.dispose();
	}
}
