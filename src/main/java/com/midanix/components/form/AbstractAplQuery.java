/*
 * Base for a paginated query dialog: the subclass supplies the validation, the page count, the
 * fetch of one page and the rendering, and this class drives navigation, the loading flow and the
 * dialog state. A search starts from mostrar or from a navigation action. buscar clears the table
 * and hands the work to a worker whose construct fetches the page, and whose finished renders it,
 * updates the page indicator and calls ajustarControles to re-enable the buttons. paginaActual,
 * ultimaPagina and paginacion are shared between this class, the worker callbacks and the subclass
 * hooks. The buttons, the keyboard handler and the editable page field all funnel into the same
 * buscar call.
 */
package com.midanix.components.form;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JScrollPane;

/**
 * Cuadro de diálogo de consulta. Muestra los resultados en una tabla paginada
 * con botones para mostrar los datos y navegar entre páginas.
 */
public abstract class AbstractAplQuery extends AbstractAplDialog {

        private static final long     serialVersionUID = -1964754311412372579L;

        protected static final int    ROWS_LAYOUT    = 7;
        protected AplLabel            lblPagTotal;
        protected AplTextField        texPag;

        /** Botón Primero */
        private JButton               btnPrimero;
        /** Botón Anterior */
        private JButton               btnAnterior;
        /** Botón Siguiente */
        private JButton               btnSiguiente;        
        /** Botón Último */
        private JButton               btnUltimo;
        /** Botón que lanza la consulta. */
        protected JButton             btnMostrar;
        /** ScrollPane. */
        protected JScrollPane         scpResultado;
        /** Tabla de resultados. */
        protected AplTable            tblResultado;
        protected AplTableModel       modeloTabla;

        /**
         * Fixed at construction. In search mode, exiting closes the dialog instead of returning to
         * key entry, the action button is labelled btnBuscar, and an empty result shows a warning.
         */
        private final boolean         isBusqueda;

        /**
         * One-based page being shown; 0 means no page, as after an empty result or a reset.
         */
        protected int                 paginaActual   = 0;
        /**
         * 0 means the page count is not known yet, which makes the next worker run recompute it.
         */
        protected int                 ultimaPagina   = 0;
        /**
         * Stays -1 until the first worker run reads getPaginacion.
         */
        protected int                 paginacion     = -1;

        /**
         * Crea una consulta que no es de búsqueda.
         * 
         * @param padre
         */
        public AbstractAplQuery(Window padre, String ruta, String clase) {
                // Delegates with isBusqueda false, so the dialog alternates between the CLAVE and
                // CONSULTA states.
                this(padre, ruta, clase, false);
        }

        /**
         * Inicia los componentes y la tabla.
         */
        public AbstractAplQuery(Window padre, String ruta, String clase, boolean isBusqueda) {
                super(padre, ruta, clase);
                this.isBusqueda = isBusqueda;
                // iniciarComponentes must run first because it creates tblResultado, which
                // iniciarTabla configures. Both run inside this constructor, so subclass field
                // initializers have not executed yet when iniciarTabla is called.
                iniciarComponentes();
                iniciarTabla();
                MiscComponent.setFocusEnter(getContentPane(), true);
        }

        /**
         * Called from the worker's construct on every search. It fetches the rows for
         * paginaActual.
         */
        protected abstract List<?> buscarResultados();

        protected abstract boolean comprobar();

        protected abstract void iniciarTabla();

        protected abstract void mostrarResultados(List<?> datos);

        /**
         * Called only when ultimaPagina is 0. If it leaves ultimaPagina at 0, every later
         * navigation recounts.
         */
        protected abstract void buscarUltimaPagina();
        
        protected abstract void cargarParametros();

        protected abstract void guardarParametros();

        protected abstract int getPaginacion();

