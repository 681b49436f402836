/*
 * Label that, when clicked, moves keyboard focus to the component set with setLabelFor, provided
 * that component is enabled.
 */
package com.midanix.components;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class AplLabel extends JLabel {
  private static final long serialVersionUID = -5570652468523928037L;

  public AplLabel() {
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent mEv) {
        if (mEv.getComponent() instanceof JLabel) {
          JLabel jLb = (JLabel) mEv.getComponent();
          // A label with no target, or with a disabled one, ignores the click.
          if (jLb.getLabelFor() != null && jLb.getLabelFor().isEnabled()) {
            jLb.getLabelFor().requestFocus();
          }
        }
      }
    });
  }
}
