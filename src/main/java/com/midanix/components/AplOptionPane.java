package com.midanix.components;

import com.midanix.components.misc.ComponentException;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class AplOptionPane extends JOptionPane implements OptionDialog<Integer> {
	private static final long serialVersionUID = 5098169567184420168L;

	public enum Opcion {
		YES_NO(new Object[] {Misc.getComponentBundle("yes"), Misc.getComponentBundle("no")}, 'S', 'N'),
		YES_NO_CANCEL(new Object[] {Misc.getComponentBundle("yes"), Misc.getComponentBundle("no"),
				Misc.getComponentBundle("cancel")}, 'S', 'N', 'C'),
		OK(new Object[] {Misc.getComponentBundle("accept")}, 'A'),
		CONTINUE(new Object[] {Misc.getComponentBundle("continue")}, 'C'),
		OK_CANCEL(new Object[] {Misc.getComponentBundle("accept"),
				Misc.getComponentBundle("cancel")}, 'A', 'C'),
		REVOKE_CANCEL(new Object[] {Misc.getComponentBundle("revoke"),
				Misc.getComponentBundle("cancel")}, 'A', 'C'),
		CUSTOM(null, (char[]) null);
		private Object[] texto;
		private char[] acceso;

		/**
		 * Arrays are copied so the shared enum constants cannot be changed through the caller's
		 * array.
		 */
		Opcion(final Object[] texto, final char... acceso) {
			if (texto != null) {
				this.texto = Arrays.copyOf(texto, texto.length);
			}
			if (acceso != null) {
				this.acceso = Arrays.copyOf(acceso, acceso.length);
			}
		}

		public Opcion setValues(final Object[] texto, final char... acceso) {
			// Only CUSTOM is mutable, and since it is a single shared constant, values set by one
			// caller stay in place for every later user.
			if (this != CUSTOM) {
				throw new ComponentException("The customization is only avaliable for type " + CUSTOM);
			}
			if (texto != null) {
				this.texto = Arrays.copyOf(texto, texto.length);
			}
			if (acceso != null) {
				this.acceso = Arrays.copyOf(acceso, acceso.length);
			}
			return this;
		}

		public Object[] getTexto() {
			if (texto == null) {
				return texto;
			}
			return Arrays.copyOf(texto, texto.length);
		}

		public char[] getAcceso() {
			if (acceso == null) {
				return acceso;
			}
			return Arrays.copyOf(acceso, acceso.length);
		}

		public Object getOpcion(final int opt) {
			return texto[opt];
		}

		/**
		 * Shortcut characters are matched by position with the texts, for example 'N' in YES_NO
		 * gives texto[1]; an unknown key gives null.
		 */
		public Object getOpcion(final char opt) {
			for (int i = 0; i < acceso.length; i++) {
				if (acceso[i] == opt) {
					return texto[i];
				}
			}
			return null;
		}
	}

	/**
	 * Each pane holds its own dialog, the one that showDialog displays.
	 */
	private JDialog dialog = null;

	public static final Object YES_OPTION = Opcion.YES_NO.getOpcion(0);
	public static final Object NO_OPTION = Opcion.YES_NO.getOpcion(1);
	/**
	 * These constants are the localized button labels, not JOptionPane's int codes; getValue turns
	 * a clicked label back into its index.
	 */
	public static final Object CANCEL_OPTION = Opcion.YES_NO_CANCEL.getOpcion(2);

	private static final String BREAK_LINE = "\n";

	private boolean colonBreak = true;
	private int maxWitdh = MiscComponent.getOptionPaneSize();

	private AplOptionPane(final Object message, final int messageType, final Icon icon, final Object[] options,
			final Object initialValue) {
		super(message, messageType, JOptionPane.YES_NO_OPTION, icon, options, initialValue);
	}

	public AplOptionPane(final Component parent, final Object message, final String title, final int messageType,
			final Opcion opt, final int initialValue) {
		this(message, messageType, null, opt.getTexto(), opt.getOpcion(initialValue));
		createDialog(this, parent, message, title, opt, true);
	}

	public AplOptionPane(final Component parent, final Object message, final String title, final int messageType) {
		this(message, messageType, null, Opcion.OK.getTexto(), JOptionPane.YES_OPTION);
		createDialog(this, parent, message, title, Opcion.OK, true);
	}

	public boolean isColonBreak() {
		return colonBreak;
	}

	public void setColonBreak(final boolean colonBreak) {
		this.colonBreak = colonBreak;
	}

	/**
	 * Brings up a dialog with the accept option, the given title and message
	 * type. Includes colon breakes.
	 *
	 * @param parent
	 *            the parentComponent
	 * @param message
	 *            the Object to display
	 * @param title
	 *            the title string for the dialog
	 * @param messageType
	 *            the type of message to be displayed
	 * @return the index of the option chosen by the user, or -1 if the user
	 *         closed the dialog without selecting an option
	 */
	public static int showDialog(final Component parent, final Object message, final String title, final int messageType) {
		return showDialog(parent, message, title, messageType, Opcion.OK, JOptionPane.YES_OPTION, true);
	}

	/**
	 * Brings up a dialog with the accept option, the given title and message
	 * type.
	 *
	 * @param parent
	 *            the parentComponent
	 * @param message
	 *            the Object to display
	 * @param title
	 *            the title string for the dialog
	 * @param messageType
	 *            the type of message to be displayed
	 * @param colonBreak
	 *            indicate if the {@code message} is breaked if it has colon
	 *            character.
	 * @return the index of the option chosen by the user, or -1 if the user
	 *         closed the dialog without selecting an option
	 */
	public static int showDialog(final Component parent, final Object message, final String title, final int messageType,
			final boolean colonBreak) {
		return showDialog(parent, message, title, messageType, Opcion.OK, JOptionPane.YES_OPTION, colonBreak);
	}

	/**
	 * Brings up a dialog where the initial choice is determined by the
	 * {@code initialSelectionValue} parameter and the choices are determined by
	 * the {@code opt} parameter. Include colon breakes.
	 *
	 * @param parent
	 *            the parentComponent
	 * @param message
	 *            the Object to display
	 * @param title
	 *            the title string for the dialog
	 * @param messageType
	 *            the type of message to be displayed
	 * @param opt
	 *            the options displayed on the button bar
	 * @param initialSelectionValue
	 *            the index of the option initially selected
	 * @return the index of the option chosen by the user, or -1 if the user
	 *         closes the dialog
	 */
	public static int showDialog(final Component parent, final Object message, final String title, final int messageType,
			final Opcion opt, final int initialSelectionValue) {
		return showDialog(parent, message, title, messageType, opt, initialSelectionValue, true);
	}

	/**
	 * Brings up a dialog where the initial choice is determined by the
	 * {@code initialSelectionValue} parameter and the choices are determined by
	 * the {@code opt} parameter.
	 *
	 * @param parent
	 *            the parentComponent
	 * @param message
	 *            the Object to display
	 * @param title
	 *            the title string for the dialog
	 * @param messageType
	 *            the type of message to be displayed
	 * @param opt
	 *            the options displayed on the button bar
	 * @param initialSelectionValue
	 *            the index of the option initially selected
	 * @param colonBreak
	 *            indicate if the {@code message} is breaked if it has colon
	 *            character.
	 * @return the index of the option chosen by the user, or -1 if the user
	 *         closes the dialog
	 */
	public static int showDialog(final Component parent, final Object message, final String title, final int messageType,
			final Opcion opt, final int initialSelectionValue, final boolean colonBreak) {
		AplOptionPane pane = new AplOptionPane(message, messageType, null, opt.getTexto(), opt.getOpcion(initialSelectionValue));
		createDialog(pane, parent, message, title, opt, colonBreak);
		pane.dialog.setVisible(true);
		pane.dialog.dispose();
		return pane.getValue();
	}

	@Override
	public Integer getValue() {
		Object selectedValue = super.getValue();
		Object[] opts = getOptions();
		if (selectedValue == null) {
			return Integer.valueOf(JOptionPane.CLOSED_OPTION);
		}
		if (opts == null) {
			if (selectedValue instanceof Integer) {
				return (Integer) selectedValue;
			}
			return Integer.valueOf(JOptionPane.CLOSED_OPTION);
		}
		// The chosen label is mapped back to its index in the option array; for YES_NO, clicking
		// the "no" label returns 1.
		int maxCounter = opts.length;
		for (int counter = 0; counter < maxCounter; counter++) {
			if (opts[counter].equals(selectedValue)) {
				return counter;
			}
		}
		return Integer.valueOf(JOptionPane.CLOSED_OPTION);
	}

	/**
	 * Creates the dialog to show.
	 *
	 * @param pane
	 *            the instance of {@code AplOptionPane} to use.
	 * @param parent
	 *            the parentComponent
	 * @param message
	 *            the Object to display
	 * @param title
	 *            the title string for the dialog
	 * @param opt
	 *            the options displayed on the button bar
	 * @param colonBreak
	 *            indicate if the {@code message} is breaked if it has colon
	 *            character.
	 * @see #showDialog()
	 */
	private static void createDialog(final AplOptionPane pane, final Component parent, final Object message,
			final String title, final Opcion opt, final boolean colonBreak) {
		pane.setColonBreak(colonBreak);
		pane.setComponentOrientation((parent == null ? getRootFrame() : parent).getComponentOrientation());
		pane.setMessage(message);
		KeyListener keyL = new KeyHandler(opt);
		// The button bar is taken to be the pane's last child; each button is named after its text
		// so the key handler can find it by label.
		for (Component boton : ((JPanel) pane.getComponent(pane.getComponentCount() - 1)).getComponents()) {
			if (boton instanceof JButton) {
				boton.addKeyListener(keyL);
				boton.setName(((JButton) boton).getText());
				for (int i = 0; i < opt.getTexto().length; i++) {
					if (opt.getTexto()[i].equals(boton.getName())) {
						((JButton) boton).setMnemonic(opt.getAcceso()[i]);
						break;
					}
				}
			}
		}
		// The dialog is created only after the message and mnemonics are set up.
		pane.dialog = pane.createDialog(parent, title);
		pane.selectInitialValue();
	}

	public int getMaxWitdh() {
		return maxWitdh;
	}

	public void setMaxWitdh(final int maxWitdh) {
		this.maxWitdh = maxWitdh;
	}

	/**
	 * Breakes the {@code message} in order to check the max width size. Then calls
	 * {@code setMessage} at {@code JOptionPane}.
	 *
	 * @see JOptionPane
	 */
	@Override
	public void setMessage(final Object message) {
		Object auxMessage = message;
		if (auxMessage == null) {
			return;
		}
		// In an array message, only String elements are wrapped; other components pass through
		// unchanged.
		if (auxMessage instanceof Object[]) {
			Object[] aux = new Object[((Object[]) auxMessage).length];
			for (int i = 0; i < aux.length; i++) {
				if (((Object[]) auxMessage)[i] instanceof String) {
					aux[i] = getText(((Object[]) auxMessage)[i].toString());
				} else {
					aux[i] = ((Object[]) auxMessage)[i];
				}
			}
			super.setMessage(aux);
			return;
		}
		// Text components are not converted to strings, and setMessage is not called for them here
		// at all.
		if (!(auxMessage instanceof JTextComponent)) {
			auxMessage = colonBreak ? getText(auxMessage.toString()) : auxMessage.toString();
			super.setMessage(auxMessage);
		}
	}

	/**
	 * Check the message to breake it before exceed the max width size.
	 *
	 * @param texto
	 *            original text
	 * @return <code>String</code> breaked text
	 */
	private String getText(final String texto) {
		FontMetrics mtr = getFontMetrics(getLabelFont(this));
		String aux = texto;
		// With no ": " present, indexOf returns -1, so last becomes 1 and only the first character
		// is measured.
		int last = aux.indexOf(": ") + 2;
		if (aux.length() == 0) {
			return aux;
		}
		// The first ": " becomes ":" plus a line break only when the text up to it fits within
		// maxWitdh; otherwise wrapping starts from the beginning.
		if (mtr.stringWidth(aux.substring(0, last)) <= maxWitdh) {
			aux = aux.replaceFirst(": ", ":".concat(BREAK_LINE));
		} else {
			last = 0;
		}
		// Existing line breaks reset the width count; once a run gets wider than maxWitdh, the
		// last space before it is replaced by a break.
		for (int i = last; i < aux.length(); i++) {
			if (BREAK_LINE.equals(aux.substring(i, i + 1))) {
				last = i + 1;
			} else if (mtr.stringWidth(aux.substring(last, i)) > this.maxWitdh && aux.substring(last, i).lastIndexOf(' ', i) != -1) {
				// 1 to include the space
				last = aux.lastIndexOf(' ', i) + 1;
				// BREAK_LINE has one character
				aux = aux.substring(0, last - 1) + BREAK_LINE + aux.substring(last);
			}
		}
		return aux;
	}

	/**
	 * Checks for a <code>JLabel</code> to obtain the current label Font in order to
	 * use the FontMetrics.
	 *
	 * @param cnt
	 *            the <code>Component</code> to check.
	 * @return <code>Font</code> of the <code>JLabel</code>.
	 */
	private Font getLabelFont(final Container cnt) {
		for (Component c : cnt.getComponents()) {
			if (c instanceof JLabel) {
				// The font returned is that of the container holding the first JLabel found, not
				// the label's own font.
				return cnt.getFont();
			} else if (c instanceof Container) {
				Font font = getLabelFont((Container) c);
				if (font != null) {
					return font;
				}
			}
		}
		return null;
	}

	@Override
	public void showDialog() {
		dialog.setVisible(true);
	}

	private static class KeyHandler extends KeyAdapter {
		private final Opcion options;

		KeyHandler(final Opcion opt) {
			this.options = opt;
		}

		@Override
		public void keyPressed(final KeyEvent kEv) {
			Character c = kEv.getKeyChar();
			c = Character.toUpperCase(c.charValue());
			if (kEv.getKeyCode() == KeyEvent.VK_RIGHT) {
				kEv.getComponent().transferFocus();
			} else if (kEv.getKeyCode() == KeyEvent.VK_LEFT) {
				kEv.getComponent().transferFocusBackward();
			} else if (kEv.getKeyCode() == KeyEvent.VK_ENTER || kEv.getKeyCode() == KeyEvent.VK_SPACE) {
				((JButton) KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()).doClick();
			} else if (options.getOpcion(c.charValue()) != null) {
				// A shortcut key clicks every sibling whose name equals the matching option label.
				for (Component btn : kEv.getComponent().getParent().getComponents()) {
					if (btn.getName().equals(options.getOpcion(c.charValue()))) {
						((JButton) btn).doClick();
					}
				}
			} else {
				if (kEv.getKeyCode() == KeyEvent.VK_ESCAPE) {
					SwingUtilities.getWindowAncestor(kEv.getComponent()).dispose();
				}
				// Any other key is consumed; Escape also closes the dialog holding the button.
				kEv.consume();
			}
		}
	}
}
