package com.midanix.tcap.gui.tools;

import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.tool.ProcessAdapter;
import com.midanix.tcap.db.MariaDbTools;

import org.flywaydb.core.Flyway;

/**
 * Actualización del esquema de la base de datos
 */
public final class DBUpdate {

	private DBUpdate() {
	}

	/**
	 * Si el esquema de MariaDbTools tiene migraciones pendientes (las mismas que aplica RunFlyway)
	 */
	public static boolean actualizarMaria() {
		return Flyway.configure()
				.dataSource("jdbc:mariadb://" + MariaDbTools.getHost() + ":" + MariaDbTools.getPort() + "/", MariaDbTools.username, MariaDbTools.password)
				.schemas(MariaDbTools.getSchema())
				.locations("classpath:db/migration")
				.load()
				.info()
				.pending().length > 0;
	}

	/**
	 * Provisional: actualización de la base de datos de escritorio (Derby); la escribe el issue de la
	 * migración desde la base de datos de escritorio.
	 */
	public static String actualizarDerby(final ProcessAdapter<String> listener, final boolean proyecto) {
		throw new NotImplementedException("Base de datos de escritorio (Derby)");
	}
}
