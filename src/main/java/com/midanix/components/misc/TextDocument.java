/*
 * Plain Swing document that limits text length and, optionally, which characters may be entered,
 * and can add undo and redo to a component. An insert is dropped whole if it would push the length
 * past maxLength, where 0 means no limit. It is also dropped if it holds a character missing from
 * the allowed list; a null list allows all characters. When built with a component, the document
 * binds Ctrl+Z and Ctrl+Y on it to undo and redo through an UndoManager that records this
 * document's edits.
 */
package com.midanix.components.misc;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class TextDocument extends PlainDocument {

	private static final long serialVersionUID = -3147539199208686703L;

	private int maxLength;

	private List<String> list;

	/**
	 * Records edits only when a component was given to the constructor; otherwise undo and redo
	 * have nothing to act on.
	 */
	private final UndoManager UNDO_MANAGER = new UndoManager();

	public TextDocument(final JComponent undoableComponent) {
		this(0, null, undoableComponent);
	}

	public TextDocument(final int maxLength) {
		this(maxLength, null, null);
	}

	public TextDocument(final int maxLength, final JComponent undoableComponent) {
		this(maxLength, null, undoableComponent);
	}

	public TextDocument(final int maxLength, final String[] list) {
		// toList turns a null array into an empty list, which allows no characters, unlike passing
		// a null List, which allows all.
		this(maxLength, toList(list));
	}

	public TextDocument(final int maxLength, final List<String> list) {
		this(maxLength, list, null);
	}

	public TextDocument(final int maxLength, final List<String> list, final JComponent undoableComponent) {
		this.maxLength = maxLength;
		this.list = list;

		if (undoableComponent != null) {
			enableUndo(undoableComponent);
			addUndoableEditListener(UNDO_MANAGER);
		}
	}

	@Override
	public void insertString(final int offset, final String string, final AttributeSet attributes) throws BadLocationException {
		// Example: with maxLength 5 and 3 characters present, inserting "abc" gives 6 > 5, so
		// nothing is inserted rather than truncating.
		if (string == null || (maxLength != 0 && getLength() + string.length() > maxLength)) {
			return;
		} else {
			// Each character is checked as a one-character string against the list.
			for (int i = 0; i < string.length() && list != null; i++) {
				if (!list.contains(string.substring(i, i + 1)))
					return;
			}

			super.insertString(offset, string, attributes);
		}
	}

	public final void setList(final List<String> list) {
		// Copies the given list, so later changes to the caller's list do not affect filtering; a
		// null argument throws.
		this.list = new ArrayList<String>(list);
	}

	public static final List<String> toList(final String[] list) {
		List<String> lista = new ArrayList<String>();
		if (list != null)
			Collections.addAll(lista, list);
		return lista;
	}

	public void setMaxLength(final int maxLength) {
		this.maxLength = maxLength;
	}

	public void enableUndo(final JComponent cmp) {
		cmp.getActionMap().put("Undo", new AbstractAction("Undo") {
			private static final long serialVersionUID = 5624150976027736095L;

			public void actionPerformed(ActionEvent evt) {
				TextDocument.this.undo();
			}
		});

		cmp.getActionMap().put("Redo", new AbstractAction("Redo") {
			private static final long serialVersionUID = 4409602995607837999L;

			public void actionPerformed(ActionEvent evt) {
				TextDocument.this.redo();
			}
		});

		// getInputMap() is the focused-component map, so the keys work only while cmp has focus.
		cmp.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
		cmp.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
	}

	public boolean canRedo() {
		return UNDO_MANAGER.canRedo();
	}

	public boolean canUndo() {
		return UNDO_MANAGER.canUndo();
	}

	public void undo() {
		try {
			if (UNDO_MANAGER.canUndo()) {
				UNDO_MANAGER.undo();
			}
		} catch (CannotUndoException e) {
			// Failures are printed and otherwise ignored.
			e.printStackTrace();
		}
	}

	public void redo() {
		try {
			if (UNDO_MANAGER.canRedo()) {
				UNDO_MANAGER.redo();
			}
		} catch (CannotUndoException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops all recorded edits, so canUndo and canRedo return false until new edits arrive.
	 */
	public void clearUndoHistory() {
		UNDO_MANAGER.discardAllEdits();
	}
}
