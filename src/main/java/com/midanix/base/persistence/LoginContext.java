package com.midanix.base.persistence;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.Setter;

/**
 * Conexión de escritorio (Derby), fijada por quien inicia la sesión.
 */
public final class LoginContext {

	@Setter
	private static Connection connection;

	private LoginContext() {
	}

	/**
	 * Returns null until the setter has been called; nothing here opens a connection.
	 */
	public static Connection getConnection() throws SQLException {
		return connection;
	}
}
