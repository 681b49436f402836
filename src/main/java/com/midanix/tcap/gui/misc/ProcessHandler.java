package com.midanix.tcap.gui.misc;

import com.zaxxer.nuprocess.NuAbstractProcessHandler;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;

/**
 * Recoge la salida de error y el código de salida de un programa externo lanzado con NuProcess
 */
public class ProcessHandler extends NuAbstractProcessHandler {

	private final CountDownLatch fin = new CountDownLatch(1);
	private final StringBuilder stderr = new StringBuilder();
	/**
	 * Stays Integer.MIN_VALUE until onExit runs; read it only after waitForExit returns.
	 */
	private volatile int exitCode = Integer.MIN_VALUE;

	@Override
	public void onStdout(final ByteBuffer buffer, final boolean closed) {
		// La salida normal no se usa
		buffer.position(buffer.limit());
	}

	@Override
	public void onStderr(final ByteBuffer buffer, final boolean closed) {
		leer(this.stderr, buffer);
	}

	private static void leer(final StringBuilder sb, final ByteBuffer buffer) {
		if (buffer.hasRemaining()) {
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			// Callbacks arrive on a NuProcess thread while getStderr is read from another, so both
			// lock the builder.
			synchronized (sb) {
				sb.append(new String(bytes, Charset.defaultCharset()));
			}
		}
	}

	@Override
	public void onExit(final int statusCode) {
		this.exitCode = statusCode;
		this.fin.countDown();
	}

	/**
	 * Espera a que termine el programa
	 */
	public void waitForExit() throws InterruptedException {
		// Blocks with no timeout until onExit has run.
		this.fin.await();
	}

	public int getExitCode() {
		return this.exitCode;
	}

	public String getStderr() {
		synchronized (this.stderr) {
			return this.stderr.toString();
		}
	}
}
