package com.midanix.components;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.components.misc.TextDocument;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Mejoras del objeto JTextField.<br>
 * <p>
 * Utilidades generales:<br>
 * -- Establece la longitud del campo cuando se le define el objeto java que lo contiene la propiedad.<br>
 * -- Selecciona todo al obtener el foco<br>
 * -- Funciona con <i>TextDocument</i> y <i>NumericDocument</i><br>
 * -- Alinear texto a la izquierda y sin formato cuando recibe el foco de tipo numérico.<br>
 * -- Revierte a alineación derecha y con formato al perder el foco de tipo numérico.<br>
 */
public class AplTextField extends AbstractAplField {

  private static final long serialVersionUID = -5467297508224269784L;

  /**
   * Tipo de documento para el campo.
   */
  private DocumentType documentType = DocumentType.TEXT;

  /**
   * Longitud máxima del campo.
   */
  private int maxLength;

  /**
   * Construye un campo de texto. Se ocupa el método <i>setDocumentType()</i> para definir la longitud del campo.<br>
   */
  public AplTextField() {
    super();
    // Definir los escuchadores
    addFocusListener(new FocusHandler());
  }

  /**
   * Obtener el tipo de documento.<br>
   *
   * @return Objeto de tipo DocumentType.
   */
  public DocumentType getDocumentType() {
    return documentType;
  }

  /**
   * Obtiene el valor numérico del campo.<br>
   * Este método sirve para convertir el valor del campo a numérico.<br>
   *
   * @return Número equivalente.
   */
  public Integer getNumber() {
    return getNumber(false);
  }

  /**
   * Obtiene el valor numérico del campo.<br>
   * Este método sirve para convertir el valor del campo a numérico.<br>
   *
   * @param isNumeric <b>true</b> para retornar 0 en lugar de <b>null</b> si el campo está vacío.
   * @return Número equivalente.
   */
  public Integer getNumber(final boolean isNumeric) {
    if (getText() != null) {
      return getNumber(Integer.class);
    }
    return (isNumeric ? 0 : null);
  }

  /**
   * Obtiene el valor numérico del campo.<br>
   * Este método sirve para convertir el valor del campo a numérico.<br>
   *
   * @param clazz Clase numérica a convertir.
   * @return Número equivalente.
   */
  @SuppressWarnings("unchecked")
  public <E extends Number> E getNumber(final Class<E> clazz) {
    if (clazz.equals(Long.class)) {
      return (E)Misc.parseLong(getText());
    }
    return (E)Misc.parseInteger(getText());
  }

  /**
   * Obtiene la longitud máxima del texto del campo.
   *
   * @return int.
   */
  public int getMaxLength() {
    return maxLength;
  }

