/*
 * Shows a login panel that collects a MariaDB host, port, email and password and checks them
 * against the server on a background worker. iniciarComponentes builds the controls from a
 * JFormDesigner form, and the constructor then fills them from UserData and TCapMisc. Pressing
 * Aceptar validates the email and disables the inputs. The worker then sets the connection URL and
 * the static host, port and credentials on MariaDbTools, and loads the schemas when the user
 * exists. Success stores the email and asks TCap to show authentication; failure shows a warning
 * and re-enables the controls. A shared key handler maps action codes to cancel, accept, help,
 * focus moves and password reveal, and the port field stays locked until it is double-clicked.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * The panel is its own ActionListener for the four buttons and tells them apart by event source.
 */
public class Conexion extends JPanel implements ActionListener {
	private static final long serialVersionUID = -2987017295672038160L;

	private AplComboBox<Object>cmbEquipo;
	private AplTextField texPuerto;
	private AplTextField texCorreo;
	private JButton btnAceptar;
	private JButton btnCancelar;
	private JButton btnAyuda;
	private JPasswordField texClave;
	private JProgressBar progressBar;
	private JToggleButton btnMostrarClave;
	/**
	 * One instance is attached to the combo editor, the text fields and the buttons, so its
	 * handlers decide what to do from the event's source component.
	 */
	private final KeyHandler keyHandler = new KeyHandler();

