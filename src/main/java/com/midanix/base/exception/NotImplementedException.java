package com.midanix.base.exception;

/**
 * Caso no contemplado (p. ej. un valor de enumerado sin tratamiento).
 */
public class NotImplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotImplementedException(final String message) {
		super(message);
	}

	public NotImplementedException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/** Mensaje seguido del valor no contemplado */
	public NotImplementedException(final String message, final Object value) {
		// Example: ("Estado", X) gives "Estado: X"; a null value is printed as "null".
		super(message + ": " + value);
	}
}
