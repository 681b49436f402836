/*
 * Administration dialog that lists the program schemas on the server, creates a new one, or
 * applies pending migrations to the selected one. Both actions first set the static
 * DerbyToMariaExporter fields, then call ejecutar. ejecutar points the static MariaDbTools schema
 * at the target, runs RunFlyway and always restores the previous schema. A successful creation
 * clears the name field and reloads the list. A successful update clears the UserData flag and
 * hides its button.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.imports.DerbyToMariaExporter;
import com.midanix.tcap.db.imports.RunFlyway;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

/**
 * Esquemas del programa en el servidor, para una cuenta de administración (root o administradores):
 * lista, creación (como ConectarBD al crear, con la cuenta del correo como administrador) y
 * actualización pendiente (UserData.isActualizarDb)
 */
public class Esquemas extends AbstractAplDialog {

	private static final long serialVersionUID = 1L;

	private final String correo;
	/**
	 * Kept from the last listing so crear can reject an existing name without a query. It starts
	 * empty, so a failed listing leaves nothing to compare against.
	 */
	private List<String> esquemas = List.of();
	private final JList<String> lstEsquemas;
	private final AplTextField texEsquema;
	private final JButton btnCrear;
	private final JButton btnActualizar;

	public Esquemas(final TCap padre, final String correo) {
		super(padre, "jfd/Esquemas.jfd", "Esquemas");
		this.correo = correo;
		getLabel("lblEsquemas", "Esquemas.lblEsquemas.text");
		getLabel("lblEsquema", "lblEsquema.text");
		lstEsquemas = getList("lstEsquemas", ListSelectionModel.SINGLE_SELECTION, null);
		// The field starts with the required ConectarBD.ESQUEMA prefix already filled in.
		texEsquema = getTextField("texEsquema", "Esquemas.texEsquema.toolTipText", ConectarBD.ESQUEMA);
		btnCrear = getButton("btnCrear", null, "crear22");
		btnCrear.setText(Misc.getBundle("Esquemas.btnCrear.text"));
		btnActualizar = getButton("btnActualizar", null, "refrescar22");
		btnActualizar.setText(Misc.getBundle("Esquemas.btnActualizar.text"));
		// Shown only while UserData reports a pending database update.
		btnActualizar.setVisible(UserData.getInstance().isActualizarDb());
		btnSalir.setText(Misc.getBundle("btnCancelar.text"));
		listar();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == btnCrear) {
			crear();
		} else if (e.getSource() == btnActualizar) {
			actualizar();
		} else {
			super.actionPerformed(e);
		}
	}

	private void listar() {
		try {
			esquemas = new MariaDbTools().getSchemas();
			lstEsquemas.setListData(esquemas.toArray(new String[0]));
			// Preselects the schema currently in use; if it is not listed, nothing is selected.
			lstEsquemas.setSelectedValue(MariaDbTools.getSchema(), true);
		} catch (SQLException e) {
			error(e);
		}
	}

	private void crear() {
		// The name is trimmed and lowercased with Locale.ENGLISH before both checks. A name equal
		// to the bare prefix passes the prefix check.
		String esquema = texEsquema.getText() == null ? "" : texEsquema.getText().trim().toLowerCase(Locale.ENGLISH);
		if (!esquema.startsWith(ConectarBD.ESQUEMA)) {
			aviso(Misc.getBundle("Esquemas.msg.esquema", ConectarBD.ESQUEMA));
			texEsquema.requestFocus();
		} else if (esquemas.contains(esquema)) {
			aviso(Misc.getBundle("Esquemas.msg.existe", esquema));
		} else {
			// Como ConectarBD al crear: la cuenta del correo, administradora del esquema nuevo
			DerbyToMariaExporter.derbyDb = null;
			DerbyToMariaExporter.derbyPassword = "1234";
			// The account is the lowercased full address, and a null address leaves the username
			// null.
			DerbyToMariaExporter.derbyUsername = correo == null ? null : correo.toLowerCase(Locale.ENGLISH);
			if (ejecutar(esquema)) {
				AplOptionPane.showDialog(this, Misc.getBundle("Esquemas.msg.creado", esquema), Misc.getBundle("msg.informacion"),
						JOptionPane.INFORMATION_MESSAGE);
				texEsquema.setText(null);
				// Relisting shows the new schema and selects the one in use again, since ejecutar
				// has restored it.
				listar();
			}
		}
	}

	private void actualizar() {
		if (lstEsquemas.getSelectedValue() == null) {
			aviso(Misc.getBundle("msg.requerido", Misc.getBundle("lblEsquema.text")));
			return;
		}
		DerbyToMariaExporter.derbyDb = null;
		// Unlike crear, an update runs with no username set.
		DerbyToMariaExporter.derbyUsername = null;
		if (ejecutar(lstEsquemas.getSelectedValue())) {
			// The flag and button are cleared only after a successful run, so a failure leaves the
			// update offered.
			UserData.getInstance().setActualizarDb(false);
			btnActualizar.setVisible(false);
			AplOptionPane.showDialog(this, Misc.getBundle("TCap.baseDatosActualizada"), Misc.getBundle("msg.informacion"),
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	// Flyway sobre el esquema con la cuenta de administración conectada
	private boolean ejecutar(final String esquema) {
		// The schema is static and shared, so the finally block restores it even when RunFlyway
		// throws. RunFlyway does its work in its constructor. Only SQLException becomes a shown
		// error and false; other exceptions propagate after the restore.
		String anterior = MariaDbTools.getSchema();
		MariaDbTools.setSchema(esquema);
		try {
			new RunFlyway();
			return true;
		} catch (SQLException e) {
			error(e);
			return false;
		} finally {
			MariaDbTools.setSchema(anterior);
		}
	}

	private void aviso(final String texto) {
		AplOptionPane.showDialog(this, texto, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
	}

	private void error(final Exception e) {
		AplLogger.LOG.error(e.getLocalizedMessage(), e);
		AplOptionPane.showDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.aviso"), JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void setFoco() {
		texEsquema.requestFocus();
	}

	/** Vuelve al inicio de sesión */
	@Override
	public void salir() {
		TCap.getInstance().mostrarAutenticacion();
		dispose();
	}
}
