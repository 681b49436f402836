package com.midanix.components;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.TextDocument;
import com.midanix.components.table.AplTable;
import io.github.geniot.jortho.SpellChecker;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Menú emergente por defecto de los campos Texto.<br>
 */
public class AplPopupMenu extends JPopupMenu implements ActionListener, MouseListener {

  private static final long serialVersionUID = 5500002802314375271L;

  /**
   * Propiedad para guardar la referencia al padre del objeto.
   */
  public static final String PARENT = "parent";

  /**
   * Campo de texto que usa el menú emergente.
   */
  private final JTextComponent source;

  // Opciones del menú
  private JMenuItem menUndo;
  private JMenuItem menRedo;
  private JMenuItem menCut;
  private JMenuItem menCopy;
  private JMenuItem menPaste;
  private JMenuItem menSpelling;

  /**
   * Constructor.<br>
   *
   * @param source Componente de texto que usa el menú emergente.
   */
  public AplPopupMenu(final JTextComponent source) {
    // initComponents runs before source is assigned; it must not touch source, which is still null
    // at that point.
    super();
    // Inicializar
    initComponents();
    // Componente de texto
    this.source = source;
    // Para interceptar ctrl + v
    AbstractAction doPaste = new AbstractAction() {

      private static final long serialVersionUID = 8757292124984100026L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        paste();
      }

    };
    // The menu's own Ctrl+V accelerator only fires while the popup is open, so the key is rebound
    // in the field's input map to route typed pastes through the same length check and table sync
    // as the menu item.
    source.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), "doPaste");
    source.getActionMap().put("doPaste", doPaste);
  }

  /**
   * Inicializa los componentes.
   */
  private void initComponents() {
    // Deshacer
    menUndo = new JMenuItem(Misc.getComponentBundle("aplPopupMenu.menUndo.text"), MiscComponent.getIcon("deshacer18.png"));
    menUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK));
    menUndo.addActionListener(this);
    add(menUndo);
    // Rehacer
    menRedo = new JMenuItem(Misc.getComponentBundle("aplPopupMenu.menRedo.text"), MiscComponent.getIcon("rehacer18.png"));
    menRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK));
    menRedo.addActionListener(this);
    add(menRedo);
    addSeparator();
    // Cortar
    menCut = new JMenuItem(Misc.getComponentBundle("aplPopupMenu.menCut.text"), MiscComponent.getIcon("cortar18.png"));
    menCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK));
    menCut.addActionListener(this);
    add(menCut);
    // Copiar
    menCopy = new JMenuItem(Misc.getComponentBundle("aplPopupMenu.menCopy.text"), MiscComponent.getIcon("copiar18.png"));
    menCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK));
    menCopy.addActionListener(this);
    add(menCopy);
    // Pegar
    menPaste = new JMenuItem(Misc.getComponentBundle("aplPopupMenu.menPaste.text"), MiscComponent.getIcon("pegar18.png"));
    menPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK));
    menPaste.addActionListener(this);
    add(menPaste);
    // Ortografía
    if (AbstractAplDialog.isCorrector()) {
      addSeparator();
    }
    menSpelling = new JMenuItem(Misc.getComponentBundle("aplPopupMenu.menSpelling.text"), MiscComponent.getIcon("ortografia18.png"));
    menSpelling.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
    menSpelling.addActionListener(this);
    // Visible sólo si está el corrector ortográfico
    menSpelling.setVisible(AbstractAplDialog.isCorrector());
    add(menSpelling);
  }

  /**
   * Escuchador de los eventos ActionEvent.
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    Component component = (Component)e.getSource();
    if (component == menUndo) {
      undo();
    } else if (component == menRedo) {
      redo();
    } else if (component == menCut) {
      cut();
    } else if (component == menCopy) {
      copy();
    } else if (component == menPaste) {
      paste();
    } else if (component == menSpelling) {
      spelling();
    }
  }

  /**
   * Ajustar los controles de la edición.
   */
  protected void adjustControls() {
    // The clipboard is read each time the menu opens so Paste reflects what is there now; a null
    // owner is passed because the requester is not used by the system clipboard.
    Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
    Document doc = source.getDocument();
    // Habilita Deshacer y Rehacer
    menUndo.setEnabled(source.isEnabled() && doc instanceof TextDocument && ((TextDocument)doc).canUndo());
    menRedo.setEnabled(source.isEnabled() && doc instanceof TextDocument && ((TextDocument)doc).canRedo());
    // Habilita copiar
    menCopy.setEnabled(source.getSelectionStart() != source.getSelectionEnd() || !source.isEnabled() && source.getText() != null && source.getText().length() > 0);
    // Habilita cortar
    menCut.setEnabled(source.getSelectionStart() != source.getSelectionEnd());
    // Habilita pegar
    menPaste.setEnabled(source.isEnabled() && transferable != null && transferable.isDataFlavorSupported(DataFlavor.stringFlavor));
    // Habilita ortografía
    menSpelling.setEnabled(source.isEnabled());
  }

  /**
   * Deshacer la edición.
   */
  private void undo() {
    Document doc = source.getDocument();
    if (doc instanceof TextDocument) {
      ((TextDocument)doc).undo();
    }
  }

  /**
   * Rehacer la edición.
   */
  private void redo() {
    Document doc = source.getDocument();
    if (doc instanceof TextDocument) {
      ((TextDocument)doc).redo();
    }
  }

  /**
   * Cortar el texto.
   */
  private void cut() {
    source.cut();
    // When the field is a cell editor, the table is kept under the PARENT client property; the
    // edited text is pushed back to the selected cell and editing restarted so the table does not
    // keep the old value.
    AplTable table = (AplTable)source.getClientProperty(PARENT);
    if (table != null) {
      int row = table.getSelectedRow();
      int column = table.getSelectedColumn();
      table.setValueAt(source.getText(), row, column);
      table.editCellAt(row, column);
    }
  }

  /**
   * Copiar el texto.
   */
  private void copy() {
    if (source.isEnabled()) {
      source.copy();
    } else {
      // A disabled field cannot copy through its own action, so the full text goes to the system
      // clipboard directly.
      StringSelection selection = new StringSelection(source.getText());
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
    }
  }

  /**
   * Pegar el texto.
   */
  private void paste() {
    // Pega la cuenta si el padre del textfield es el campo cuenta
    if (source.getParent() instanceof AplBankAccount) {
      ((AplBankAccount)source.getParent()).pasteAccount();
      return;
    }
    // Contenido del portapapeles
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    Transferable contents = clipboard.getContents(this);
    try {
      DataFlavor dataFlavorStringJava = new DataFlavor("application/x-java-serialized-object; class=java.lang.String");
      // Only clipboard content offered as a serialized Java String is pasted; other flavours are
      // silently ignored.
      if (contents.isDataFlavorSupported(dataFlavorStringJava)) {
        // Texto a reemplazar
        String texNuevo = (String)contents.getTransferData(dataFlavorStringJava);
        String texAnterior = source.getText();
        // Texto original
        int textLength = (source.getText() != null ? source.getText().length() : 0);
        // Texto seleccionado
        int tamTexSelec = (source.getSelectedText() != null ? source.getSelectedText().length() : 0);
        // Si es un campo tipo texto
        if (source instanceof AplTextField) {
          // Length after paste is current length minus the replaced selection plus the new text,
          // e.g. 8 chars with 3 selected and 5 pasted gives 10.
          int totalCaracteres = textLength - tamTexSelec + texNuevo.length();
          // Tamaño máximo
          if (((AplTextField)source).getMaxLength() < (totalCaracteres)
              && ((AplTextField)source).getMaxLength() != 0) {
            // El texto pegado supera el tamaño máximo
            source.setText(texAnterior);
            AplOptionPane.showDialog(getComponent(), Misc.getComponentBundle("aplPopupMenu.msg.paste"), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
          } else {
            source.paste();
            AplTable table = (AplTable)source.getClientProperty(PARENT);
            if (table != null) {
              int row = table.getSelectedRow();
              int column = table.getSelectedColumn();
              table.setValueAt(source.getText(), row, column);
              table.editCellAt(row, column);
            }
          }
        } else {
          // Evitar la selección de todo el texto en el próximo foco
          if (source instanceof AplTextArea) {
            ((AplTextArea)source).forgetNextFocus(true);
          }
          source.paste();
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Corrección ortográfica.
   */
  private void spelling() {
    SpellChecker.showSpellCheckerDialog(source, null);
  }

  /**
   * Mostrar el menú emergente.
   *
   * @param e Evento del ratón.
   */
  private void showPopup(final MouseEvent e) {
    // Both press and release are checked because which one is the popup trigger differs by
    // platform.
    if (e.isPopupTrigger()) {
      // Items are re-enabled just before showing so they match the field's current state.
      adjustControls();
      show(e.getComponent(), e.getX(), e.getY());
    }
  }

  /**
   * Al presionar el botón abre el menú emergente si es el disparador del menú.
   */
  @Override
  public void mousePressed(final MouseEvent e) {
    showPopup(e);
  }

  /**
   * Al soltar el botón abre el menú emergente si es el disparador del menú.
   */
  @Override
  public void mouseReleased(final MouseEvent e) {
    showPopup(e);
  }

  @Override
  public void mouseClicked(final MouseEvent e) {
    // No se usa
  }

  @Override
  public void mouseEntered(final MouseEvent e) {
    // No se usa
  }

  @Override
  public void mouseExited(final MouseEvent e) {
    // No se usa
  }

}
