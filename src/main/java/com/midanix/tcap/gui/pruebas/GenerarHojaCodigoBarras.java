/*
 * Swing dialog that builds a PDF sheet of consecutive barcodes printed at a chosen X/Y position on
 * a JPEG or PDF template, then lets the user open or print the result. At construction it binds
 * the form components; `init` then reloads the last saved parameters and resets the controls. Save
 * runs `comprobar`, which shows a warning and refocuses the first bad field. If every check
 * passes, a background worker builds the code list and hands it to `TCapMisc` for generation and
 * PDF conversion. Closing the dialog persists the fields and shows the parent answer-sheet dialog
 * again.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.CodigoBarras;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.gui.beans.GenerarHojaCodigoBarrasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.AbstractGenerarHoja;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new dialog each time the bean is requested, so every
 * opening starts from parameters reloaded by `init`.
 */
@Component
@Scope("prototype")
public class GenerarHojaCodigoBarras extends AbstractAplDialog {

	/**
	 * version
	 */
	private static final long serialVersionUID = 7572989783096486507L;

	private AplTextField texPlantilla;
	private AplTextField texCodigoBarrasInicial;
	private AplTextField texCantidad;
	/**
	 * Derived field showing the last code of the batch. It is disabled in `ajustarControles` and
	 * only written by `calcularCodigoFinal`.
	 */
	private AplTextField texCodigoBarrasFinal;
	private AplTextField texPosX;
	private AplTextField texPosY;
	private AplTextField texFichero;

	private JButton btnExaminarPlantilla;
	private JButton btnIncrementar;
	private JButton btnExaminar;
	private JButton btnGuardar;
	private JButton btnVer;
	private JButton btnImprimir;

	/**
	 * handler
	 */
	private final FocusHandler focusHandler = new FocusHandler();

	/*
	 * componentes no de diseño
	 */
	private final Window dialogo;

	/**
	 * `dialogo` is the window shown again on exit; `salir` casts it to `GenerarHojaRespuestas`, so
	 * it must be of that type. The traversal order covers only the editable inputs and skips the
	 * derived final code and the buttons.
	 */
	public GenerarHojaCodigoBarras(final Window padre, final Window dialogo) {
		super(padre, "jfd/GenerarHojaCodigoBarras.jfd", "GenerarHojaCodigoBarras");

		/*
		 * componentes no de diseño
		 */
		this.dialogo = dialogo;

		/*
		 * iniciar componentes adicionales
		 */
		iniciarComponentes();

		/*
		 * Traversal Policy
		 */
		setFocusTraversalPolicy(new java.awt.Component[] { texPlantilla, texCodigoBarrasInicial, texCantidad, texPosX,
				texPosY, texFichero });
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Common dialog actions are handled by the superclass first; then the event source is
		// matched by identity against this dialog's buttons.
		super.actionPerformed(e);

		if (e.getSource() == btnExaminarPlantilla) {
			btnExaminarPlantillaActionPerformed();
		} else if (e.getSource() == btnIncrementar) {
			btnIncrementarActionPerformed();
		} else if (e.getSource() == btnExaminar) {
			btnExaminarActionPerformed();
		} else if (e.getSource() == btnGuardar) {
			btnGuardarActionPerformed();
		} else if (e.getSource() == btnVer) {
			btnVerActionPerformed();
		} else if (e.getSource() == btnImprimir) {
			btnImprimirActionPerformed();
		}
	}

	@Override
	public void salir() {
		// Saving before disposing lets the next instance restore these values in
		// `cargarParametros`; control then returns to the parent dialog.
		guardarParametros();
		dispose();
		TCap.getInstance().mostrarFicha((GenerarHojaRespuestas) dialogo);
	}

