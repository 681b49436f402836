package com.midanix.components;

import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.TextDocument;

import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.text.PlainDocument;

/**
 * Mejoras del objeto JTextArea. <br>
 * <p>
 * Utilidades generales: --- Establece el ajuste de líneas y número de filas --- Utiliza fuente negrita --- Selecciona todo el texto al obtener el foco --- Pone <b>null</b> si el
 * texto es vacío en <i>getText()</i> --- Funciona con <i>TextDocument</i> --- Tab y Shift + Tab cambian el foco<br>
 * Utilidades adicionales: --- Contiene un menú emergente con funciones: Deshacer, Rehacer, Cortar, Copiar, Pegar. Incluye corrector ortográfico.<br>
 */
public class AplTextArea extends JTextArea {

  private static final long serialVersionUID = -5467297508224269784L;

  /**
   * Tipo de campo.
   */
  private AbstractAplField.FieldType fieldType = AbstractAplField.FieldType.TEXTO;

  /**
   * Respuesta si puede estar vacío el campo, por defecto es <b>true</b>.
   */
  private boolean nullable = true;

  /**
   * Selecciona todo el texto al ganar el foco.
   */
  private boolean selectOnFocus = true;

  /**
   * Manejador del evento foco.
   */
  private final FocusHandler focusHandler = new FocusHandler();

  /**
   * Constructor.<br>
   */
  public AplTextArea() {
    super();
    // Color del texto deshabilitado
    setDisabledTextColor(MiscComponent.getColorType(fieldType));
    // Fuente negrita
    setFont(((Font)UIManager.getLookAndFeelDefaults().get("TextField.font")).deriveFont(Font.BOLD));
    // Permitir ajustar las líneas
    setLineWrap(true);
    // Filas, por defecto
    setRows(3);
    // No separar la palabra al terminar la línea
    setWrapStyleWord(true);
    // Para los límites
    setDocument(new PlainDocument());
    // Quitar el efecto 3D
    setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    // Escuchadores
    addFocusListener(focusHandler);
    addKeyListener(new TextAreaKeyHandler());
    // The popup menu also rebinds Ctrl+V on this area and reads back the forgetNextFocus flag.
    addMouseListener(new AplPopupMenu(this));
    addFocusListener(new BorderFocusHandler());
  }

  /**
   * Obtener el valor de la propiedad <b>text</b> o <b>null</b> si es vacío.<br>
   *
   * @return Valor recortado o <b>null</b> si es vacío.
   */
  @Override
  public String getText() {
    // Whitespace-only text is treated as empty, so callers get null rather than blanks, and the
    // returned text is always trimmed.
    return super.getText().trim().length() == 0 ? null : super.getText().trim();
  }

  /**
   * Obtener el tipo de campo.
   *
   * @return Tipo de campo definido.
   */
  public AbstractAplField.FieldType getFieldType() {
    return fieldType;
  }

  /**
   * Comprobar si está vacío el campo.<br>
   *
   * @return Respuesta si está vacío el campo.
   */
  public boolean isEmpty() {
    // getText never returns an empty string, so this is true exactly when the area holds only
    // whitespace or nothing.
    return getText() == null ? true : getText().isEmpty();
  }

  /**
   * Obtener si puede estar vacío el campo.<br>
   *
   * @return Respuesta si puede estar vacío el campo.
   */
  public boolean isNullable() {
    return nullable;
  }

  /**
   * Establecer la respuesta si puede estar vacío el campo. Esto afecta el color del fondo del campo.<br>
   *
   * @param nullable <b>true</b> para determinar que puede estar vacío el campo.
   */
  public void setNullable(final boolean nullable) {
    this.nullable = nullable;
    // Establecer el color de fondo
    setNullableBackground();
  }

  /**
   * Establecer el tipo de documento del campo.<br>
   * Se usa cuando no se definirá manualmente: longitud y objetos para corrección ortográfica.<br>
   *
   * @param documentClass Clase que obtendrá la longitud del campo. Establecer en <b>null</b> si no se ocupa.
   * @param field Nombre del campo para obtener la longitud. Se puede establecer en <b>null</b> si no se ocupa.
   */
  public void setDocument(final Class<?> documentClass, final String field) {
    // Establecer el tipo de documento
    if (documentClass == null) {
      setDocument(new TextDocument(this));
    } else {
      // Obtener la longitud del campo
      setDocument(new TextDocument(MiscComponent.getTextLength(documentClass, field), this));
    }
  }

  /**
   * Establecer el color del fondo del campo según si puede estar vacío y si está habilitado.<br>
   */
  private void setNullableBackground() {
    if (isEnabled()) {
      // Establece los colores según el tipo
      setBackground(nullable ? UIManager.getColor("TextField.background") : MiscComponent.getNotNullableColor());
    } else {
      // Color para campo deshabilitado
      setBackground(UIManager.getColor("TextField.disableBackground"));
    }
  }

