/*
 * Handles uncaught exceptions by logging each one and then showing its stack trace in a read-only,
 * scrollable window. The trace is turned into text on the failing thread, and the window is built
 * later on the Swing event thread.
 */
package com.midanix.components.misc;

import java.awt.BorderLayout;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.midanix.base.aspect.AplLogger;

/**
 * Manejador de excepciones no capturadas: muestra la traza en una ventana.
 */
public class StackWindow implements Thread.UncaughtExceptionHandler {

	/**
	 * Title and size are fixed at construction and reused for every window this handler opens.
	 */
	private final String title;
	private final int width;
	private final int height;

	public StackWindow(final String title, final int width, final int height) {
		this.title = title;
		this.width = width;
		this.height = height;
	}

	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
		AplLogger.LOG.error(e.getLocalizedMessage(), e);
		StringWriter traza = new StringWriter();
		// The trace is rendered to a string here, on the failing thread, so the deferred code only
		// needs the finished text.
		e.printStackTrace(new PrintWriter(traza));
		// Swing components must be created on the event dispatch thread, and the exception may
		// arrive on any thread.
		SwingUtilities.invokeLater(() -> {
			JFrame ventana = new JFrame(title);
			JTextArea texto = new JTextArea(traza.toString());
			texto.setEditable(false);
			ventana.getContentPane().add(new JScrollPane(texto), BorderLayout.CENTER);
			ventana.setSize(width, height);
			ventana.setLocationRelativeTo(null);
			// Closing disposes only this frame.
			ventana.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			ventana.setVisible(true);
		});
	}
}
