/*
 * End-to-end GUI tests that drive the main window and administration dialogs against a real
 * MariaDB server and a local license server. The per-class lifecycle and the @Order annotations
 * turn the three tests into one scenario. iniciar drops leftovers, redirects user.home, registers,
 * creates the schema and logs in with the code read from codigo.txt. Later tests reuse the same
 * TCap window, schema, accounts and config file, so they cannot run alone or reordered. The
 * helpers find components by name, type and click through the Swing event thread, and read and
 * dismiss the option panes the application shows; cerrar undoes the property changes and drops
 * everything again.
 */
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.PruebaGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.misc.Misc;
import com.midanix.licencias.ServidorLicencias;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.beans.TCapBean;
import com.midanix.tcap.gui.inicio.Autenticacion;
import com.midanix.tcap.gui.inicio.BaseDatos;
import com.midanix.tcap.gui.inicio.CambiarClave;
import com.midanix.tcap.gui.inicio.ConectarBD;
import com.midanix.tcap.gui.inicio.DobleAutenticacion;
import com.midanix.tcap.gui.inicio.Esquemas;
import com.midanix.tcap.gui.inicio.Registro;
import com.midanix.tcap.gui.inicio.SeleccionarGrupo;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.SeleccionarInicio;
import com.midanix.tcap.gui.tools.SocketValidator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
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
 * Diálogos de la ventana principal y pantallas de administración como los usa el usuario (necesita DISPLAY y
 * MariaDB): el administrador crea un grupo y un usuario coordinador, borra otro y guarda las propiedades; en el
 * siguiente arranque las propiedades se leen, Esquemas crea un esquema, BaseDatos lo bloquea, CopiaSeguridad hace
 * las copias y el usuario nuevo cambia su clave y entra con ella.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdministracionTest {

	/**
	 * These names are concatenated into DROP statements and queries, so they must stay plain
	 * identifiers without quotes.
	 */
	private static final String ESQUEMA = "tcap_test_administracion";
	private static final String ESQUEMA_NUEVO = "tcap_test_esquema_nuevo";
	private static final String ADMIN = "profe.administracion";
	private static final String CUENTA = "alumno.administracion";
	private static final String BORRAR = "borrar.administracion";
	/**
	 * Every account the scenario creates; limpiar drops all three so a failed earlier run leaves
	 * nothing behind.
	 */
	private static final String[] CUENTAS = { ADMIN, CUENTA, BORRAR };

	@TempDir
	static Path home;

	private ServidorLicencias licencias;
	private TCap tcap;
	private String userHome;

	/**
	 * Builds the JDBC URL from the tcap.db.host and tcap.db.port properties, defaulting to
	 * localhost:3306; an empty schema connects with no default database.
	 */
	private static Connection conexion(final String esquema, final String usuario, final String clave) throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("tcap.db.host", "localhost") + ":"
				+ System.getProperty("tcap.db.port", "3306") + "/" + esquema, usuario, clave);
	}

	/**
	 * Server-level connection with the tcap.db.user and tcap.db.password credentials, used for
	 * cleanup.
	 */
	private static Connection admin() throws SQLException {
		return conexion("", System.getProperty("tcap.db.user"), System.getProperty("tcap.db.password"));
	}

	/**
	 * Runs both before and after the class; IF EXISTS lets it succeed whether or not the objects
	 * are present.
	 */
	private static void limpiar() throws SQLException {
		try (Connection c = admin(); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA_NUEVO);
			for (String cuenta : CUENTAS) {
				st.execute("DROP USER IF EXISTS '" + cuenta + "'@'%'");
			}
		}
	}

	@BeforeAll
	void iniciar() throws Exception {
		limpiar();
		// ConectarBD fija su carpeta de copias con el user.home de su primer uso: si otra prueba la dejó en una
		// carpeta temporal ya borrada, sin ella no crearía el esquema
		if (MariaDbTools.backupTargetDir != null) {
			Files.createDirectories(Path.of(MariaDbTools.backupTargetDir));
		}
		// setProperty returns the previous value, which is kept so cerrar can restore it.
		userHome = System.setProperty("user.home", home.toString());
		// Built with 0 and then asked for its port through getPuerto, so the address set below
		// uses whatever port it reports.
		licencias = new ServidorLicencias(0);
		// Runs on its own thread until cerrar calls licencias.cerrar().
		new Thread(licencias).start();
		// Set before the window is built, pointing the SocketValidator property at the local
		// license server.
		System.setProperty(SocketValidator.SERVIDOR, "localhost:" + licencias.getPuerto());
		// invokeAndWait returns only after the constructor has finished on the event thread, so
		// the searches that follow see its components.
		SwingUtilities.invokeAndWait(() -> tcap = new TCap());
		// Primer arranque: registro, esquema creado como administrador y entrada con el código
		pulsar(escribir((Registro) buscar(tcap, Registro.class::isInstance), "texCorreo", ADMIN + "@tcap.test"), "btnAceptar");
		pulsar(ventana(SeleccionarInicio.class), "btnAceptar");
		// The lambda returns null until the connection screen is present, which lets esperar
		// bridge the queued clicks.
		ConectarBD conectar = (ConectarBD) esperar(() -> buscar(tcap, ConectarBD.class::isInstance));
		escribir(conectar, "texEsquema", ESQUEMA);
		pulsar(escribir(conectar, "texClave", System.getProperty("tcap.db.password")), "btnAceptar");
		// limpiar dropped the schema, so the create offer must appear; mensaje answers it with the
		// first button.
		assertEquals(Misc.getBundle("ConectarBD.msg.crear"), mensaje());
		// Logs in as the administrator and finishes the code step, leaving the menu enabled for
		// the tests.
		entrar(ADMIN, "1234");
		codigo();
	}

	@AfterAll
	void cerrar() throws Exception {
		// The license server is stopped first, then the window is disposed on the event thread.
		licencias.cerrar();
		SwingUtilities.invokeAndWait(() -> tcap.dispose());
		System.setProperty("user.home", userHome);
		System.clearProperty(SocketValidator.SERVIDOR);
		// Drops the schemas and accounts again so the server keeps nothing from the tests.
		limpiar();
	}

	@Test
	@Order(1)
	void grupoConCoordinadorYUsuarios() throws Exception {
		pulsar(tcap, "btnGrupos");
		Window grupos = ventana(Grupos.class);
		pulsar(grupos, "btnNuevo");
		pulsar(grupos, "btnGuardar");
		// Saving a new group with an empty code must be refused with the required-field message
		// that names the code label.
		assertEquals(Misc.getBundle("msg.requerido", Misc.getBundle("Grupos.lblCodigo.text")), mensaje());
		escribir(grupos, "texCodigo", "TEST_ADMIN");
		pulsar(escribir(grupos, "texNombre", "Grupo administración"), "btnGuardar");
		// Two entries are expected: the new group and the GENERAL group seen later in
		// siguienteArranque.
		esperar(() -> ((JList<?>) componente(grupos, "lstGrupos")).getModel().getSize() == 2 ? grupos : null);
		pulsar(grupos, "btnSalir");

		pulsar(tcap, "btnUsuarios");
		Window usuarios = ventana(Usuarios.class);
		pulsar(usuarios, "btnNuevo");
		escribir(usuarios, "texClave", "clave7");
		pulsar(escribir(usuarios, "texCodigo", "Mal Nombre"), "btnGuardar");
		// The expected message carries the rejected name in lower case.
		assertEquals(Misc.getBundle("Usuarios.msg.cuenta", "mal nombre"), mensaje());
		// Miembro de GENERAL y coordinador del grupo TEST_ADMIN (segunda fila, por código)
		JTable tabla = (JTable) componente(usuarios, "tblGrupos");
		// TEST_ADMIN is checked first so both setValueAt calls hit the intended rows; all three
		// run in one event-thread task.
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("TEST_ADMIN", tabla.getValueAt(1, 0));
			tabla.setValueAt(true, 0, 1);
			tabla.setValueAt(true, 1, 2);
		});
		// The form stays filled after the error, so only the code is corrected and the password
		// clave7 is kept.
		pulsar(escribir(usuarios, "texCodigo", CUENTA), "btnGuardar");
		// Two users: the logged-in administrator and the new account.
		esperar(() -> ((JList<?>) componente(usuarios, "lstUsuarios")).getModel().getSize() == 2 ? usuarios : null);
		// Un administrador que luego se borra
		pulsar(usuarios, "btnNuevo");
		pulsar(usuarios, "chkAdmin");
		escribir(usuarios, "texClave", "b");
		pulsar(escribir(usuarios, "texCodigo", BORRAR), "btnGuardar");
		JList<?> lista = (JList<?>) esperar(() -> {
			JList<?> l = (JList<?>) componente(usuarios, "lstUsuarios");
			return l.getModel().getSize() == 3 ? l : null;
		});
		// Proves the account exists on the server with access to the schema before it is deleted;
		// the connection is closed at once.
		conexion(ESQUEMA, BORRAR, "b").close();
		// El propio usuario no se borra; el otro sí, y su cuenta pierde el acceso al esquema y el rol de crear cuentas
		SwingUtilities.invokeAndWait(() -> lista.setSelectedIndex(2));
		pulsar(usuarios, "btnBorrar");
		assertEquals(Misc.getBundle("Usuarios.msg.propio"), mensaje());
		SwingUtilities.invokeAndWait(() -> lista.setSelectedIndex(1));
		pulsar(usuarios, "btnBorrar");
		// The confirmation names the account, and mensaje accepts it with the first button.
		assertEquals(Misc.getBundle("Usuarios.msg.borrar", BORRAR), mensaje());
		esperar(() -> lista.getModel().getSize() == 2 ? lista : null);
		pulsar(usuarios, "btnSalir");
		assertThrows(SQLException.class, () -> conexion(ESQUEMA, BORRAR, "b"));
		// A server-level login still succeeds; what must fail is activating the account-creation
		// role.
		try (Connection c = conexion("", BORRAR, "b"); Statement st = c.createStatement()) {
			assertThrows(SQLException.class, () -> st.execute("SET ROLE " + MariaDbTools.ROL_CUENTAS));
		}

		// Connecting with the new account's own password also proves it can open the schema; rows
		// come sorted by group code.
		try (Connection c = conexion(ESQUEMA, CUENTA, "clave7"); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT g.codigo, ug.coordinador FROM usuario u JOIN usuario_grupo ug ON ug.usuario_id = u.id"
						+ " JOIN grupo g ON g.id = ug.grupo_id WHERE u.codigo = '" + CUENTA + "' ORDER BY g.codigo")) {
			assertTrue(rs.next());
			// The first row is the other group, stored with coordinator flag F, the second is
			// TEST_ADMIN with T, and no third row may follow.
			assertEquals("F", rs.getString(2));
			assertTrue(rs.next());
			assertEquals("TEST_ADMIN", rs.getString(1));
			assertEquals("T", rs.getString(2));
			assertFalse(rs.next());
		}
	}

	@Test
	@Order(2)
	void propiedadesYAcercaDe() throws Exception {
		pulsar(tcap, "btnPropiedades");
		Window propiedades = ventana(Propiedades.class);
		pulsar(escribir(propiedades, "decimalesNotas", "dos"), "btnAceptar");
		// A non-numeric entry must produce the numeric-field message that names the decimals
		// label.
		assertEquals(Misc.getBundle("Propiedades.msg.numero", Misc.getBundle("Propiedades.decimalesNotas")), mensaje());
		escribir(propiedades, "decimalesNotas", "3");
		escribir(propiedades, "servidor", "smtp.administracion.test");
		pulsar(propiedades, "gestionarUsuarios");
		pulsar(escribir(propiedades, "clave", "secreta"), "btnAceptar");
		// The dialog has to close, which only happens once Aceptar went through.
		esperar(() -> propiedades.isShowing() ? null : propiedades);
		assertEquals(3, UserData.getInstance().getDecimalesNotas());
		// Turning on gestionarUsuarios must make the users button visible in the menu.
		assertTrue(componente(tcap, "btnUsuarios").isVisible());
		// The text typed as clave must not appear as plain text in the config file.
		assertFalse(Files.readString(Path.of(Misc.getConfigFilename())).contains("secreta"));

		pulsar(tcap, "btnAcercaDe");
		Window acercaDe = ventana(AcercaDe.class);
		// Expects the evaluation-license text in lblLicencia.
		assertEquals(Misc.getBundle("AcercaDe.lblLicencia.evaluacion"), ((javax.swing.JLabel) componente(acercaDe, "lblLicencia")).getText());
		pulsar(acercaDe, "btnSalir");
	}

	@Test
	@Order(3)
	void siguienteArranque() throws Exception {
		// Lo que hay en memoria no cuenta: el nuevo arranque lee el fichero
		UserData.getInstance().setDecimalesNotas(0);
		UserData.getInstance().setClave(null);
		UserData.getInstance().setGrupo(null);
		SwingUtilities.invokeAndWait(() -> {
			tcap.dispose();
			tcap = new TCap();
		});
		// The decimals value comes back as 3 after being set to 0 in memory, so it was read from
		// the file.
		assertEquals(3, UserData.getInstance().getDecimalesNotas());
		assertEquals("smtp.administracion.test", UserData.getInstance().getServidor());
		// The clave value is restored even though propiedadesYAcercaDe found no plain secreta in
		// the file.
		assertEquals("secreta", UserData.getInstance().getClave());

		// Esquemas, con la cuenta de administración: rechaza un nombre sin el prefijo y crea uno
		MariaDbTools.username = System.getProperty("tcap.db.user");
		MariaDbTools.password = System.getProperty("tcap.db.password");
		// inicio replaces the start screen inside the main window, so its components are looked up
		// on tcap.
		inicio(() -> new Esquemas(tcap, ADMIN + "@tcap.test"));
		pulsar(escribir(tcap, "texEsquema", "otro"), "btnCrear");
		// The rejected name gets a message naming the required prefix ConectarBD.ESQUEMA;
		// ESQUEMA_NUEVO is accepted next, so it must start with that prefix.
		assertEquals(Misc.getBundle("Esquemas.msg.esquema", ConectarBD.ESQUEMA), mensaje());
		pulsar(escribir(tcap, "texEsquema", ESQUEMA_NUEVO), "btnCrear");
		assertEquals(Misc.getBundle("Esquemas.msg.creado", ESQUEMA_NUEVO), mensaje());
		JList<?> lista = (JList<?>) componente(tcap, "lstEsquemas");
		// Waits until the new name appears anywhere in the schema list.
		esperar(() -> {
			for (int i = 0; i < lista.getModel().getSize(); i++) {
				if (ESQUEMA_NUEVO.equals(lista.getModel().getElementAt(i))) {
					return lista;
				}
			}
			return null;
		});
		// The administrator account, with password 1234, can open the new schema.
		conexion(ESQUEMA_NUEVO, ADMIN, "1234").close();

		// BaseDatos bloquea y desbloquea el esquema nuevo
		inicio(() -> new BaseDatos(tcap));
		JList<?> esquemasBD = (JList<?>) componente(tcap, "lstEsquemas");
		pulsar(tcap, "btnBloquear");
		// Locking with nothing selected must give the required-field message for the schema label.
		assertEquals(Misc.getBundle("msg.requerido", Misc.getBundle("lblEsquema.text")), mensaje());
		SwingUtilities.invokeAndWait(() -> esquemasBD.setSelectedValue(ESQUEMA_NUEVO, true));
		pulsar(tcap, "btnBloquear");
		// Boolean.TRUE.equals is false for null, so a null state keeps esperar waiting instead of
		// failing on unboxing.
		esperar(() -> Boolean.TRUE.equals(new MariaDbTools().isSchemaLocked(ESQUEMA_NUEVO)) ? tcap : null);
		pulsar(tcap, "btnDesbloquear");
		esperar(() -> Boolean.FALSE.equals(new MariaDbTools().isSchemaLocked(ESQUEMA_NUEVO)) ? tcap : null);

		// Copias de seguridad completa e incremental con la cuenta de copias (la crea .ci/run; su clave es el
		// ajuste tcap.backup.password), elegida en ConectarBD desde el inicio de sesión; la fecha queda guardada
		pulsar(tcap, "btnSalir");
		copiaSeguridad();
		pulsar(tcap, "btnAceptar");
		// The message names backupTargetDir, and the dump is then looked for under home/backup.
		assertEquals(Misc.getBundle("CopiaSeguridad.msg.hecha", MariaDbTools.backupTargetDir), mensaje());
		try (var ficheros = Files.list(home.resolve("backup"))) {
			// The full dump's name starts with the schema name and an underscore, and its contents
			// must include the DDL of the usuario table.
			Path sql = ficheros.filter(f -> f.getFileName().toString().startsWith(ESQUEMA + "_")).findFirst().orElseThrow();
			assertTrue(Files.readString(sql).contains("CREATE TABLE `usuario`"));
		}
		// Two incremental runs, each through a fresh login; the count below expects one inc_ entry
		// per run.
		for (int i = 0; i < 2; i++) {
			copiaSeguridad();
			pulsar(tcap, "radIncremental");
			pulsar(tcap, "btnAceptar");
			assertEquals(Misc.getBundle("CopiaSeguridad.msg.hecha", MariaDbTools.backupTargetDir), mensaje());
		}
		try (var carpetas = Files.list(home.resolve("backup"))) {
			assertEquals(2, carpetas.filter(f -> f.getFileName().toString().startsWith("inc_" + ESQUEMA)).count());
		}
		// Reloaded from disk; the date is stored under the schema name and compared only by day
		// through formatDate.
		Date fecha = Misc.loadBean(TCapBean.class, Misc.getConfigFilename()).getFechaCopia().get(ESQUEMA);
		assertEquals(Misc.formatDate(new Date()), Misc.formatDate(fecha));

		// El usuario nuevo cambia su clave desde el inicio de sesión y entra con la nueva
		Autenticacion autenticacion = (Autenticacion) esperar(() -> buscar(tcap, Autenticacion.class::isInstance));
		escribir(autenticacion, "texCorreo", CUENTA + "@tcap.test");
		pulsar(autenticacion, "btnAjustes");
		// btnAjustes leads to the password change screen; its texNueva field shows it is up.
		esperar(() -> componente(tcap, "texNueva"));
		escribir(tcap, "texClave", "clave7");
		escribir(tcap, "texNueva", "nueva7");
		pulsar(escribir(tcap, "texRepetir", "otra"), "btnAceptar");
		// A repeat that differs from the new password must be refused before anything changes.
		assertEquals(Misc.getBundle("CambiarClave.msg.distintas"), mensaje());
		pulsar(escribir(tcap, "texRepetir", "nueva7"), "btnAceptar");
		assertEquals(Misc.getBundle("CambiarClave.msg.cambiada"), mensaje());
		esperar(() -> buscar(tcap, Autenticacion.class::isInstance));
		entrar(CUENTA, "clave7");
		// The old password must now fail, with a message quoting the account followed by @.
		assertTrue(mensaje().contains("'" + CUENTA + "'@"));
		// Waits until login is enabled again before retrying with the new password.
		esperar(() -> componente(autenticacion, "btnAceptar").isEnabled() ? autenticacion : null);
		entrar(CUENTA, "nueva7");
		// Con dos grupos se elige antes del menú: el primero ya está elegido, y el menú sigue al grupo
		Window doble = ventana(DobleAutenticacion.class);
		// The code file is trimmed so a trailing line end is not typed into the field.
		pulsar(escribir(doble, "texCodigo", Files.readString(Path.of(Misc.getHomeDir(), "codigo.txt")).trim()), "btnAceptar");
		pulsar((Container) esperar(() -> buscar(tcap, SeleccionarGrupo.class::isInstance)), "btnAceptar");
		esperar(() -> componente(tcap, "btnCentros").isEnabled() ? tcap : null);
		// An empty invokeAndWait returns only after every event queued before it has run, so the
		// menu state below is settled.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(CUENTA, UserData.getInstance().getUsuario().getCodigo());
		// GENERAL is selected as the first group.
		assertEquals("GENERAL", UserData.getInstance().getGrupo().getCodigo());
		// The account is not coordinator in GENERAL, so the users button stays hidden.
		assertFalse(componente(tcap, "btnUsuarios").isVisible());
		// Cambiar grupo empieza en el actual
		pulsar(tcap, "btnCambiarGrupo");
		Container seleccionar = (Container) esperar(() -> buscar(tcap, SeleccionarGrupo.class::isInstance));
		JComboBox<?> grupo = (JComboBox<?>) componente(seleccionar, "cmbGrupo");
		assertEquals(UserData.getInstance().getGrupo(), grupo.getSelectedItem());
		// Index 1 is TEST_ADMIN, where this account is coordinator; the users button must appear
		// and isCoordinador must turn true.
		SwingUtilities.invokeAndWait(() -> grupo.setSelectedIndex(1));
		pulsar(seleccionar, "btnAceptar");
		esperar(() -> componente(tcap, "btnUsuarios").isVisible() ? tcap : null);
		assertEquals("TEST_ADMIN", UserData.getInstance().getGrupo().getCodigo());
		assertTrue(UserData.getInstance().getUsuario().isCoordinador());
	}

	// ---------------------------------------------------------------- ayudas

	private interface Pantalla<T> {
		/**
		 * Called inside the event-thread task of inicio, so the screen's constructor runs on the
		 * Swing thread.
		 */
		T crear();
	}

	/** Muestra la pantalla de inicio en la ventana principal, como ConectarBD y Autenticacion */
	private void inicio(final Pantalla<?> pantalla) throws Exception {
		// The screen is created and shown in one event-thread task, with an empty string as the
		// second argument.
		SwingUtilities.invokeAndWait(() -> tcap.mostrarInicio(pantalla.crear(), ""));
	}

	/** CopiaSeguridad como la abre el usuario: ConectarBD desde el inicio de sesión, con la cuenta de copias */
	private void copiaSeguridad() throws Exception {
		Autenticacion autenticacion = (Autenticacion) esperar(() -> buscar(tcap, Autenticacion.class::isInstance));
		// Waits until btnConectarBD is enabled before typing, since login is enabled again only
		// after the previous step ends.
		esperar(() -> componente(autenticacion, "btnConectarBD").isEnabled() ? autenticacion : null);
		escribir(autenticacion, "texCorreo", ADMIN + "@tcap.test");
		pulsar(escribir(autenticacion, "texClave", "1234"), "btnConectarBD");
		ConectarBD conectar = (ConectarBD) esperar(() -> buscar(tcap, ConectarBD.class::isInstance));
		// Selects the backupuser account on the event thread before connecting.
		SwingUtilities.invokeAndWait(() -> ((JComboBox<?>) componente(conectar, "cmbUsuario")).setSelectedItem("backupuser"));
		pulsar(conectar, "btnAceptar");
		// radIncremental exists only once the backup screen is showing.
		esperar(() -> componente(tcap, "radIncremental"));
	}

	private void entrar(final String cuenta, final String clave) throws Exception {
		Autenticacion autenticacion = (Autenticacion) esperar(() -> buscar(tcap, Autenticacion.class::isInstance));
		// Waits until the login form accepts input before typing.
		esperar(() -> componente(autenticacion, "texCorreo").isEnabled() ? autenticacion : null);
		escribir(autenticacion, "texCorreo", cuenta + "@tcap.test");
		// The click is only queued; callers follow with mensaje, ventana or esperar.
		pulsar(escribir(autenticacion, "texClave", clave), "btnAceptar");
	}

	/** El código de acceso, hasta el menú */
	private void codigo() throws Exception {
		Window doble = ventana(DobleAutenticacion.class);
		// The code is trimmed so a trailing line end is not typed into the field.
		pulsar(escribir(doble, "texCodigo", Files.readString(Path.of(Misc.getHomeDir(), "codigo.txt")).trim()), "btnAceptar");
		// The Centros button is enabled only once the menu is usable.
		esperar(() -> componente(tcap, "btnCentros").isEnabled() ? tcap : null);
		// Drains events queued before it so the tests start from a settled menu.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Texto del mensaje que se muestra; lo cierra con su primer botón */
	private static String mensaje() throws Exception {
		// Scans every showing JDialog and returns the first option pane found; null keeps esperar
		// waiting.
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
		// Los mensajes largos se parten en líneas
		String texto = String.valueOf(pane.getMessage()).replaceAll("\\s+", " ");
		// The first button in component order is clicked on the event thread, then the test waits
		// until the pane is gone so the next call cannot find it again.
		SwingUtilities.invokeLater(() -> ((AbstractButton) buscar(pane, AbstractButton.class::isInstance)).doClick());
		esperar(() -> pane.isShowing() ? null : pane);
		return texto;
	}

	private static void pulsar(final Container c, final String nombre) {
		// Only queues the click and returns; callers wait for the result through esperar, ventana
		// or mensaje.
		SwingUtilities.invokeLater(() -> ((AbstractButton) componente(c, nombre)).doClick());
	}
}
