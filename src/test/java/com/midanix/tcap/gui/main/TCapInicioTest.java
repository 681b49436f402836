/*
 * Walks the first start of the application as a user would, from registration through schema
 * creation and login failures to the active menu. One TCap frame is built once and the three tests
 * must run in order, each continuing from the panel the previous one left on screen. A local
 * licence server that denies the licence means the session ends in evaluation mode. Message and
 * click helpers are declared here, and they take precedence over the statically imported helpers
 * with the same names.
 */
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.PruebaGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.misc.Misc;
import com.midanix.licencias.ServidorLicencias;
import com.midanix.tcap.gui.inicio.Autenticacion;
import com.midanix.tcap.gui.inicio.ConectarBD;
import com.midanix.tcap.gui.inicio.DobleAutenticacion;
import com.midanix.tcap.gui.inicio.Registro;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.SeleccionarInicio;
import com.midanix.tcap.gui.tools.SocketValidator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Primer inicio como lo recorre el usuario (necesita DISPLAY y MariaDB): registro, creación del esquema como
 * administrador, inicio de sesión con el código de acceso y menú en modo de evaluación.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TCapInicioTest {

	/**
	 * Schema and account are dropped before the run so registration has to create them.
	 */
	private static final String ESQUEMA = "tcap_inicio_test";
	private static final String CUENTA = "profe.inicio";
	/**
	 * The account name is the part before "@", which the access-denied messages quote.
	 */
	private static final String CORREO = CUENTA + "@tcap.test";

	@TempDir
	static Path home;

	private ServidorLicencias licencias;
	private TCap tcap;
	private String userHome;

	@BeforeAll
	void iniciar() throws Exception {
		try (Connection c = admin(); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			st.execute("DROP USER IF EXISTS '" + CUENTA + "'@'%'");
		}
		// Keeps the old user.home so cerrar can restore it; the access code file and configuration
		// are written under the temporary folder.
		userHome = System.setProperty("user.home", home.toString());
		licencias = new ServidorLicencias(0);
		new Thread(licencias).start();
		System.setProperty(SocketValidator.SERVIDOR, "localhost:" + licencias.getPuerto());
		// Built on the event thread and waited for, so tcap is set before any test runs.
		SwingUtilities.invokeAndWait(() -> tcap = new TCap());
	}

	@AfterAll
	void cerrar() throws Exception {
		licencias.cerrar();
		SwingUtilities.invokeAndWait(() -> tcap.dispose());
		System.setProperty("user.home", userHome);
		System.clearProperty(SocketValidator.SERVIDOR);
	}

	@Test
	@Order(1)
	void registroYCreacionDelEsquema() throws Exception {
		assertTrue(tcap.isShowing());
		Registro registro = (Registro) buscar(tcap, Registro.class::isInstance);
		escribir(registro, "texCorreo", CORREO);
		pulsar(registro, "btnAceptar");
		// Accepts the start-choice window that follows registration.
		pulsar(ventana(SeleccionarInicio.class), "btnAceptar");

		ConectarBD conectar = (ConectarBD) esperar(() -> buscar(tcap, ConectarBD.class::isInstance));
		// The database user field comes prefilled with the tcap.db.user property.
		assertEquals(System.getProperty("tcap.db.user"), texto(conectar, "texUsuario"));
		escribir(conectar, "texEsquema", ESQUEMA);
		escribir(conectar, "texClave", System.getProperty("tcap.db.password"));
		pulsar(conectar, "btnAceptar");
		// Creating the schema shows this message, which must be closed before the login panel
		// appears.
		assertEquals(Misc.getBundle("ConectarBD.msg.crear"), mensaje());

		Autenticacion autenticacion = (Autenticacion) esperar(() -> buscar(tcap, Autenticacion.class::isInstance));
		// The login panel comes prefilled with the address used at registration.
		assertEquals(CORREO, texto(autenticacion, "texCorreo"));
		assertTrue(UserData.getInstance().isEsquema());
		assertEquals(ESQUEMA, TCapMisc.getEsquema());
	}

	@Test
	@Order(2)
	void erroresDeValidacion() throws Exception {
		Autenticacion autenticacion = (Autenticacion) buscar(tcap, Autenticacion.class::isInstance);
		// Clave incorrecta y cuenta desconocida: acceso denegado y el formulario vuelve
		entrar(autenticacion, CORREO, "4321");
		assertTrue(mensaje().contains("'" + CUENTA + "'@"));
		// The next attempt waits for Aceptar to be enabled again; clicking while it is disabled
		// would do nothing.
		esperar(() -> componente(autenticacion, "btnAceptar").isEnabled() ? autenticacion : null);
		entrar(autenticacion, "nadie@tcap.test", "1234");
		assertTrue(mensaje().contains("'nadie'@"));
		esperar(() -> componente(autenticacion, "btnAceptar").isEnabled() ? autenticacion : null);
		// Código de acceso incorrecto: aviso y el formulario vuelve
		entrar(autenticacion, CORREO, "1234");
		// The right password leads to the access-code window; the code "x" is rejected.
		pulsar(escribir(ventana(DobleAutenticacion.class), "texCodigo", "x"), "btnAceptar");
		assertEquals(Misc.getBundle("DobleAutenticacion.msg.incorrecto"), mensaje());
		esperar(() -> componente(autenticacion, "btnAceptar").isEnabled() ? autenticacion : null);
		// After the failures the menu is still locked.
		assertFalse(componente(tcap, "btnCentros").isEnabled());
	}

	@Test
	@Order(3)
	void inicioConCodigoHastaElMenuEnModoEvaluacion() throws Exception {
		Autenticacion autenticacion = (Autenticacion) buscar(tcap, Autenticacion.class::isInstance);
		entrar(autenticacion, CORREO, "1234");
		Window doble = ventana(DobleAutenticacion.class);
		// The access code is read from codigo.txt under the home folder; trim drops any trailing
		// line break.
		String codigo = Files.readString(Path.of(Misc.getHomeDir(), "codigo.txt")).trim();
		pulsar(escribir(doble, "texCodigo", codigo), "btnAceptar");

		// Un solo grupo: se elige solo y el menú queda activo
		esperar(() -> componente(tcap, "btnCentros").isEnabled() ? tcap : null);
		// An empty task queued and waited for lets pending event-thread work finish before the
		// session is checked.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(CUENTA, UserData.getInstance().getUsuario().getCodigo());
		assertNotNull(UserData.getInstance().getGrupo());
		for (String boton : new String[] { "btnCentros", "btnAsignaturas", "btnAlumnos", "btnPreguntas", "btnTest" }) {
			assertTrue(componente(tcap, boton).isEnabled(), boton);
		}
		// El servidor de licencias la deniega: modo de evaluación, sin encuestas ni formularios
		assertTrue(tcap.estadoLicencia.isEvaluacion());
		assertTrue(UserData.getInstance().isModoEvaluacion());
		assertFalse(TCapMisc.TipoLicencia.ENCUESTAS.isValido());
		assertFalse(TCapMisc.TipoLicencia.FORMULARIOS.isValido());
		assertTrue(Files.exists(Path.of(Misc.getConfigFilename())));
	}

	// ---------------------------------------------------------------- ayudas

	/** Texto del mensaje que se muestra; lo cierra */
	private static String mensaje() throws Exception {
		// Searches every showing JDialog for a JOptionPane, returning null until one appears.
		JOptionPane pane = (JOptionPane) esperar(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					Component p = buscar((JDialog) w, JOptionPane.class::isInstance);
					if (p != null) {
						return p;
					}
				}
			}
			return null;
		});
		// The text is read before the dialog is closed; String.valueOf also handles a message that
		// is not a String.
		String texto = String.valueOf(pane.getMessage());
		// Clicks the first button in the pane via invokeLater, so this returns without waiting for
		// the dialog to close.
		SwingUtilities.invokeLater(() -> ((AbstractButton) buscar(pane, AbstractButton.class::isInstance)).doClick());
		return texto;
	}

	private static void pulsar(final Container c, final String nombre) {
		// invokeLater keeps a modal dialog opened by the click from blocking the test thread;
		// callers then wait for that dialog with mensaje or ventana.
		SwingUtilities.invokeLater(() -> ((AbstractButton) componente(c, nombre)).doClick());
	}

	private static void entrar(final Autenticacion autenticacion, final String correo, final String clave) throws Exception {
		escribir(autenticacion, "texCorreo", correo);
		escribir(autenticacion, "texClave", clave);
		pulsar(autenticacion, "btnAceptar");
	}
}
