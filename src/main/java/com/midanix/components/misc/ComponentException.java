package com.midanix.components.misc;

/**
 * Error de uso de un componente (modelo, editor o escuchador no válidos).
 */
public class ComponentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public ComponentException(final String message) {
		super(message);
	}

	public ComponentException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
