/*
 * Dialog for listing the program schemas on the MariaDB server and locking or unlocking the
 * selected one through MariaDbTools. refrescar reloads the list and the bloqueados set. It runs
 * once in the constructor and again after each successful lock change. The cell renderer reads
 * bloqueados to show a locked schema with the BaseDatos.bloqueado message. SQL errors are logged
 * and shown in a dialog, and leaving returns to the login screen.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

/**
 * Administración de la base de datos para las cuentas tcapadmin con el rol TCapManager: los esquemas
 * del programa en el servidor y su bloqueo (Autenticacion no deja entrar en un esquema bloqueado)
 */
public class BaseDatos extends AbstractAplDialog {

	private static final long serialVersionUID = 1L;

	private final MariaDbTools mariaDbTools = new MariaDbTools();
	private final JList<String> lstEsquemas;
	/**
	 * Starts empty so the renderer works before the first refresh. refrescar replaces the set
	 * rather than changing it.
	 */
	private Set<String> bloqueados = Set.of();
	private final JButton btnBloquear;
	private final JButton btnDesbloquear;

	public BaseDatos(final TCap padre) {
		super(padre, "jfd/BaseDatos.jfd", "BaseDatos");
		getLabel("lblEsquemas", "Esquemas.lblEsquemas.text");
		lstEsquemas = getList("lstEsquemas", ListSelectionModel.SINGLE_SELECTION, null);
		lstEsquemas.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected,
					final boolean cellHasFocus) {
				// Only the displayed text changes, so the list model and getSelectedValue keep the
				// plain schema name.
				return super.getListCellRendererComponent(list, bloqueados.contains(value) ? Misc.getBundle("BaseDatos.bloqueado", (String) value) : value, index,
						isSelected, cellHasFocus);
			}
		});
		btnBloquear = getButton("btnBloquear", null, null);
		btnBloquear.setText(Misc.getBundle("BaseDatos.btnBloquear.text"));
		btnDesbloquear = getButton("btnDesbloquear", null, null);
		btnDesbloquear.setText(Misc.getBundle("BaseDatos.btnDesbloquear.text"));
		btnSalir.setText(Misc.getBundle("btnCancelar.text"));
		refrescar();
	}

	// Los esquemas y cuáles están bloqueados
	private void refrescar() {
		try {
			List<String> esquemas = mariaDbTools.getSchemas();
			// Queries the lock state once per schema, and only an explicit TRUE counts, so a null
			// answer is shown as unlocked.
			bloqueados = esquemas.stream().filter(e -> Boolean.TRUE.equals(mariaDbTools.isSchemaLocked(e))).collect(Collectors.toSet());
			// setListData clears the selection, so the selection is saved here and restored by
			// value. If the saved name is no longer listed, nothing stays selected.
			String seleccion = lstEsquemas.getSelectedValue();
			lstEsquemas.setListData(esquemas.toArray(new String[0]));
			lstEsquemas.setSelectedValue(seleccion, true);
		} catch (SQLException e) {
			error(e);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Both buttons share one handler, and the boolean tells lock from unlock.
		if (e.getSource() == btnBloquear || e.getSource() == btnDesbloquear) {
			bloquear(e.getSource() == btnBloquear);
		} else {
			super.actionPerformed(e);
		}
	}

	private void bloquear(final boolean bloquear) {
		// A selection is required; without one, the dialog warns and nothing is sent to the
		// server.
		if (lstEsquemas.getSelectedValue() == null) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.requerido", Misc.getBundle("lblEsquema.text")), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			mariaDbTools.setSchemaLocked(lstEsquemas.getSelectedValue(), bloquear);
			// The list is refreshed only after a successful change; when the change fails, the
			// list keeps its previous state.
			refrescar();
		} catch (SQLException e) {
			error(e);
		}
	}

	private void error(final Exception e) {
		AplLogger.LOG.error(e.getLocalizedMessage(), e);
		AplOptionPane.showDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.aviso"), JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void setFoco() {
		lstEsquemas.requestFocus();
	}

	/** Vuelve al inicio de sesión */
	@Override
	public void salir() {
		TCap.getInstance().mostrarAutenticacion();
		dispose();
	}
}
