package com.midanix.components.misc;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;

import java.awt.Container;
import java.awt.Cursor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Tarea en segundo plano: construct se ejecuta fuera del hilo de eventos con el cursor de espera en el
 * contenedor; después finished se ejecuta siempre en el hilo de eventos, con null si construct falló (tras
 * exceptionManagement).
 * @param <T> tipo del resultado
 * @param <V> no se usa (sin resultados intermedios)
 */
public abstract class AbstractAplSwingWorker<T, V> {

	/** Tareas en cola por contenedor; la primera es la que está en marcha. */
	private static final Map<Container, Deque<AbstractAplSwingWorker<?, ?>>> COLAS = new HashMap<>();

	private final String name;
	private Container container;

	protected AbstractAplSwingWorker() {
		this(null);
	}

	protected AbstractAplSwingWorker(final String name) {
		this.name = name;
	}

	/** Trabajo en segundo plano. */
	protected abstract T construct() throws Exception;

	/** Se ejecuta en el hilo de eventos al terminar, con null si hubo error. */
	protected void finished(final T data) {
	}

	/** Muestra y registra el error de construct. */
	protected void exceptionManagement(final Exception e) {
		AplLogger.LOG.error(name == null ? e.getLocalizedMessage() : name + ": " + e.getLocalizedMessage(), e);
		AplOptionPane.showDialog(container, e.getLocalizedMessage(), Misc.getComponentBundle("msg.error"),
				JOptionPane.ERROR_MESSAGE);
	}

	/** Empieza ahora. */
	public void execute(final Container c) {
		// Kept so that terminar, exceptionManagement and siguiente use the same container later.
		this.container = c;
		if (c != null) {
			c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		new SwingWorker<T, Void>() {
			@Override
			protected T doInBackground() throws Exception {
				// Runs off the event thread, so construct must not touch Swing components
				// directly; use ask for dialogs.
				return construct();
			}

			@Override
			protected void done() {
				// done runs on the event thread, so finished and the cursor reset happen there.
				terminar(this);
			}
		}.execute();
	}

	/** Empieza cuando terminen las tareas ya encoladas en el mismo contenedor. */
	public void queue(final Container c) {
		boolean libre;
		// Checking emptiness and adding must happen under one lock, or two callers could both see
		// an empty queue and start together.
		synchronized (COLAS) {
			Deque<AbstractAplSwingWorker<?, ?>> cola = COLAS.computeIfAbsent(c, k -> new ArrayDeque<>());
			libre = cola.isEmpty();
			cola.addLast(this);
		}
		// The task is started outside the lock; otherwise siguiente starts it when the running one
		// finishes.
		if (libre) {
			execute(c);
		}
	}

	/**
	 * Muestra un diálogo en el hilo de eventos desde construct, espera y devuelve su valor.
	 */
	protected <X> X ask(final OptionDialog<X> dialog) {
		// invokeAndWait cannot be called from the event thread, so the dialog is shown directly
		// there.
		if (SwingUtilities.isEventDispatchThread()) {
			dialog.showDialog();
		} else {
			try {
				SwingUtilities.invokeAndWait(dialog::showDialog);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the dialog's current value is still
				// returned.
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				AplLogger.LOG.error(e.getLocalizedMessage(), e);
			}
		}
		return dialog.getValue();
	}

	private void terminar(final SwingWorker<T, Void> worker) {
		T data = null;
		try {
			// get does not block here because done is only called after the background work has
			// ended.
			data = worker.get();
		} catch (ExecutionException e) {
			Throwable causa = e.getCause();
			// A Throwable that is not an Exception, such as an Error, is wrapped so
			// exceptionManagement can take it; data stays null.
			exceptionManagement(causa instanceof Exception ? (Exception) causa : new Exception(causa));
		} catch (InterruptedException e) {
			exceptionManagement(e);
		}
		try {
			// The wait cursor is cleared before finished, and a queued successor sets it again.
			if (container != null) {
				container.setCursor(Cursor.getDefaultCursor());
			}
			finished(data);
		} finally {
			// In a finally block, so an exception in finished cannot stall the rest of the
			// container's queue.
			siguiente();
		}
	}

	private void siguiente() {
		AbstractAplSwingWorker<?, ?> proximo = null;
		synchronized (COLAS) {
			Deque<AbstractAplSwingWorker<?, ?>> cola = COLAS.get(container);
			// Tasks started with execute instead of queue are not at the head of any queue, and
			// they leave it untouched.
			if (cola != null && cola.peekFirst() == this) {
				cola.removeFirst();
				if (cola.isEmpty()) {
					COLAS.remove(container);
				} else {
					proximo = cola.peekFirst();
				}
			}
		}
		if (proximo != null) {
			// Started after the lock is released, for the same reason as in queue.
			proximo.execute(container);
		}
	}
}
