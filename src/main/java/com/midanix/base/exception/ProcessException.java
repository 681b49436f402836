package com.midanix.base.exception;

/**
 * Unchecked: thrown from methods that declare no exceptions.
 */
public class ProcessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only; the two-argument form keeps the cause for the stack trace.
	 */
	public ProcessException(final String message) {
		super(message);
	}

	public ProcessException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
