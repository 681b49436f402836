package com.midanix.tcap.cfg;

import com.midanix.base.exception.NotImplementedException;

import java.sql.SQLException;

/**
 * Provisional: inicio de sesión en la base de datos de escritorio (Derby); lo escribe el issue de la
 * migración desde la base de datos de escritorio.
 */
public final class TCapContext {

	private TCapContext() {
	}

	public static SQLException login(final String password) {
		throw new NotImplementedException("Base de datos de escritorio (Derby)");
	}
}
