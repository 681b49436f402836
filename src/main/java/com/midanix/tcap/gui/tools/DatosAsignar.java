/*
 * Read-only dialog that lists imported AlumnoImporter rows and explains why any of them are
 * invalid. The constructor builds both tables, hides the columns that were not imported, loads
 * every importer with its object kept in an extra model column, and then shows itself. Rows whose
 * importer fails validar are painted in the error colour, and their count is shown in red.
 * Selecting such a row rebuilds the lower error table from the importer's DNI, duplicate and email
 * flags plus its bean-validation violations. The accept button, or key code 18, only closes the
 * dialog.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.type.AlumnoField;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

public class DatosAsignar extends AbstractAplDialog {

    private static final long                  serialVersionUID = -6695042558386754985L;

    // Columna oculta que guarda el AlumnoImporter de cada fila
    private static final int                   ENTIDAD          = AlumnoField.CORREO.getIndiceTabla() + 1;
    /**
     * Column indexes of the two-column error table.
     */
    private static final int                   CAMPO            = 0;
    private static final int                   ERROR            = 1;

    private AplLabel                           lblErroneos;
    private AplTable                           tblAlumnos;
    private AplTable                           tblErrores;
    private JButton                            btnAceptar;

    private AplTableModel                      modeloAlumnos;
    private AplTableModel                      modeloErrores;

    private final List<AlumnoImporter>         lista;
    /**
     * Names of the imported columns; they decide which table columns stay visible and how name and
     * surname violations are reported.
     */
    private final String[]                     columnas;

    /**
     * total is only printed in the status label and is not checked against lista.size().
     */
    public DatosAsignar(final Window padre, final List<AlumnoImporter> lista, final String[] columnas, final int total) {

        super(padre, "jfd/DatosAsignar.jfd", "DatosAsignar");
        this.lista = lista;
        this.columnas = columnas;

        iniciarComponentes();
        iniciarTablaAlumnos();
        iniciarTablaErrores();

        // Loading happens after ajustarControles and before setVisible, so the dialog appears
        // already filled with row 0 selected.
        ajustarControles();

        cargarAlumnos(total);

        setVisible(true);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        if (e.getSource() == btnAceptar) {
            salir();
        }
    }

    public void salir() {
        dispose();
    }

    public void setFoco() {
        // Selecting row 0 fires TableSelectionHandler, so the first row's errors show at once if
        // it is invalid.
        tblAlumnos.setSelectedRow(0);
        tblAlumnos.requestFocus();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    protected Set<ConstraintViolation<?>> validar(final Component component) {
        return null;
    }

    private void cargarAlumnos(final int total) {
        // One array is refilled for each importer; every slot written below is rewritten on each
        // pass.
        final Object[] datos = new Object[modeloAlumnos.getColumnCount() + 1];
        int i = 1;
        int aux = 0;

        for (final AlumnoImporter alumnoImporter : lista) {
            // Row numbers shown to the user start at 1.
            datos[0] = i++;
            datos[AlumnoField.DNI.getIndiceTabla()] = alumnoImporter.getDni();
            // Generated identifiers are shown as blank cells.
            datos[AlumnoField.IDENTIFICADOR.getIndiceTabla()] = alumnoImporter.isGenerado() ? null : alumnoImporter.getIdentificador();
            datos[AlumnoField.NIU.getIndiceTabla()] = alumnoImporter.getNiu();
            datos[AlumnoField.NOMBRE.getIndiceTabla()] = alumnoImporter.getNombre();
            datos[AlumnoField.APELLIDOS.getIndiceTabla()] = alumnoImporter.getApellidos();
            datos[AlumnoField.APELLIDO_1.getIndiceTabla()] = alumnoImporter.getApellido1();
            datos[AlumnoField.APELLIDO_2.getIndiceTabla()] = alumnoImporter.getApellido2();
            datos[AlumnoField.NOMBRE_COMPLETO.getIndiceTabla()] = alumnoImporter.getNombreCompleto();
            datos[AlumnoField.CORREO.getIndiceTabla()] = alumnoImporter.getCorreo();
            datos[AlumnoField.SEXO.getIndiceTabla()] = alumnoImporter.getSexo();
            datos[AlumnoField.MOVIL.getIndiceTabla()] = alumnoImporter.getMovil();
            datos[AlumnoField.OBSERVACIONES.getIndiceTabla()] = alumnoImporter.getObservaciones();
            datos[ENTIDAD] = alumnoImporter;

            modeloAlumnos.addRow(datos);

            // Example: with five importers of which two fail validar, the label shows 2 in red;
            // with none failing it shows 0 in black.
            if (!alumnoImporter.validar()) {
                aux++;
            }
        }

        lblErroneos.setForeground(aux > 0 ? Color.RED : Color.BLACK);
        lblErroneos.setText(Misc.getBundle("DatosAsignar.lblErroneos.text", String.valueOf(aux)));
        lblEstado.setText(Misc.getBundle("totalAlumnos", String.valueOf(total)));

        MiscComponent.resizeTableColumns(tblAlumnos, modeloAlumnos);

        setFoco();
    }

    private void cargarErrores() {
        modeloErrores.removeAll();

        final Object[] datos = new Object[modeloErrores.getColumnCount()];

        // True when DNI checking is switched off in UserData; otherwise the DNI cell must be
        // non-null and pass nifValidation.
        final boolean dniValido = !UserData.getInstance().isValidarDni() || getDni() != null && Misc.nifValidation(getDni());
        final AlumnoImporter alumnoImporter = getAlumnoImporter(tblAlumnos.getSelectedRow());

        // A row without a DNI never gets this error, even when DNI checking is on.
        if (alumnoImporter.getDni() != null && (!dniValido || isDniIncorrecto())) {
            datos[CAMPO] = AlumnoField.DNI.getTexto();
            datos[ERROR] = Misc.getBundle("msg.noValido");
            modeloErrores.addRow(datos);
        }
        if (isDuplicado()) {
            datos[CAMPO] = AlumnoField.IDENTIFICADOR.getTexto();
            datos[ERROR] = Misc.getBundle("msg.identificadorDuplicado", MiscBase.formatNumber(alumnoImporter.getIdentificador()));
            modeloErrores.addRow(datos);
        }
        if (getCorreo() != null && !MiscBase.isEmail(getCorreo())) {
            datos[CAMPO] = AlumnoField.CORREO.getTexto();
            datos[ERROR] = Misc.getBundle("msg.correo");
            modeloErrores.addRow(datos);
        }

        datos[CAMPO] = null;
        datos[ERROR] = null;

        final Set<ConstraintViolation<AlumnoImporter>> set = alumnoImporter.validate();

        // These flags decide whether name and surname violations are reported against the
        // full-name column or the first-surname column.
        final boolean nombreCompleto = List.of(columnas).contains(AlumnoField.NOMBRE_COMPLETO.getNombre());
        final boolean apellido1 = List.of(columnas).contains(AlumnoField.APELLIDO_1.getNombre());
        final boolean validarApellidos = validarApellidos(set);

        // Violations on fields other than nombre and apellidos fall through to a generic row,
        // except identificador when there is no DNI. Example: with a full-name column and null
        // nombre and apellidos, one full-name row is added with the nombre message and the
        // apellidos one is dropped. With only nombre null, the row shows msg.nombreCompleto
        // instead.
        if (set != null && !set.isEmpty()) {
            for (final ConstraintViolation<?> cv : set) {

                if (!"nombre".equals(cv.getPropertyPath().toString()) && !"apellidos".equals(cv.getPropertyPath().toString())) {
                    if (alumnoImporter.getDni() == null && "identificador".equals(cv.getPropertyPath().toString())) {
                        continue;
                    }
                } else if (nombreCompleto) {
                    if ("nombre".equals(cv.getPropertyPath().toString()) && cv.getInvalidValue() == null) {
                        datos[CAMPO] = AlumnoField.NOMBRE_COMPLETO.getTexto();
                        datos[ERROR] = validarApellidos ? Misc.firstToUpper(cv.getMessage()) : Misc.getBundle("msg.nombreCompleto");
                        modeloErrores.addRow(datos);
                        continue;
                    }
                    if ("apellidos".equals(cv.getPropertyPath().toString()) && cv.getInvalidValue() == null) {
                        continue;
                    }
                } else if (apellido1 && "apellidos".equals(cv.getPropertyPath().toString()) && cv.getInvalidValue() == null) {
                    datos[CAMPO] = AlumnoField.APELLIDO_1.getTexto();
                    datos[ERROR] = Misc.firstToUpper(cv.getMessage());
                    modeloErrores.addRow(datos);
                    continue;
                }
                // Reached by every violation not handled above, including nombre or apellidos with
                // a non-null invalid value; the dni path gets the DNI label text.
                datos[CAMPO] = "dni".equals(cv.getPropertyPath().toString()) ? Misc.getBundle("lblDni.text") : Misc.firstToUpper(cv.getPropertyPath().toString());
                datos[ERROR] = Misc.firstToUpper(cv.getMessage());
                modeloErrores.addRow(datos);
            }
        }
    }

    /**
     * Reads the importer from the model column, which still exists after the view column has been
     * removed.
     */
    private AlumnoImporter getAlumnoImporter(final int fila) {
        return ((AlumnoImporter) modeloAlumnos.getValueAt(fila, ENTIDAD));
    }

    private String getCorreo() {
        return ((AlumnoImporter) modeloAlumnos.getValueAt(tblAlumnos.getSelectedRow(), ENTIDAD)).getCorreo();
    }

    /**
     * Reads the DNI cell from the table model rather than from the importer.
     */
    private String getDni() {
        return (String) modeloAlumnos.getValueAt(tblAlumnos.getSelectedRow(), AlumnoField.DNI.getIndiceTabla());
    }

    private void iniciarComponentes() {
        tblAlumnos = getTable("tblAlumnos");

        final AplLabel lblColor = getLabel("lblColor", "");
        // Legend sample in the same error colour the row renderer uses.
        lblColor.setBackground(AplTableCellRenderer.ERROR);

        lblErroneos = getLabel("lblErroneos", "");

        tblErrores = getTable("tblErrores");

        btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(18));

        setTitle(getTitulo());

        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
    }

    private void iniciarTablaAlumnos() {
        modeloAlumnos = new AplTableModel(new ColumnConfig[] {
                new ColumnConfig("", Integer.class),
                new ColumnConfig(AlumnoField.DNI.getTexto(), String.class),
                new ColumnConfig(AlumnoField.IDENTIFICADOR.getTexto(), Integer.class),
                new ColumnConfig(AlumnoField.NIU.getTexto(), String.class),
                new ColumnConfig(AlumnoField.NOMBRE.getTexto(), String.class),
                new ColumnConfig(AlumnoField.APELLIDOS.getTexto(), String.class),
                new ColumnConfig(AlumnoField.APELLIDO_1.getTexto(), String.class),
                new ColumnConfig(AlumnoField.APELLIDO_2.getTexto(), String.class),
                new ColumnConfig(AlumnoField.NOMBRE_COMPLETO.getTexto(), String.class),
                new ColumnConfig(AlumnoField.CORREO.getTexto(), String.class),
                new ColumnConfig(AlumnoField.SEXO.getTexto(), String.class),
                new ColumnConfig(AlumnoField.MOVIL.getTexto(), String.class),
                new ColumnConfig(AlumnoField.OBSERVACIONES.getTexto(), String.class),
                new ColumnConfig("", AlumnoImporter.class),
                });
        MiscComponent.initBasicTable(modeloAlumnos, tblAlumnos, 2, new TableSelectionHandler(),
                new DatosAsignarTableCellRenderer());
        // The importer column is removed from the view only; the model keeps it for
        // getAlumnoImporter.
        tblAlumnos.getColumnModel().removeColumn(tblAlumnos.getColumnModel().getColumn(ENTIDAD - 1));

        // One flag per view column, computed from the imported column names. Example: flags [true,
        // false, true, false] remove view columns 3 and then 1.
        final boolean[] visible = AlumnoField.getIndices(columnas);

        // Se recorre al reves para que los indices no se desplacen al quitar columnas
        for (int i = visible.length - 1; i >= 0; i--) {
            if (!visible[i]) {
                tblAlumnos.getColumnModel().removeColumn(tblAlumnos.getColumnModel().getColumn(i));
            }
        }
    }

    private void iniciarTablaErrores() {
        modeloErrores = new AplTableModel(new ColumnConfig[] {
                new ColumnConfig(Misc.getBundle("columna"), String.class),
                new ColumnConfig(Misc.getBundle("error"), String.class),
                });
        // Relative widths 20 and 100 for the field and message columns.
        MiscComponent.initTable(modeloErrores, tblErrores, new TCapTableCellRenderer(), new int[] { 20, 100 }, new int[0]);
    }

    private boolean isDniIncorrecto() {
        return ((AlumnoImporter) modeloAlumnos.getValueAt(tblAlumnos.getSelectedRow(), ENTIDAD)).isDniIncorrecto();
    }

    private boolean isDuplicado() {
        return ((AlumnoImporter) modeloAlumnos.getValueAt(tblAlumnos.getSelectedRow(), ENTIDAD)).isIdentificadorDuplicado();
    }

    /**
     * True as soon as any violation is on apellidos; it chooses which message the full-name row
     * shows.
     */
    private boolean validarApellidos(final Set<ConstraintViolation<AlumnoImporter>> set) {
        for (final ConstraintViolation<?> cv : set) {
            if ("apellidos".equals(cv.getPropertyPath().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Colours every cell in a row alike from the importer's validity; an invalid row keeps the
     * error background even when it is selected.
     */
    private class DatosAsignarTableCellRenderer extends TCapTableCellRenderer {

        protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
            final boolean validar = getAlumnoImporter(row).validar();

            if (isSelected && validar) {
                return SELECTED;
            } else if (validar) {
                return BASE;
            } else {
                return ERROR;
            }
        }

        protected Color getForegroundColor(final boolean isSelected, final int row, final int column) {
            final boolean validar = getAlumnoImporter(row).validar();

            // Only a valid selected row gets the selection foreground; invalid rows use the normal
            // foreground so the text stays readable on the error background.
            if (isSelected && validar) {
                return UIManager.getColor("Table.selectionForeground");
            } else {
                return UIManager.getColor("Table.foreground");
            }
        }
    }

    private class KeyHandler extends DialogKeyHandler {

        private KeyHandler() {
            super(DatosAsignar.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            // 18: atajo de teclado asignado a btnAceptar
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 18) {
                btnAceptar.doClick();
                e.consume();
            }
        }
    }

    private class TableSelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Events fired while the selection is still adjusting are ignored.
            if (!e.getValueIsAdjusting()) {

                // The error table is always cleared, so a valid row or an empty selection (-1)
                // leaves it empty.
                modeloErrores.removeAll();

                if (tblAlumnos.getSelectedRow() != -1 && !getAlumnoImporter(tblAlumnos.getSelectedRow()).validar()) {
                    cargarErrores();
                }
            }
        }
    }
}
