/*
 * Swing panel that collects host, port, schema, user and password for a MariaDB server. Depending
 * on the importar flag, it either tests a login and opens the matching start screen, or creates or
 * migrates the TCap database. The constructor builds the form, picks a focus order and fills the
 * fields, then calls ajustarControles(false), which decides whether Aceptar may be pressed.
 * Pressing Aceptar copies the form into the static MariaDbTools fields, which the workers in
 * conectarBD and importarBD then read. On failure the workers show a dialog and unlock the form;
 * on success they hand control back to TCap with a new screen.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.imports.DerbyToMariaExporter;
import com.midanix.tcap.db.imports.RunFlyway;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;
import org.flywaydb.core.api.FlywayException;

public class ConectarBD extends JPanel implements ActionListener {

	private static final long serialVersionUID = 3435036673566456086L;

	// Cuenta de administración de MariaDB (ajuste tcap.db.user; por defecto root)
	private static final String ROOT = System.getProperty("tcap.db.user", "root");
	/**
	 * Matched with contains, not equals, so any user name holding this text, such as "tcapadmin2",
	 * is treated as a database administrator.
	 */
	private static final String TCAP_ADMIN = "tcapadmin";
	/**
	 * Offered in the user list only when the host is local; selecting it fills and locks the
	 * password with MariaDbTools.backupPassword.
	 */
	private static final String BACKUP_USER = "backupuser";
	private static final String PUERTO = "3306";
	private static final String ROLE_TCAP_MANAGER = "TCapManager";
	/**
	 * On Windows the backup folder sits under the working directory, elsewhere under the home
	 * directory; in both cases it is a subfolder named "backup".
	 */
	private static final String BACKUP_DIRECTORIO = Paths.get(MiscComponent.isWindowsOS() ? System.getProperty("user.dir") : System.getProperty("user.home"), "backup").toString();
	/**
	 * Evaluated once when the class loads: "tcap" when TCap has no project, otherwise "tcap_ps".
	 * comprobar requires every schema name to start with this prefix.
	 */
	public static final String ESQUEMA = TCap.getInstance().getProyecto() == null ? "tcap" : "tcap_ps";
	/**
	 * Card names inside pnlUsuario: the text card shows the fixed user for imports, and the combo
	 * card lists the selectable users.
	 */
	private static final String CARD_TEX = "cardTex";
	private static final String CARD_CMB = "cardCmb";

	private AplComboBox<Object> cmbUsuario;
	private AplTextField texEquipo;
	private AplTextField texPuerto;
	private AplTextField texEsquema;
	private AplTextField texUsuario;
	private AplTextField texCorreo;
	private JButton btnEditarEquipo;
	private JButton btnEditarPuerto;
	private JButton btnEditarEsquema;
	private JButton btnAceptar;
	private JButton btnCancelar;
	private JButton btnAyuda;
	private JPanel pnlUsuario;
	private JPasswordField texClave;
	private JProgressBar progressBar;
	private JToggleButton btnMostrarClave;
	private final KeyHandler keyHandler = new KeyHandler();
	private final FocusHandler focusHandler = new FocusHandler();
	private final MariaDbTools mariaDbTools = new MariaDbTools();
	private final String equipo;
	private final String puerto;
	private final String esquema;
	private final String correo;
	/**
	 * Null means the database is to be created rather than migrated from Derby; this picks the
	 * messages and the Derby settings in importarBD.
	 */
	private final String clave;
	private final boolean importar;
	private final boolean ocultarCorreo;

	/**
	 * Crea formulario para la conexion/importacion de la BD.
	 *
	 * @param equipo         the equipo
	 * @param puerto         the puerto
	 * @param esquema        the esquema
	 * @param correo         the correo
	 * @param clave          the clave
	 * @param importar       <code>true</code> para que sea importar <tt>Derby->MariaDB</tt>, en otro
	 *                       caso MariaDB/TCap.
	 * @param ocultarCorreo  the ocultar correo
	 */
	public ConectarBD(final String equipo, final String puerto, final String esquema, final String correo, final String clave, final boolean importar, final boolean ocultarCorreo) {
		this.equipo = equipo;
		this.puerto = puerto;
		this.esquema = esquema;
		this.correo = correo;
		this.clave = clave;
		this.importar = importar;
		this.ocultarCorreo = ocultarCorreo;
		iniciarComponentes();

		// The short focus cycle, password then email, applies only when the text card is in use
		// and the email is visible; otherwise the cycle covers the connection fields, the user
		// list and the password.
		if (isCardTex() && !ocultarCorreo) {
			setFocusTraversalPolicy(new CustomFocusPolicy(new Component[ ] { texClave, texCorreo }));
		}
		else {
			setFocusTraversalPolicy(new CustomFocusPolicy(new Component[ ] { texEquipo, texPuerto, texEsquema, cmbUsuario, texClave }));
		}
		setFocusCycleRoot(true);
		// cargarDatos must fill the user list before ajustarControles reads its selection to
		// decide whether the password is locked to the backup password.
		cargarDatos();
		ajustarControles(false);
	}

	/**
	 * Instantiates a new conectar BD.
	 *
	 * @param correo         the correo
	 * @param clave          the clave
	 */
	public ConectarBD(final String correo, final String clave) {
		// Import form with the email hidden and a Derby password supplied, so importarBD migrates
		// instead of creating.
		this("localhost", PUERTO, ESQUEMA, correo, clave, true, true);
	}

	/**
	 * Crea formulario para la conexion a la BD.
	 *
	 * @param correo         the correo
	 * @param ocultarCorreo  <code>true</code> para qeu no se vea el correo, en otro caso será
	 *                       <code>false</code>.
	 */
	public ConectarBD(final String correo, final boolean ocultarCorreo) {
		// Import form with no Derby password, so importarBD creates a new database instead of
		// migrating.
		this("localhost", PUERTO, ESQUEMA, correo, null, true, ocultarCorreo);
	}

	/**
	 * Manejador de eventos.
	 *
	 * @param e the e
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == btnEditarEquipo) {
			btnEditarEquipoActionPerformed();
		}
		else if (e.getSource() == btnEditarPuerto) {
			btnEditarPuertoActionPerformed();
		}
		else if (e.getSource() == btnEditarEsquema) {
			btnEditarEsquemaActionPerformed();
		}
		else if (e.getSource() == btnMostrarClave) {
			// The show-password toggle passes true so focus goes back to the password field after
			// the switch.
			btnMostrarClaveActionPerformed(true);
		}
		else if (e.getSource() == btnAyuda) {
			btnAyudaActionPerformed();
		}
		else if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		}
		else if (e.getSource() == btnCancelar) {
			btnCancelarActionPerformed();
		}
	}

	/**
	 * Pone el foco apropiado.
	 */
	public void setFoco() {
		// The backup user's password is fixed and its field disabled, so focus goes to the user
		// list instead.
		if (BACKUP_USER.equals(cmbUsuario.getSelectedItem())) {
			cmbUsuario.requestFocus();
		}
		else {
			texClave.requestFocus();
		}
	}

	/**
	 * Ajusta los controles.
	 *
	 * @param deshabilitar the deshabilitar
	 */
	private void ajustarControles(final boolean deshabilitar) {
		// With deshabilitar true the progress bar spins and inputs lock while a worker runs; with
		// false everything unlocks except the password for the backup user.
		progressBar.setVisible(deshabilitar);
		progressBar.setIndeterminate(deshabilitar);
		btnEditarEquipo.setEnabled(!deshabilitar);
		btnEditarPuerto.setEnabled(!deshabilitar);
		btnEditarEsquema.setEnabled(!deshabilitar);
		cmbUsuario.setEnabled(!deshabilitar);
		texClave.setEnabled(!deshabilitar && !BACKUP_USER.equals(cmbUsuario.getSelectedItem()));
		texCorreo.setEnabled(!deshabilitar);
		btnMostrarClave.setEnabled(!deshabilitar && !BACKUP_USER.equals(cmbUsuario.getSelectedItem()));
		// Aceptar always starts disabled here and is enabled again only in the unlock branch
		// below, once the inputs are valid.
		btnAceptar.setEnabled(false);
		btnCancelar.setEnabled(!deshabilitar);

		if (deshabilitar) {
			// A revealed password is masked again while the form is busy, without moving focus.
			if (btnMostrarClave.isSelected()) {
				btnMostrarClave.setSelected(false);
				btnMostrarClaveActionPerformed(false);
			}
		}
		else {
			setMensaje(null);
			// Resets the password on every unlock: the stored backup password for the backup user,
			// empty for anyone else, so a failed attempt must be retyped.
			texClave.setText(BACKUP_USER.equals(cmbUsuario.getSelectedItem()) ? MariaDbTools.backupPassword : null);
			// Needs a non-blank password and, when importing, a non-empty email; for example a
			// password of three spaces trims to length 0 and keeps Aceptar off.
			btnAceptar.setEnabled(String.valueOf(texClave.getPassword()).trim().length() != 0 && (!importar || !texCorreo.isEmpty()));
			setFoco();
		}
	}

	/**
	 * Evento de pulsacion del boton <code>btnAceptar</code>.
	 */
	private void btnAceptarActionPerformed() {
		if (!comprobar()) {
			return;
		}

		// These static settings are shared with MariaDbTools and read by the worker's construct,
		// so they must be set before the worker is queued.
		MariaDbTools.setHost(texEquipo.getText());
		MariaDbTools.setPort(texPuerto.getText());
		MariaDbTools.setSchema(getEsquema());
		// When importing, the user comes from the fixed text field holding ROOT; otherwise it is
		// the selected list entry.
		MariaDbTools.username = importar ? texUsuario.getText() : cmbUsuario.getSelectedItem().toString();
		MariaDbTools.password = String.valueOf(texClave.getPassword());
		MariaDbTools.backupTargetDir = Paths.get(BACKUP_DIRECTORIO).toString();
		// Incremental backups go to a subfolder named "inc_" inside the backup folder.
		MariaDbTools.backupTargetIncDir = Paths.get(BACKUP_DIRECTORIO, "inc_").toString();

		if (importar) {
			importarBD();
		}
		else {
			conectarBD();
		}
	}

	/**
	 * Evento de pulsacion del boton <code>btnAyuda</code>.
	 */
	private void btnAyudaActionPerformed() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Evento de pulsacion del boton <code>btnCancelar</code>.
	 */
	private void btnCancelarActionPerformed() {
		// Leaving an existing schema session returns to authentication. The schema flag is dropped
		// only when the user is not yet a TCap user and no registration is in progress; without a
		// schema, authentication restarts.
		if (UserData.getInstance().isEsquema()) {
			if (!UserData.getInstance().isTCap() && !TCap.getInstance().registro) {
				UserData.getInstance().setEsquema(false);
			}
			TCap.getInstance().mostrarAutenticacion();
		}
		else {
			TCap.getInstance().autenticar(true);
		}
	}

	/**
	 * Evento de pulsacion del boton <code>btnEditarEquipo</code>.
	 */
	private void btnEditarEquipoActionPerformed() {
		// The current text is saved under the empty client-property key, so the cancel action (1)
		// or an emptied field can restore it later; port and schema work the same way.
		texEquipo.putClientProperty("", texEquipo.getText());
		texEquipo.setEnabled(true);
		texEquipo.requestFocus();
	}

	/**
	 * Evento de pulsacion del boton <code>btnEditarEsquema</code>.
	 */
	private void btnEditarEsquemaActionPerformed() {
		// The schema is saved lowercased, as getEsquema returns it.
		texEsquema.putClientProperty("", getEsquema());
		texEsquema.setEnabled(true);
		texEsquema.requestFocus();
	}

	/**
	 * Evento de pulsacion del boton <code>btnEditarPuerto</code>.
	 */
	private void btnEditarPuertoActionPerformed() {
		texPuerto.putClientProperty("", texPuerto.getText());
		texPuerto.setEnabled(true);
		texPuerto.requestFocus();
	}

	/**
	 * Evento de pulsacion del boton <code>btnMostrarClave</code>.
	 *
	 * @param focus        the focus
	 */
	private void btnMostrarClaveActionPerformed(final boolean focus) {
		// Selected means the password is shown in clear: echo char 0 turns masking off, and the
		// icon and tooltip switch to the hide variant.
		MiscComponent.setButtonIcon(btnMostrarClave, btnMostrarClave.isSelected() ? "ver18" : "ocultar18");
		MiscComponent.setToolTip(btnMostrarClave, Misc.getBundle("btnMostrarClave.toolTipText" + (btnMostrarClave.isSelected() ? ".ocultar" : ""), AbstractKeyHandler.getText(11)));
		texClave.setEchoChar(btnMostrarClave.isSelected() ? (char) 0 : (char) UIManager.get("PasswordField.echoChar"));
		if (focus) {
			texClave.requestFocus();
		}
	}

	/**
	 * Carga datos para conexión.
	 */
	private void cargarDatos() {
		texEquipo.setText(equipo);
		texPuerto.setText(puerto);
		texEsquema.setText(esquema);
		((CardLayout) pnlUsuario.getLayout()).show(pnlUsuario, importar ? CARD_TEX : CARD_CMB);

		if (importar) {
			texUsuario.setText(ROOT);
			texCorreo.setText(correo);
		}
		else {
			// The backup user is added first, so with the standard combo model it becomes the
			// initial selection on a local host.
			if (TCapMisc.isLocalHost(equipo)) {
				cmbUsuario.addItem(BACKUP_USER);
			}

			try {
				// If reading the administrators fails, the trace is printed and the list still
				// receives ROOT, so the form stays usable.
				mariaDbTools.getAdmins().forEach(a -> cmbUsuario.addItem(a));
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
			cmbUsuario.addItem(ROOT);

			// A pending database update preselects the administration account.
			if (UserData.getInstance().isActualizarDb()) {
				cmbUsuario.setSelectedItem(ROOT);
			}
		}
	}

	/**
	 * Comprueba que el nombre del esquema comienze con tcap.
	 *
	 * @return <code>true</code> si el nombre del esquema comienza
	 *         con el valor especificado.
	 */
	private boolean comprobar() {
		// The check uses the lowercased field, so with prefix "tcap" the entry "TCAP_Test" passes
		// as "tcap_test". "my_tcap" is rejected and focus returns to the schema field.
		if (!getEsquema().startsWith(ESQUEMA)) {
			AplOptionPane.showDialog(this, Misc.getBundle("Esquemas.msg.esquema", ESQUEMA), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texEsquema.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Conectar bd.
	 */
	private void conectarBD() {
		ajustarControles(true);
		setMensaje(Misc.getBundle("ConectarBD.conectando"));

		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>("ConectarBD.conectarBD") {

			@Override
			public Boolean construct() throws SQLException {
				// Users whose name holds tcapadmin must have the TCapManager role; all other
				// users, including the backup user, are checked with isUserInDb.
				if (MariaDbTools.username.contains(TCAP_ADMIN)) {
					return mariaDbTools.isUserinRole(ROLE_TCAP_MANAGER, MariaDbTools.username, true);
				}
				if (BACKUP_USER.equals(cmbUsuario.getSelectedItem())) {
					// The typed backup password is remembered, so the list handler and
					// ajustarControles refill it later.
					MariaDbTools.backupPassword = String.valueOf(texClave.getPassword());
				}
				return mariaDbTools.isUserInDb();
			}

			@Override
			protected void exceptionManagement(final Exception e) {
				String error = e.getLocalizedMessage();
				if (e instanceof SQLInvalidAuthorizationSpecException) {
					// Pulls the quoted account out of the server message: "Access denied for user
					// 'root'@'localhost' (using password: YES)" yields 'root'@'localhost'. Without
					// a match, the plain user name is used.
					Pattern pattern = Pattern.compile("user ((?:'[^']+'@'[^']+'))");
					Matcher matcher = pattern.matcher(error);
					error = Misc.getBundle("msg.accesoDenegado", matcher.find() ? matcher.group(1) : MariaDbTools.username);
				}
				else if (e instanceof SQLException && e.getCause() != null && e.getCause() instanceof LoginException) {
					error = Misc.getBundle("msg.accesoDenegado", "'" + MariaDbTools.username + "'");
				}
				else if (e instanceof SQLNonTransientConnectionException) {
					error = Misc.getBundle("ConectarBD.msg.conexionEsquema", texEquipo.getText(), texPuerto.getText(), getEsquema());
				}
				else if (e instanceof SQLSyntaxErrorException && ((SQLSyntaxErrorException) e).getSQLState().equals("42000")) {
					error = Misc.getBundle("TCap.errorEsquema", getEsquema());
				}
				AplOptionPane.showDialog(ConectarBD.this, error, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			}

			@Override
			public void finished(final Boolean data) {
				// Null or false means the login failed or was refused, so the form is unlocked for
				// another try.
				if (data == null || !data) {
					ajustarControles(false);
				}
				else {
					// Routing depends on the user: the backup user goes to backups, tcapadmin-like
					// names to database administration, and everyone else to the schema list.
					if (BACKUP_USER.equals(MariaDbTools.username)) {
						TCap.getInstance().mostrarInicio(new CopiaSeguridad(TCap.getInstance()), Misc.getBundle("CopiaSeguridad.title"));
					}
					else if (MariaDbTools.username.contains(TCAP_ADMIN)) {
						TCap.getInstance().mostrarInicio(new BaseDatos(TCap.getInstance()), Misc.getBundle("BaseDatos.title"));
					}
					else {
						// Stored as host, port and schema joined by commas, for example
						// "localhost,3306,tcap"; the schema here is the raw field text, not
						// lowercased.
						TCapMisc.setUrlConnection(String.join(",", texEquipo.getText(), texPuerto.getText(), texEsquema.getText()));
						TCap.getInstance().mostrarInicio(new Esquemas(TCap.getInstance(), correo), Misc.getBundle("Esquemas.title"));
					}
				}
			}

		};
		worker.queue(this);
	}

	/**
	 * Gets the esquema.
	 *
	 * @return the esquema
	 */
	private String getEsquema() {
		// Lowercased with the application locale, so schema checks and messages all use the
		// lowercase form.
		return texEsquema.getText().toLowerCase(Misc.getLocale());
	}

	/**
	 * Crea componentes.
	 */
	private void iniciarComponentes() {
		FormCreator formCreator = null;
		try {
			// Every component comes from this form definition. Any failure while loading or wiring
			// it is shown in a dialog and logged, and the panel is then not added.
			formCreator = new FormCreator(FormLoader.load("jfd/ConectarBD.jfd"));

			JPanel pnlGeneral = formCreator.createPanel();
			formCreator.getLabel("lblEquipo").setText(Misc.buildString(Misc.getBundle("lblEquipo.text")));
			texEquipo = (AplTextField) formCreator.getTextField("texEquipo");
			MiscComponent.setToolTip(texEquipo, Misc.getBundle("texEquipo.toolTipText"));
			texEquipo.addKeyListener(keyHandler);
			texEquipo.addFocusListener(focusHandler);
			// Host, port and schema start read-only and become editable only through their edit
			// buttons, which are visible only in import mode.
			texEquipo.setEnabled(false);
			btnEditarEquipo = formCreator.getButton("btnEditarEquipo");
			MiscComponent.setToolTip(btnEditarEquipo, Misc.getBundle("btnEditarEquipo.toolTipText", AbstractKeyHandler.getText(19)));
			MiscComponent.setButtonIcon(btnEditarEquipo, "editar18");
			btnEditarEquipo.addKeyListener(keyHandler);
			btnEditarEquipo.addActionListener(this);
			btnEditarEquipo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			btnEditarEquipo.setVisible(importar);
			formCreator.getLabel("lblPuerto").setText(Misc.buildString(Misc.getBundle("lblPuerto.text")));
			texPuerto = (AplTextField) formCreator.getTextField("texPuerto");
			MiscComponent.setToolTip(texPuerto, Misc.getBundle("texPuerto.toolTipText"));
			// Installed before cargarDatos sets the port text, so the initial value also goes
			// through the digit filter.
			texPuerto.setDocument(new PuertoDocument());
			texPuerto.addKeyListener(keyHandler);
			texPuerto.addFocusListener(focusHandler);
			texPuerto.setEnabled(false);
			btnEditarPuerto = formCreator.getButton("btnEditarPuerto");
			MiscComponent.setToolTip(btnEditarPuerto, Misc.getBundle("btnEditarPuerto.toolTipText", AbstractKeyHandler.getCtrlText(KeyEvent.VK_P)));
			MiscComponent.setButtonIcon(btnEditarPuerto, "editar18");
			btnEditarPuerto.addKeyListener(keyHandler);
			btnEditarPuerto.addActionListener(this);
			btnEditarPuerto.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			btnEditarPuerto.setVisible(importar);
			formCreator.getLabel("lblEsquema").setText(Misc.buildString(Misc.getBundle("lblEsquema.text")));
			texEsquema = (AplTextField) formCreator.getTextField("texEsquema");
			MiscComponent.setToolTip(texEsquema, Misc.getBundle("texEsquema.toolTipText"));
			texEsquema.addKeyListener(keyHandler);
			texEsquema.addFocusListener(focusHandler);
			texEsquema.setEnabled(false);
			btnEditarEsquema = formCreator.getButton("btnEditarEsquema");
			MiscComponent.setToolTip(btnEditarEsquema, Misc.getBundle("btnEditarEsquema.toolTipText", AbstractKeyHandler.getText(22)));
			MiscComponent.setButtonIcon(btnEditarEsquema, "editar18");
			btnEditarEsquema.addKeyListener(keyHandler);
			btnEditarEsquema.addActionListener(this);
			btnEditarEsquema.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			btnEditarEsquema.setVisible(importar);
			formCreator.getLabel("lblUsuario").setText(Misc.buildString(Misc.getBundle("lblUsuario.text")));
			pnlUsuario = formCreator.getPanel("pnlUsuario");
			texUsuario = (AplTextField) formCreator.getTextField("texUsuario");
			MiscComponent.setToolTip(texUsuario, Misc.getBundle("texUsuario.toolTipText"));
			texUsuario.setEnabled(false);
			cmbUsuario = (AplComboBox<Object>) formCreator.getComboBox("cmbUsuario");
			MiscComponent.setToolTip(cmbUsuario, Misc.getBundle("ConectarBD.cmbUsuario.toolTipText"));
			cmbUsuario.addKeyListener(keyHandler);
			// The list is usable only outside import mode, where it decides the login user.
			cmbUsuario.setEnabled(!importar);
			cmbUsuario.addItemListener(new ItemHandler());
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

			AplLabel lblCorreo = (AplLabel) formCreator.getLabel("lblCorreo");
			lblCorreo.setText(Misc.getBundle("lblCorreo.text"));
			texCorreo = (AplTextField) formCreator.getTextField("texCorreo");
			MiscComponent.setToolTip(texCorreo, Misc.getBundle("texCorreo.toolTipText"));
			texCorreo.addKeyListener(keyHandler);
			// Hiding the email also shrinks the parent MigLayout to three rows, so no empty row
			// remains.
			if (ocultarCorreo) {
				lblCorreo.setVisible(false);
				texCorreo.setVisible(false);
				MigLayout migLayout = (MigLayout) ((JPanel) lblCorreo.getParent()).getLayout();
				migLayout.setRowConstraints("[center][center][center]");
			}
			progressBar = formCreator.getProgressBar("progressBar");
			progressBar.setStringPainted(true);
			progressBar.setVisible(false);
			btnAyuda = formCreator.getButton("btnAyuda");
			MiscComponent.setToolTip(btnAyuda, Misc.getBundle("btnAyuda.toolTipText", Misc.getBundle("ConectarBD.title"), AbstractKeyHandler.getText(4)));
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
			btnAceptar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			btnCancelar = formCreator.getButton("btnCancelar");
			MiscComponent.setToolTip(btnCancelar, Misc.getBundle("btnCancelar.toolTipText", AbstractKeyHandler.getText(1)));
			btnCancelar.setText(Misc.getBundle("btnCancelar.text"));
			btnCancelar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
			btnCancelar.addKeyListener(keyHandler);
			btnCancelar.addActionListener(this);
			btnCancelar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			btnCancelar.setEnabled(true);
			add(pnlGeneral);
		}
		catch (Exception e) {
			AplOptionPane.showDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Importar bd.
	 */
	private void importarBD() {
		// The email is checked first because it becomes the Derby user and, via its part before @,
		// the audit user below.
		if (!MiscBase.isEmail(texCorreo.getText())) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCorreo.requestFocus();
			return;
		}

		ajustarControles(true);
		setMensaje(Misc.getBundle(clave == null ? "ConectarBD.creando" : "ConectarBD.migrando"));

		// Creation uses no Derby source; migration reads from the current connection URL with the
		// supplied password, and a fixed fallback password is set when none is given.
		DerbyToMariaExporter.derbyDb = clave == null ? null : TCapMisc.getUrlConnection();
		DerbyToMariaExporter.derbyPassword = clave == null ? "1234" : clave;
		DerbyToMariaExporter.derbyUsername = texCorreo.getText().toLowerCase(Locale.ENGLISH);
		// The audit user is the lowercase text before the first @ of the email.
		AuditorAwareImpl.USER = texCorreo.getText().toLowerCase(Locale.ENGLISH).split("@")[0];

		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>("ConectarBD.importarBD") {

			@Override
			public Boolean construct() throws IOException, InterruptedException, SQLException {
				// The backup directory is created only if it is missing. When it cannot be
				// created, the IOException ends construct before the connection test and the Flyway run.
				synchronized (this) {
					Path path = Paths.get(BACKUP_DIRECTORIO);
					boolean importar = true;
					if (!Files.exists(path)) {
						Files.createDirectory(path);
					}
					if (importar) {
						// Connects to the server's mysql schema only to prove that host, port and
						// credentials work. The failure is wrapped, so exceptionManagement finds
						// the original exception as the cause.
						try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + MariaDbTools.getHost() + ":" + MariaDbTools.getPort() + "/mysql", MariaDbTools.username, MariaDbTools.password)) {
							// Solo se comprueba que la conexión es posible
						}
						catch (SQLException e) {
							throw new SQLException(e);
						}
						// Constructed only after the connection test succeeds; exceptionManagement
						// looks for a FlywayException as the cause of any failure.
						@SuppressWarnings("unused")
						RunFlyway runFlyway = new RunFlyway();
					}
				}
				return true;
			}

			@Override
			protected void exceptionManagement(final Exception e) {
				String error = e.getLocalizedMessage();
				// Errors are sorted by cause, matching the wrapping in construct. Flyway failures
				// give the create or migrate error, authorization failures quote the account, and
				// connection failures name host, port and schema.
				if (e.getCause() instanceof FlywayException) {
					error = Misc.getBundle(clave == null ? "ConectarBD.msg.errorCrear" : "ConectarBD.msg.errorMigrar");
				}
				else if (e.getCause() instanceof SQLInvalidAuthorizationSpecException) {
					String aux = e.getCause().toString();
					// Keeps the text from the first to the last single quote inclusive; for
					// example "user 'root'@'localhost' (using" gives 'root'@'localhost'.
					error = Misc.getBundle("msg.accesoDenegado", aux.substring(aux.indexOf("'"), aux.lastIndexOf("'") + 1));
				}
				else if (e.getCause() instanceof SQLNonTransientConnectionException) {
					error = Misc.getBundle("ConectarBD.msg.conexion", texEquipo.getText(), texPuerto.getText(), getEsquema());
				}
				AplOptionPane.showDialog(ConectarBD.this, error, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			}

			@Override
			public void finished(final Boolean data) {
				if (data == null || !data) {
					ajustarControles(false);
				}
				else {
					// On success the user is marked as a TCap user with a schema and the lowercase
					// email and connection URL are stored. Registration is then closed and
					// authentication is shown again.
					AplOptionPane.showDialog(ConectarBD.this, Misc.getBundle(clave == null ? "ConectarBD.msg.crear" : "ConectarBD.msg.migrar"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					UserData.getInstance().setTCap(true);
					UserData.getInstance().setEsquema(true);
					UserData.getInstance().setCorreo(texCorreo.getText().toLowerCase(Locale.ENGLISH));
					TCapMisc.setUrlConnection(String.join(",", texEquipo.getText(), texPuerto.getText(), texEsquema.getText()));
					TCap.getInstance().registro = false;
					TCap.getInstance().mostrarAutenticacion();
				}
			}

		};
		worker.queue(this);
	}

	/**
	 * Determina si se trabaja con el campo de texto del usuario (importación o equipo remoto)
	 * en lugar de la lista de usuarios locales.
	 *
	 * @return <code>false</code> si no se importa y el equipo es local, en otro caso <code>true</code>.
	 */
	private boolean isCardTex() {
		// The text card applies when importing or when the host is remote; only a local,
		// non-import connection uses the user list.
		if (!importar && TCapMisc.isLocalHost(equipo)) {
			return false;
		}
		return true;
	}

	/**
	 * Manejador de focus.
	 */
	private class FocusHandler extends FocusAdapter {

		/**
		 * Refrescar.
		 *
		 * @param e the e
		 */
		@Override
		public void focusLost(final FocusEvent e) {
			// Leaving any of host, port or schema ends editing of all three.
			refrescar();
		}

	}

	/**
	 * Manejador de tecla.
	 */
	private class KeyHandler extends AbstractKeyHandler {

		/**
		 * Maneja el componente.
		 *
		 * @param e the e
		 */
		@Override
		public void keyPressed(final KeyEvent e) {
			Component componente = e.getComponent();
			// Ctrl+P opens the port for editing only in import mode and only with Ctrl alone held.
			// The event is consumed here, but the action switch below still runs.
			if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_P && importar) {
				btnEditarPuerto.doClick();
				e.consume();
			}

			// getAction maps modifiers and key code to a number. The cases use the same numbers
			// whose texts appear in the tooltips of help (4), show password (11), edit host (19),
			// edit schema (22), cancel (1) and accept (42).
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 4:
					btnAyuda.doClick();
					break;
				case 11:
					if (componente == texClave) {
						btnMostrarClave.doClick();
					}
					break;
				case 19:
					if (importar) {
						btnEditarEquipo.doClick();
					}
					break;
				case 22:
					if (importar) {
						btnEditarEsquema.doClick();
					}
					break;
				case 1:
					// Cancels an open edit by restoring the saved value and returning to the
					// password, checking host, then port, then schema. Only when no edit is open
					// does it cancel the whole form.
					if (texEquipo.isEnabled()) {
						texEquipo.setEnabled(false);
						texEquipo.setText((String) texEquipo.getClientProperty(""));
						texClave.requestFocus();
					}
					else if (texPuerto.isEnabled()) {
						texPuerto.setEnabled(false);
						texPuerto.setText((String) texPuerto.getClientProperty(""));
						texClave.requestFocus();
					}
					else if (texEsquema.isEnabled()) {
						texEsquema.setEnabled(false);
						texEsquema.setText((String) texEsquema.getClientProperty(""));
						texClave.requestFocus();
					}
					else {
						btnCancelar.doClick();
					}
					break;
				case 42:
					if (componente == texEquipo) {
						texClave.requestFocus();
					}
					else if (componente == texPuerto) {
						texClave.requestFocus();
					}
					else if (componente == texEsquema) {
						texClave.requestFocus();
					}
					else if (componente == cmbUsuario) {
						texClave.requestFocus();
					}
					else if (componente == texClave) {
						// From the password, action 42 moves to the email when it is visible;
						// otherwise it submits if Aceptar is enabled or falls back to the user
						// list.
						if (isCardTex() && !ocultarCorreo) {
							texCorreo.requestFocus();
						}
						else {
							if (btnAceptar.isEnabled()) {
								btnAceptar.doClick();
							}
							else {
								cmbUsuario.requestFocus();
							}
						}
					}
					else if (componente == texCorreo) {
						if (btnAceptar.isEnabled()) {
							btnAceptar.doClick();
						}
						else {
							texClave.requestFocus();
						}
					}
					break;
				case 46:
					// From the list or the email, action 46 goes to the password. From anywhere
					// else it goes to the email when visible, or to the list in connection mode.
					if (componente == cmbUsuario || componente == texCorreo) {
						texClave.requestFocus();
					}
					else {
						if (isCardTex()) {
							if (!ocultarCorreo) {
								texCorreo.requestFocus();
							}
						}
						else {
							cmbUsuario.requestFocus();
						}
					}
					break;
				default:
					// Unhandled keys return without consuming, so default processing continues.
					return;
			}
			e.consume();
		}

		/**
		 * Habilita o desabilita el botón cuando el último carácter es borrado.
		 *
		 * @param e el key event
		 */
		@Override
		public void keyReleased(final KeyEvent e) {
			// Runs after the key has changed the field, so the check sees the new text; editing
			// the email also re-evaluates Aceptar.
			if (e.getComponent() == texClave || e.getComponent() == texCorreo) {
				// Una clave formada solo por espacios no habilita el botón
				btnAceptar.setEnabled(String.valueOf(texClave.getPassword()).trim().length() != 0 && (!importar || !texCorreo.isEmpty()));
			}
		}

	}

	/**
	 * Manejador de Item.
	 */
	private class ItemHandler implements ItemListener {

		/**
		 * Ajusta la clave y los botones según el usuario seleccionado.
		 *
		 * @param e the e
		 */
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Recomputes from the current selection, so the deselect and select events of one
			// change end in the same state.
			boolean isBackupUser = BACKUP_USER.equals(cmbUsuario.getSelectedItem());
			texClave.setEnabled(!isBackupUser);
			texClave.setText(isBackupUser ? MariaDbTools.backupPassword : null);
			btnMostrarClave.setEnabled(!isBackupUser);
			// The backup user can log in at once with the stored password; any other choice clears
			// the password and waits for typing to enable Aceptar.
			btnAceptar.setEnabled(isBackupUser);
		}
	}

	/**
	 * Refrescar.
	 */
	private void refrescar() {
		// All three edit fields are closed together, whichever one lost focus.
		texEquipo.setEnabled(false);
		texPuerto.setEnabled(false);
		texEsquema.setEnabled(false);

		// An emptied field gets back the value saved when its editing began, so the connection
		// data does not stay blank.
		if (texEquipo.isEmpty()) {
			texEquipo.setText((String) texEquipo.getClientProperty(""));
		}
		if (texPuerto.isEmpty()) {
			texPuerto.setText((String) texPuerto.getClientProperty(""));
		}
		if (texEsquema.isEmpty()) {
			texEsquema.setText((String) texEsquema.getClientProperty(""));
		}
	}

	/**
	 * Formatea el puerto (<em>solo admite dígitos</em>).
	 */
	private class PuertoDocument extends PlainDocument {
		private static final long serialVersionUID = 5135360940930636375L;

		/**
		 * Inserta el String.
		 *
		 * @param offs        the offs
		 * @param str         the str
		 * @param a           the a
		 * @throws BadLocationException the bad location exception
		 */
		@Override
		public void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException {
			// The whole inserted text is dropped unless it is all digits, so pasting "33a6"
			// inserts nothing, while "3306" is inserted.
			if (StringUtils.isNumeric(str)) {
				super.insertString(offs, str, a);
			}
		}
	}

	/**
	 * Sets the mensaje.
	 *
	 * @param mensaje        the new mensaje
	 */
	private void setMensaje(final String mensaje) {
		// Shown inside the progress bar because string painting is on; null clears the message
		// when the form unlocks.
		progressBar.setString(mensaje);
	}

}
