/*
 * Shows the scanned identification image of one sheet that failed correction and lets the user
 * enter its barcode and identifier, then reassigns identities in the background. The constructor
 * builds the fields, fills them from the FalloCorreccion and enables them only when that failure
 * is correctable. Pressing the correct button, by mouse or by key code 28, checks that both fields
 * are filled, writes them into the FalloCorreccion and passes its data to the repository in a
 * worker. The worker's result decides whether the dialog closes and what the caller can read back
 * through isCorregido and getDatos.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.CodigoBarras;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.TipoIdentificacion;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CorregirHojaIdentificacion extends AbstractAplDialog {

    private static final long           serialVersionUID = -3737467738575334052L;

    /**
     * Injected into a field, so it is only available after the constructor returns; it is read
     * only inside the correction worker.
     */
    @Autowired
    private AlumnoCursoRepository       alumnoCursoRepository;

    private AplImageField                    imgIdentificacion;
    private AplTextField                     texCodigoBarras;
    private AplTextField                     texIdentificador;
    private JButton                          btnCorregir;

    /**
     * Supplies the image and the starting identifiers, and receives the corrected values before
     * the repository call.
     */
    private final FalloCorreccion            falloCorreccion;
    /**
     * Passed unchanged, together with examenDto, hIdentificacion and renombrar, to
     * asignarIdentidades.
     */
    private final Long                       idCurso;
    private final ExamenDto                  examenDto;
    private final Map<String, AlumnoImporter> hIdentificacion;
    private final boolean                    renombrar;

    /**
     * Becomes true only when the repository result has no fallos, even if fallosOposiciones
     * remain.
     */
    private boolean              corregido        = false;
    /**
     * Filled only when the result still holds fallos of either kind; stays null after a clean
     * success or when the worker yields null.
     */
    private DatosProceso         datos;

    public CorregirHojaIdentificacion(final Window padre, final Long idCurso, final ExamenDto examenDto, final FalloCorreccion falloCorreccion,
            final Map<String, AlumnoImporter> hIdentificacion, final boolean renombrar) {
        super(padre, "jfd/CorregirHojaIdentificacion.jfd", "CorregirHojaIdentificacion");
        this.falloCorreccion = falloCorreccion;
        this.idCurso = idCurso;
        this.examenDto = examenDto;
        this.hIdentificacion = hIdentificacion;
        this.renombrar = renombrar;

        iniciarComponentes();
        setFocusTraversalPolicy(new java.awt.Component[] { texCodigoBarras, texIdentificador });

        // Must follow iniciarComponentes because it writes into the text and image fields that
        // method creates.
        cargarDatos();

        ajustarControles();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        if (e.getSource() == btnCorregir) {
            btnCorregirActionPerformed();
        }
    }

    public void salir() {
        dispose();
    }

    /**
     * Focus goes to the first field the user still has to fill: an empty barcode wins, otherwise
     * the identifier.
     */
    public void setFoco() {
        if (texCodigoBarras.isEmpty()) {
            texCodigoBarras.requestFocus();
        } else {
            texIdentificador.requestFocus();
        }
    }

    @Override
    protected void ajustarControles() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);

        ajustarCarga();

        controles.activar();

        // A non-correctable failure leaves both fields and the button disabled, so the dialog only
        // shows the image.
        boolean corregible = falloCorreccion.isCorregible();
        texCodigoBarras.setEnabled(corregible);
        texIdentificador.setEnabled(corregible);
        btnCorregir.setEnabled(corregible);

        imgIdentificacion.setEnabled(false);

        setFoco();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    protected DatosProceso getDatos() {
        return datos;
    }

    protected boolean isCorregido() {
        return corregido;
    }

    /**
     * Returning null skips per-field validation; comprobar does the only checks before correcting.
     */
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    private void btnCorregirActionPerformed() {
        // When a field is empty, comprobar has already warned and moved focus, so nothing else
        // runs.
        if (comprobar()) {
            cargandoDatos(Misc.getBundle("CorregirHojaIdentificacion.corrigiendo"));

            final AbstractAplSwingWorker<DatosProceso, Integer> worker = new AbstractAplSwingWorker<DatosProceso, Integer>(CLASE + ".btnCorregir") {
                @Override
                protected DatosProceso construct() throws Exception {
                    // Runs off the event thread; getNumber is not null here because comprobar
                    // rejected an empty identifier. The values are written first so that
                    // falloCorreccion.getDatos carries them into the repository.
                    falloCorreccion.setDataOposiciones(texCodigoBarras.getText(), texIdentificador.getNumber().toString());

                    return alumnoCursoRepository.asignarIdentidades(idCurso, examenDto, hIdentificacion, renombrar, falloCorreccion.getDatos());
                }

                @Override
                protected void exceptionManagement(final Exception e) {
                    // Only an integrity error whose message mentions alu_unq_correo gets its own
                    // warning and skips the default handling; every other exception goes to the
                    // parent handler.
                    if (e instanceof DataIntegrityViolationException) {
                        final String msj = e.getLocalizedMessage();

                        if (msj.contains("alu_unq_correo")) {
                            AplOptionPane.showDialog(CorregirHojaIdentificacion.this.getContentPane(), Misc.getBundle("Alumnos.errorCorreo"),
                                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                    }

                    super.exceptionManagement(e);
                }

                @Override
                protected void finished(final DatosProceso data) {
                    // A null result keeps the dialog open so the user can retry. Example: no
                    // fallos but one fallosOposiciones entry sets corregido, stores datos, shows
                    // no message and closes.
                    if (data != null) {
                        if (data.getFallos().size() == 0) {
                            corregido = true;
                        }

                        if (data.getFallos().size() == 0 && data.getFallosOposiciones().size() == 0) {
                            AplOptionPane.showDialog(CorregirHojaIdentificacion.this.getContentPane(),
                                    Misc.getBundle("CorregirHojaIdentificacion.msg.identidadAsignada"),
                                    Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            datos = data;
                        }

                        salir();
                    }

                    // Runs on every outcome to restore the cursor and controls after
                    // cargandoDatos.
                    ajustarControles();
                }
            };
            worker.execute(getContentPane());
        }
    }

    private void cargarDatos() {
        texCodigoBarras.setText(falloCorreccion.getIdentificador(TipoIdentificacion.CODIGO_BARRAS));
        // The DI identifier is parsed into the numeric field; the barcode stays text.
        texIdentificador.setNumber(Misc.parseInteger(falloCorreccion.getIdentificador(TipoIdentificacion.DI)));
        imgIdentificacion.setImageIcon(falloCorreccion.getImageIcon());
        imgIdentificacion.fitImage(1);

        String codigoBarras = falloCorreccion.getIdentificador(TipoIdentificacion.CODIGO_BARRAS);

        // Codigos de 10 digitos: se acorta el primer "2025" a "25"
        if (codigoBarras.length() == 10) {
            // The replacement is applied after the field has been filled above, so it overwrites
            // that text. Example: "2025123456" becomes "25123456", and a 10-character code without
            // "2025" is left as it was.
            codigoBarras = codigoBarras.replaceFirst("2025", "25");
            texCodigoBarras.setText(codigoBarras);
        }
    }

    private boolean comprobar() {
        // Focus leaves the text fields before they are read.
        pnlGeneral.requestFocus();

        if (texCodigoBarras.isEmpty()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texCodigoBarras.getToolTipText()), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            texCodigoBarras.requestFocus();
            return false;
        }
        if (texIdentificador.isEmpty()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texIdentificador.getToolTipText()), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            texIdentificador.requestFocus();
            return false;
        }

        return true;
    }

    private void iniciarComponentes() {
        getLabel("lblCodigoBarras", "lblCodigoBarras.text");

        // Bound to CodigoBarras.codigoInicial and restricted with AplTextField.NUMBERS, though it
        // keeps a TEXT document.
        texCodigoBarras = getTextField("texCodigoBarras", CodigoBarras.class, "codigoInicial", AbstractAplField.DocumentType.TEXT, AplTextField.NUMBERS,
                "texCodigoBarras.toolTipText");
        getLabel("lblIdentificador", "lblIdentificador.text");
        texIdentificador = getTextField("texIdentificador", Alumno.class, "identificador", AbstractAplField.DocumentType.NUMERIC, "texIdentificador.toolTipText");
        // Key code 28 is the same action that KeyHandler matches.
        btnCorregir = getButton("btnCorregir", "btnCorregir.toolTipText", "corregir18", AbstractKeyHandler.getText(28));

        imgIdentificacion = getImageField("imgIdentificacion");
        imgIdentificacion.setToolBarVisible(true);
        imgIdentificacion.setToolBarInPopup(false);
        imgIdentificacion.setButtonOpenFileVisible(false);
        imgIdentificacion.setButtonNewFrameVisible(false);

        setTitle(getTitulo());

        MiscComponent.setWindowSize(this, 6);
    }

    private class KeyHandler extends DialogKeyHandler {

        private KeyHandler() {
            super(CorregirHojaIdentificacion.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);

            // 28: atajo de teclado asignado a btnCorregir
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 28) {
                // doClick sends the key through actionPerformed, so keyboard and mouse take the
                // same path; consuming the event stops further handling.
                btnCorregir.doClick();
                e.consume();
            }

        }
    }
}
