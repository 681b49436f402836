/*
 * Unchecked wrapper for lower-level failures; its three constructors pass message, cause or both
 * straight to RuntimeException, so callers need not declare it.
 */
package com.midanix.base.exception;

/**
 * Unchecked: thrown from methods that declare no exceptions.
 */
public class InfrastructureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InfrastructureException(final String message) {
		super(message);
	}

	public InfrastructureException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public InfrastructureException(final Throwable cause) {
		super(cause);
	}
}