	@Override
	public void setFoco() {
		texPlantilla.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		// Runs after `init` and again when each save worker finishes, so it must leave Ver and
		// Imprimir disabled; the worker re-enables them afterwards when generation succeeds.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();

		/*
		 * parametros
		 */
		texCodigoBarrasFinal.setEnabled(false);

		/*
		 * Ver, imprimir
		 */
		btnVer.setEnabled(false);
		btnImprimir.setEnabled(false);
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/**
	 * Obtiene un fichero
	 */
	private void btnExaminarActionPerformed() {
		final JFileChooser dialogo = new JFileChooser();
		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(texFichero.getToolTipText());
		// The output file is restricted to a single PDF filter, which matches the extension
		// `comprobarFichero` enforces.
		setFileFilters(dialogo, FormatoPlantilla.getFiltersMap(FormatoPlantilla.PDF), FormatoPlantilla.PDF.getText());
		setSelectedFile(dialogo, texFichero.getText());
		dialogo.addPropertyChangeListener(new MiscComponent.JFileChooserListener());
		if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			final String ruta = dialogo.getSelectedFile().getPath();
			texFichero.setText(ruta);
		}
		texFichero.requestFocus();
	}

	/**
	 * Obtiene uan plantilla
	 */
	private void btnExaminarPlantillaActionPerformed() {
		final JFileChooser dialogo = new JFileChooser();
		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(texPlantilla.getToolTipText());
		// The extension of the current template picks the initially selected filter; an empty
		// extension falls back to PDF.
		final String ext = FilenameUtils.getExtension(texPlantilla.getText());
		setFileFilters(dialogo, FormatoPlantilla.getFiltersMap(FormatoPlantilla.JPEG, FormatoPlantilla.PDF),
				ext != null && !ext.isEmpty() ? FormatoPlantilla.get(ext).getText() : FormatoPlantilla.PDF.getText());
		setSelectedFile(dialogo, texPlantilla.getText());
		dialogo.addPropertyChangeListener(new MiscComponent.JFileChooserListener());
		if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			final String ruta = dialogo.getSelectedFile().getPath();
			texPlantilla.setText(ruta);
		}
		texPlantilla.requestFocus();
	}

	/**
	 * Genera y guarda una plantilla
	 */
	private void btnGuardarActionPerformed() {
		// On failure `comprobar` has already shown its warning and moved the focus, so nothing
		// else is done here.
		if (comprobar()) {
			/*
			 * cargando
			 */
			cargandoDatos(Misc.getBundle(CLASE + ".guardando"));

			/*
			 * worker
			 */
			final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(
					CLASE + ".btnGuardar") {

				@Override
				public Boolean construct() throws Exception {
					/*
					 * codigos
					 */
					final List<String[]> codigos = new ArrayList<>();
					// Codes run from the initial value for `cantidad` numbers, e.g. "00001000"
					// with 3 gives "1000", "1001", "1002". `String.valueOf` writes them without
					// leading zeros. A value beyond the `int` range throws `NumberFormatException`
					// and ends up in `exceptionManagement`.
					for (int i = Integer.parseInt(
							texCodigoBarrasInicial.getText()); i < Integer.parseInt(texCodigoBarrasInicial.getText())
									+ texCantidad.getNumber().intValue(); i++) {
						// Each code is wrapped in a one-element array, the row shape
						// `generarHojaCodigoBarras` receives.
						codigos.add(new String[] { String.valueOf(i) });
					}

					/*
					 * hoja codigo de barras
					 */
					final List<String> ficheros = TCapMisc.generarHojaCodigoBarras(
							texFichero.getText(), texPlantilla.getText(), codigos,
							new Point(texPosX.getNumber(true).intValue(), texPosY.getNumber(true).intValue()));
					// Conversion to the final PDF happens only when generation produced at least
					// one file; `construct` returns true either way.
					if (ficheros.size() > 0) {
						TCapMisc.convertirPdf(ficheros, texFichero.getText());
					}

					return true;
				}

				@Override
				protected void exceptionManagement(final Exception e) {
					AplOptionPane.showDialog(GenerarHojaCodigoBarras.this.getContentPane(),
							Misc.getBundle("msg.errorFichero"), Misc.getBundle("msg.aviso"),
							JOptionPane.WARNING_MESSAGE);
				}

				@Override
				public void finished(final Boolean data) {
					// The controls are reset first, disabling Ver and Imprimir; the
					// `setEnabled(data)` calls below then turn them back on only after a true
					// result. A null result leaves them disabled.
					GenerarHojaCodigoBarras.this.ajustarControles();
					if (data != null) {
						if (data) {
							AplOptionPane.showDialog(GenerarHojaCodigoBarras.this.getContentPane(),
									Misc.getBundle(GenerarHojaCodigoBarras.this.CLASE + ".msg.guardar"),
									Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						} else {
							AplOptionPane.showDialog(GenerarHojaCodigoBarras.this.getContentPane(),
									Misc.getBundle("msg.errorFichero"), Misc.getBundle("msg.aviso"),
									JOptionPane.WARNING_MESSAGE);
						}
						btnVer.setEnabled(data);
						btnImprimir.setEnabled(data);
					}
					GenerarHojaCodigoBarras.this.setFoco();
				}
			};
			worker.queue(getContentPane());
		}
	}

	/**
	 * Imprime el fichero
	 */
	private void btnImprimirActionPerformed() {
		// The file is looked up again from the current text of `texFichero`; if nothing exists at
		// that path, printing is skipped silently.
		final File plantilla = new File(texFichero.getText());
		if (plantilla.exists()) {
			Misc.printFile(plantilla);
		}
		setFoco();
	}

	/**
	 * Incrementa el código de barras inicial
	 */
	private void btnIncrementarActionPerformed() {
		// Moves the start on to the next batch: "00001000" plus 3 becomes "1003", because
		// `Integer.valueOf` drops the leading zeros. An empty start throws
		// `NumberFormatException`.
		texCodigoBarrasInicial
				.setText(String.valueOf(Integer.valueOf(texCodigoBarrasInicial.getText()) + texCantidad.getNumber(true)
						.intValue()));
		// `setText` does not fire the focus handler, so the final code is recalculated explicitly
		// here.
		calcularCodigoFinal();
	}

	/**
	 * Ver el fichero
	 */
	private void btnVerActionPerformed() {
		final File fichero = new File(texFichero.getText());
		if (fichero.exists()) {
			Misc.openFile(fichero);
		}
		setFoco();
	}

	/**
	 * Calcula el código final
	 */
	private void calcularCodigoFinal() {
		// An empty start, an empty quantity or a zero quantity clears the final code instead of
		// computing it.
		if (texCodigoBarrasInicial.isEmpty() || texCantidad.isEmpty() || texCantidad.getNumber().intValue() == 0) {
			texCodigoBarrasFinal.setText(null);
		} else {
			// Final = start + quantity − 1, zero-padded to the length of the start text:
			// "00001000" with 3 gives "00001002".
			texCodigoBarrasFinal.setText(String.format("%0" + texCodigoBarrasInicial.getText().length() + "d",
					Integer.parseInt(texCodigoBarrasInicial.getText()) + texCantidad.getNumber().intValue() - 1));
		}
	}

	/**
	 * Carga los parámetros
	 */
	private void cargarParametros() {
		// Reads the bean persisted by `guardarParametros` into the form fields.
		final GenerarHojaCodigoBarrasBean bean = (GenerarHojaCodigoBarrasBean) getBean(
				GenerarHojaCodigoBarrasBean.class);
		texPlantilla.setText(bean.getPlantilla());
		texCodigoBarrasInicial.setText(bean.getCodigoInicial());
		texCantidad.setNumber(bean.getCantidad());
		texPosX.setNumber(bean.getPosX());
		texPosY.setNumber(bean.getPosY());
		// Called only after both the start code and the quantity are loaded, since the final code
		// depends on both.
		calcularCodigoFinal();
		// When no output file was saved, a path built under the user's default folder is used
		// instead.
		texFichero.setText(bean.getFichero() == null
				? Paths.get(Misc.getDefaultUserFolder(), AbstractGenerarHoja.PLANTILLA,
						FormatoPlantilla.PDF.getExtension()).toString()
				: bean.getFichero());
	}

	/**
	 * Realiza comprobaciones
	 */
	private boolean comprobar() {
		/*
		 * Plantilla
		 */
		if (texPlantilla.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("msg.requerido", new String[] { texPlantilla.getToolTipText() }),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texPlantilla.requestFocus();
			return false;
		} else if (!new File(texPlantilla.getText()).exists() || new File(texPlantilla.getText()).isDirectory()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.ficheroIncorrecto"),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texPlantilla.requestFocus();
			return false;
		}

		// A PDF template must have exactly one page. An `IOException` while loading it is only
		// printed, and the remaining checks still run.
		if (FilenameUtils.getExtension(texPlantilla.getText()).equals(FormatoPlantilla.PDF.getExtension())) {
			try (PDDocument document = Loader.loadPDF(new File(texPlantilla.getText()))) {
				if (document.getNumberOfPages() > 1) {
					AplOptionPane.showDialog(getContentPane(),
							Misc.getBundle("GenerarHojaCodigoBarras.msg.plantillaPdf"), Misc.getBundle("msg.aviso"),
							JOptionPane.WARNING_MESSAGE);
					texPlantilla.requestFocus();
					return false;
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		/*
		 * Código de barras inicial
		 */
		if (texCodigoBarrasInicial.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("msg.requerido", new String[] { texCodigoBarrasInicial.getToolTipText() }),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCodigoBarrasInicial.requestFocus();
			return false;
		} else if (texCodigoBarrasInicial.getText().length() < 8) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle(GenerarHojaRespuestas.class.getSimpleName() + ".msg.codigoBarras"),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCodigoBarrasInicial.requestFocus();
			return false;
		}

		/*
		 * Cantidad
		 */
		if (texCantidad.isEmpty() || texCantidad.getNumber().intValue() == 0) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("msg.requerido", new String[] { texCantidad.getToolTipText() }),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCantidad.requestFocus();
			return false;
		} else if (texCantidad.getNumber().intValue() > 1000) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle(GenerarHojaRespuestas.class.getSimpleName() + ".msg.cantidad"),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCantidad.requestFocus();
			return false;
		}

		/*
		 * Posicion X
		 */
		if (texPosX.isEmpty() || texPosX.getNumber().intValue() == 0) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("msg.requerido",
							new String[] { Misc.getBundle("GenerarHojaCodigoBarras.posX") }),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texPosX.requestFocus();
			return false;
		}

		/*
		 * Posicion Y
		 */
		if (texPosY.isEmpty() || texPosY.getNumber().intValue() == 0) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("msg.requerido",
							new String[] { Misc.getBundle("GenerarHojaCodigoBarras.posY") }),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texPosY.requestFocus();
			return false;
		}

		/*
		 * Fichero
		 */
		if (!comprobarFichero()) {
			return false;
		}

		return true;
	}

	/**
	 * Comprobación del fichero
	 */
	private boolean comprobarFichero() {
		pnlGeneral.requestFocus();
		// `checkFile` returns the path to use, or null after reporting a problem; on success the
		// field is rewritten with the returned path.
		final String fichero = MiscComponent.checkFile(getContentPane(), texFichero, texFichero.getToolTipText(), true,
				FormatoPlantilla.PDF.getExtension());
		if (fichero == null) {
			texFichero.requestFocus();
			return false;
		} else {
			texFichero.setText(fichero);
		}
		return true;
	}

	/**
	 * Guarda parámetros
	 */
	private void guardarParametros() {
		// A new bean is filled from the current field values, so each exit replaces the previously
		// saved parameters in `ficheroBean`.
		final GenerarHojaCodigoBarrasBean bean = new GenerarHojaCodigoBarrasBean();
		bean.setPlantilla(texPlantilla.getText());
		bean.setCodigoInicial(texCodigoBarrasInicial.getText());
		bean.setCantidad(texCantidad.getNumber(true));
		bean.setPosX(texPosX.getNumber(true));
		bean.setPosY(texPosY.getNumber(true));
		bean.setFichero(texFichero.getText());
		Misc.saveBean(ficheroBean, bean);
	}

	/**
	 * Inicia los componentes adicionales
	 */
	private void iniciarComponentes() {
		/*
		 * Detalle
		 */
		getLabel("lblPlantilla");
		// Components are looked up by name in the `.jfd` form loaded by the constructor, so these
		// names must match the form.
		texPlantilla = getTextField("texPlantilla", "GenerarHojaRespuestas.lblPlantilla.text");
		btnExaminarPlantilla = getButton("btnExaminarPlantilla", "btnExaminar.toolTipText", "examinar18",
				AbstractKeyHandler.getText(19));
		getPanel("pnlCodigoBarras");
		getLabel("lblInicial", "lblInicial.text");
		texCodigoBarrasInicial = getTextField("texCodigoBarrasInicial", CodigoBarras.class, "codigoInicial",
				AbstractAplField.DocumentType.TEXT, AplTextField.NUMBERS, "texCodigoBarrasInicial.toolTipText");
		// The start code and the quantity both listen for focus loss so that the derived final
		// code stays in step with either edit.
		texCodigoBarrasInicial.addFocusListener(focusHandler);
		btnIncrementar = getButton("btnIncrementar", "GenerarHojaRespuestas.btnIncrementar.toolTipText", "crear18",
				AbstractKeyHandler.getText(10));
		getLabel("lblCantidad", "lblCantidad.text");
		texCantidad = getTextField("texCantidad", "texCantidad.toolTipText");
		texCantidad.addFocusListener(focusHandler);
		getLabel("lblFinal", "lblFinal.text");
		texCodigoBarrasFinal = getTextField("texCodigoBarrasFinal", "texCodigoBarrasFinal.toolTipText");
		getLabel("lblPosicion");
		getLabel("lblPosX");
		texPosX = getTextField("texPosX");
		getLabel("lblPosY");
		texPosY = getTextField("texPosY");

		/*
		 * Opciones
		 */
		getPanel("pnlOpciones");
		getLabel("lblUbicacion", "lblUbicacion.text");
		texFichero = getTextField("texFichero", "texFichero.toolTipText", false);
		btnExaminar = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18",
				AbstractKeyHandler.getText(19));
		// The `AbstractKeyHandler.getText` indices here (10, 14, 17, 18, 19) are the same action
		// numbers that `KeyHandler` maps back to these buttons.
		btnGuardar = getButton("btnGuardar", null, "guardar22", AbstractKeyHandler.getText(14));
		btnVer = getButton("btnVer", null, "ver22", AbstractKeyHandler.getText(18));
		btnImprimir = getButton("btnImprimir", null, "imprimir22", AbstractKeyHandler.getText(17));
	}

	/**
	 * Runs once Spring has built the bean. Parameters are loaded before the controls are adjusted
	 * so the derived final code is already filled when its field is disabled.
	 */
	@PostConstruct
	private void init() {
		/*
		 * cargar parametros
		 */
		cargarParametros();

		/*
		 * ajustar controles
		 */
		ajustarControles();
	}

	/**
	 * Handler para el foco
	 */
	private class FocusHandler extends FocusAdapter {
		@Override
		public void focusLost(final FocusEvent e) {
			calcularCodigoFinal();
		}
	}

	/**
	 * Handler para teclas
	 */
	private class KeyHandler extends DialogKeyHandler {

		private KeyHandler() {
			super(GenerarHojaCodigoBarras.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// The application-wide key handler runs first, then the dialog's own handling, then
			// this dialog's action numbers, each triggering its button through `doClick`.
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 10:
					btnIncrementar.doClick();
					break;
				case 14:
					btnGuardar.doClick();
					break;
				case 18:
					btnVer.doClick();
					break;
				case 17:
					btnImprimir.doClick();
					break;
				case 19:
					// Action 19 is shared by both browse buttons; the field that has focus decides
					// which one runs, and the key does nothing elsewhere.
					if (e.getComponent() == texPlantilla) {
						btnExaminarPlantilla.doClick();
					} else if (e.getComponent() == texFichero) {
						btnExaminar.doClick();
					}
					break;
				default:
					break;
			}
		}
	}
}
