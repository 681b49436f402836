package com.midanix.tcap.gui.misc;

import com.formdev.flatlaf.FlatLightLaf;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * Aspecto del programa (FlatLaf claro)
 */
public final class TCapLookAndFeel {

	private TCapLookAndFeel() {
	}

	/**
	 * Se instala antes de crear ningún componente
	 */
	public static void setLookAndFeel() {
		FlatLightLaf.setup();
	}

	/**
	 * Returns the defaults of whichever look and feel is installed, so FlatLaf's only after
	 * setLookAndFeel.
	 */
	public static UIDefaults getUIDefaults() {
		return UIManager.getLookAndFeelDefaults();
	}
}