  /**
   * Establecer el tipo de campo. El color del texto al estar deshabilitado está asociado al tipo.
   *
   * @param fieldType Tipo de campo a establecer.
   */
  public void setFieldType(final AbstractAplField.FieldType fieldType) {
    this.fieldType = fieldType;
    setDisabledTextColor(MiscComponent.getColorType(fieldType));
  }

  /**
   * Actualiza la interfaz y restablece la fuente negrita.
   */
  @Override
  public void updateUI() {
    super.updateUI();
    // Fuente negrita
    setFont(UIManager.getFont("TextArea.font").deriveFont(Font.BOLD));
  }

  /**
   * Evitar que se seleccione todo el texto en el próximo foco.<br>
   * Se usa al pegar el contenido con Ctrl + V.<br>
   *
   * @param forget <b>true</b> para olvidar el próximo foco.
   */
  public void forgetNextFocus(final boolean forget) {
    focusHandler.setForgetNextFocus(forget);
  }

  /**
   * Obtener el objeto JScrollPane contenedor del área de texto.<br>
   *
   * @return JScrollPane contenedor o <b>null</b> si no existe.
   */
  public JScrollPane getScrollPane() {
    // Obtener el scrollpane
    if (getParent() instanceof JViewport && getParent().getParent() instanceof JScrollPane) {
      return (JScrollPane)(getParent().getParent());
    }
    return null;
  }

  /**
   * Habilita o deshabilita el campo.<br>
   */
  @Override
  public void setEnabled(final boolean enabled) {
    // Undo history is cleared only on a real change of enabled state, so undo cannot restore edits
    // across it.
    if (enabled != isEnabled() && getDocument() instanceof TextDocument) {
      ((TextDocument)getDocument()).clearUndoHistory();
    }
    super.setEnabled(enabled);
    // Establecer el color de fondo
    setNullableBackground();
  }

  /**
   * Obtiene si selecciona el texto al obtener el foco.
   *
   * @return <b>true</b> para seleccionar todo el texto cada que obtenga el foco.
   */
  public boolean isSelectOnFocus() {
    return selectOnFocus;
  }

  /**
   * Establece que si selecciona el texto al obtener el foco.
   *
   * @param selectOnFocus <b>true</b> para seleccionar todo el texto cada que obtenga el foco.
   */
  public void setSelectOnFocus(final boolean selectOnFocus) {
    this.selectOnFocus = selectOnFocus;
  }

  /**
   * Clase para manejar ciertas teclas en el campo.<br>
   */
  class TextAreaKeyHandler extends KeyAdapter {

    @Override
    public void keyPressed(final KeyEvent e) {
      // Obtener los modificadores
      int mask = e.getModifiersEx();
      // Obtener el carácter que se pulsó
      int key = e.getKeyChar();
      // Presionó el tabulador
      if (key == ((byte)'\t')) {
        // Sin modificador cambio hacia adelante
        if (mask == 0) {
          e.getComponent().transferFocus();
        } else {
          // Shift
          if (mask == KeyEvent.SHIFT_DOWN_MASK) {
            e.getComponent().transferFocusBackward();
          }
        }
        // Evitar inserción
        e.consume();
      }
    }

  }

  /**
   * Manejo del evento del foco.<br>
   */
  class FocusHandler extends FocusAdapter {

    /**
     * Variable para evitar que se seleccione el texto en el próximo foco, se usa al pegar con Ctrl + V
     */
    private boolean forgetNextFocus = false;

    /**
     * Forzar que en el próximo foco no se seleccione el texto.<br>
     *
     * @param forget <b>true</b> para forzar este comportamiento.
     */
    private void setForgetNextFocus(boolean forget) {
      forgetNextFocus = forget;
    }

    @Override
    public void focusGained(final FocusEvent e) {
      // Sólo se ejecuta si es editable
      if (isEditable()) {
        // Olvidar el foco si se pegó el contenido
        if (forgetNextFocus) {
          // The flag lasts for one focus gain only and is cleared without selecting.
          forgetNextFocus = false;
        } else if (isSelectOnFocus()) {
          // Selecciona todo el texto
          selectAll();
        }
      }
    }

  }

  /**
   * Cambia la orilla del scrollpane para indicar cuando se obtiene el foco.
   **/
  public class BorderFocusHandler implements FocusListener {

    private Border border = null;

    @Override
    public void focusGained(FocusEvent e) {
      // The highlight goes on the enclosing scroll pane, since the area itself has an empty
      // border; without a scroll pane nothing changes.
      if (isEnabled() && getScrollPane() != null) {
        border = getScrollPane().getBorder();
        getScrollPane().setBorder(new LineBorder(MiscComponent.getBorderColor(), 2));
      }
    }

    @Override
    public void focusLost(FocusEvent e) {
      if (getScrollPane() != null) {
        // Revertir al color de origen
        getScrollPane().setBorder(border == null ? UIManager.getBorder("ScrollPane.border") : border);
      }
    }

  }

}
