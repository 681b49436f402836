package com.midanix.components;

import com.midanix.components.misc.MiscComponent;

import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Mejoras del objeto JSpinner. <br>
 * <p>
 * Utilidades:<br>
 * -- Fuente negrita en el campo de texto<br>
 * -- Selecciona todo al obtener el foco<br>
 * -- Alinear texto a la izquierda cuando recibe el foco de tipo numérico.<br>
 * -- Revierte a alineación derecha al perder el foco de tipo numérico.<br>
 */
public class AplSpinner extends JSpinner {

  private static final long serialVersionUID = -5570652468523928037L;

  /**
   * Campo de texto del Spinner.
   */
  private JFormattedTextField ftf;

  /**
   * Constructor.<br>
   */
  public AplSpinner() {
    configurarTextField();
  }

  /**
   * Reconfigura el campo de texto cuando se reemplaza el editor.
   */
  @Override
  public void setEditor(JComponent editor) {
    super.setEditor(editor);
    if (ftf != null && editor instanceof JSpinner.DefaultEditor
        && ((JSpinner.DefaultEditor)editor).getTextField() != ftf) {
      configurarTextField();
    }
  }

  private void configurarTextField() {
    // Texto
    ftf = ((JSpinner.DefaultEditor)getEditor()).getTextField();
    // The editor's text field is taken here and again whenever the spinner editor is replaced.
    ftf.setFont(getFont().deriveFont(Font.BOLD));
    // Manejador
    ftf.addFocusListener(new FocusHandler());
    // FlatLaf draws its own focus border, so the thick border is only added for other looks.
    if (!MiscComponent.isFlatLaf()) {
      ftf.addFocusListener(new BorderFocusHandler());
    }
  }

  /**
   * Obtener el campo de texto.
   *
   * @return Campo de texto que implementa el objeto.
   */
  public final JFormattedTextField getTextField() {
    return ftf;
  }

  /**
   * Retorna el valor entero.
   *
   * @return int
   */
  public int getIntegerValue() {
    // Works for any model whose value prints as an integer; non-integer values throw
    // NumberFormatException.
    return Integer.parseInt(getValue().toString());
  }

  /**
   * Pone el foco en el campo de texto del spinner.
   */
  @Override
  public void requestFocus() {
    super.requestFocus();
    getTextField().requestFocus();
  }

  /**
   * Clase interna para manejar el cambió de foco en los Spinner.<br>
   * -- Selecciona todo al obtener el foco<br>
   * -- Alinear texto a la izquierda cuando recibe el foco de tipo numérico.<br>
   * -- Revierte a alineación derecha al perder el foco de tipo numérico.<br>
   */
  protected class FocusHandler implements FocusListener {

    @Override
    public void focusGained(FocusEvent e) {
      // Alinear texto a la izquierda cuando recibe el foco de tipo numérico.
      if (getModel() instanceof SpinnerNumberModel) {
        ftf.setHorizontalAlignment(SwingConstants.LEADING);
      }
      // Selecciona todo al obtener el foco
      ftf.setText(ftf.getText());
      ftf.selectAll();
    }

    @Override
    public void focusLost(FocusEvent e) {
      // Revierte a alineación derecha al perder el foco de tipo numérico.
      if (getModel() instanceof SpinnerNumberModel) {
        ftf.setHorizontalAlignment(SwingConstants.TRAILING);
      }
    }

  }

  /**
   * Cambia la orilla del campo de texto para indicar cuando se obtiene el foco.
   **/
  private class BorderFocusHandler implements FocusListener {

    private Border border;

    @Override
    public void focusGained(FocusEvent e) {
      if (isEnabled()) {
        // The previous border is saved so focusLost can restore it; if focus was gained while
        // disabled, the UI default border is used instead.
        border = ftf.getBorder();
        ftf.setBorder(new LineBorder(MiscComponent.getBorderColor(), 3));
      }
    }

    @Override
    public void focusLost(FocusEvent e) {
      ftf.setBorder(border == null ? UIManager.getBorder("JFormattedTextField.border") : border);
    }

  }

}