        @Override
        protected void ajustarControles() {
                // Restores the cursor and Enter-to-next-focus behaviour after a load, then
                // recomputes which navigation buttons apply.
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                MiscComponent.setFocusEnter(getContentPane(), true);
                ajustarCarga();
                controles.activar();
                if (isNavegacion()) {
                        // First and Previous only make sense past page 1. For example,
                        // paginaActual 3 and ultimaPagina 3 enable these two but disable Next and
                        // Last.
                        btnPrimero.setEnabled(paginaActual > 1);
                        btnAnterior.setEnabled(paginaActual > 1);
                        // Next and Last need a known page count, so they stay disabled while
                        // ultimaPagina is 0.
                        btnSiguiente.setEnabled(ultimaPagina != 0 && paginaActual != ultimaPagina);
                        btnUltimo.setEnabled(ultimaPagina != 0 && paginaActual != ultimaPagina);
                        // The page field is re-locked after each adjustment, so editing it always
                        // requires a new double-click.
                        texPag.setEnabled(false);
                }
        }

        @Override
        public void salir() {
                if (isBusqueda) {
                        // While the page field is being edited, exit only cancels the edit and
                        // restores the current page number. Disabling the field first keeps its
                        // focus listener from searching.
                        if (isNavegacion() && texPag.isFocusOwner()) {
                                texPag.setEnabled(false);
                                texPag.setNumber(paginaActual);
                        }
                        else {
                                tblResultado.clearSelection();
                                guardarParametros();
                                dispose();
                        }
                }
                else {
                        // CLAVE closes the dialog. CONSULTA discards the results, resets both
                        // counters to 0 and returns to key entry.
                        switch (getEstado()) {
                                case CLAVE:
                                        guardarParametros();
                                        dispose();
                                        break;
                                case CONSULTA:
                                        tblResultado.clearSelection();
                                        modeloTabla.removeAll();
                                        paginaActual = 0;
                                        ultimaPagina = 0;
                                        mostrarPagina();
                                        setEstado(Estado.CLAVE);
                                        ajustarControles();
                                        break;
                                default:
                                        // Aquí no hay acción de salida.
                        }
                }
        }

        public void mostrarPagina() {
                if (isNavegacion()) {
                        texPag.setNumber(paginaActual);
                        // The total label is built from a bundle pattern filled with ultimaPagina.
                        lblPagTotal.setText(Misc.getComponentBundle("lblPagTotal.text", String.valueOf(ultimaPagina)));
                }
        }

        protected void mostrar() {
                // Moves focus to the general panel before validating.
                pnlGeneral.requestFocus();
                if (comprobar()) {
                        // A fresh query always starts at page 1, and clearing ultimaPagina forces
                        // the worker to recompute paginacion and the page count.
                        paginaActual = 1;
                        ultimaPagina = 0;
                        buscar();
                }
        }

        protected void buscar() {
                // Only this overload prefixes the key with CLASE. The navigation methods pass bare
                // keys such as cargandoAnterior.
                buscar(CLASE + ".cargando");
        }

        protected void buscar(String texto, String... param) {
                tblResultado.clearSelection();
                // Old rows are removed before loading, so they are never shown next to the loading
                // message.
                modeloTabla.removeAll();
                cargandoDatos(Misc.getBundle(texto, param));
                AbstractAplSwingWorker<List<?>, Void> worker = new AbstractAplSwingWorker<List<?>, Void>(CLASE + ".buscar") {

                        @Override
                        public List<?> construct() {
                                // The page count is taken once per fresh query. Navigation keeps
                                // ultimaPagina non-zero, so it skips the recount.
                                if (ultimaPagina == 0) {
                                        paginacion = getPaginacion();
                                        buscarUltimaPagina();
                                }
                                return buscarResultados();
                        }

                        @Override
                        public void finished(List<?> data) {
                                if (data == null || data.isEmpty()) {
                                        // An empty result resets the indicator to 0, which also
                                        // disables First and Previous in ajustarControles.
                                        paginaActual = 0;
                                        mostrarPagina();
                                        if (isBusqueda) {
                                                // In search mode, controls are readjusted before the
                                                // blocking warning so the cursor is restored while
                                                // the message is shown.
                                                ajustarControles();
                                                sinDatos();
                                                setFoco();
                                        }
                                }
                                else {
                                        mostrarResultados(data);
                                        // The first row is selected and the indicator refreshed
                                        // only when the subclass actually put rows in the table.
                                        if (tblResultado.getRowCount() != 0) {
                                                tblResultado.setSelectedRow(0);
                                                mostrarPagina();
                                        }
                                        tblResultado.requestFocus();
                                }
                                // Entering CONSULTA makes a later exit clear the results instead
                                // of closing the dialog.
                                if (!isBusqueda) {
                                        setEstado(Estado.CONSULTA);
                                }
                                ajustarControles();
                        }
                };
                worker.execute(getContentPane());
        }