  /**
   * Verificar si el contenido del campo es mayor.<br>
   *
   * @param textfield Campo secundario a comparar.
   * @return Respuesta al comparar.
   */
  public boolean isGreater(final AplTextField textfield) {
    // Respuesta, por defecto es texto
    boolean isNumeric = (getClientProperty("isNumeric") == null && getDocumentType() == DocumentType.NUMERIC) || Boolean.TRUE.equals(getClientProperty("isNumeric"));
    // Respuesta, por defecto es texto
    boolean isTextFieldNumeric = (textfield.getClientProperty("isNumeric") == null && textfield.getDocumentType() == DocumentType.NUMERIC)
        || Boolean.TRUE.equals(textfield.getClientProperty("isNumeric"));
    // Verifica si ambos son numericos
    if (isNumeric && isTextFieldNumeric) {
      // If either number is null the result is false; for text, empty on either side is also
      // false.
      if (getNumber() != null && textfield.getNumber() != null) {
        if (getNumber().compareTo(textfield.getNumber()) > 0) {
          return true;
        }
      }
    } else {
      // Compara como texto sin distinguir mayúsculas
      if (getText() != null && textfield.getText() != null
          && getText().toLowerCase(Misc.getLocale()).compareTo(textfield.getText().toLowerCase(Misc.getLocale())) > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Establecer el tipo de documento del campo.<br>
   *
   * @param documentType Tipo de documento para el campo.
   */
  public void setDocumentType(final DocumentType documentType) {
    this.documentType = documentType;
    // Establecer el tipo de documento
    if (documentType == DocumentType.TEXT) {
      // Documento de texto
      setDocument(new TextDocument(this));
      setHorizontalAlignment(SwingConstants.LEADING);
    } else {
      // Texto numérico únicamente
      setDocument(new NumericDocument());
      setHorizontalAlignment(SwingConstants.TRAILING);
    }
  }

  /**
   * Establecer el tipo de documento del campo.<br>
   * Se usa el tipo de documento actual del campo.<br>
   *
   * @param clase Clase que obtendrá la longitud del campo, establecer en <b>null</b> si no se ocupa.
   * @param campo Nombre del campo para obtener la longitud, establecer en <b>null</b> si no se ocupa.
   */
  public void setDocumentType(final Class<?> clase, final String campo) {
    // Reuses the current document type, which defaults to TEXT.
    setDocumentType(clase, campo, documentType, null, false);
  }

  /**
   * Establecer el tipo de documento del campo.<br>
   *
   * @param clase Clase que obtendrá la longitud del campo, establecer en <b>null</b> si no se ocupa.
   * @param campo Nombre del campo para obtener la longitud, establecer en <b>null</b> si no se ocupa.
   * @param documentType Objeto de tipo DocumentType para definir el tipo de campo.
   */
  public void setDocumentType(final Class<?> clase, final String campo, final DocumentType documentType) {
    setDocumentType(clase, campo, documentType, null, false);
  }

  /**
   * Establecer el tipo de documento del campo.<br>
   *
   * @param clase Clase que obtendrá la longitud del campo, establecer en <b>null</b> si no se ocupa.
   * @param campo Nombre del campo para obtener la longitud, establecer en <b>null</b> si no se ocupa.
   * @param documentType Objeto de tipo DocumentType para definir el tipo de campo.
   * @param isNumeric <b>true</b> para comparar el campo de texto como número.
   */
  public void setDocumentType(final Class<?> clase, final String campo, final DocumentType documentType, final boolean isNumeric) {
    setDocumentType(clase, campo, documentType, null, isNumeric);
  }

  /**
   * Establecer el tipo de documento del campo. Se elige los caracteres prohibidos al introducir texto en el campo.<br>
   *
   * @param clase Clase que obtendrá la longitud del campo, establecer en <b>null</b> si no se ocupa.
   * @param campo Nombre del campo para obtener la longitud, establecer en <b>null</b> si no se ocupa.
   * @param documentType Objeto de tipo DocumentType para definir el tipo de campo.
   * @param list Elementos a prohibir, por ejemplo: comas, resta, etc.
   */
  public void setDocumentType(final Class<?> clase, final String campo, final DocumentType documentType, final String... list) {
    List<String> items = new ArrayList<>();
    Collections.addAll(items, list);
    setDocumentType(clase, campo, documentType, items, false);
  }

  /**
   * Establecer el tipo de documento del campo. Se elige los caracteres prohibidos al introducir texto en el campo.<br>
   *
   * @param clase Clase que obtendrá la longitud del campo, establecer en <b>null</b> si no se ocupa.
   * @param campo Nombre del campo para obtener la longitud, establecer en <b>null</b> si no se ocupa.
   * @param documentType Objeto de tipo DocumentType para definir el tipo de campo.
   * @param list Elementos a prohibir, por ejemplo: comas, resta, etc. Establecer en <b>null</b> si no se ocupa.
   */
  public void setDocumentType(final Class<?> clase, final String campo, final DocumentType documentType, final List<String> list) {
    setDocumentType(clase, campo, documentType, list, false);
  }

  /**
   * Establecer el tipo de documento del campo. Se elige los caracteres prohibidos al introducir texto en el campo.<br>
   *
   * @param clase Clase que obtendrá la longitud del campo, establecer en <b>null</b> si no se ocupa.
   * @param campo Nombre del campo para obtener la longitud, establecer en <b>null</b> si no se ocupa.
   * @param documentType Objeto de tipo DocumentType para definir el tipo de campo.
   * @param list Elementos a prohibir, por ejemplo: comas, resta, etc. Establecer en <b>null</b> si no se ocupa.
   * @param isNumeric <b>true</b> para comparar el campo de texto como número.
   */
  public void setDocumentType(final Class<?> clase, final String campo, final DocumentType documentType, final List<String> list, final boolean isNumeric) {
    // Establecer el tipo de documento y obtener la longitud del campo
    this.documentType = documentType;
    // maxLength is also read by the popup paste check; 0 disables that check.
    if (documentType == DocumentType.TEXT) {
      // Obtener la longitud del campo
      maxLength = MiscComponent.getTextLength(clase, campo);
      setDocument(new TextDocument(maxLength, list, this));
      // Establecer la alineación a la izquierda
      setHorizontalAlignment(SwingConstants.LEADING);
      // Establecer número
      putClientProperty("isNumeric", isNumeric);
    } else {
      // Obtener la longitud del campo
      maxLength = MiscComponent.getIntegerLength(clase, campo);
      setDocument(new NumericDocument(Misc.getNumberFormat(), maxLength, list));
      // Establecer la alineación a la derecha
      setHorizontalAlignment(SwingConstants.TRAILING);
    }
  }

  /**
   * Establecer el valor numérico en el texto del campo.<br>
   * Este método sirve para convertir el valor numérico proporcionado a texto.<br>
   *
   * @param value Valor y formato a convertir a texto.
   */
  public void setNumber(final Integer value) {
    if (getDocument() instanceof NumericDocument) {
      setText(Misc.formatInteger(value, ((NumericDocument)getDocument()).getNumberFormat()));
    } else {
      setText(Misc.formatInteger(value));
    }
  }

  /**
   * Establecer el valor numérico en el texto del campo.<br>
   * Este método sirve para convertir el valor numérico proporcionado a texto.<br>
   *
   * @param value Valor y formato a convertir a texto.
   */
  public void setNumber(final Long value) {
    if (getDocument() instanceof NumericDocument) {
      setText(Misc.formatLong(value, ((NumericDocument)getDocument()).getNumberFormat()));
    } else {
      setText(Misc.formatLong(value));
    }
  }

  /**
   * Establecer el formateador numérico del campo de tipo numérico.<br>
   *
   * @param numberFormat Formateador numérico.
   */
  public void setNumberFormat(final NumberFormat numberFormat) {
    if (getDocument() instanceof NumericDocument) {
      ((NumericDocument)getDocument()).setNumberFormat(numberFormat);
    }
  }

  /**
   * Insertar una cadena al texto en la posición proporcionada.<br>
   *
   * @param text Cadena a rellenar en el campo.
   * @param pos Posición de inicio.
   */
  public void insert(final String text, final int pos) {
    Document doc = getDocument();
    // Verifica si se pudo obtener el documento.
    if (doc != null) {
      try {
        // Insertar la cadena
        doc.insertString(pos, text, null);
      } catch (BadLocationException e) {
        // A bad position is rethrown unchecked with the same message.
        throw new IllegalArgumentException(e.getMessage());
      }
    }
  }

  /**
   * Clase interna para manejar el cambió de foco en el campo de texto.<br>
   * -- Selecciona todo al obtener el foco<br>
   * -- Alinear texto a la izquierda al recibir el foco de tipo numérico.<br>
   * -- Revierte a alineación derecha al perder el foco de tipo numérico.<br>
   */
  protected class FocusHandler implements FocusListener {

    @Override
    public void focusGained(FocusEvent e) {
      // Se ejecuta si es editable
      if (isEditable()) {
        // Obtiene el objeto
        AplTextField text = (AplTextField)e.getComponent();
        // Verificar si es numérico
        if (documentType == DocumentType.NUMERIC) {
          // Establecer alineación a la izquierda
          text.setHorizontalAlignment(SwingConstants.LEADING);
          // Recuperar el numérico sin el formato
          if (!text.isEmpty()) {
            // On focus the formatted value is shown as the raw integer so it can be edited without
            // separators; getNumber(Long.class) also accepts values beyond int.
            text.setText(text.getNumber(Long.class).toString());
          }
        }
        // Selecciona todo el texto
        if (isSelectOnFocus()) {
          text.selectAll();
        }
      }
    }

    @Override
    public void focusLost(FocusEvent e) {
      // Se ejecuta si es editable
      if (isEditable()) {
        // Obtiene el objeto
        AplTextField text = (AplTextField)e.getComponent();
        // Elimina la selección
        text.setSelectionEnd(0);
        // Verificar si es numérico
        if (documentType == DocumentType.NUMERIC) {
          // Establecer alineación a la derecha
          text.setHorizontalAlignment(SwingConstants.TRAILING);
          // Establecer el numérico con el formato
          if (!text.isEmpty()) {
            // The raw number is formatted again with the document's number format when focus
            // leaves.
            text.setNumber(text.getNumber(Long.class));
          }
        }
      }
    }

  }

}
