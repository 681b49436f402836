package com.midanix.tcap.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Utilidades del servidor MariaDB. Los datos de conexión son estáticos (se fijan antes de crear
 * la instancia); los errores del controlador (SQLInvalidAuthorizationSpecException,
 * SQLNonTransientConnectionException, SQLSyntaxErrorException) llegan sin envolver.
 */
public class MariaDbTools {

	// Prefijo de los esquemas del programa (tcap y tcap_ps)
	private static final String PREFIJO_ESQUEMA = "tcap";
	// Cuentas de administración
	private static final String TCAP_ADMIN = "tcapadmin";
	/** Rol con el que los administradores crean cuentas (Usuarios); no es un rol por defecto de la cuenta, que sólo ve sus esquemas */
	public static final String ROL_CUENTAS = "tcap_cuentas";
	// Comentario de un esquema bloqueado
	private static final String BLOQUEADO = "TCap: bloqueado";

	@Getter
	@Setter
	private static String host;
	@Getter
	@Setter
	private static String port;
	@Getter
	@Setter
	private static String schema;

	/**
	 * These are shared by all instances and must be set before connect or any query.
	 */
	public static String username;
	public static String password;
	// Clave de la cuenta de copias de seguridad (ajuste tcap.backup.password), recordada al entrar con ella
	public static String backupPassword = System.getProperty("tcap.backup.password");
	// Carpetas de copias completas e incrementales
	public static String backupTargetDir;
	public static String backupTargetIncDir;

	// La conexión abierta con connect()
	private static Connection connection;

	// Conexión nueva con la cuenta al equipo:puerto[/esquema]
	private static Connection open(final String esquema) throws SQLException {
		// With a null schema the connection has no default schema; the queries below name their
		// tables in full.
		return DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/" + (null == esquema ? "" : esquema), username,
				password);
	}

	/**
	 * Abre la conexión al esquema con la cuenta
	 */
	public void connect() throws SQLException {
		// If closing the old connection throws, no new connection is opened and the old reference
		// stays.
		if (null != connection) {
			connection.close();
		}
		// A null schema connects to the server without a default schema.
		connection = open(schema);
	}

	/**
	 * La conexión abierta, null si no hay
	 */
	public Connection getConnection() {
		try {
			// A closed connection reads the same as no connection, and so does an error from
			// isClosed.
			return null == connection || connection.isClosed() ? null : connection;
		} catch (final SQLException e) {
			return null;
		}
	}

	/**
	 * Si la cuenta puede entrar en el servidor (y en el esquema, si hay); una cuenta rechazada
	 * lanza la excepción del controlador
	 */
	public boolean isUserInDb() throws SQLException {
		try (Connection c = open(schema)) {
			// A timeout of 0 means no time limit is applied to the check.
			return c.isValid(0);
		}
	}

	/**
	 * Los esquemas del programa que ve la cuenta
	 */
	public List<String> getSchemas() throws SQLException {
		// information_schema lists only the schemas the account has rights on. The pattern matches
		// any name starting with tcap.
		return lista("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME LIKE ? ORDER BY SCHEMA_NAME",
				PREFIJO_ESQUEMA + "%");
	}

	/**
	 * Las cuentas de administración del servidor (requiere leer mysql.user)
	 */
	public List<String> getAdmins() throws SQLException {
		// DISTINCT is needed because one account name can appear once per host. The pattern
		// matches any name that contains tcapadmin.
		return lista("SELECT DISTINCT User FROM mysql.user WHERE User LIKE ? ORDER BY User", "%" + TCAP_ADMIN + "%");
	}

	/**
	 * Si la cuenta user tiene el rol (roles aplicables a la cuenta conectada); el tercer argumento no
	 * cambia la consulta
	 */
	public boolean isUserinRole(final String role, final String user, final boolean flag) throws SQLException {
		// The host part of GRANTEE is dropped, so the user name matches on any host.
		return !lista("SELECT ROLE_NAME FROM information_schema.APPLICABLE_ROLES WHERE ROLE_NAME = ? AND SUBSTRING_INDEX(GRANTEE, '@', 1) = ?",
				role, user).isEmpty();
	}

	/**
	 * Si el esquema está bloqueado (lo marca BaseDatos en el comentario del esquema); null si no se
	 * sabe (sin conexión o esquema que la cuenta no ve)
	 */
	public Boolean isSchemaLocked(final String esquema) {
		// Without host or account no query is attempted; null means unknown, which is not the same
		// as unlocked.
		if (null == host || null == username) {
			return null;
		}
		try {
			final List<String> comentario = lista("SELECT SCHEMA_COMMENT FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?", esquema);
			// A schema is locked only if its comment is exactly BLOQUEADO; any other comment means
			// unlocked.
			return comentario.isEmpty() ? null : BLOQUEADO.equals(comentario.get(0));
		} catch (final SQLException e) {
			return null;
		}
	}

	/**
	 * Bloquea o desbloquea un esquema del programa (requiere ALTER sobre él)
	 */
	public void setSchemaLocked(final String esquema, final boolean bloqueado) throws SQLException {
		// El nombre va dentro del DDL: sólo los esquemas del programa que existen
		if (!getSchemas().contains(esquema)) {
			throw new SQLException("Esquema no válido: " + esquema);
		}
		try (Connection c = open(null); PreparedStatement ps = c.prepareStatement("ALTER DATABASE `" + esquema + "` COMMENT ?")) {
			// Unlocking writes an empty comment.
			ps.setString(1, bloqueado ? BLOQUEADO : "");
			ps.execute();
		}
	}

	// Primera columna de la consulta, sin esquema
	private static List<String> lista(final String sql, final String... parametros) throws SQLException {
		// Each call opens and closes its own connection with the static credentials; the
		// connection from connect() is not used.
		final List<String> lista = new ArrayList<> ();
		try (Connection c = open(null); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < parametros.length; i++) {
				// JDBC parameters are numbered from 1.
				ps.setString(i + 1, parametros[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					lista.add(rs.getString(1));
				}
			}
		}
		return lista;
	}

}
