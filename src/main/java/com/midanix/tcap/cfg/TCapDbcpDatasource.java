package com.midanix.tcap.cfg;

/**
 * Provisional: origen de datos de la base de datos de escritorio (Derby); lo escribe el issue de la
 * migración desde la base de datos de escritorio.
 */
public final class TCapDbcpDatasource {

	private static String clave;

	private TCapDbcpDatasource() {
	}

	public static void setClave(final String clave) {
		TCapDbcpDatasource.clave = clave;
	}
}
