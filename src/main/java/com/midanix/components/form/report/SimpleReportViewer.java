/*
 * Wraps a filled JasperReports print in a panel. The library's Swing viewer, built with the
 * application locale, is the panel's only child and fills the centre of a border layout.
 */
package com.midanix.components.form.report;

import com.midanix.components.misc.Misc;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewer;

/**
 * Visor de un informe rellenado, con el visor Swing de JasperReports.
 */
public class SimpleReportViewer extends JPanel {

	private static final long serialVersionUID = 1L;

	public SimpleReportViewer(final Window owner, final JasperPrint print) {
		super(new BorderLayout());
		add(new JRViewer(print, Misc.getLocale()), BorderLayout.CENTER);
	}
}
