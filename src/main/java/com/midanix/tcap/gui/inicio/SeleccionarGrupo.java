/*
 * Lets the user pick one of their work groups from a combo box. The box is filled with the user's
 * groups in the order getGruposOrdenados returns, and the current group is preselected. On Aceptar
 * the choice is stored in UserData, and then the main window shows its logo panel, enables its
 * menu and applies the group, in that order.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Elección del grupo de trabajo del usuario
 */
public class SeleccionarGrupo extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JComboBox<Object> cmbGrupo;
	private JButton btnAceptar;

	@SuppressWarnings("unchecked")
	public SeleccionarGrupo() {
		try {
			FormCreator formCreator = new FormCreator(FormLoader.load("jfd/SeleccionarGrupo.jfd"));
			add(formCreator.createPanel());
			formCreator.getLabel("lblGrupo").setText(Misc.getBundle("SeleccionarGrupo.lblGrupo.text"));
			cmbGrupo = (JComboBox<Object>) formCreator.getComboBox("cmbGrupo");
			// The items are the Grupo objects themselves; the renderer below only changes how each
			// one is displayed.
			UserData.getInstance().getUsuario().getGruposOrdenados().forEach(cmbGrupo::addItem);
			// Preselects only when a group was already chosen; JComboBox matches it against the
			// items with equals.
			if (UserData.getInstance().getGrupo() != null) {
				cmbGrupo.setSelectedItem(UserData.getInstance().getGrupo());
			}
			cmbGrupo.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected,
						final boolean cellHasFocus) {
					// Shows the group's name instead of its toString; a null value (no selection)
					// renders as empty text.
					return super.getListCellRendererComponent(list, value == null ? null : ((Grupo) value).getNombre(), index, isSelected, cellHasFocus);
				}
			});
			btnAceptar = formCreator.getButton("btnAceptar");
			btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
			btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
			btnAceptar.addActionListener(this);
		} catch (Exception e) {
			AplOptionPane.showDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Only btnAceptar registers this listener. With an empty combo the selection is null, and
		// that null is what gets stored.
		UserData.getInstance().setGrupo((Grupo) cmbGrupo.getSelectedItem());
		TCap.getInstance().panelLogo();
		TCap.getInstance().habilitarMenu();
		TCap.getInstance().setGrupo();
	}

	public void setFoco() {
		cmbGrupo.requestFocus();
	}
}