	public Conexion() {
		iniciarComponentes();

		// Tab order covers only these four inputs, and the panel being a focus cycle root keeps
		// traversal inside it.
		setFocusTraversalPolicy(new CustomFocusPolicy(new Component[] { cmbEquipo, texPuerto, texCorreo, texClave }));
		setFocusCycleRoot(true);

		// The host list is replaced only when UserData has one. Because the combo is editable, the
		// saved host is still shown even if it is not in the list.
		if (UserData.getInstance().getEquipos() != null)
			cmbEquipo.setModel(new DefaultComboBoxModel<>(UserData.getInstance().getEquipos().toArray()));

		cmbEquipo.setSelectedItem(TCapMisc.getEquipo());
		texPuerto.setText(TCapMisc.getPuerto());
		texCorreo.setText(UserData.getInstance().getCorreo());
		// This clears and focuses the password and leaves Aceptar disabled until keyReleased
		// enables it.
		ajustarControles(false);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == btnMostrarClave)
			btnMostrarClaveActionPerformed(true);
		else if (e.getSource() == btnAyuda)
			btnAyudaActionPerformed();
		else if (e.getSource() == btnAceptar)
			btnAceptarActionPerformed();
		else if (e.getSource() == btnCancelar) {
			// The configuration is saved before the JVM is terminated.
			TCap.getInstance().guardarConfiguracion(true);
			System.exit(0);
		}
	}

	public void setFoco() {
		if (texCorreo.isEmpty())
			texCorreo.requestFocus();
		else
			texClave.requestFocus();
	}

	/**
	 * Passing true marks the busy state while the worker runs: an indeterminate bar with the
	 * bundle text appears and the inputs are disabled. Passing false restores them and clears the
	 * password. Aceptar is disabled in both modes and is re-enabled only by keyReleased. The port
	 * field is not touched here.
	 */
	private void ajustarControles(final boolean deshabilitar) {
		btnAceptar.setEnabled(false);
		progressBar.setVisible(deshabilitar);
		if (deshabilitar)
			progressBar.setIndeterminate(true);
		cmbEquipo.setEnabled(!deshabilitar);
		texCorreo.setEnabled(!deshabilitar);
		texClave.setEnabled(!deshabilitar);
		btnMostrarClave.setEnabled(!deshabilitar);
		btnCancelar.setEnabled(!deshabilitar);
		progressBar.setString(deshabilitar ? Misc.getBundle("Conexion.iniciar") : null);
		if (deshabilitar) {
			// A revealed password is hidden again before the busy state starts; false is passed so
			// focus does not move to the now disabled field.
			if (btnMostrarClave.isSelected()) {
				btnMostrarClave.setSelected(false);
				btnMostrarClaveActionPerformed(false);
			}
		} else {
			texClave.setText(null);
			texClave.requestFocus();
		}
	}

	private void btnAceptarActionPerformed() {
		// When comprobar fails, focus is already on the email field and nothing else runs.
		if (comprobar()) {
			ajustarControles(true);
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>("Conexion.btnAceptarActionPerformed") {
				@Override
				public Boolean construct() throws Exception {
					// The URL is the comma-joined host, port and schema, e.g. "db1", "3306" and
					// schema S give "db1,3306,S". Host and port are then read back through the
					// TCapMisc getters.
					TCapMisc.setUrlConnection(String.join(",", cmbEquipo.getSelectedItem().toString(), texPuerto.getText(), TCapMisc.getEsquema()));
					MariaDbTools mariaDbTools = new MariaDbTools();
					MariaDbTools.setHost(TCapMisc.getEquipo());
					MariaDbTools.setPort(TCapMisc.getPuerto());
					MariaDbTools.setSchema("");
					MariaDbTools.username = texCorreo.getText().toLowerCase(Locale.ENGLISH).split("@")[0];
					MariaDbTools.password = String.valueOf(texClave.getPassword());
					// True is returned whether or not the user exists; schemas are only loaded
					// when it does. Exceptions from these calls propagate out of construct.
					if (mariaDbTools.isUserInDb())
						TCap.getInstance().esquemas = mariaDbTools.getSchemas();
					return true;
				}

				@Override
				protected void exceptionManagement(final Exception e) {
					String error = e.getLocalizedMessage();
					if (e instanceof SQLInvalidAuthorizationSpecException) {
						Pattern pattern = Pattern.compile("user ((?:'[^']+'@'[^']+'))");
						Matcher matcher = pattern.matcher(error);
						error = Misc.getBundle("msg.accesoDenegado", matcher.find() ? matcher.group(1) : MariaDbTools.username);
					} else if (e instanceof SQLNonTransientConnectionException)
						error = Misc.getBundle("TCap.errorUrl", TCapMisc.getEquipo(), TCapMisc.getPuerto());
					JOptionPane.showMessageDialog(Conexion.this, error, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					ajustarControles(false);
				}

				@Override
				public void finished(final Boolean data) {
					// Only a non-null true proceeds. The whole email is stored lowercased, not
					// just the part used as user name.
					if (data != null && data) {
						UserData.getInstance().setCorreo(texCorreo.getText().toLowerCase(Locale.ENGLISH));
						TCap.getInstance().mostrarAutenticacion();
					}
				}
			};
			worker.queue(this);
		}
	}

	private void btnAyudaActionPerformed() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * The focus flag is true from a click or key press so the caret returns to the password, and
	 * false from ajustarControles. Echo char 0 shows plain text; otherwise the look-and-feel
	 * default echo char is restored.
	 */
	private void btnMostrarClaveActionPerformed(final boolean focus) {
		MiscComponent.setButtonIcon(btnMostrarClave, btnMostrarClave.isSelected() ? "ver18" : "ocultar18");
		MiscComponent.setToolTip(btnMostrarClave, Misc.getBundle("btnMostrarClave.toolTipText" + (btnMostrarClave.isSelected() ? ".ocultar" : ""),
				AbstractKeyHandler.getText(11)));
		texClave.setEchoChar(btnMostrarClave.isSelected() ? (char) 0 : (char) UIManager.get("PasswordField.echoChar"));
		if (focus)
			texClave.requestFocus();
	}

	/**
	 * Only the email format is checked here. The presence of host, port and password is enforced
	 * by the keyReleased enabling rule.
	 */
	private boolean comprobar() {
		if (!MiscBase.isEmail(texCorreo.getText())) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCorreo.requestFocus();
			return false;
		}
		return true;
	}

	private void iniciarComponentes() {
		FormCreator formCreator = null;
		try {
			formCreator = new FormCreator(FormLoader.load("jfd/Conexion.jfd"));

			JPanel pnlGeneral = formCreator.createPanel();

			formCreator.getLabel("lblEquipo").setText(Misc.getBundle("lblEquipo.text"));
			// The double cast through Object skips the compile-time check, so it succeeds only if
			// the form created this subclass at runtime.
			cmbEquipo = (AplComboBox<Object>) (Object) formCreator.getComboBox("cmbEquipo");
			MiscComponent.setToolTip(cmbEquipo, Misc.getBundle("Conexion.cmbEquipo.toolTipText"));
			// Key events come from the combo's editor component, not the combo itself, which is
			// why KeyHandler tests getParent() against cmbEquipo.
			cmbEquipo.getEditor().getEditorComponent().addKeyListener(keyHandler);
			cmbEquipo.setEditable(true);

			formCreator.getLabel("lblPuerto").setText(Misc.getBundle("lblPuerto.text"));
			texPuerto = (AplTextField) (Object) formCreator.getTextField("texPuerto");
			MiscComponent.setToolTip(texPuerto, Misc.getBundle("texPuerto.toolTipText"));
			// The port field starts disabled and can only be edited after a double-click, handled
			// by MouseHandler.
			texPuerto.setDocument(new NumericDocument(4));
			texPuerto.addKeyListener(keyHandler);
			texPuerto.addFocusListener(new FocusHandler());
			texPuerto.addMouseListener(new MouseHandler());
			texPuerto.setEnabled(false);

			formCreator.getLabel("lblCorreo").setText(Misc.getBundle("lblCorreo.text"));
			texCorreo = (AplTextField) (Object) formCreator.getTextField("texCorreo");
			MiscComponent.setToolTip(texCorreo, Misc.getBundle("texCorreo.toolTipText"));
			texCorreo.addKeyListener(keyHandler);

			formCreator.getLabel("lblClave").setText(Misc.getBundle("lblClave.text"));
			texClave = formCreator.getPasswordField("texClave");
			MiscComponent.setToolTip(texClave, Misc.getBundle("texClave.toolTipText"));
			texClave.addKeyListener(keyHandler);

			btnMostrarClave = formCreator.getToggleButton("btnMostrarClave");
			MiscComponent.setToolTip(btnMostrarClave, Misc.getBundle("btnMostrarClave.toolTipText", AbstractKeyHandler.getText(11)));
			MiscComponent.setButtonIcon(btnMostrarClave, "ocultar18");
			btnMostrarClave.addKeyListener(keyHandler);
			btnMostrarClave.addActionListener(this);
			btnMostrarClave.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			btnMostrarClave.setSelected(false);

			progressBar = formCreator.getProgressBar("progressBar");
			progressBar.setStringPainted(true);
			progressBar.setVisible(false);

			btnAyuda = formCreator.getButton("btnAyuda");
			MiscComponent.setToolTip(btnAyuda, Misc.getBundle("btnAyuda.toolTipText", Misc.getBundle("Conexion.title"), AbstractKeyHandler.getText(4)));
			MiscComponent.setButtonIcon(btnAyuda, "ayuda22");
			btnAyuda.addKeyListener(keyHandler);
			btnAyuda.addActionListener(this);
			btnAyuda.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			btnAceptar = formCreator.getButton("btnAceptar");
			MiscComponent.setToolTip(btnAceptar, Misc.getBundle("btnAceptar.toolTipText", AbstractKeyHandler.getText(42)));
			btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
			btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
			btnAceptar.addKeyListener(keyHandler);
			btnAceptar.addActionListener(this);
			btnAceptar.setEnabled(false);
			btnAceptar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			btnCancelar = formCreator.getButton("btnCancelar");
			MiscComponent.setToolTip(btnCancelar, Misc.getBundle("btnCancelar.toolTipText", AbstractKeyHandler.getText(1)));
			btnCancelar.setText(Misc.getBundle("btnCancelar.text"));
			btnCancelar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
			btnCancelar.addKeyListener(keyHandler);
			btnCancelar.addActionListener(this);
			btnCancelar.setEnabled(true);
			btnCancelar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			add(pnlGeneral);
		} catch (Exception e) {
			AplOptionPane.showDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * getAction maps modifiers and key to numeric codes, the same codes passed to getText for the
	 * tooltips. Handled codes consume the event, while the default branch returns and leaves it
	 * unconsumed.
	 */
	private class KeyHandler extends AbstractKeyHandler {
		@Override
		public void keyPressed(final KeyEvent e) {
			Component componente = e.getComponent();
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 1:
				// While a port edit is open, this action cancels it: the value saved at
				// double-click is restored and the field is locked. Only when no edit is open does
				// it click Cancelar and exit.
				if (texPuerto.isEnabled()) {
					texPuerto.setEnabled(false);
					texPuerto.setText((String) texPuerto.getClientProperty(""));
					texClave.requestFocus();
				} else
					btnCancelar.doClick();
				break;
			case 42:
				// The first branch catches the port and email fields and any case with Aceptar
				// disabled, and only moves focus through setFoco. Aceptar is clicked only when it
				// is enabled and the source is some other component, such as the password field.
				if (componente == texPuerto || componente == texCorreo || !btnAceptar.isEnabled())
					setFoco();
				else if (componente == texCorreo)
					texClave.requestFocus();
				else if (componente == texClave && !btnAceptar.isEnabled())
					texCorreo.requestFocus();
				else
					btnAceptar.doClick();
				break;
			case 4:
				btnAyuda.doClick();
				break;
			case 46:
				// Focus moves backwards: from the host editor to the password, from the email to
				// the host, and from anything else to the email.
				if (componente.getParent() == cmbEquipo)
					texClave.requestFocus();
				else if (componente == texCorreo)
					cmbEquipo.requestFocus();
				else
					texCorreo.requestFocus();
				break;
			case 11:
				// Reveal toggles only when the key is pressed in the password field.
				if (componente == texClave)
					btnMostrarClave.doClick();
				break;
			default:
				return;
			}
			e.consume();
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			// Aceptar requires a selected host, a non-empty port and email, and a password that is
			// not blank after trimming, so a whitespace-only password keeps it disabled.
			if (e.getComponent() == texCorreo || e.getComponent() == texClave)
				btnAceptar.setEnabled(cmbEquipo.getSelectedItem() != null && !texPuerto.isEmpty() && !texCorreo.isEmpty() && String.valueOf(texClave.getPassword()).trim().length() != 0);
		}
	}

	private class FocusHandler extends FocusAdapter {
		@Override
		public void focusLost(final FocusEvent e) {
			// Leaving the port field locks it again, and an emptied port reverts to the value
			// saved at double-click.
			texPuerto.setEnabled(false);
			if (texPuerto.isEmpty())
				texPuerto.setText((String) texPuerto.getClientProperty(""));
		}
	}

	private class MouseHandler extends MouseAdapter {
		@Override
		public void mouseClicked(final MouseEvent e) {
			// Single clicks are ignored; only a double-click unlocks the field for editing.
			if (e.getClickCount() == 2) {
				// Keep the current port so it can be restored if editing is cancelled
				texPuerto.putClientProperty("", texPuerto.getText());
				texPuerto.setEnabled(true);
				texPuerto.requestFocus();
			}
		}
	}
}
