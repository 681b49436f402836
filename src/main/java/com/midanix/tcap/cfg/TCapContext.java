package com.midanix.tcap.cfg;

import com.midanix.base.persistence.LoginContext;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.sql.SQLException;

/**
 * Inicio de sesión en la base de datos de escritorio (Derby) de la carpeta de TCapMisc.getUrlConnection()
 */
public final class TCapContext {

	// Derby: la clave de arranque no es correcta
	private static final String CLAVE_INCORRECTA = "XBM06";

	private TCapContext() {
	}

	/**
	 * Abre la base de datos con la clave (TCapDbcpDatasource) y deja la conexión en LoginContext.
	 *
	 * @return null, o el error con su causa como excepción encadenada (código 20000 si la clave no es correcta)
	 */
	public static SQLException login(final String password) {
		// The key must be set first, because the data source constructor reads it.
		TCapDbcpDatasource.setClave(password);
		try {
			// The open connection is kept in LoginContext for the rest of the session.
			LoginContext.setConnection(new TCapDbcpDatasource(TCapMisc.getUrlConnection()).getConnection());
			return null;
		} catch (final SQLException e) {
			// DBCP envuelve el error de Derby, que encadena la causa del fallo de arranque
			final SQLException derby = e.getCause() instanceof SQLException s ? s : e;
			// The boot failure is the next exception in the chain. Without one, the Derby error
			// itself is the cause.
			final SQLException causa = derby.getNextException() == null ? derby : derby.getNextException();
			// The original exception stays as the cause, so nothing from DBCP is lost.
			final SQLException error = new SQLException(derby.getMessage(), derby.getSQLState(), derby.getErrorCode(), e);
			// Only a wrong boot key (XBM06) is reported with 20000; any other cause keeps its own
			// code.
			error.setNextException(new SQLException(causa.getMessage(), causa.getSQLState(),
					CLAVE_INCORRECTA.equals(causa.getSQLState()) ? 20000 : causa.getErrorCode(), causa));
			return error;
		}
	}
}
