package com.midanix.tcap.db.imports;

import com.midanix.tcap.cfg.TCapDbcpDatasource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Copia de la base de datos de escritorio (Derby) al esquema de MariaDB durante RunFlyway
 */
public class DerbyToMariaExporter {

	// Carpeta de la base de datos Derby (null: no hay nada que copiar)
	public static String derbyDb;
	// Clave de Derby; al crear el esquema, la clave inicial de la cuenta ("1234")
	public static String derbyPassword;
	// Correo del usuario
	public static String derbyUsername;

	// Secuencia del valor por defecto de una columna id de MariaDB
	private static final Pattern SECUENCIA = Pattern.compile("(\\w+_sequence)");

	/**
	 * Copia las filas de cada tabla de Derby (salvo dbinfo, la versión) en la tabla del mismo nombre del esquema
	 * actual de la conexión y deja cada secuencia tras el mayor id copiado.
	 */
	public static void copiar(final Connection maria) throws SQLException {
		TCapDbcpDatasource.setClave(derbyPassword);
		try (BasicDataSource ds = new TCapDbcpDatasource(derbyDb); Connection derby = ds.getConnection(); Statement st = maria.createStatement()) {
			// Todo o nada: un fallo deja el esquema vacío para volver a migrar
			maria.setAutoCommit(false);
			// Foreign key checks are off so that tables can be copied in whatever order the
			// metadata lists them, even when rows point to tables not yet copied.
			st.execute("SET FOREIGN_KEY_CHECKS = 0");
			try (ResultSet tablas = derby.getMetaData().getTables(null, derby.getSchema(), "%", new String[] { "TABLE" })) {
				while (tablas.next()) {
					// DBINFO is left out. Derby reports names in upper case, which are lowered
					// with a fixed locale so that the MariaDB table names match on any default
					// locale.
					if (!"DBINFO".equals(tablas.getString("TABLE_NAME"))) {
						copiarTabla(derby, maria, tablas.getString("TABLE_NAME").toLowerCase(Locale.ENGLISH));
					}
				}
			}
			st.execute("SET FOREIGN_KEY_CHECKS = 1");
			// All rows are committed together. Autocommit is then switched back on, so the
			// sequence updates below run outside that transaction.
			maria.commit();
			maria.setAutoCommit(true);
			final Map<String, String> secuencias = new LinkedHashMap<>();
			try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME, COLUMN_DEFAULT FROM information_schema.COLUMNS"
					+ " WHERE TABLE_SCHEMA = DATABASE() AND COLUMN_NAME = 'id' AND COLUMN_DEFAULT LIKE '%sequence%'")) {
				while (rs.next()) {
					// The first word ending in _sequence inside the column default is taken as the
					// sequence name.
					final Matcher m = SECUENCIA.matcher(rs.getString(2));
					if (m.find()) {
						secuencias.put(rs.getString(1), m.group(1));
					}
				}
			}
			for (Map.Entry<String, String> e : secuencias.entrySet()) {
				try (ResultSet rs = st.executeQuery("SELECT MAX(id) FROM `" + e.getKey() + "`")) {
					// Empty tables are skipped: MAX(id) is NULL there and getLong gives 0.
					// Otherwise SETVAL marks the copied maximum as used, so the next id comes
					// after it.
					if (rs.next() && rs.getLong(1) > 0) {
						try (PreparedStatement ps = maria.prepareStatement("SELECT SETVAL(`" + e.getValue() + "`, ?)")) {
							ps.setLong(1, rs.getLong(1));
							ps.execute();
						}
					}
				}
			}
		}
	}

	/**
	 * The MariaDB table must have columns with the same names as the Derby table, in lower case.
	 * Each Derby row becomes one INSERT.
	 */
	private static void copiarTabla(final Connection derby, final Connection maria, final String tabla) throws SQLException {
		try (Statement st = derby.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + tabla)) {
			final ResultSetMetaData md = rs.getMetaData();
			final StringJoiner columnas = new StringJoiner(", ");
			final StringJoiner valores = new StringJoiner(", ");
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columnas.add("`" + md.getColumnName(i).toLowerCase(Locale.ENGLISH) + "`");
				valores.add("?");
			}
			try (PreparedStatement ps = maria.prepareStatement("INSERT INTO `" + tabla + "` (" + columnas + ") VALUES (" + valores + ")")) {
				while (rs.next()) {
					for (int i = 1; i <= md.getColumnCount(); i++) {
						// BLOB and CLOB values are read as bytes and text, not as driver LOB
						// objects, before they are bound to the MariaDB statement.
						ps.setObject(i, switch (md.getColumnType(i)) {
						case Types.BLOB -> rs.getBytes(i);
						case Types.CLOB -> rs.getString(i);
						default -> rs.getObject(i);
						});
					}
					ps.executeUpdate();
				}
			}
		}
	}

}