        /**
         * Overridable hook for the no-data warning shown in search mode.
         */
        protected void sinDatos() {
                AplOptionPane
                        .showDialog(getContentPane(), Misc.getComponentBundle("msg.sinDatos"), Misc
                                .getComponentBundle("msg.aviso"), 2);
        }

        protected void buscarAnterior() {
                // Guarded so the page never drops below 1. buscarPrimero and buscarUltimo have no
                // guard and rely on their buttons being disabled.
                if (paginaActual > 1) {
                        paginaActual--;
                        buscar("cargandoAnterior");
                }
        }

        protected void buscarPrimero() {
                paginaActual = 1;
                buscar("cargandoPrimera");
        }

        protected void buscarSiguiente() {
                // Guarded by the known last page. With ultimaPagina 0 nothing happens.
                if (paginaActual < ultimaPagina) {
                        paginaActual++;
                        buscar("cargandoSiguiente");
                }
        }

        protected void buscarUltimo() {
                // With ultimaPagina 0 this would request page 0.
                paginaActual = ultimaPagina;
                buscar("cargandoUltima");
        }

        private void iniciarComponentes() {
                scpResultado = getScrollPane("scpResultado");
                // Key-handler action 18 is shown on the button as its shortcut text and is the
                // same action that QueryKeyHandler maps to btnMostrar.
                btnMostrar = getButton(isBusqueda ? "btnBuscar" : "btnMostrar", isBusqueda ? "btnBuscar.toolTipText"
                        : "btnMostrar.toolTipText", "ver22", AbstractKeyHandler.getText(18));
                tblResultado = getTable("tblResultado");
                // When navigation is off, the navigation buttons, texPag and lblPagTotal stay
                // null, so code touching them checks isNavegacion first.
                if (isNavegacion()) {
                        btnPrimero = getButton("btnPrimero", "btnPrimero.toolTipText", "primero22",
                                                AbstractKeyHandler.getText(5));
                        btnAnterior = getButton("btnAnterior", "btnAnterior.toolTipText", "anterior22",
                                                AbstractKeyHandler.getText(6));
                        btnSiguiente = getButton("btnSiguiente", "btnSiguiente.toolTipText", "siguiente22",
                                                AbstractKeyHandler.getText(7));
                        btnUltimo = getButton("btnUltimo", "btnUltimo.toolTipText", "ultimo22",
                                                AbstractKeyHandler.getText(8));
                        getLabel("lblPag", "lblPag.text");
                        texPag = getTextField("texPag", "");
                        texPag.setDocumentType(AbstractAplField.DocumentType.NUMERIC);
                        texPag.setNumber(0);
                        texPag.addMouseListener(new MouseAdapter() {

                                @Override
                                public void mouseClicked(MouseEvent evt) {
                                        // Editing by double-click is allowed only when there is
                                        // more than one page to choose from.
                                        if (ultimaPagina > 1 && evt.getClickCount() == 2) {
                                                texPag.setEnabled(true);
                                                texPag.requestFocus();
                                        }
                                }
                        });
                        texPag.addFocusListener(new FocusAdapter() {

                                @Override
                                public void focusLost(FocusEvent evt) {
                                        // Only an enabled field triggers a jump. buscarPagina and
                                        // salir disable it first, so restoring the value does not
                                        // start another search.
                                        if (texPag.isEnabled()) {
                                                buscarPagina();
                                        }
                                }
                        });
                        lblPagTotal = getLabel("lblPagTotal", "lblPagTotal.text", "0");
                }
        }
        
