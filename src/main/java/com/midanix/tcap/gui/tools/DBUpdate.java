package com.midanix.tcap.gui.tools;

import com.midanix.base.persistence.LoginContext;
import com.midanix.base.tool.ProcessAdapter;
import com.midanix.tcap.db.MariaDbTools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.flywaydb.core.Flyway;

/**
 * Actualización del esquema de la base de datos
 */
public final class DBUpdate {

	// Versiones del esquema de escritorio, en orden
	private static final String[] DERBY = { "1.0.0" };

	private DBUpdate() {
	}

	/**
	 * Si el esquema de MariaDbTools tiene migraciones pendientes (las mismas que aplica RunFlyway)
	 */
	public static boolean actualizarMaria() {
		// Only reads Flyway's migration info; nothing is applied here. The URL names no database,
		// and the schema is set separately.
		return Flyway.configure()
				.dataSource("jdbc:mariadb://" + MariaDbTools.getHost() + ":" + MariaDbTools.getPort() + "/", MariaDbTools.username, MariaDbTools.password)
				.schemas(MariaDbTools.getSchema())
				.locations("classpath:db/migration")
				.load()
				.info()
				.pending().length > 0;
	}

	/**
	 * Aplica a la base de datos de escritorio (Derby, conexión de LoginContext) sus migraciones pendientes
	 * (db/derby/&lt;versión&gt;.sql, cada una fija su versión en dbinfo), avisando de cada una al oyente.
	 *
	 * @return la versión de la base de datos
	 */
	public static String actualizarDerby(final ProcessAdapter<String> listener, final boolean proyecto) throws SQLException, IOException {
		final Connection connection = LoginContext.getConnection();
		String version = null;
		Exception error = null;
		try (Statement st = connection.createStatement()) {
			// Without a DBINFO table the version stays null. indexOf then gives -1 and every
			// script runs from the first.
			if (connection.getMetaData().getTables(null, connection.getSchema(), "DBINFO", null).next()) {
				try (ResultSet rs = st.executeQuery("SELECT db_version FROM dbinfo")) {
					version = rs.next() ? rs.getString(1) : null;
				}
			}
			// A version that is not in DERBY also gives -1, so all scripts run again.
			for (int i = Arrays.asList(DERBY).indexOf(version) + 1; i < DERBY.length; i++) {
				listener.notifyChunck(DERBY[i]);
				final String script = new String(DBUpdate.class.getResourceAsStream("/db/derby/" + DERBY[i] + ".sql").readAllBytes(), StandardCharsets.UTF_8);
				// Comment lines are removed, then the script is split at a semicolon that ends a
				// line. A semicolon in the middle of a line does not end a statement.
				for (String sql : script.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)")) {
					if (!sql.isBlank()) {
						st.execute(sql);
					}
				}
				// The version advances only after a whole script has run. A failure part-way
				// through throws instead.
				version = DERBY[i];
			}
		} catch (SQLException | IOException e) {
			error = e;
			throw e;
		} finally {
			// The listener is told once when processing ends, with the error or with null.
			listener.endProcess(error);
		}
		return version;
	}
}
