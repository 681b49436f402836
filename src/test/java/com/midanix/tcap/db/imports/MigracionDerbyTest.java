/*
 * Tests the encrypted Derby desktop database: logging in with the right and a wrong boot password,
 * the desktop migrations run through DBUpdate, and copying its data into a new MariaDB schema with
 * RunFlyway. Both tests put their databases in one JUnit temp folder. crear builds each database
 * and points TCapMisc at it, so TCapContext.login opens the last one created. iniciar switches
 * UserData to desktop mode and cerrar switches it back and clears the URL.
 */
package com.midanix.tcap.db.imports;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.midanix.base.persistence.LoginContext;
import com.midanix.base.tool.ProcessAdapter;
import com.midanix.tcap.cfg.TCapContext;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.DBUpdate;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base de datos de escritorio (Derby cifrada): inicio de sesión, actualización y migración a MariaDB (necesita MariaDB)
 */
class MigracionDerbyTest {

	private static final String ESQUEMA = "tcap_test_migracion";
	private static final String CUENTA = "profe.migracion";
	private static final String CLAVE = "clave.migracion";

	@TempDir
	static Path dir;

	@BeforeAll
	static void iniciar() {
		// Keeps Derby's log inside the temp folder.
		System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
		UserData.getInstance().setTCap(false);
	}

	@AfterAll
	static void cerrar() {
		TCapMisc.setUrlConnection(null);
		UserData.getInstance().setTCap(true);
	}

	/** Base de datos de escritorio cifrada y vacía, sin arrancar */
	private static String crear(final String nombre) throws SQLException {
		final String carpeta = dir.resolve(nombre).toString();
		final Properties p = new Properties();
		// create, dataEncryption and bootPassword together build a new encrypted database
		// protected by CLAVE.
		p.put("create", "true");
		p.put("dataEncryption", "true");
		p.put("bootPassword", CLAVE);
		DriverManager.getConnection("jdbc:derby:" + carpeta, p).close();
		// Shutting it down leaves the database unbooted, so the next connection has to boot it
		// with a password.
		try {
			DriverManager.getConnection("jdbc:derby:" + carpeta + ";shutdown=true");
		} catch (final SQLException e) {
			// 08006: base de datos detenida
		}
		TCapMisc.setUrlConnection(carpeta);
		return carpeta;
	}

