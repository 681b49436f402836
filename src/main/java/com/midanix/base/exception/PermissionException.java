package com.midanix.base.exception;

/**
 * El usuario no tiene permiso para abrir el formulario.
 */
public class PermissionException extends RuntimeException {

	/**
	 * No constructors are declared, so it is always created without a message or cause.
	 */
	private static final long serialVersionUID = 1L;
}
