package com.midanix.tcap.db.imports;

import com.midanix.tcap.db.MariaDbTools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.regex.Pattern;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;

/**
 * Crea o actualiza el esquema de MariaDbTools con las migraciones de Flyway (classpath:db/migration),
 * con la cuenta de administración de MariaDbTools. Al crearlo o al migrar da de alta la cuenta que se registra
 * (DerbyToMariaExporter.derbyUsername, la parte antes de la arroba): su fila de usuario, como
 * administrador y coordinador de un primer grupo, y su cuenta de MariaDB con la clave
 * DerbyToMariaExporter.derbyPassword (si ya estaba entre las filas copiadas de la base de datos de escritorio,
 * se le añade lo que falte). Un fallo de Flyway llega como causa de una SQLException.
 */
public class RunFlyway {

	// Nombres aceptados para esquemas y cuentas (se escriben dentro del DDL)
	private static final Pattern NOMBRE = Pattern.compile("[A-Za-z0-9_.-]{1,64}");
	// Código del primer grupo
	private static final String GRUPO = "GENERAL";

	public RunFlyway() throws SQLException {
		final String esquema = MariaDbTools.getSchema();
		// The schema name is written unquoted by parameters into USE and GRANT, so it is checked
		// against NOMBRE before anything runs.
		if (!NOMBRE.matcher(esquema).matches()) {
			throw new SQLException("Esquema no válido: " + esquema);
		}
		// The URL names no database, so the connection works before the schema exists.
		final String url = "jdbc:mariadb://" + MariaDbTools.getHost() + ":" + MariaDbTools.getPort() + "/";
		try (Connection connection = DriverManager.getConnection(url, MariaDbTools.username, MariaDbTools.password)) {
			// Read before migrate, because Flyway creates the schema and afterwards it would
			// always exist.
			final boolean crear = !existe(connection, esquema);
			try {
				Flyway.configure()
						.dataSource(url, MariaDbTools.username, MariaDbTools.password)
						.schemas(esquema)
						.locations("classpath:db/migration")
						.load()
						.migrate();
			} catch (final FlywayException e) {
				throw new SQLException(e.getMessage(), e);
			}
			try (Statement st = connection.createStatement()) {
				// Makes the Derby copy and the account rows go to the migrated schema.
				st.execute("USE `" + esquema + "`");
			}
			// Migración: las filas de la base de datos de escritorio
			if (null != DerbyToMariaExporter.derbyDb) {
				DerbyToMariaExporter.copiar(connection);
			}
			// The account is set up only for a new schema or after a Derby copy. The name is
			// lower-cased and cut at the first @, so "ABC@x" becomes "abc".
			if ((crear || null != DerbyToMariaExporter.derbyDb) && null != DerbyToMariaExporter.derbyUsername) {
				crearCuenta(connection, esquema, DerbyToMariaExporter.derbyUsername.toLowerCase(Locale.ENGLISH).split("@")[0],
						DerbyToMariaExporter.derbyPassword);
			}
		}
	}

	private static boolean existe(final Connection connection, final String esquema) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?")) {
			ps.setString(1, esquema);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	// Usuario administrador y coordinador del primer grupo, y su cuenta de MariaDB
	private static void crearCuenta(final Connection connection, final String esquema, final String cuenta, final String clave)
			throws SQLException {
		// Checked because the driver writes the name as a literal into CREATE USER and GRANT.
		if (!NOMBRE.matcher(cuenta).matches()) {
			throw new SQLException("Cuenta no válida: " + cuenta);
		}
		// INSERT IGNORE and IF NOT EXISTS make every step repeatable. Rows that already exist,
		// including ones copied from Derby, keep their values, so admin is only 'T' on a new user
		// row.
		ejecutar(connection, "INSERT IGNORE INTO grupo (codigo, nombre) VALUES (?, ?)", GRUPO, GRUPO);
		ejecutar(connection, "INSERT IGNORE INTO usuario (codigo, admin) VALUES (?, 'T')", cuenta);
		ejecutar(connection, "INSERT IGNORE INTO usuario_grupo (usuario_id, grupo_id, coordinador)"
				+ " SELECT u.id, g.id, 'T' FROM usuario u, grupo g WHERE u.codigo = ? AND g.codigo = ?", cuenta, GRUPO);
		// El controlador sustituye los parámetros como literales; el nombre ya está validado
		ejecutar(connection, "CREATE USER IF NOT EXISTS ?@'%' IDENTIFIED BY ?", cuenta, clave);
		// Administrador: puede crear cuentas (con el rol, que Usuarios activa) y darles acceso al esquema
		ejecutar(connection, "GRANT SELECT, INSERT, UPDATE, DELETE ON `" + esquema + "`.* TO ?@'%' WITH GRANT OPTION", cuenta);
		// The role holds CREATE USER. WITH ADMIN OPTION lets the account grant the role to the
		// accounts it creates.
		ejecutar(connection, "CREATE ROLE IF NOT EXISTS " + MariaDbTools.ROL_CUENTAS);
		ejecutar(connection, "GRANT CREATE USER ON *.* TO " + MariaDbTools.ROL_CUENTAS);
		ejecutar(connection, "GRANT " + MariaDbTools.ROL_CUENTAS + " TO ?@'%' WITH ADMIN OPTION", cuenta);
	}

	/**
	 * Binds every parameter as a string, in order from position 1.
	 */
	private static void ejecutar(final Connection connection, final String sql, final String... parametros) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < parametros.length; i++) {
				ps.setString(i + 1, parametros[i]);
			}
			ps.execute();
		}
	}

}