	/**
	 * An empty esquema gives a connection to the server with no default schema.
	 */
	private static Connection admin(final String esquema) throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("tcap.db.host", "localhost") + ":"
				+ System.getProperty("tcap.db.port", "3306") + "/" + esquema, System.getProperty("tcap.db.user"), System.getProperty("tcap.db.password"));
	}

	/**
	 * Returns the first column of the first row as a long; the callers only run COUNT(*) or
	 * single-id queries.
	 */
	private static long uno(final Connection c, final String sql) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void claveIncorrectaConCodigo20000() throws Exception {
		crear("rechazo");
		// login returns the SQLException instead of throwing it; the code 20000 is expected on the
		// chained exception, not on the outer one.
		final SQLException error = TCapContext.login("otra.clave");
		assertNotNull(error);
		assertEquals(20000, error.getNextException().getErrorCode());
	}

	@Test
	void sesionActualizacionYMigracion() throws Exception {
		final String carpeta = crear("escritorio");
		assertNull(TCapContext.login(CLAVE));
		// Base de datos vacía: se aplican las migraciones de escritorio y se avisa de cada una
		final List<String> avisos = new ArrayList<>();
		// Starts as a non-null exception, so the null checked at 507 proves that endProcess was
		// called without an error.
		final Exception[] fin = { new Exception() };
		final ProcessAdapter<String> oyente = new ProcessAdapter<>() {
			@Override
			public void notifyChunck(final String chunk) {
				avisos.add(chunk);
			}

			@Override
			public void endProcess(final Exception e) {
				fin[0] = e;
			}
		};
		// The first call applies 1.0.0 and reports it once. The second call finds the database
		// current, returns the same version and adds no further report.
		assertEquals("1.0.0", DBUpdate.actualizarDerby(oyente, false));
		assertEquals(List.of("1.0.0"), avisos);
		assertNull(fin[0]);
		assertEquals("1.0.0", DBUpdate.actualizarDerby(oyente, false));
		assertEquals(1, avisos.size());

		// One row per table the migration must copy, including an audit row and a blob. The fixed
		// ids, such as centro 5, let the copy and the sequences be checked afterwards.
		final byte[] imagen = { 1, 2, 3 };
		try (Statement st = LoginContext.getConnection().createStatement()) {
			st.execute("INSERT INTO centro (id, codigo, nombre) VALUES (5, 'IES1', 'Instituto')");
			st.execute("INSERT INTO asignatura (id, codigo, nombre, centro_id) VALUES (1, 'MAT', 'Matemáticas', 5)");
			st.execute("INSERT INTO curso (id, codigo, nombre, asignatura_id) VALUES (1, '1A', 'Primero A', 1)");
			st.execute("INSERT INTO alumno (id, apellidos, dni, nombre) VALUES (1, 'Pérez', '1X', 'Ana'), (2, 'Gil', '2Y', 'Luis')");
			st.execute("INSERT INTO alumno_curso (alumno_id, curso_id) VALUES (1, 1), (2, 1)");
			st.execute("INSERT INTO pregunta (id, cuestion, tipo, fecha_modificacion) VALUES (7, '¿Cuánto es 2+2?', 'T', CURRENT_TIMESTAMP)");
			st.execute("INSERT INTO respuesta (id, correcta, texto, pregunta_id) VALUES (1, 'T', '4', 7)");
			st.execute("INSERT INTO examen (id, descripcion, fecha, curso_id) VALUES (3, 'Parcial', CURRENT_DATE, 1)");
			st.execute("INSERT INTO revision_info (timestamp, user_name) VALUES (1, 'profe')");
			st.execute("INSERT INTO pregunta_audit (id, revision_id, revision_type, cuestion, es_latex_mod) VALUES (7, 1, 0, 'x', true)");
		}
		try (PreparedStatement ps = LoginContext.getConnection().prepareStatement("INSERT INTO pre_imagen (id, imagen) VALUES (7, ?)")) {
			ps.setBytes(1, imagen);
			ps.execute();
		}

		// Connects without a schema so it can drop the schema and account left by an earlier run.
		try (Connection c = admin(""); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			st.execute("DROP USER IF EXISTS '" + CUENTA + "'@'%'");
		}
		// With derbyDb set, RunFlyway is expected to create the schema and copy the desktop data.
		// The finally block clears it so later RunFlyway calls don't copy again.
		MariaDbTools.setHost(System.getProperty("tcap.db.host", "localhost"));
		MariaDbTools.setPort(System.getProperty("tcap.db.port", "3306"));
		MariaDbTools.setSchema(ESQUEMA);
		MariaDbTools.username = System.getProperty("tcap.db.user");
		MariaDbTools.password = System.getProperty("tcap.db.password");
		DerbyToMariaExporter.derbyDb = carpeta;
		DerbyToMariaExporter.derbyPassword = CLAVE;
		DerbyToMariaExporter.derbyUsername = CUENTA + "@tcap.test";
		try {
			new RunFlyway();
		} finally {
			DerbyToMariaExporter.derbyDb = null;
		}

		try (Connection c = admin(ESQUEMA)) {
			assertEquals(1, uno(c, "SELECT COUNT(*) FROM centro WHERE codigo = 'IES1'"));
			assertEquals(2, uno(c, "SELECT COUNT(*) FROM alumno_curso"));
			assertEquals(1, uno(c, "SELECT COUNT(*) FROM examen WHERE curso_id = 1"));
			assertEquals(1, uno(c, "SELECT COUNT(*) FROM pregunta WHERE cuestion = '¿Cuánto es 2+2?' AND fecha_modificacion IS NOT NULL"));
			assertEquals(1, uno(c, "SELECT COUNT(*) FROM pregunta_audit WHERE es_latex_mod = 1"));
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT imagen FROM pre_imagen WHERE id = 7")) {
				rs.next();
				assertArrayEquals(imagen, rs.getBytes(1));
			}
			// Las secuencias siguen tras los id copiados; la versión es la del esquema de MariaDB
			try (Statement st = c.createStatement()) {
				st.execute("INSERT INTO centro (codigo) VALUES ('IES2')");
			}
			// Centro 5 was copied, so the next generated id is expected to be 6.
			assertEquals(6, uno(c, "SELECT id FROM centro WHERE codigo = 'IES2'"));
			// The migrating account is expected to exist as an administrator with a group.
			assertEquals(1, uno(c, "SELECT COUNT(*) FROM usuario u JOIN usuario_grupo g ON g.usuario_id = u.id WHERE u.codigo = '" + CUENTA + "' AND u.admin = 'T'"));
		}
		// La cuenta entra con la clave de escritorio
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + MariaDbTools.getHost() + ":" + MariaDbTools.getPort() + "/" + ESQUEMA, CUENTA, CLAVE)) {
			assertEquals(1, uno(c, "SELECT COUNT(*) FROM alumno WHERE nombre = 'Luis'"));
		}
	}
}
