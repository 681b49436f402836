/*
 * Builds a login panel from a form description and switches it between two modes chosen by the
 * TCap flag in UserData: in TCap mode the user enters host, port and schema, and otherwise a
 * directory path picked with a file chooser. Accepting runs comprobar, disables the controls
 * through ajustarControles(true), stores the connection string in TCapMisc and hands email and
 * password to the parent TCap's validar. The connect button runs a background worker. It copies
 * the fields into MariaDbTools' static host, port, schema, username and password, checks the user,
 * may offer a database update, and then opens ConectarBD. FocusHandler and KeyHandler share one
 * convention: an edit button saves a field's previous value in its "" client property, so leaving
 * the field empty or cancelling restores it.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.beans.TCapBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.DBUpdate;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Paths;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.UIManager;

public class Autenticacion extends JPanel implements ActionListener {

	private static final long serialVersionUID = -3981934882064292624L;

	/**
	 * Names of the cards in the form's CardLayout panels; CardLayout.show ignores a name it does
	 * not know, so these must match the card names in the form.
	 */
	private static final String CARD_DERBY = "cardDerby";
	private static final String CARD_MARIA = "cardMaria";
	private static final String CARD_TEXTO = "cardTexto";
	private static final String CARD_COMBO = "cardCombo";

	private AplComboBox<Object> cmbEsquema;
	private AplLabel lblBaseDatos;
	private AplTextField texBaseDatos;
	private AplTextField texEquipo;
	private AplTextField texPuerto;
	private AplTextField texEsquema;
	private AplTextField texCorreo;
	private JButton btnExaminar;
	private JButton btnEditarEquipo;
	private JButton btnEditarPuerto;
	private JButton btnEditarEsquema;
	private JButton btnAceptar;
	private JButton btnCancelar;
	private JButton btnConectarBD;
	private JButton btnAjustes;
	private JButton btnAyuda;
	private JPanel pnlBaseDatos;
	private JPanel pnlBotones;
	private JPanel pnlEsquema;
	private JPasswordField texClave;
	private JProgressBar progressBar;
	private JToggleButton btnMostrarClave;

	/**
	 * Receives validar and setClaveCorrecta when the accept button is pressed.
	 */
	private final TCap parent;
	/**
	 * A single handler instance is shared by every field and button, so it tells sources apart by
	 * identity with e.getComponent().
	 */
	private final KeyHandler keyHandler = new KeyHandler();
	private final FocusHandler focusHandler = new FocusHandler();
	/**
	 * Used for isUserInDb and isSchemaLocked, while the connection parameters it works with are
	 * set through MariaDbTools' static setters and fields.
	 */
	private final MariaDbTools mariaDbTools = new MariaDbTools();

	/**
	 * When true, the connect worker keeps the credentials already in MariaDbTools instead of
	 * copying them from the fields again.
	 */
	private boolean validado = false;

	/** <i>timer</i> de tres minutos que se detiene al vencer. */
	protected Timer timer;

	/**
	 * Constructor de <code>Autenticacion</code>.
	 * 
	 * @param parent <code>Panel</code> en el que se actuar√°.
	 */
	public Autenticacion(final TCap parent) {
		// iniciarComponentes must run before the focus policy and default texts below, because
		// every component field is first assigned inside it.
		this.parent = parent;
		// components initialization
		iniciarComponentes();

		// Orden de acceso al pulsar el tabulador
		setFocusTraversalPolicy(new CustomFocusPolicy(new Component[] { //
				texBaseDatos, //
				texEquipo, //
				texPuerto, //
				texEsquema, //
				cmbEsquema, //
				texCorreo, //
				texClave, //
		}));
		// Making the panel a focus cycle root keeps Tab inside it, so traversal follows the custom
		// policy's order and wraps from texClave back to texBaseDatos.
		setFocusCycleRoot(true);
		// datos defecto
		texBaseDatos.setText(TCapMisc.getUrlConnection());
		// Pre-fills the path field with the stored connection string and the email with the one
		// kept in UserData.
		texCorreo.setText(UserData.getInstance().getCorreo());
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Dispatches by source identity; only components registered with addActionListener(this)
		// in iniciarComponentes arrive here.
		if (e.getSource() == btnExaminar) {
			btnExaminarActionPerformed();
		} else if (e.getSource() == btnEditarEquipo) {
			btnEditarEquipoActionPerformed();
		} else if (e.getSource() == btnEditarPuerto) {
			btnEditarPuertoActionPerformed();
		} else if (e.getSource() == btnEditarEsquema) {
			btnEditarEsquemaActionPerformed();
		} else if (e.getSource() == btnMostrarClave) {
			// Passing true returns focus to the password field after the echo character changes.
			btnMostrarClaveActionPerformed(true);
		} else if (e.getSource() == btnConectarBD) {
			btnConectarBDActionPerformed();
		} else if (e.getSource() == btnAjustes) {
			btnAjustesActionPerformed();
		} else if (e.getSource() == btnAyuda) {
			btnAyudaActionPerformed();
		} else if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		} else if (e.getSource() == btnCancelar) {
			btnCancelarActionPerformed();
		}
	}

	/**
	 * Ajusta el estado de los controles segun se este validando o no.
	 * 
	 * @param deshabilitar Indica si se deshabilitar√°n los controles.
	 */
	public void ajustarControles(final boolean deshabilitar) {
		// Accept needs the controls enabled, a non-empty email and a password that is not blank
		// after trim; for example, a password of three spaces trims to length 0 and keeps the
		// button disabled.
		btnAceptar.setEnabled( //
				!deshabilitar // deshabilitado
						&& !texCorreo.isEmpty() //
						&& String.valueOf(texClave.getPassword()).trim().length() != 0);
		// While validating, the bar is visible and indeterminate and shows the message set below.
		progressBar.setVisible(deshabilitar);
		progressBar.setIndeterminate(deshabilitar);
		// campos
		btnEditarEquipo.setEnabled(!deshabilitar);
		btnEditarPuerto.setEnabled(!deshabilitar);
		btnEditarEsquema.setEnabled(!deshabilitar);
		texBaseDatos.setEnabled(!deshabilitar);
		btnExaminar.setEnabled(!deshabilitar);
		cmbEsquema.setEnabled(!deshabilitar);
		texCorreo.setEnabled(!deshabilitar);
		texClave.setEnabled(!deshabilitar);
		btnMostrarClave.setEnabled(!deshabilitar);
		// BD & botones
		lblBaseDatos.setText(
				Misc.getBundle(UserData.getInstance().isTCap() ? "lblEquipo.text" : "lblBaseDatos.text"));
		// In non-TCap mode settings need an existing path, while in TCap mode this value is
		// overwritten by ajustarBotones further down.
		btnAjustes.setEnabled( //
				!deshabilitar // deshabilitado
						&& (UserData.getInstance().isTCap() // TCap
								|| existsBD()));
		// In TCap mode btnAjustes opens CambiarClave rather than Ajustes, so its tooltip and icon
		// switch to the password-change variants.
		MiscComponent.setToolTip(btnAjustes, Misc.getBundle(
				UserData.getInstance().isTCap() ? //
						"Autenticacion.btnAjustes.toolTipText.clave" : //
						"Autenticacion.btnAjustes.toolTipText", //
				AbstractKeyHandler.getCtrlText(KeyEvent.VK_J)));
		// The icon is reset on every call because iniciarComponentes always starts it as
		// editarClave22.
		MiscComponent.setButtonIcon(btnAjustes, UserData.getInstance().isTCap() ? "editarClave22" : "ajustes22");
		// Cancel follows only the disable flag, so it stays usable whenever no validation is
		// running.
		btnCancelar.setEnabled(!deshabilitar);
		// A null message clears the bar's text when controls are re-enabled.
		setMensaje( //
				deshabilitar // deshabilitado
						? (UserData.getInstance().isTCap() // TCap
								? Misc.getBundle("Autenticacion.iniciar") //
								: Misc.getBundle("Autenticacion.desencriptar") //
						) : //
						null //
		);
		// estado "por defecto"
		if (deshabilitar && btnMostrarClave.isSelected()) {
			// Revealed password text is hidden again while validating; passing false re-masks it
			// without moving focus to a disabled field.
			btnMostrarClave.setSelected(false);
			btnMostrarClaveActionPerformed(false);
		}
		// card
		((CardLayout) pnlBaseDatos.getLayout()) //
				.show( //
						pnlBaseDatos, //
						UserData.getInstance().isTCap() ? CARD_MARIA : CARD_DERBY);
		((CardLayout) pnlBotones.getLayout()) //
				.show( //
						pnlBotones, //
						UserData.getInstance().isTCap() ? CARD_MARIA : CARD_DERBY); //
		((CardLayout) pnlEsquema.getLayout()) //
				.show( //
						pnlEsquema, //
						UserData.getInstance().getBaseDatos() != null //
								&& texEsquema.getText() == null ? //
										CARD_COMBO : //
										CARD_TEXTO //
				);
		// iconos botones
		btnEditarEquipo.setVisible( //
				UserData.getInstance().getBaseDatos() == null // control de cambios
						|| texEsquema.getText() != null //
		);
		// This condition is the negation of the combo-card test above, so the three edit buttons
		// show exactly when the schema text card is shown.
		btnEditarPuerto.setVisible( //
				UserData.getInstance().getBaseDatos() == null // control de cambios
						|| texEsquema.getText() != null //
		);
		btnEditarEsquema.setVisible( //
				UserData.getInstance().getBaseDatos() == null // control de cambios
						|| texEsquema.getText() != null //
		);
		// The directory chooser only applies to the path field of non-TCap mode.
		btnExaminar.setVisible(!UserData.getInstance().isTCap());
		// In TCap mode the connect button is shown, and ajustarBotones sets both its state and
		// btnAjustes' state; otherwise the connect button stays hidden.
		if (UserData.getInstance().isTCap()) {
			ajustarBotones(deshabilitar);
		} else {
			btnConectarBD.setVisible(false);
		}
	}

	/**
	 * Muestra el panel <code>ConectarBD</code> con los datos de conexion
	 * introducidos.
	 */
	public void conectarBD() {
		// The email is lower-cased with Locale.ENGLISH so the result does not depend on the
		// default locale's case rules.
		TCap.getInstance().mostrarInicio( //
				new ConectarBD( //
						getEquipo(), //
						getPuerto(), //
						getEsquema(), //
						texCorreo.getText().toLowerCase(Locale.ENGLISH), //
						String.valueOf(texClave.getPassword()), //
						false, //
						true //
				), //
				Misc.getBundle("ConectarBD.title"));
	}

	/**
	 * Obtiene el texto escrito en el <code>texField</code> <b>equipo</b>.
	 * 
	 * @return <code>String</code> Texto obtenido.
	 */
	public String getEquipo() {
		// Callers test the result for null, so an empty field is expected to report null here
		// rather than an empty string.
		return texEquipo.getText();
	}

	/**
	 * Obtiene el texto escrito en el <code>texField</code> <b>esquema</b>.
	 * 
	 * @return <code>String</code> Texto obtenido.
	 */
	public String getEsquema() {
		// Uses the same test as the schema card in ajustarControles: the combo's selection when a
		// database is known and the schema text is null, otherwise the text field.
		return UserData.getInstance().getBaseDatos() != null //
				&& texEsquema.getText() == null //
						? cmbEsquema.getSelectedItem().toString() //
						: texEsquema.getText();
	}

	/**
	 * Obtiene el texto escrito en el <code>texField</code> <b>puerto</b>.
	 * 
	 * @return <code>String</code> Texto obtenido.
	 */
	public String getPuerto() {
		return texPuerto.getText();
	}

	/**
	 * Construye la <b>url</b> JDBC de MariaDB a partir de equipo, puerto y esquema.
	 * 
	 * @return <code>String</code> Url obtenida.
	 */
	public String getUrl() {
		return "jdbc:mariadb://" + getEquipo() + ":" + getPuerto() + "/" + getEsquema();
	}

	/**
	 * Indica el valor de la variable <b>validado</b>.
	 * 
	 * @return <code>boolean</code> Valor obtenido.
	 */
	public boolean isValidado() {
		// Read by the connect worker on its background thread to decide whether to reassign the
		// MariaDB credentials.
		return validado;
	}

	/**
	 * M√©todo para completar los datos tras validaci√≥n o desencriptado.
	 * 
	 * @param esquemas <code>List</code> con los posibles esquemas a mostrar en el
	 *                 <i>combo-box</i>.
	 */
	public void mostrarDatos(final List<String> esquemas) {
		// cabecera UI
		if (UserData.getInstance().getBaseDatos() == null) {
			// primera vez
			texEquipo.setEnabled(true);
			// On first use host and port become editable and the schema defaults to
			// ConectarBD.ESQUEMA.
			texPuerto.setEnabled(true);
			texEsquema.setText(ConectarBD.ESQUEMA);
		} else {
			// Later calls reload host and port from the values stored in TCapMisc.
			texEquipo.setText(TCapMisc.getEquipo());
			texPuerto.setText(TCapMisc.getPuerto());
			// A null or one-element list fills the schema text field; two or more fill the combo
			// and select the stored schema; an empty list changes neither. The button panel below
			// is hidden in the last two cases.
			if (esquemas != null && esquemas.size() != 1) {
				if (!esquemas.isEmpty()) {
					cmbEsquema.setModel(new DefaultComboBoxModel<>(esquemas.toArray()));
					cmbEsquema.setSelectedItem(TCapMisc.getEsquema());
				}
			} else {
				texEsquema.setText(TCapMisc.getEsquema());
			}
			// clave guardada
			if (texClave.getClientProperty("") == null) {
				// The password is cached in texClave's "" client property the first time, so later
				// calls reuse that value even if MariaDbTools.password changes.
				texClave.putClientProperty("", MariaDbTools.password);
			}
			texClave.setText( //
					texClave.getClientProperty("").toString());
		}
		// botones
		pnlBotones.setVisible( //
				UserData.getInstance().getBaseDatos() == null // primera vez
						|| esquemas == null // => "solitario"
						|| esquemas.size() == 1 // => "solitario"
		);
		// correo
		texCorreo.setText(UserData.getInstance().getCorreo());
	}

	/**
	 * M√©todo para ajustar el foco en el componente requerido.
	 */
	public void setFoco() {
		// Focus goes to the first empty field in screen order; in TCap mode host and port count
		// only while editable, and texClave is the fallback in both modes.
		if (UserData.getInstance().isTCap()) {
			if (texEquipo.isEmpty() && texEquipo.isEnabled()) {
				texEquipo.requestFocus();
			} else if (texPuerto.isEmpty() && texPuerto.isEnabled()) {
				texPuerto.requestFocus();
			} else if (texCorreo.isEmpty()) {
				texCorreo.requestFocus();
			} else {
				texClave.requestFocus();
			}
		} else {
			if (texBaseDatos.isEmpty()) {
				texBaseDatos.requestFocus();
			} else if (texCorreo.isEmpty()) {
				texCorreo.requestFocus();
			} else {
				texClave.requestFocus();
			}
		}
	}

	/**
	 * M√©todo para establecer el mensaje en la <i>progressBar</i>.
	 * 
	 * @param mensaje <code>String</code> Mensaje a mostrar.
	 */
	public void setMensaje(final String mensaje) {
		// The text is painted because iniciarComponentes enables setStringPainted on the bar.
		progressBar.setString(mensaje);
	}

	/**
	 * Establece el valor buscado para <b>validado</b>.
	 * 
	 * @param validado <code>boolean</code> Valor a establecer.
	 */
	public void setValidado(final boolean validado) {
		// No listener is notified; the flag is only read later by the connect worker.
		this.validado = validado;
	}

	/**
	 * M√©todo para establecer los datos del usuario tras la autenticaci√≥n correcta.
	 * 
	 * @param bean <code>TCapBean</code> Informaci√≥n a usar.
	 */
	public void valido(final TCapBean bean) {
		// Fills and saves the bean only when it has no email yet; the email is stored lower-cased
		// while remitente keeps the text exactly as typed.
		if (bean.getEmail() == null) {
			bean.setEmail(texCorreo.getText().toLowerCase(Locale.ENGLISH));
			bean.setRemitente(texCorreo.getText());
			// Writes the updated bean to the configuration file returned by
			// Misc.getConfigFilename.
			Misc.saveBean(Misc.getConfigFilename(), bean);
		}
	}

	/**
	 * Muestra los botones de conexion y ajustes y los habilita segun equipo,
	 * puerto y esquema.
	 * 
	 * @param mostrar Indica si los botones se deshabilitaran.
	 */
	private void ajustarBotones(final boolean mostrar) {
		// True for mostrar disables both buttons; otherwise both need non-null host, port and
		// schema, and only null is tested here.
		btnConectarBD.setVisible(true);
		btnConectarBD.setEnabled( //
				!mostrar // disabled
						&& getEquipo() != null // host
						&& getPuerto() != null // port
						&& getEsquema() != null // schema
		);
		btnAjustes.setEnabled( //
				!mostrar // disabled
						&& getEquipo() != null // host
						&& getPuerto() != null // port
						&& getEsquema() != null // schema
		);
	}

	/**
	 * M√©todo que gestiona las acciones requeridas para el <i>action</i> del bot√≥n
	 * <code>btnAceptar</code>.
	 * 
	 */
	private void btnAceptarActionPerformed() {
		// perdiendo foco
		if (UserData.getInstance().isTCap()) {
			// Pulling focus onto the button triggers FocusHandler.focusLost on any host, port or
			// schema field still being edited, which disables it and restores an emptied value.
			btnAceptar.requestFocus();
		}
		// fin perdida de foco
		if (comprobar()) {
			// The controls are locked only after comprobar passes, so a failed check leaves them
			// editable with focus on the bad field.
			ajustarControles(true);
			// comienza proceso
			if (UserData.getInstance().isTCap()) {
				// Marks that a schema connection was attempted; btnCancelarActionPerformed reads
				// this flag to choose where to return.
				UserData.getInstance().setEsquema(true);
				// The TCap connection is stored as comma-separated parts, e.g. "srv,3306,demo";
				// non-TCap mode stores the path text instead.
				TCapMisc.setUrlConnection( //
						String.join( //
								",", //
								getEquipo(), //
								getPuerto(), //
								getEsquema() //
						));
				// Clears any earlier password result on the parent before the new validation
				// starts.
				parent.setClaveCorrecta(null);
			} else {
				TCapMisc.setUrlConnection(//
						texBaseDatos.getText());
			}
			// The email is passed as typed, not lower-cased as in conectarBD and valido.
			parent.validar( //
					texCorreo.getText(), //
					String.valueOf(texClave.getPassword()));
		}
	}

	/**
	 * M√©todo que gestiona las acciones requeridas para el <i>action</i> del bot√≥n
	 * <code>btnAjustes</code>.
	 */
	private void btnAjustesActionPerformed() {
		// In TCap mode the button changes the password for the given host, port and email;
		// otherwise it saves the path as the connection and opens the settings panel.
		if (UserData.getInstance().isTCap()) {
			TCap.getInstance().mostrarInicio( //
					new CambiarClave( //
							TCap.getInstance(), //
							getEquipo(), //
							texPuerto.getText(), //
							texCorreo.getText() //
					), //
					Misc.getBundle("CambiarClave.title"));
		} else {
			TCapMisc.setUrlConnection(texBaseDatos.getText());
			TCap.getInstance().mostrarInicio( //
					new Ajustes(TCap.getInstance()), //
					Misc.getBundle("Ajustes.title") //
			);
		}
	}

	/**
	 * M√©todo que gestiona las acciones requeridas para el <i>action</i> del bot√≥n
	 * <code>btnAyuda</code>.
	 * 
	 */
	private void btnAyudaActionPerformed() {
		// Only shows an informational message; no help content is loaded.
		AplOptionPane.showDialog( //
				Autenticacion.this, //
				Misc.getBundle("msg.enDesarrolloAyuda"), //
				Misc.getBundle("msg.informacion"), //
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * M√©todo que gestiona las acciones requeridas para el <i>action</i> del bot√≥n
	 * <code>btnCancelar</code>.
	 * 
	 */
	private void btnCancelarActionPerformed() {
		// During registration cancel returns to authentication. In TCap mode after a schema
		// attempt it authenticates again with true. In any other case it leaves TCap mode before
		// returning.
		if (TCap.getInstance().registro) {
			TCap.getInstance().mostrarAutenticacion();
		} else {
			if (UserData.getInstance().isTCap() && UserData.getInstance().isEsquema()) {
				TCap.getInstance().autenticar(true);
			} else {
				UserData.getInstance().setTCap(false);
				TCap.getInstance().mostrarAutenticacion();
			}
		}
	}

	/**
	 * M√©todo que gestiona las acciones requeridas para el <i>action</i> del bot√≥n
	 * <code>btnConectarBD</code>.
	 */
	private void btnConectarBDActionPerformed() {
		// The worker name is a label passed to AbstractAplSwingWorker; construct runs off the
		// event thread, while finished and exceptionManagement handle the result.
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>("Autenticacion.btnConectarBDActionPerformed") {

			@Override
			public Boolean construct() throws Exception {
				// Fields are copied only when not yet validated, because the user may have edited
				// them since the last attempt.
				if (!isValidado()) {
					// se vuelven a asignar porque pueden haber cambiado
					MariaDbTools.setHost(getEquipo());
					MariaDbTools.setPort(getPuerto());
					MariaDbTools.setSchema(getEsquema());
					// The database user is the lower-cased part before "@", e.g. "Name@host" gives
					// "name"; text without "@" is used whole.
					MariaDbTools.username = texCorreo.getText().toLowerCase(Locale.ENGLISH).split("@")[0];
					MariaDbTools.password = String.valueOf(texClave.getPassword());
				}
				// The Boolean result reaches finished; an exception goes to exceptionManagement
				// instead.
				return mariaDbTools.isUserInDb();
			}

			@Override
			protected void exceptionManagement(Exception e) {
				String error = e.getLocalizedMessage();
				// Driver messages are replaced by bundle texts for the two handled SQL exception
				// types; any other exception shows its own localized message.
				if (e instanceof SQLInvalidAuthorizationSpecException) {
					// acceso denegado al usuario
					Pattern pattern = Pattern.compile("user ((?:'[^']+'@'[^']+'))");
					Matcher matcher = pattern.matcher(error);
					error = Misc.getBundle(
							"msg.accesoDenegado", //
							matcher.find() ? //
									matcher.group(1) : //
									MariaDbTools.username);
				} else if (e instanceof SQLNonTransientConnectionException) {
					// problemas de conexi√≥n (no hay MariaDB, BB¬∑DD eliminada, ...)
					error = Misc.getBundle("TCap.errorUrl", //
							TCapMisc.getEquipo(), //
							TCapMisc.getPuerto() //
					);
				}
				// Every handled failure ends in a warning dialog owned by this panel.
				JOptionPane.showMessageDialog( //
						Autenticacion.this, //
						error, //
						Misc.getBundle("msg.aviso"), //
						JOptionPane.WARNING_MESSAGE);
			}

			@Override
			public void finished(final Boolean data) {
				// A null or false result returns focus to the first field that needs input.
				if (data != null && data) {
					// actualizaciones MariaDB
					try {
						// When an update is reported, the user must confirm before the database
						// update flag is set and the connection panel opens; declining just
						// restores focus.
						if (DBUpdate.actualizarMaria()) {
							final AplOptionPane panel = new AplOptionPane( //
									Autenticacion.this, //
									TCap.getInstance().getMensajeActualizar(), //
									Misc.getBundle("msg.aviso"), //
									JOptionPane.WARNING_MESSAGE);
							panel.showDialog();
							// Only YES_OPTION proceeds; any other value from the dialog counts as
							// refusal.
							if (panel.getValue().intValue() == JOptionPane.YES_OPTION) {
								UserData.getInstance().setActualizarDb(true);
								conectarBD();
							} else {
								setFoco();
							}
						} else {
							// si no se trata de actualizaci√≥n BD ‚áí acceso inmediato
							conectarBD();
						}
					} catch (Exception e) {
						// Failures in the update check are printed and no panel is opened.
						e.printStackTrace();
					}
				} else {
					setFoco();
				}
			}
		};
		// Queued with this panel as its owner component.
		worker.queue(this);
	}

	/**
	 * M√©todo que gestiona las acciones requeridas para el <i>action</i> del bot√≥n
	 * <code>btnEditarEquipo</code>.
	 */
	private void btnEditarEquipoActionPerformed() {
		// The current value is saved first so FocusHandler can put it back if the field is left
		// empty, and mostrarBD can restore it on cancel.
		texEquipo.putClientProperty("", getEquipo());
		texEquipo.setEnabled(true);
		texEquipo.requestFocus();
	}

	/**
	 * M√©todo que gestiona las acciones requeridas para el <i>action</i> del bot√≥n
	 * <code>btnEditarEsquema</code>.
	 */
	private void btnEditarEsquemaActionPerformed() {
		// Saves getEsquema, which may be the combo's selection rather than the text field's value.
		texEsquema.putClientProperty("", getEsquema());
		texEsquema.setEnabled(true);
		texEsquema.requestFocus();
	}

	/**
	 * M√©todo que gestiona las acciones requeridas para el <i>action</i> del bot√≥n
	 * <code>btnEditarPuerto</code>.
	 */
	private void btnEditarPuertoActionPerformed() {
		// Same edit flow as host: save the old port, enable the field, focus it.
		texPuerto.putClientProperty("", getPuerto());
		texPuerto.setEnabled(true);
		texPuerto.requestFocus();
	}

	/**
	 * M√©todo que gestiona las acciones requeridas para el <i>action</i> del bot√≥n
	 * <code>btnExaminar</code>.
	 */
	private void btnExaminarActionPerformed() {
		// Lets the user pick the directory that non-TCap mode uses as its database location.
		final JFileChooser dialogo = new JFileChooser();
		
		// localizaci√≥n
		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(texBaseDatos.getToolTipText());
		// An empty path passes null, which makes JFileChooser start in its default directory.
		dialogo.setCurrentDirectory(texBaseDatos.isEmpty() ? null : new File(texBaseDatos.getText()));
		// Only directories can be chosen, matching the isDirectory check in comprobar.
		dialogo.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (dialogo.showOpenDialog(TCap.getInstance().getPanel()) == JFileChooser.APPROVE_OPTION) {
			texBaseDatos.setText(dialogo.getSelectedFile().toString());
			// The settings button is re-evaluated against the newly chosen path.
			btnAjustes.setEnabled(existsBD());
		}
		// Focus moves on to the next field to fill whether or not a directory was chosen.
		if (texCorreo.isEmpty()) {
			texCorreo.requestFocus();
		} else {
			texClave.requestFocus();
		}
	}

	/**
	 * M√©todo que gestiona las acciones requeridas para el <i>action</i> del bot√≥n
	 * <code>btnMostrarClave</code>.
	 * 
	 * @param focus Indica si hay que establecer el <i>focus</i> en el
	 *              <code>texClave</code>.
	 */
	private void btnMostrarClaveActionPerformed(final boolean focus) {
		// The icon and tooltip show the action the next press will do, based on the toggle's
		// current selection.
		MiscComponent.setButtonIcon(btnMostrarClave, btnMostrarClave.isSelected() ? "ver18" : "ocultar18");
		MiscComponent.setToolTip(btnMostrarClave, //
				Misc.getBundle("btnMostrarClave.toolTipText" + (btnMostrarClave.isSelected() ? ".ocultar" : ""), //
						AbstractKeyHandler.getText(11)));
		// An echo character of 0 displays plain text; otherwise the look-and-feel default from
		// UIManager masks it.
		texClave.setEchoChar( //
				btnMostrarClave.isSelected() ? //
						(char) 0 : //
						((Character) UIManager.get("PasswordField.echoChar")).charValue());
		if (focus) {
			texClave.requestFocus();
		}
	}

	/**
	 * M√©todo para comprobar los datos antes de usarlos. En TCap comprueba
	 * ademas que el esquema no este bloqueado.
	 *
	 * @return <code>boolean</code> Indica si los datos son correctos.
	 */
	private boolean comprobar() {
		// Checks run in order and the first failure warns, focuses the field at fault and returns
		// false: path present, path is an existing directory, valid email, then in TCap mode a
		// schema that is not locked.
		if (!UserData.getInstance().isTCap() && texBaseDatos.isEmpty()) {
			AplOptionPane.showDialog(//
					Autenticacion.this, //
					Misc.getBundle("msg.requerido", texBaseDatos.getToolTipText()), //
					Misc.getBundle("msg.aviso"), //
					JOptionPane.WARNING_MESSAGE//
			);
			texBaseDatos.requestFocus();
			return false;
		} else if (!UserData.getInstance().isTCap() && //
				(!new File(texBaseDatos.getText()).isDirectory() || !existsBD())) {
			AplOptionPane.showDialog(//
					Autenticacion.this, //
					Misc.getBundle("msg.directorioIncorrecto"), //
					Misc.getBundle("msg.aviso"), //
					JOptionPane.WARNING_MESSAGE//
			);
			texBaseDatos.requestFocus();
			return false;
		} else if (!MiscBase.isEmail(texCorreo.getText())) {
			AplOptionPane.showDialog(//
					Autenticacion.this, //
					Misc.getBundle("msg.correo"), //
					Misc.getBundle("msg.aviso"), //
					JOptionPane.WARNING_MESSAGE//
			);
			texCorreo.requestFocus();
			return false;
		} else if (UserData.getInstance().isTCap()) {
			// A null result from isSchemaLocked is not treated as a lock, so the check passes.
			final Boolean bloqueado = mariaDbTools.isSchemaLocked(getEsquema());
			if (bloqueado != null) {
				if (bloqueado) {
					AplOptionPane.showDialog(//
							Autenticacion.this, //
							Misc.getBundle("Autenticacion.msg.bloqueado", getEsquema()), //
							Misc.getBundle("msg.aviso"), //
							JOptionPane.WARNING_MESSAGE//
					);
					// Focus goes to the combo even when the schema came from the text field.
					cmbEsquema.requestFocus();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * M√©todo que comprueba la existencia de la base de datos.
	 * 
	 * @return <code>boolean</code> Indica si la BD existe. 
	 */
	private boolean existsBD() {
		// Any exception, such as an InvalidPathException for a malformed path, is logged and the
		// result stays false.
		boolean exists = false;
		try {
			exists = !texBaseDatos.isEmpty() //
					&& Paths.get(texBaseDatos.getText()).toFile().exists();
		} catch (Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
		return exists;
	}

	/**
	 * M√©todo para iniciar y cargar los componentes.
	 * 
	 */
	private void iniciarComponentes() {
		try {
			// general
			final FormCreator formCreator = new FormCreator(FormLoader.load("jfd/Autenticacion.jfd"));
			final JPanel pnlGeneral = formCreator.createPanel();
			// paneles
			pnlBaseDatos = formCreator.getPanel("pnlBaseDatos");
			((CardLayout) pnlBaseDatos.getLayout()) //
					.show( //
							pnlBaseDatos, //
							UserData.getInstance().isTCap() ? CARD_MARIA : CARD_DERBY); //
			pnlBotones = formCreator.getPanel("pnlBotones");
			((CardLayout) pnlBotones.getLayout()) //
					.show( //
							pnlBotones, //
							UserData.getInstance().isTCap() ? CARD_MARIA : CARD_DERBY); //
			pnlEsquema = formCreator.getPanel("pnlEsquema");
			// The initial schema card depends only on whether a database is known;
			// ajustarControles later also considers the schema text.
			lblBaseDatos = (AplLabel) formCreator.getLabel("lblBaseDatos");
			((CardLayout) pnlEsquema.getLayout()) //
					.show( //
							pnlEsquema, //
							UserData.getInstance().getBaseDatos() == null ? //
									CARD_TEXTO : //
									CARD_COMBO);
			// Initial label; ajustarControles switches it to the host label in TCap mode.
			lblBaseDatos.setText(Misc.getBundle("lblBaseDatos.text"));
			texBaseDatos = (AplTextField) formCreator.getTextField("texBaseDatos");
			MiscComponent.setToolTip(texBaseDatos, Misc.getBundle("texBaseDatos.toolTipText"));
			texBaseDatos.addKeyListener(keyHandler);
			// deshabilitado en modo TCap
			texBaseDatos.setEnabled(!UserData.getInstance().isTCap());
			btnExaminar = formCreator.getButton("btnExaminar");
			MiscComponent.setToolTip(btnExaminar, //
					Misc.getBundle("Autenticacion.btnExaminar.toolTipText", //
							AbstractKeyHandler.getText(19)));
			MiscComponent.setButtonIcon(btnExaminar, "examinar18");
			btnExaminar.addKeyListener(keyHandler);
			btnExaminar.addActionListener(this);
			btnExaminar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			texEquipo = (AplTextField) formCreator.getTextField("texEquipo");
			MiscComponent.setToolTip(texEquipo, Misc.getBundle("texEquipo.toolTipText"));
			texEquipo.addKeyListener(keyHandler);
			texEquipo.addFocusListener(focusHandler);
			// Host, port and schema start disabled and are unlocked by their edit buttons or by
			// the first-time branch of mostrarDatos.
			texEquipo.setEnabled(false);
			btnEditarEquipo = formCreator.getButton("btnEditarEquipo");
			// The tooltip shows the shortcut text of the same action code that KeyHandler maps to
			// this button in TCap mode.
			MiscComponent.setToolTip(btnEditarEquipo, //
					Misc.getBundle("btnEditarEquipo.toolTipText", //
							AbstractKeyHandler.getText(19)));
			MiscComponent.setButtonIcon(btnEditarEquipo, "editar18");
			btnEditarEquipo.addKeyListener(keyHandler);
			btnEditarEquipo.addActionListener(this);
			btnEditarEquipo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			formCreator.getLabel("lblPuerto").setText(Misc.getBundle("lblPuerto.text"));
			texPuerto = (AplTextField) formCreator.getTextField("texPuerto");
			MiscComponent.setToolTip(texPuerto, Misc.getBundle("texPuerto.toolTipText"));
			// The port field accepts digits only, up to five of them.
			texPuerto.setDocument(new NumericDocument(5));
			texPuerto.addKeyListener(keyHandler);
			texPuerto.addFocusListener(focusHandler);
			texPuerto.setEnabled(false);
			btnEditarPuerto = formCreator.getButton("btnEditarPuerto");
			MiscComponent.setToolTip(btnEditarPuerto, //
					Misc.getBundle("btnEditarPuerto.toolTipText", //
							AbstractKeyHandler.getCtrlText(KeyEvent.VK_P)));
			MiscComponent.setButtonIcon(btnEditarPuerto, "editar18");
			btnEditarPuerto.addKeyListener(keyHandler);
			btnEditarPuerto.addActionListener(this);
			btnEditarPuerto.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			formCreator.getLabel("lblEsquema").setText(Misc.getBundle("lblEsquema.text"));
			texEsquema = (AplTextField) formCreator.getTextField("texEsquema");
			MiscComponent.setToolTip(texEsquema, Misc.getBundle("texEsquema.toolTipText"));
			texEsquema.addKeyListener(keyHandler);
			texEsquema.addFocusListener(focusHandler);
			texEsquema.setEnabled(false);
			btnEditarEsquema = formCreator.getButton("btnEditarEsquema");
			MiscComponent.setToolTip(btnEditarEsquema, //
					Misc.getBundle("btnEditarEsquema.toolTipText", //
							AbstractKeyHandler.getText(22)));
			MiscComponent.setButtonIcon(btnEditarEsquema, "editar18");
			btnEditarEsquema.addKeyListener(keyHandler);
			btnEditarEsquema.addActionListener(this);
			btnEditarEsquema.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// Unchecked cast: the form's combo is assumed to be an AplComboBox.
			cmbEsquema = (AplComboBox<Object>) formCreator.getComboBox("cmbEsquema");
			MiscComponent.setToolTip(cmbEsquema, Misc.getBundle("Autenticacion.cmbEsquema.toolTipText"));
			cmbEsquema.addKeyListener(keyHandler);
			// correo
			formCreator.getLabel("lblCorreo").setText(Misc.getBundle("lblCorreo.text"));
			texCorreo = (AplTextField) formCreator.getTextField("texCorreo");
			MiscComponent.setToolTip(texCorreo, Misc.getBundle("texCorreo.toolTipText"));
			texCorreo.addKeyListener(keyHandler);
			// clave
			formCreator.getLabel("lblClave").setText(Misc.getBundle("lblClave.text"));
			texClave = formCreator.getPasswordField("texClave");
			MiscComponent.setToolTip(texClave, Misc.getBundle("texClave.toolTipText"));
			texClave.addKeyListener(keyHandler);
			btnMostrarClave = formCreator.getToggleButton("btnMostrarClave");
			MiscComponent.setToolTip(btnMostrarClave, //
					Misc.getBundle("btnMostrarClave.toolTipText", //
							AbstractKeyHandler.getText(11)));
			MiscComponent.setButtonIcon(btnMostrarClave, "ocultar18");
			btnMostrarClave.addKeyListener(keyHandler);
			btnMostrarClave.addActionListener(this);
			btnMostrarClave.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// The password starts masked, matching the "ocultar18" icon set just above.
			btnMostrarClave.setSelected(false);
			// progressBar
			progressBar = formCreator.getProgressBar("progressBar");
			// Needed so setMensaje's text is drawn on the bar.
			progressBar.setStringPainted(true);
			progressBar.setVisible(false);
			// botones
			btnConectarBD = formCreator.getButton("btnConectarBD");
			MiscComponent.setToolTip(btnConectarBD, //
					Misc.getBundle("Autenticacion.btnConectarBD.toolTipText", //
							AbstractKeyHandler.getCtrlText(KeyEvent.VK_B)));
			MiscComponent.setButtonIcon(btnConectarBD, "baseDatos22");
			btnConectarBD.addKeyListener(keyHandler);
			btnConectarBD.addActionListener(this);
			btnConectarBD.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			btnAjustes = formCreator.getButton("btnAjustes");
			// No tooltip is set here; ajustarControles sets both tooltip and icon for the current
			// mode.
			MiscComponent.setButtonIcon(btnAjustes, "editarClave22");
			btnAjustes.addKeyListener(keyHandler);
			btnAjustes.addActionListener(this);
			btnAjustes.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			btnAyuda = formCreator.getButton("btnAyuda");
			MiscComponent.setToolTip(btnAyuda, //
					Misc.getBundle("btnAyuda.toolTipText", //
							Misc.getBundle("Autenticacion.title"), //
							AbstractKeyHandler.getText(4)));
			MiscComponent.setButtonIcon(btnAyuda, "ayuda22");
			btnAyuda.addKeyListener(keyHandler);
			btnAyuda.addActionListener(this);
			btnAyuda.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			btnAceptar = formCreator.getButton("btnAceptar");
			MiscComponent.setToolTip(btnAceptar, //
					Misc.getBundle("btnAceptar.toolTipText", //
							AbstractKeyHandler.getText(42)));
			btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
			btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
			btnAceptar.addKeyListener(keyHandler);
			btnAceptar.addActionListener(this);
			// Accept starts disabled and is enabled only by ajustarControles or
			// KeyHandler.keyReleased once email and password are filled.
			btnAceptar.setEnabled(false);
			btnAceptar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			btnCancelar = formCreator.getButton("btnCancelar");
			MiscComponent.setToolTip(btnCancelar, //
					Misc.getBundle("btnCancelar.toolTipText", //
							AbstractKeyHandler.getText(1)));
			btnCancelar.setText(Misc.getBundle("btnCancelar.text"));
			btnCancelar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
			btnCancelar.addKeyListener(keyHandler);
			btnCancelar.addActionListener(this);
			// Cancel starts enabled so the screen can always be left.
			btnCancelar.setEnabled(true);
			btnCancelar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			// add to content pane
			add(pnlGeneral);

			// timers
			timer = new Timer(3 * 60 * 1000, new ActionListener() {
				
				@Override
				public void actionPerformed(final ActionEvent e) {
					// 3 * 60 * 1000 gives 180000 ms; stopping on the first tick makes each start
					// fire once.
					timer.stop();
				}
			});
		} catch (Exception e) {
			AplOptionPane.showDialog(//
					this, //
					e.getLocalizedMessage(), //
					Misc.getBundle("msg.errorCargarForm"), //
					JOptionPane.ERROR_MESSAGE//
			);
			// The panel may be left partly built after this, since the fields assigned after the
			// failing step stay null.
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	// manejador de focus
	private class FocusHandler extends FocusAdapter {

		/**
		 * Commits or reverts an edited host, port or schema field when it loses focus.
		 */
		@Override
		public void focusLost(final FocusEvent e) {
			// TCap
			if (!(e.getComponent() instanceof AbstractAplField)) {
				return;
			}
			final AbstractAplField componente = (AbstractAplField) e.getComponent();
			// The field locks again after editing; only its edit button can reopen it.
			componente.setEnabled(false);
			// An emptied field gets back the value saved by its edit button, e.g. clearing the
			// port and tabbing away brings back the previous port.
			if (componente.isEmpty()) {
				componente.setText((String) componente.getClientProperty(""));
			}
			// The connection is saved only when host and port are both filled, and then only when
			// the port was edited or the host is not local.
			if (!texEquipo.isEmpty() && !texPuerto.isEmpty()) {
				// guarda la conexion
				if (componente == texPuerto || !TCapMisc.isLocalHost(texEquipo.getText())) {
					TCapMisc.setUrlConnection( //
							String.join( //
									",", //
									getEquipo(), //
									getPuerto(), //
									getEsquema() //
							));
				}
			}
			// Refreshes the connect and settings buttons for the new values.
			ajustarBotones(false);
		}
	}

	// manejador de teclado
	private class KeyHandler extends AbstractKeyHandler {

		@Override
		public void keyPressed(final KeyEvent e) {
			// Each component shares this handler, so the source component decides where accept and
			// field-change actions lead.
			final Component componente = e.getComponent();
			// comprobaciones
			if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
				// The test above is exact equality, so Ctrl with any other modifier matches none
				// of these shortcuts; Ctrl+P and Ctrl+B work only in TCap mode, while Ctrl+J works
				// in both.
				if (UserData.getInstance().isTCap()) {
					if (e.getKeyCode() == KeyEvent.VK_P) {
						btnEditarPuerto.doClick();
						e.consume();
					} else if (e.getKeyCode() == KeyEvent.VK_B) {
						btnConectarBD.doClick();
						e.consume();
					}
				}
				if (e.getKeyCode() == KeyEvent.VK_J) {
					btnAjustes.doClick();
					e.consume();
				}
			}
			// getAction turns modifiers and key into an action code; the case labels name each
			// code, and any code not listed returns without consuming the event.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			// The path moves to email; in non-TCap mode email moves to the password; host, port,
			// email and password fields press accept only when it is enabled, else refocus; any
			// other component presses accept directly.
			case 42: // aceptar
				if (componente == texBaseDatos) {
					texCorreo.requestFocus();
				} else if (componente == texCorreo //
						&& !UserData.getInstance().isTCap()) {
					texClave.requestFocus();
				} else if (componente == texEquipo //
						|| componente == texPuerto //
						|| componente == texCorreo //
						|| componente == texClave) {
					if (btnAceptar.isEnabled()) {
						btnAceptar.doClick();
					} else {
						setFoco();
					}
				} else {
					btnAceptar.doClick();
				}
				break;
			// While a connection field is open for editing, cancel only abandons that edit;
			// otherwise it presses the cancel button.
			case 1: // cancelar
				if (texEquipo.isEnabled() //
						|| texPuerto.isEnabled() //
						|| texEsquema.isEnabled()) {
					mostrarBD(componente);
					break;
				}
				btnCancelar.doClick();
				break;
			case 4: // ayuda
				btnAyuda.doClick();
				break;
			case 19: // examinar
				// The same action code browses for a directory in non-TCap mode and edits the host
				// in TCap mode.
				if (UserData.getInstance().isTCap()) {
					btnEditarEquipo.doClick();
				} else {
					btnExaminar.doClick();
				}
				break;
			case 22: // editar esquema
				// Schema editing exists only in TCap mode; elsewhere the key is still consumed.
				if (UserData.getInstance().isTCap()) {
					btnEditarEsquema.doClick();
				}
				break;
			// Jumps between the path, email and password fields, bypassing the focus policy's
			// order.
			case 46: // cambio de campo
				if (componente == texBaseDatos) {
					texClave.requestFocus();
				} else if (componente == texCorreo) {
					if (UserData.getInstance().isTCap()) {
						texClave.requestFocus();
					} else {
						texBaseDatos.requestFocus();
					}
				} else {
					texCorreo.requestFocus();
				}
				break;
			case 11: // mostrar clave
				// Toggling visibility only works while the password field has focus.
				if (componente == texClave) {
					btnMostrarClave.doClick();
				}
				break;
			default:
				// Returning here leaves unhandled keys unconsumed, so normal typing still reaches
				// the component.
				return;
			}
			// Every handled action consumes the event so the component does not process the key as
			// well.
			e.consume();
		}

		/**
		 * Runs after each key so the button states track the text as it is typed.
		 */
		@Override
		public void keyReleased(final KeyEvent e) {
			// BD
			if (e.getComponent() == texBaseDatos) {
				// The settings button follows whether the typed path exists.
				btnAjustes.setEnabled(existsBD());
			} else if (e.getComponent() == texCorreo || e.getComponent() == texClave) {
				// The connection part of the check is host and port filled in TCap mode, or an
				// existing path otherwise.
				final boolean aux = UserData.getInstance().isTCap() ? //
						!texEquipo.isEmpty() && !texPuerto.isEmpty() : //
						existsBD();
				// habilita bot√≥n aceptar si pasa comprobaciones b√°sicas
				btnAceptar.setEnabled( //
				// existe BD || conexi√≥n
						aux //
								// correo es obligatorio
								&& !texCorreo.isEmpty() //
								// clave es obligatorio
								&& String.valueOf(texClave.getPassword()).trim().length() != 0);
			}
		}

		/**
		 * Cancela la edicion del componente, restaura su valor previo y pasa el
		 * foco a la clave.
		 * 
		 * @param componente <code>Component</code> Componente a usar.
		 */
		private void mostrarBD(final Component componente) {
			// Pattern-matching instanceof binds the field as tex; any other component is ignored.
			if (!(componente instanceof AbstractAplField tex)) {
				return;
			}
			tex.setEnabled(false);
			// Unlike focusLost, which restores only an empty field, this always puts back the
			// value saved by the edit button.
			tex.setText((String) tex.getClientProperty(""));
			// Focus moves to the password field after the field is locked again.
			texClave.requestFocus();
		}
	}
}
