/*
 * Modal dialog that shows a filled JasperPrint in a SimpleReportViewer and sizes itself against
 * the top window in the owner chain. Because it is application-modal, the constructor blocks at
 * setVisible until the dialog is closed.
 */
package com.midanix.components.form.report;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.misc.MiscComponent;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JasperPrint;

public class JasperViewer extends JDialog {

  private static final long serialVersionUID = 4057903617663944816L;

  public JasperViewer(final Window parent, final JasperPrint jasperPrint, final String title) {
    super(parent, Dialog.ModalityType.APPLICATION_MODAL);
    setTitle(title);
    try {
      final SimpleReportViewer srv = new SimpleReportViewer(this, jasperPrint);
      getContentPane().add(srv, BorderLayout.CENTER);
      MiscComponent.setWindowSize(this, 6, getTopAncestor(parent));
      setVisible(true);
    }
    catch (final Exception e) {
      // If building the viewer fails, the error is only logged and the dialog is never shown.
      AplLogger.LOG.error(e.getLocalizedMessage(), e);
    }
  }

  private Window getTopAncestor(final Window parent) {
    final Window ancestor = SwingUtilities.getWindowAncestor(parent);
    // Climbs the window ancestors recursively and stops at the first one without a parent, or at
    // parent itself when it has no ancestor.
    return ancestor == null ? parent : ancestor.getParent() == null ? ancestor : getTopAncestor(ancestor);
  }
}
