/*
 * Checks two things about AbstractAplSwingWorker. First, an exception from construct reaches
 * exceptionManagement unwrapped before finished is called on the event dispatch thread with null.
 * Second, workers queued on one container run strictly one after another. Latches with a
 * ten-second limit make a stuck worker fail the test instead of hanging it.
 */
package com.midanix.components.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AbstractAplSwingWorkerTest {

	@Test
	void failureReachesExceptionManagementThenFinishedWithNull() throws Exception {
		IllegalStateException fallo = new IllegalStateException("sin conexión");
		List<Object> visto = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch fin = new CountDownLatch(1);
		new AbstractAplSwingWorker<String, Void>("prueba") {
			@Override
			protected String construct() {
				throw fallo;
			}

			@Override
			protected void exceptionManagement(final Exception e) {
				visto.add(e);
			}

			@Override
			protected void finished(final String data) {
				// Records whether finished ran on the event dispatch thread, together with the
				// value it received.
				visto.add(SwingUtilities.isEventDispatchThread() ? "edt:" + data : "otro hilo");
				fin.countDown();
			}
		}.execute(new JPanel());
		assertTrue(fin.await(10, TimeUnit.SECONDS));
		assertSame(fallo, visto.get(0), "la excepción de construct, sin envolver");
		assertEquals("edt:null", visto.get(1));
	}

	@Test
	void queuedWorkersOfAContainerRunOneAfterAnother() throws Exception {
		JPanel panel = new JPanel();
		List<String> orden = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch fin = new CountDownLatch(3);
		for (int i = 1; i <= 3; i++) {
			final int n = i;
			new AbstractAplSwingWorker<Integer, Void>() {
				@Override
				protected Integer construct() throws Exception {
					orden.add("c" + n);
					// Earlier workers sleep longer (90, 60 and 30 ms), so if they overlapped the
					// later ones would finish first and break the expected order.
					Thread.sleep(30L * (4 - n));
					return n;
				}

				@Override
				protected void finished(final Integer data) {
					orden.add("f" + data);
					fin.countDown();
				}
			}.queue(panel);
		}
		assertTrue(fin.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("c1", "f1", "c2", "f2", "c3", "f3"), orden);
	}
}
