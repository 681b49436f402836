/*
 * Holds one commons-logging logger named after the root package, shared application-wide through
 * LOG.
 */
package com.midanix.base.aspect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logger de la aplicación.
 */
public final class AplLogger {

	public static final Log LOG = LogFactory.getLog("com.midanix");

	private AplLogger() {
	}
}