        /**
         * Subclasses override this to drop the navigation controls. It is read during
         * construction, so the override must not depend on subclass fields.
         */
        protected boolean isNavegacion() {
                return true;
        }

        /**
         * Respuesta frente a los botones de navegación y de mostrar.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
                // The dialog's own actions are handled first. The navigation sources are compared
                // by identity, so null buttons simply never match.
                super.actionPerformed(e);
                if (e.getSource() == btnPrimero) {
                        buscarPrimero();
                }
                else if (e.getSource() == btnAnterior) {
                        buscarAnterior();
                }
                else if (e.getSource() == btnSiguiente) {
                        buscarSiguiente();
                }
                else if (e.getSource() == btnUltimo) {
                        buscarUltimo();
                }
                else if (e.getSource() == btnMostrar) {
                        mostrar();
                }
        }

        protected void buscarPagina() {
                Integer paginaConsulta = texPag.getNumber();
                // Accepts 1 to ultimaPagina. With ultimaPagina 5, typing 3 loads page 3, typing 0
                // shows errorMostrarPagina and typing 7 shows errorPaginaSuperior.
                if (paginaConsulta.intValue() <= ultimaPagina && paginaConsulta.intValue() > 0) {
                        paginaActual = paginaConsulta;
                        buscar("cargandoPagina");
                        // The field is disabled after starting the search, so a later focus loss
                        // does not search again.
                        texPag.setEnabled(false);
                }
                else {
                        if (paginaConsulta.intValue() <= 0) {
                                AplOptionPane.showDialog(getContentPane(), Misc
                                        .getComponentBundle("msg.errorMostrarPagina"), Misc
                                        .getComponentBundle("msg.error"), 0);
                        }
                        else {
                                AplOptionPane.showDialog(getContentPane(), Misc
                                        .getComponentBundle("msg.errorPaginaSuperior"), Misc
                                        .getComponentBundle("msg.error"), 0);
                        }
                        // The current page is restored and the field stays enabled and focused for
                        // another try. If focus then leaves, the restored valid number reloads the
                        // current page.
                        texPag.setNumber(paginaActual);
                        texPag.selectAll();
                        texPag.requestFocus();
                }
        }

        /**
         * Manejo de teclas/operaciones en consultas
         * 
         */
        @Override
        protected QueryKeyHandler createKeyHandler() {
                return new QueryKeyHandler();
        }

        /**
         * Maps shortcut actions onto the dialog's buttons, so a key press behaves like a click.
         */
        protected class QueryKeyHandler extends DialogKeyHandler {

                protected QueryKeyHandler() {
                        super();
                }

                @Override
                public void keyPressed(KeyEvent e) {
                        super.keyPressed(e);

                        // doClick goes through actionPerformed, just as a mouse click does.
                        if (getAction(e.getModifiersEx(), e.getKeyCode()) == 18) {
                                btnMostrar.doClick();
                                e.consume();
                        }

                        if (isNavegacion()) {
                                // Actions 5 to 8 match the shortcut texts given to First,
                                // Previous, Next and Last in iniciarComponentes.
                                switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                                        case 5:
                                                btnPrimero.doClick();
                                                break;

                                        case 6:
                                                btnAnterior.doClick();
                                                break;

                                        case 7:
                                                btnSiguiente.doClick();
                                                break;

                                        case 8:
                                                btnUltimo.doClick();
                                                break;
                                        default:
                                                // Any other action returns without consuming the
                                                // event, leaving it to other listeners.
                                                return;
                                }
                                e.consume();
                        }
                }

        }

}
