/*
 * Base search form: it adds to the inherited query form an optional ordering panel, a pair of
 * code-range fields, a description field, a clear button and a button that opens a record form.
 * The name of the record form's class is held in ficha. When ficha is null, that button is hidden
 * and disabled. A double click or key action 42 on the results table calls guardarParametros and
 * then closes the form. The record button loads the ficha class by reflection and builds it with
 * this window, plus the selected row's id when the class has a matching constructor. Keyboard
 * actions 16 and 29 map to clicks on the two buttons, whose texts show the same codes.
 */
package com.midanix.components.form;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.PermissionException;
import com.midanix.base.model.FindValue;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.elvetro.components.ui.ELDateField;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
 * Clase base para los formularios de búsqueda. También se puede abrir una ficha para el
 * mantenimiento del objeto seleccionado en la tabla de resultados de la consulta
 */
public abstract class AbstractAplSearch<F extends AbstractAplField> extends AbstractAplQuery {

  private static final long serialVersionUID = -1964754311412372579L;

  protected F texCodigoDesde;

  protected F texCodigoHasta;

  protected AplLabel lblCodigo;

  protected AplLabel lblCodigoDesde;

  protected AplLabel lblCodigoHasta;

  protected AplLabel lblDescripcion;

  protected AplTextField texDescripcion;

  protected JButton btnLimpiar;

  protected JButton btnFicha;

  protected JPanel pnlDescripcion;

  /**
   * Created when the field is initialised, so it already exists when iniciarComponentes registers
   * it on tblResultado.
   */
  protected final AplMouseHandler mouseHandler = new AplMouseHandler();

  /** Clase de la ficha relacionada con la clase del formulario */
  protected String ficha;

  public AbstractAplSearch(final Window padre, final String ruta, final String clase, final String ficha,
      final boolean ordenar, final boolean codigoDesdeHasta,
      final boolean descripcion) {
    // The order matters: ficha must be set and btnFicha must be created by iniciarComponentes
    // before ajustarControles reads both.
    super(padre, ruta, clase, true);
    this.ficha = ficha;
    iniciarComponentes(ordenar, codigoDesdeHasta, descripcion);
    ajustarControles();
  }

  public AbstractAplSearch(final Window padre, final String ruta, final String clase, final String ficha,
      final boolean codigoDesdeHasta,
      final boolean descripcion) {
    // Same as the full constructor, with the ordering panel always on.
    this(padre, ruta, clase, ficha, true, codigoDesdeHasta, descripcion);
  }

  public AbstractAplSearch(final Window padre, final String ruta, final String clase, final String ficha,
      final boolean ordenar) {
    // Turns on both the code-range fields and the description field.
    this(padre, ruta, clase, ficha, ordenar, true, true);
  }

  public AbstractAplSearch(final Window padre, final String ruta, final String clase, final String ficha) {
    // Turns on the ordering panel, the code-range fields and the description field.
    this(padre, ruta, clase, ficha, true, true, true);
  }

  @Override
  protected void ajustarControles() {
    super.ajustarControles();
    btnFicha.setVisible(ficha != null);
    // The button is disabled as well as hidden, so the keyboard shortcut that calls doClick cannot
    // open a record when no ficha class is set.
    btnFicha.setEnabled(ficha != null);
  }

  @Override
  protected int getPaginacion() {
    // Page size comes from the global paging setting, not from this form.
    return MiscBase.getPaging();
  }

