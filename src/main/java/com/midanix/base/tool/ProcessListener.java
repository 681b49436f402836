package com.midanix.base.tool;

/**
 * Informa a la interfaz del avance de un proceso largo.
 *
 * @param <C> tipo de cada fragmento de avance
 * @param <R> resultado del proceso
 */
public interface ProcessListener<C, R> {

	void notifyChunck(C chunk);

	void endProcess(Exception e);
}
