/*
 * Shows the about dialog: a logo chosen by project mode and locale, the program version, and the
 * licence state held by the parent TCap. It opens itself at the end of the constructor, once every
 * label has been set.
 */
package com.midanix.tcap.gui.main;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Color;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Acerca de: versión del programa y estado de la licencia (sólo se muestra)
 */
public class AcercaDe extends AbstractAplDialog {

	private static final long serialVersionUID = 1L;

	public AcercaDe(final TCap padre) {
		super(padre, "jfd/AcercaDe.jfd", "AcercaDe");
		// The logo name is "TCap_" without a project or "TCapPS_" with one, plus the user's
		// locale; for a locale printed as es it is "/img/TCap_es.png". A missing image leaves the
		// label without an icon.
		URL logo = getClass().getResource("/img/" + (padre.getProyecto() == null ? "TCap_" : "TCapPS_") + UserData.getInstance().getLocale() + ".png");
		getLabel("lblLogo").setIcon(logo == null ? null : new ImageIcon(logo));
		getLabel("lblVersion", "TCap.version", UserData.getInstance().getVersion());
		TCap.EstadoLicencia estado = padre.estadoLicencia;
		// An evaluation licence shows only the evaluation text; otherwise the trimmed licence text
		// and its date fill the message.
		if (estado.isEvaluacion()) {
			getLabel("lblLicencia", "AcercaDe.lblLicencia.evaluacion");
		} else {
			getLabel("lblLicencia", "AcercaDe.lblLicencia.text", estado.getTexto().trim(), estado.getFecha());
		}
		// The colour string goes through Color.decode, so it must be a numeric form such as
		// "#00A000".
		getLabel("lblLicencia").setForeground(Color.decode(estado.getColor()));
		getLabel("lblIcono").setIcon(MiscComponent.getIcon(estado.getIcono() + ".png"));
		btnSalir.setText(Misc.getBundle("AcercaDe.btnSalir.text"));
		pack();
		setLocationRelativeTo(padre);
		setVisible(true);
	}

	@Override
	public void setFoco() {
		btnSalir.requestFocus();
	}
}
