/*
 * Shared helpers for tests that drive the windows and use the test MariaDB. Every lookup goes
 * through esperar, which polls until it finds something. Swing work runs on the event thread:
 * escribir uses invokeAndWait, while pulsar and responder click with invokeLater and then wait.
 * cuenta points the static connection settings of MariaDbTools and TCap at one account.
 * primerInicio chains these helpers through the first-start screens.
 */
package com.midanix.tcap.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.inicio.Autenticacion;
import com.midanix.tcap.gui.inicio.ConectarBD;
import com.midanix.tcap.gui.inicio.DobleAutenticacion;
import com.midanix.tcap.gui.inicio.Registro;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.tools.SeleccionarInicio;

/** Ayudas comunes de las pruebas que manejan pantallas y la base de datos de pruebas */
public final class PruebaGui {

	/**
	 * Returns null while the thing looked for is not there yet; esperar keeps calling it.
	 */
	public interface Busqueda {
		Object buscar() throws Exception;
	}

	private PruebaGui() {
	}

	/** Conexión del administrador al servidor, sin esquema */
	public static Connection admin() throws SQLException {
		// The URL ends in "/", so no schema is selected; host and port default to localhost:3306.
		return DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("tcap.db.host", "localhost") + ":"
				+ System.getProperty("tcap.db.port", "3306") + "/", System.getProperty("tcap.db.user"), System.getProperty("tcap.db.password"));
	}

	/** El programa usa esa cuenta en ese esquema */
	public static void cuenta(final String usuario, final String clave, final String esquema) {
		MariaDbTools.setHost(System.getProperty("tcap.db.host", "localhost"));
		MariaDbTools.setPort(System.getProperty("tcap.db.port", "3306"));
		MariaDbTools.setSchema(esquema);
		MariaDbTools.username = usuario;
		MariaDbTools.password = clave;
		TCap.URL = "jdbc:mariadb://" + MariaDbTools.getHost() + ":" + MariaDbTools.getPort() + "/" + esquema;
		TCap.USER = usuario;
		TCap.PASSWORD = clave;
	}

	/** Primer inicio: registro, esquema nuevo e inicio de sesión con el código de acceso */
	public static TCap primerInicio(final String cuenta, final String esquema) throws Exception {
		// An array holder, because the lambda can only assign through an effectively final
		// variable; TCap is built on the event thread.
		final TCap[] tcap = new TCap[1];
		SwingUtilities.invokeAndWait(() -> tcap[0] = new TCap());
		// The screens must be answered in this order: Registro takes the email, SeleccionarInicio
		// is accepted, and ConectarBD takes the schema and admin password. A message is then
		// closed, Autenticacion takes 1234, and DobleAutenticacion takes the code from codigo.txt
		// in the home folder.
		pulsar(escribir((Container) esperar(() -> buscar(tcap[0], Registro.class::isInstance)), "texCorreo", cuenta + "@tcap.test"), "btnAceptar");
		pulsar(ventana(SeleccionarInicio.class), "btnAceptar");
		final Container conectar = (Container) esperar(() -> buscar(tcap[0], ConectarBD.class::isInstance));
		escribir(conectar, "texEsquema", esquema);
		pulsar(escribir(conectar, "texClave", System.getProperty("tcap.db.password")), "btnAceptar");
		mensaje();
		pulsar(escribir((Container) esperar(() -> buscar(tcap[0], Autenticacion.class::isInstance)), "texClave", "1234"), "btnAceptar");
		pulsar(escribir(ventana(DobleAutenticacion.class), "texCodigo", Files.readString(Path.of(Misc.getHomeDir(), "codigo.txt")).trim()), "btnAceptar");
		return tcap[0];
	}

	public static Object esperar(final Busqueda busqueda) throws Exception {
		// 1200 tries 100 ms apart is about two minutes before the AssertionError.
		for (int i = 0; i < 1200; i++) {
			final Object o = busqueda.buscar();
			if (o != null) {
				return o;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No aparece lo esperado");
	}

	/**
	 * Depth-first, returning the first match in pre-order; c itself is never tested.
	 */
	public static Component buscar(final Container c, final Predicate<Component> condicion) {
		for (final Component hijo : c.getComponents()) {
			if (condicion.test(hijo)) {
				return hijo;
			}
			final Component r = hijo instanceof Container ? buscar((Container) hijo, condicion) : null;
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/** El componente con ese nombre, antes en el panel de contenido de la ventana */
	public static Component componente(final Container c, final String nombre) {
		// The content pane is searched first, and the whole window only when nothing is found
		// there; a plain container is searched once.
		final Container raiz = c instanceof RootPaneContainer ? ((RootPaneContainer) c).getContentPane() : c;
		final Component r = buscar(raiz, h -> nombre.equals(h.getName()));
		return r != null || raiz == c ? r : buscar(c, h -> nombre.equals(h.getName()));
	}

	public static Window ventana(final Class<?> clase) throws Exception {
		return (Window) esperar(() -> {
			for (final Window w : Window.getWindows()) {
				// Only windows still showing count, so hidden windows of the same class are
				// skipped.
				if (clase.isInstance(w) && w.isShowing()) {
					return w;
				}
			}
			return null;
		});
	}

	public static JOptionPane dialogo() throws Exception {
		return (JOptionPane) esperar(() -> {
			for (final Window w : Window.getWindows()) {
				final Component p = w instanceof JDialog && w.isShowing() ? buscar((JDialog) w, JOptionPane.class::isInstance) : null;
				if (p != null) {
					return p;
				}
			}
			return null;
		});
	}

	/** Texto del mensaje que se muestra; lo cierra con el primer botón */
	public static String mensaje() throws Exception {
		final JOptionPane pane = dialogo();
		// El panel parte las líneas largas
		final String texto = String.valueOf(pane.getMessage()).replaceAll("\\s*\n\\s*", " ");
		responder(pane, 0);
		return texto;
	}

	public static void responder(final int boton) throws Exception {
		responder(dialogo(), boton);
	}

	public static void responder(final JOptionPane pane, final int boton) throws Exception {
		final List<AbstractButton> botones = new ArrayList<>();
		// The predicate adds every button and always returns false, so the whole tree is visited;
		// boton indexes the buttons in depth-first order.
		buscar(pane, h -> h instanceof AbstractButton && !botones.add((AbstractButton) h));
		// invokeLater, so the test thread is not held by the click's handler; it then waits until
		// the pane is hidden.
		SwingUtilities.invokeLater(() -> botones.get(boton).doClick());
		esperar(() -> pane.isShowing() ? null : pane);
	}

	public static String texto(final Container c, final String nombre) {
		return ((JTextComponent) componente(c, nombre)).getText();
	}

	/** Escribe el texto como al teclear: el campo recibe la tecla soltada */
	public static <C extends Container> C escribir(final C c, final String nombre, final String texto) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// setText fires no key events, so every KeyListener also gets a KEY_RELEASED of
			// VK_END, as after real typing.
			final JTextComponent campo = (JTextComponent) componente(c, nombre);
			campo.setText(texto);
			for (final KeyListener l : campo.getKeyListeners()) {
				l.keyReleased(new KeyEvent(campo, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
			}
		});
		return c;
	}

	/** Pulsa el botón cuando está activo y espera a que se atienda la pulsación */
	public static void pulsar(final Container c, final String nombre) throws Exception {
		// Waits until the button is enabled. The empty invokeAndWait returns once the click queued
		// before it has been dispatched.
		esperar(() -> componente(c, nombre).isEnabled() ? c : null);
		SwingUtilities.invokeLater(() -> ((AbstractButton) componente(c, nombre)).doClick());
		SwingUtilities.invokeAndWait(() -> { });
	}
}
