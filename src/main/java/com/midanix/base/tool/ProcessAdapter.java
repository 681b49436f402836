/*
 * Implements both listener callbacks as no-ops, so subclasses override only what they need.
 */
package com.midanix.base.tool;

/**
 * ProcessListener con métodos vacíos.
 */
public abstract class ProcessAdapter<C> implements ProcessListener<C, Object> {

	@Override
	public void notifyChunck(final C chunk) {
	}

	@Override
	public void endProcess(final Exception e) {
	}
}
