/*
 * Focus listener that loads data for a field whose value changed, passing the result of the
 * subclass's construct to finished. The "bind" client property on the field records whether the
 * current text has been handled. It starts true, is cleared on focus gain, and is set true again
 * after finished runs. focusLost runs the load through an AbstractAplSwingWorker executed on form,
 * while bind runs it on the calling thread. Empty text calls finished(null) directly.
 */
package com.midanix.components.misc;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplDevelopmentField;
import com.midanix.components.AplTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;

import javax.swing.JButton;

@SuppressWarnings("rawtypes")
public abstract class PersistentFieldFocusHandler<P> implements FocusListener {

	public static final String BIND = "bind";

	private final AbstractAplField tex;

	private final JButton btnBuscar;
	private final JButton btnSalir;
	private final String name;
	private final Container form;
	/**
	 * Text captured on focus gain, so that focus loss can skip loading when nothing changed.
	 */
	private String priorValue;

	private Component oppositeComponent;
	/**
	 * Focus moving to any of these components, like btnSalir, triggers no load.
	 */
	private final Component[] oppositeList;

	protected PersistentFieldFocusHandler(final Container form, final AbstractAplField tex, final JButton btnBuscar, final JButton btnSalir, final String name, final Component... components) {
		this.form = form;
		this.tex = tex;
		this.btnBuscar = btnBuscar;
		this.btnSalir = btnSalir;
		this.name = name;
		oppositeList = components;
		tex.putClientProperty(PersistentFieldFocusHandler.BIND, true);
	}

	@Override
	public final void focusGained(final FocusEvent e) {
		priorValue = tex.getText();
		tex.putClientProperty(PersistentFieldFocusHandler.BIND, false);
	}

	@Override
	public final void focusLost(final FocusEvent e) {
		oppositeComponent = e.getOppositeComponent();

		// No load when focus leaves to no component, goes to the exit button or a listed
		// component, or the text is already bound.
		if (oppositeComponent == null || oppositeComponent == btnSalir || Arrays.asList(oppositeList).contains(oppositeComponent) || tex.getClientProperty(PersistentFieldFocusHandler.BIND).equals(true)) {
			return;
		} else if (tex.isEmpty()) {
			finished(null);
			tex.putClientProperty(PersistentFieldFocusHandler.BIND, true);
			priorValue = null;
		} else {
			// develop runs before the comparison, so the developed text is what gets compared.
			if (tex instanceof AplDevelopmentField) {
				((AplDevelopmentField) tex).develop();
			}

			// Moving to the search button leaves BIND false, so a later bind call can still load.
			if (MiscBase.equals(getText(), priorValue) || oppositeComponent == btnBuscar) {
				return;
			}

			AbstractAplSwingWorker<P, Void> worker = new AbstractAplSwingWorker<P, Void>(name) {
				@Override
				public P construct() {
					return PersistentFieldFocusHandler.this.construct();
				}

				@Override
				public void finished(final P data) {
					PersistentFieldFocusHandler.this.finished(data);
					// BIND is set only after finished has handled the data.
					PersistentFieldFocusHandler.this.tex.putClientProperty(PersistentFieldFocusHandler.BIND, true);
				}
			};

			worker.execute(form);
		}
	}

	private String getText() {
		// For numeric text fields the compared value is getNumber().toString() rather than the raw
		// text.
		if (tex instanceof AplTextField && ((AplTextField) tex).getDocumentType() == AbstractAplField.DocumentType.NUMERIC) {
			return ((AplTextField) tex).getNumber().toString();
		} else {
			return tex.getText();
		}
	}

	public Component getOppositeComponent() {
		return oppositeComponent;
	}

	public void bind() {
		if (tex.getClientProperty(PersistentFieldFocusHandler.BIND).equals(true)) {
			return;
		} else if (tex instanceof AplDevelopmentField) {
			((AplDevelopmentField) tex).develop();
		}

		if (tex.isEmpty()) {
			finished(null);
			tex.putClientProperty(PersistentFieldFocusHandler.BIND, true);
			priorValue = null;
		} else if (!MiscBase.equals(getText(), priorValue)) {
			// run() rather than start(), so construct and finished both complete on the calling
			// thread before bind returns.
			new Thread() {
				@Override
				public void run() {
					PersistentFieldFocusHandler.this.finished(PersistentFieldFocusHandler.this.construct());
					PersistentFieldFocusHandler.this.tex.putClientProperty(PersistentFieldFocusHandler.BIND, true);
				}
			}.run();
		}
	}

	/**
	 * Clears the stored text, so the next comparison is made against null.
	 */
	public void priorValueNull() {
		priorValue = null;
	}

	protected abstract P construct();

	protected abstract void finished(P data);
}
