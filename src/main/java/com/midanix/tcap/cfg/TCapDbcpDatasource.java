package com.midanix.tcap.cfg;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Origen de datos de la base de datos de escritorio (Derby cifrada): la carpeta dada, arrancada con la clave
 * fijada con setClave.
 */
public class TCapDbcpDatasource extends BasicDataSource {

	/**
	 * The key is shared by all instances.
	 */
	private static String clave;

	public TCapDbcpDatasource(final String carpeta) {
		setUrl("jdbc:derby:" + carpeta);
		// It is read at construction, so a later setClave does not change existing instances.
		addConnectionProperty("bootPassword", clave);
	}

	public static void setClave(final String clave) {
		TCapDbcpDatasource.clave = clave;
	}
}
