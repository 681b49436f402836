package com.midanix.base.exception;

/**
 * Unchecked: thrown from methods that declare no exceptions.
 */
public class RestrictionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only; the two-argument form keeps the cause for the stack trace.
	 */
	public RestrictionException(final String message) {
		super(message);
	}

	public RestrictionException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
