package com.midanix.components.table;

import com.midanix.base.exception.NotImplementedException;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplDateField;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplDevelopmentField;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.components.misc.TextDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

/**
 * Editor de las celdas de la tabla
 * <p>
 * <b>Anotaciones:</b><br/>
 * <ul>
 * <li>El {@link NumericDelegate}, al {@link JComponent} utilizado lo limita a un maximo de un Integer o especificado por el usuario</li>
 * <li>El {@link AplDateField} es usado directamente y reutilizado el componente interno</li>
 * Generalmente la tabla utiliza un editor generico automatico, tambien se puede incluir un editor por columna pero
 * se debe de tener cuidado de usar el editor ya debe ser casteable a la clase contenida en la columna.
 *
 * @see javax.swing.table.TableCellEditor
 * @see com.midanix.components.misc.Misc
 * @see ColumnConfig
 * @see AbstractEditorDelegate
 */
@SuppressWarnings ("IOResource")
public class AplTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    private static final long serialVersionUID = -6148911301860823978L;
    /**
     * Editor general de uso del editor de la celda de la tabla
     */
    protected JComponent editorComponent;
    /**
     * Delegate utilizado para poder gestionar el tipo de campos del editor
     *
     * @see AbstractEditorDelegate
     */
    protected AbstractEditorDelegate<?, ?> delegate;

    protected class StringDelegate extends AbstractEditorDelegate<String, AplTextField> {

        private static final long serialVersionUID = -1436968512355049441L;

        /**
         * Constructor pordeault @see {@link #StringDelegate(AplTableCellEditor, Integer)}
         *
         * @param editor el editor dueño de este delegate
         */
        public StringDelegate(final AplTableCellEditor editor) {
            this(editor, null);
        }

        /**
         * Configura el campo para tener una longitud maxima
         *
         * @param editor    el editor dueño de este delegate
         * @param maxWitdth longitud maxima del campo
         */
        public StringDelegate(final AplTableCellEditor editor, final Integer maxWitdth) {
            // The component is created once per delegate and reused for every cell of the column.
            super(editor, new AplTextField());
            // The owning table is stored in the "parent" client property; it is null when the
            // editor was built without a table.
            getComponent().putClientProperty("parent", table);
            if (maxWitdth != null) {
                // With no maximum length the field keeps its default document.
                getComponent().setDocument(new TextDocument(maxWitdth, getComponent()));
            }
        }

        @Override
        public String getCellEditorValue() {
            return getComponent().getText();
        }

        @Override
        public void setValue(final Object value) {
            // Non-String values are shown through toString; null clears the text.
            if ((value != null) && !(value instanceof String)) {
                getComponent().setText(value.toString());
            } else {
                getComponent().setText((String) value);
            }
        }
    }

    protected class NumericDelegate extends AbstractEditorDelegate<Integer, AplTextField> {

        private static final long serialVersionUID = -2998884241506022820L;

        /**
         * Constructor pordeault @see {@link #NumericDelegate(AplTableCellEditor, Integer)}
         *
         * @param editor el editor dueño de este delegate
         */
        public NumericDelegate(final AplTableCellEditor editor) {
            this(editor, null);
        }

        /**
         * Establece el campo con una longitud numerica, guarda en el client properties "parent" la tabla dueña de
         * este elemento
         *
         * @param editor el editor dueño de este delegate
         * @param maxLenght longitud maxima para el componente numerico.
         */
        public NumericDelegate(final AplTableCellEditor editor, final Integer maxLenght) {
            super(editor, new AplTextField());
            getComponent().setDocumentType(AbstractAplField.DocumentType.NUMERIC);
            getComponent().putClientProperty("parent", table);
            if (maxLenght != null) {
                // Replacing the document with a NumericDocument limits the digit count.
                getComponent().setDocument(new NumericDocument(maxLenght));
            }
        }

        @Override
        public Integer getCellEditorValue() {
            return getComponent().getNumber();
        }

        @Override
        public void setValue(final Object value) {
            if ((value != null) && !(value instanceof Integer)) {
                if (value instanceof String) {
                    // Strings are parsed; a non-numeric string throws NumberFormatException.
                    getComponent().setNumber(Integer.valueOf((String) value));
                } else {
                    // Any other non-Integer type throws the shared ClassCastException instance.
                    throw CLASS_CAST_EXCEPTION;
                }
            } else {
                getComponent().setNumber((Integer) value);
            }
        }
    }

    protected class EnumDelegate<T extends Enum<T>> extends AbstractEditorDelegate<T, JComboBox<T>> {

        private static final long serialVersionUID = -6523892185918430019L;

        /**
         * Carga los elemnetos en el {@link JComboBox} con el enum especificado
         *
         * @param editor el editor dueño de este delegate
         * @param values valores del enum para cargar
         */
        public EnumDelegate(final AplTableCellEditor editor, final T[] values) {
            super(editor, new JComboBox<T>());
            for (final T item : values) {
                getComponent().addItem(item);
            }
        }

        @SuppressWarnings ("unchecked")
        @Override
        public T getCellEditorValue() {
            return (T) super.getComponent().getSelectedItem();
        }

        @Override
        public void setValue(final Object value) {
            // A null value clears the selection; a non-enum, non-String value is
            // ignored and the selection is unchanged.
            if ((value == null) || (value instanceof Enum)) {
                super.getComponent().setSelectedItem(value);
            } else {
                if (value instanceof String) {
                    for (int i = 0; i < super.getComponent().getItemCount(); i++) {
                        // Matches by constant name, so the string must equal name() exactly.
                        if (super.getComponent().getItemAt(i).name().equals(value)) {
                            super.getComponent().setSelectedIndex(i);
                        }
                    }
                    return;
                }
            }
        }
    }

    protected class DevelopmentDelegate extends AbstractEditorDelegate<String, AplDevelopmentField> {

        private static final long serialVersionUID = -1436968512355049441L;

        /**
         * Establece el campo con una longitud tomada de la estructura de desarrollo de cuentas o secciones
         *
         * @param editor el editor dueño de este delegate
         * @param type   tipo de desarrollo del campo
         */
        public DevelopmentDelegate(final AplTableCellEditor editor, AplDevelopmentField.DevelopmentFieldType type) {
            super(editor, new AplDevelopmentField());
            String development =
                    (type == AplDevelopmentField.DevelopmentFieldType.ACCOUNT) ?
                            MiscComponent.getAccountDevelopment() :
                            MiscComponent.getSectionDevelopment();
            // The field length is the position of the last 'S' plus one; for a structure "99-99S"
            // it is 6.
            if (development != null && (development.lastIndexOf('S') != -1)) {
                getComponent().setDevelopment(type);
                getComponent().setDocument(new TextDocument(development.lastIndexOf('S') + 1));
            } else {
                // Fails when no structure is defined or it has no 'S'.
                throw new NotImplementedException("Development not defined");
            }
        }

        @Override
        public String getCellEditorValue() {
            return getComponent().getText();
        }

        @Override
        public void setValue(final Object value) {
            if ((value != null) && !(value instanceof String)) {
                getComponent().setText(value.toString());
            } else {
                getComponent().setText((String) value);
            }
        }
    }

    /**
     * Delegate para utilizar el editor en el table con {@link AplDecimalField}
     */
    protected class DecimalDelegate extends AbstractEditorDelegate<BigDecimal, AplDecimalField> {

        private static final long serialVersionUID = 7735163382861117890L;
        /**
         * maximo decimales
         */
        private final int fraction;

        /**
         * Establece el campo con las longitudes predeterminadas de {@link AplDecimalField} y redondeo a 2 decimales
         *
         * @param editor el editor dueño de este delegate con sus editores de entrada
         */
        public DecimalDelegate(final AplTableCellEditor editor) {
            super(editor, new AplDecimalField());
            // Without explicit lengths, BigDecimal values are rounded to 2 decimals.
            this.fraction = 2;
        }

        /**
         * Establece los dos editores del componente para limitar la cantidad de digitis de entrada
         *
         * @param editor el editor dueño de este delegate
         */
        public DecimalDelegate(final AplTableCellEditor editor, final int integer, final int fraction) {
            super(editor, new AplDecimalField(integer, fraction));
            this.fraction = fraction;
        }

        @Override
        public BigDecimal getCellEditorValue() {
            getComponent().getText();
            return getComponent().getValue();
        }

        @Override
        public void setValue(final Object value) {
            // Empty strings, like null, clear the field.
            if ((value != null) && !value.toString().isEmpty()) {
                if (value instanceof BigDecimal) {
                    // Only BigDecimal inputs are rounded with HALF_UP to the configured scale,
                    // e.g. 1.005 becomes 1.01; other values are parsed without rounding.
                    getComponent().setValue(((BigDecimal) value).setScale(fraction, RoundingMode.HALF_UP));
                } else {
                    // A non-numeric string throws NumberFormatException.
                    getComponent().setValue(new BigDecimal(value.toString()));
                }
            } else {
                getComponent().setValue((BigDecimal) null);
            }
        }
    }

    /**
     * Delegate para utilizar el editor en el table con {@link AplDateField}
     */
    protected class DateDelegate extends AbstractEditorDelegate<Date, AplDateField> {

        private static final long serialVersionUID = -2249685178388383664L;

        /**
         * Crea el delegado para utilizarlo en la tabla como editor
         *
         * @param editor el editor dueño de este delegate
         */
        public DateDelegate(final AplTableCellEditor editor) {
            super(editor, new AplDateField());
            initComponent();
        }

        @Override
        public Date getCellEditorValue() {
            return getComponent().getValue();
        }

        @Override
        public void setValue(final Object value) {
            if (!(value instanceof Date) && (value != null)) {
                // Non-Date values are parsed from their text with Misc.parseDate.
                getComponent().setValue(Misc.parseDate(value.toString()));
            } else {
                getComponent().setValue((Date) value);
            }
        }

        /**
         * Establece todos los parametros de configuracion necesarios en el componente para que se comporte como un
         * editor de celda
         */
        private void initComponent() {
            // The border is removed so the field fits within the cell.
            getComponent().setBorder(null);
        }
    }

    /*
     * Delegate para utilizar el editor en el table con {@link JCheckBox}
     */
    protected class BooleanDelegate extends AbstractEditorDelegate<Boolean, JCheckBox> {

        private static final long serialVersionUID = 6600784305555676985L;

        /**
         * Crea el delegado para utilizarlo en la tabla como editor
         * default: el editor es centrado
         *
         * @param editor el editor dueño de este delegate
         */
        public BooleanDelegate(final AplTableCellEditor editor) {
            super(editor, new JCheckBox());
            getComponent().setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Boolean getCellEditorValue() {
            return getComponent().isSelected();
        }

        @Override
        public void setValue(final Object value) {
            Boolean miValue = Boolean.FALSE;
            // Any value that is not a Boolean, including null, shows as unchecked.
            if (value instanceof Boolean) {
                miValue = (Boolean) value;
            }
            getComponent().setSelected(miValue);
        }
    }

    /**
     * Colorea la celda del editor con el color seleccionado
     */
    protected class ColorDelegate extends AbstractEditorDelegate<Color, JButton> {

        private static final long serialVersionUID = -6523892185918430019L;
        private static final String SHOW = "showDialog";
        private final JColorChooser colorChooser = new JColorChooser();

        public ColorDelegate(final AplTableCellEditor editor) {
            super(editor, new JButton());
            getComponent().setActionCommand(SHOW);
            // The button reports to this delegate, so its click opens the dialog instead of
            // stopping editing as the base class does.
            getComponent().addActionListener(this);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            if (SHOW.equals(e.getActionCommand())) {
                // The delegate is also the dialog's OK listener; that action carries a different
                // command and reaches the else branch.
                final JDialog dialog = JColorChooser.createDialog(this.getComponent(),
                        Misc.getComponentBundle("colorEditorTitle"), true, this.colorChooser, this, null);
                dialog.setVisible(true);
            } else {
                this.setColor(this.colorChooser.getColor());
            }
            // Editing stops both after the modal dialog closes and after OK, so listeners may see
            // editing stopped twice.
            AplTableCellEditor.this.fireEditingStopped();
        }

        @Override
        public Color getCellEditorValue() {
            // The chosen color is read back from the button background set by setColor.
            return this.getComponent().getBackground();
        }

        /**
         * Cambia el color del background del componente para que se vea el color en el editor
         */
        @Override
        public void setValue(final Object value) {
            // Non-Color values throw the shared ClassCastException; null shows no color.
            if ((value != null) && !(value instanceof Color)) {
                throw CLASS_CAST_EXCEPTION;
            }
            setColor((Color) value);
        }

        private void setColor(final Color color) {
            getComponent().setBackground(color);
            this.colorChooser.setColor(color);
        }
    }

    /**
     * Tama;o de clicks para pasar de editor a edicion
     * default: 1
     */
    protected int clickCountToStart = 1;
    /**
     * Tabla dueña de esta celda
     */
    private final AplTable table;

    /**
     * Genera un editor con un tipo de la clase especificada
     *
     * @param clazz clase del modelo de la tabla
     */
    public AplTableCellEditor(final Class<?> clazz) {
        // No table is attached, so delegates store a null "parent" property.
        this(new ColumnConfig(null, clazz), null);
    }

    public AplTableCellEditor(final ColumnConfig column) {
        this(column, null);
    }

    public AplTableCellEditor(final ColumnConfig column, final AplTable table) {
        this.table = table;
        setEditor(column);
    }

    @Override
    public void cancelCellEditing() {
        fireEditingCanceled();
    }

    /**
     * Obtiene el valor del componente dependiendo el tipo de editor
     *
     * @return Valor del editor de la celda
     */
    @Override
    public Object getCellEditorValue() {
        return this.delegate.getCellEditorValue();
    }

    /**
     * Obtiene el componente del editor de esta celda
     *
     * @return componente del editor
     */
    public JComponent getComponent() {
        return this.delegate.getComponent();
    }

    /**
     * Genera el editor para esta columna
     */
    @Override
    public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
            final int row, final int column) {
        this.delegate.setValue(value);
        return this.delegate.getComponent();
    }

    /**
     * Delega a que la celda sea editable
     *
     * @param anEvent Evento
     * @see {@link AbstractEditorDelegate#isCellEditable(EventObject)}
     */
    @Override
    public boolean isCellEditable(final EventObject anEvent) {
        return this.delegate.isCellEditable(anEvent);
    }

    public int getClickCountToStart() {
        return this.clickCountToStart;
    }

    public void setClickCountToStart(final int count) {
        this.clickCountToStart = count;
    }

    /**
     * Delega que se seleccione esta celda
     *
     * @param anEvent Evento
     * @see {@link AbstractEditorDelegate#shouldSelectCell(EventObject)}
     */
    @Override
    public boolean shouldSelectCell(final EventObject anEvent) {
        return this.delegate.shouldSelectCell(anEvent);
    }

    @Override
    public boolean stopCellEditing() {
        // Always accepts the value; delegates do no validation here.
        fireEditingStopped();
        return true;
    }

    protected void setEditor(final ColumnConfig config) {
        if (config.getType().equals(String.class)) {
            this.delegate = new StringDelegate(this, config.getTextLenght());
        } else if (config.getType().equals(Integer.class)) {
            this.delegate = new NumericDelegate(this, config.getIntegerLength());
        } else if (config.getType().equals(BigDecimal.class)) {
            // The fraction length is only read when an integer length is set, and must then also
            // be set or unboxing throws.
            if (config.getIntegerLength() == null) {
                this.delegate = new DecimalDelegate(this);
            } else {
                this.delegate =
                        new DecimalDelegate(this, config.getIntegerLength().intValue(),
                                config.getFractionLength().intValue());
            }
        } else if (config.getType().equals(Date.class)) {
            this.delegate = new DateDelegate(this);
        } else if (config.getType().equals(Color.class)) {
            this.delegate = new ColorDelegate(this);
        } else if (config.getType().equals(Boolean.class)) {
            this.delegate = new BooleanDelegate(this);
        } else if (config.getType().isEnum()) {
            // Enum columns get a combo box filled with all constants of the configured type.
            this.delegate = new EnumDelegate<>(this, (Enum[]) config.getType().getEnumConstants());
        } else {
            // Any unlisted type falls back to a plain text editor without a length limit.
            this.delegate = new StringDelegate(this);
        }
    }
}