  protected void abrirFicha() {
    try {
      final Class<?> c = Class.forName(ficha);
      // The id stays null when no row is selected; getFindValue is only consulted when a row is
      // selected.
      final Long id = tblResultado.getSelectedRow() == -1 ? null : getFindValue().getId();
      // Uses the (Window, Long) constructor when one exists, otherwise the (Window) one; a class
      // with neither ends in the error dialog below.
      if (existeConstructorId(c))
        c.getConstructor(Window.class, Long.class).newInstance(this, id);
      else
        c.getConstructor(Window.class).newInstance(this);
      mostrar();
    }
    catch (final Exception e) {
      // Reflective construction wraps exceptions thrown by the constructor in
      // InvocationTargetException, so a PermissionException is found as the cause and its message
      // is shown instead of the wrapper's.
      AplOptionPane.showDialog( getContentPane(),
          e.getCause() instanceof PermissionException ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage(),
          Misc.getComponentBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
      AplLogger.LOG.error(e.getLocalizedMessage(), e);
      setFoco();
    }

  }

  private boolean existeConstructorId(final Class<?> c) {
    // Only public constructors are checked, and the types must match exactly, so (Window, long) or
    // (JFrame, Long) does not count.
    for (final Constructor<?> co : c.getConstructors())
      if (co.getParameterTypes().length == 2 && co.getParameterTypes()[0].equals(Window.class)
          && co.getParameterTypes()[1].equals(Long.class))
        return true;
    return false;
  }

  /**
   * Subclasses return the selected result row; abrirFicha takes the record id from it.
   */
  public abstract FindValue getFindValue();

  private void iniciarComponentes(final boolean ordenar, final boolean codigoDesdeHasta,
      final boolean descripcion) {
    tblResultado.addMouseListener(mouseHandler);

    // The ordering panel is only created here; the reference is not kept.
    if (ordenar)
      getPanel("pnlOrdenar", "pnlOrdenar.title");

    if (codigoDesdeHasta) {
      pnlDescripcion = getPanel("pnlDescripcion", "descripcion");
      lblCodigo = getLabel("lblCodigo", "codigo");
      lblCodigoDesde = getLabel("lblCodigoDesde", "desde");
      lblCodigoHasta = getLabel("lblCodigoHasta", "hasta");

      // Both range fields share the form's key handler, so the search shortcuts also work while
      // typing codes.
      texCodigoDesde = cast(getFormCreator().getTextField("texCodigoDesde"));
      texCodigoDesde.addKeyListener(getKeyHandler());
      texCodigoHasta = cast(getFormCreator().getTextField("texCodigoHasta"));
      texCodigoHasta.addKeyListener(getKeyHandler());
    }

    if (descripcion) {
      lblDescripcion = getLabel("lblDescripcion", "descripcion");
      texDescripcion = getTextField("texDescripcion", "descripcion");
    }
    // The tooltip text and the button text use shortcut codes 16 and 29, which are the actions
    // SearchKeyHandler maps to these buttons.
    btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", AbstractKeyHandler.getText(16));
    btnFicha = getButton("btnFicha", "", null, AbstractKeyHandler.getText(29));
  }

  /**
   * parametros needs at least six entries, in this order: panel title key, description label key,
   * description tooltip key, from-code tooltip key, to-code tooltip key, icon; a null entry skips
   * that setting, and param supplies the bundle arguments.
   */
  public void setTextos(final String[] parametros, final String... param) {
    setTextos(parametros[0], parametros[1], parametros[2], parametros[3], parametros[4], parametros[5], param);
  }

  private void setTextos(final String pnl, final String descripcion, final String descripcionToolTip,
      final String codigoDesdeToolTip, final String codigoHastaToolTip, final String icono, final String... param) {
    // pnlDescripcion exists only when the code-range fields were built.
    if (pnl != null && pnlDescripcion != null)
      ((TitledBorder) pnlDescripcion.getBorder()).setTitle(Misc.getBundle(pnl, param));
    if (descripcion != null)
      lblDescripcion.setText(Misc.getBundle(descripcion));

    if (descripcionToolTip != null)
      MiscComponent.setToolTip(texDescripcion, Misc.getBundle(descripcionToolTip, param));

    // The range tooltips are set only when both keys are given.
    if (codigoDesdeToolTip != null && codigoHastaToolTip != null) {
      MiscComponent.setToolTip(texCodigoDesde, Misc.getBundle(codigoDesdeToolTip, param));
      MiscComponent.setToolTip(texCodigoHasta, Misc.getBundle(codigoHastaToolTip, param));
    }
    if (ficha != null && pnl != null) {
      // Example: a title "Buscar Cliente" with param "Cliente" lowercases to "buscar cliente", and
      // the replace step below turns it back into "buscar Cliente" for the record button's
      // tooltip.
      String aux = Misc.getBundle(pnl, param).toLowerCase(Misc.getLocale());
      if (param != null && param.length == 1 && aux.indexOf(param[0].toLowerCase(Misc.getLocale())) != -1)
        aux = aux.replaceAll(param[0].toLowerCase(Misc.getLocale()), param[0]);

      MiscComponent.setToolTip(btnFicha,
          Misc.getBundle("btnFicha.toolTipText", aux, AbstractKeyHandler.getText(29)));
      if (icono != null)
        MiscComponent.setButtonIcon(btnFicha, icono);
    }
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // The base actions run first; the clear and record buttons are then handled here.
    super.actionPerformed(e);
    if (e.getSource() == btnLimpiar)
      limpiar();
    else if (e.getSource() == btnFicha)
      abrirFicha();
  }

  private void limpiar() {

    // Text components except editor panes are emptied, date fields set to null and combos
    // deselected; defaults are then reapplied and focus is restored.
    for (int i = 0; i < controles.size(); i++) {
      final Object componente = controles.get(i);
      if (componente instanceof JTextComponent && !(componente instanceof JEditorPane))
        ((JTextComponent) componente).setText(null);
      else if (componente instanceof ELDateField)
        ((ELDateField) componente).setValue(null);
      else if (componente instanceof AplComboBox<?>)
        ((AplComboBox<?>) componente).setSelectedIndex(-1);
    }
    setValoresDefecto();
    setFoco();
  }

  @Override
  protected boolean comprobar() {
    // A search has no input to validate, so it always proceeds.
    return true;
  }

  @Override
  protected void cargarParametros() {
  }

  @Override
  protected void guardarParametros() {
  }

  private F cast(final JTextField j) {
    // The cast is unchecked, so a text field of the wrong type is not rejected at this point.
    return (F) j;
  }

  @Override
  protected SearchKeyHandler createKeyHandler() {
    // Supplies the search-specific key handler for this form.
    return new SearchKeyHandler();
  }

  @Override
  protected void iniciarDaos() {
  }

  private class AplMouseHandler extends MouseAdapter {
    @Override
    public void mouseClicked(final MouseEvent e) {
      final Component component = e.getComponent();
      // Only a double click on the results table closes the form; clicks elsewhere are ignored.
      if (e.getClickCount() == 2 && component == tblResultado) {
        guardarParametros();
        dispose();
      }
    }
  }

  protected class SearchKeyHandler extends QueryKeyHandler {

    protected SearchKeyHandler() {
    }

    @Override
    public void keyPressed(final KeyEvent e) {
      final Component component = e.getComponent();
      // The inherited handling runs before the search-specific actions are checked.
      super.keyPressed(e);
      switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
      case -1:
        // With no mapped action the event is returned unconsumed, so other listeners still receive
        // it.
        return;
      case 16:
        btnLimpiar.doClick();
        break;
      case 29:
        btnFicha.doClick();
        break;
      case 42:
        // Action 42 closes the form only when the key was pressed on the results table.
        if (component == tblResultado) {
          guardarParametros();
          dispose();
        }
        break;
      default:
        return;
      }
      // Only actions handled here consume the event; the default case returns before this line.
      e.consume();
    }
  }
}
