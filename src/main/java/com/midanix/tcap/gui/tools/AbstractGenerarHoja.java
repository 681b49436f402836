/*
 * Base dialog for the screens that produce printable sheets. The constructor builds the shared
 * controls: barcode start, quantity and computed end, language, header image preview, PDF/JPEG
 * choice and output path. Subclasses create the save, view and print buttons and supply loading,
 * checking, generation and persistence through the abstract methods. On save, comprobar validates
 * the output file, and then a background worker calls generarPlantilla and guardarCodigosBarras in
 * that order. The list of written files it returns decides whether view and print are enabled. The
 * header image choice is persisted in a bean file every time it is inserted or removed.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.CodigoBarras;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.beans.CabeceraPlantillaBean;
import com.midanix.tcap.gui.beans.GenerarHojaIdentificacionBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FilenameUtils;

/**
 * Base de las pantallas que generan hojas (respuestas e identificación): rango de códigos de barras, idioma,
 * cabecera (texto con el logo del centro o imagen elegida), formato y fichero de salida
 */
public abstract class AbstractGenerarHoja extends AbstractAplDialog {
	private static final long serialVersionUID = 4017640839174152290L;

	/** Nombre por defecto del fichero generado */
	public static final String PLANTILLA = "plantilla";

	protected AplTextField texCodigoBarrasInicial;
	protected AplTextField texCantidad;
	protected AplTextField texCodigoBarrasFinal;
	protected AplTextField texFichero;
	protected AplComboBox<TipoIdiomaHoja> cmbIdioma;
	protected JButton btnIncrementar;
	protected JButton btnHistorial;
	protected JButton btnExaminar;
	protected JButton btnInsertarImagen;
	protected JButton btnBorrarImagen;
	protected AplImageField imgImagen;
	// Los crea la subclase
	protected JButton btnGuardar;
	/**
	 * ajustarControles enables btnVer and btnImprimir without a null check, so the subclass must
	 * create them before that method runs.
	 */
	protected JButton btnVer;
	protected JButton btnImprimir;

	protected GenerarHojaIdentificacionBean beanGenerarHojaIdentificacion;
	protected CabeceraPlantillaBean beanCabeceraPlantilla;
	protected String texto1;
	protected String texto2;
	protected ImageIcon imagen;
	/**
	 * Black placeholder a quarter of the header size, shown whenever no header image is chosen.
	 */
	protected ImageIcon cabeceraVacia = new ImageIcon(
			new BufferedImage(TCapMisc.CABECERA_ANCHO / 4, TCapMisc.CABECERA_ALTO / 4, BufferedImage.TYPE_INT_RGB));
	protected Map<Long, List<String[]>> codigosBarra;
	/**
	 * Rewrites the output file's extension whenever the selected format changes. It is registered
	 * only on radPdf.
	 */
	protected ItemListener formatoItemHandler = e -> setExtension();

	/**
	 * Bean file that the header settings are loaded from in the constructor and saved to after
	 * each insert or delete.
	 */
	private final String ficheroCabecera;
	/**
	 * Identification sheets skip the answer-sheet fit check in comprobar.
	 */
	private final boolean hojaIdentificacion;
	private final JRadioButton radPdf;
	private final JRadioButton radJpeg;
	/**
	 * Header file produced from the chosen image. It is reset to null when the image is removed.
	 */
	private File cabecera;
	/**
	 * Paths returned by the last generation. Only the first one is opened by Ver, every one is
	 * printed, and an empty list disables both buttons.
	 */
	private List<String> ficheros = new ArrayList<>();

	public AbstractGenerarHoja(final Window padre, final String ruta, final String clase, final String ficheroCabecera,
			final boolean hojaIdentificacion) {
		super(padre, ruta, clase);
		this.ficheroCabecera = ficheroCabecera;
		this.hojaIdentificacion = hojaIdentificacion;
		this.beanCabeceraPlantilla = Misc.loadBean(CabeceraPlantillaBean.class, ficheroCabecera);
		getPanel("pnlCodigoBarras", "lblCodigoBarras.text");
		getLabel("lblInicial", "lblInicial.text");
		this.texCodigoBarrasInicial = getTextField("texCodigoBarrasInicial", CodigoBarras.class, "codigoInicial",
				AbstractAplField.DocumentType.TEXT, AplTextField.NUMBERS, "texCodigoBarrasInicial.toolTipText");
		this.btnIncrementar = getButton("btnIncrementar", "GenerarHojaRespuestas.btnIncrementar.toolTipText", "crear18",
				AbstractKeyHandler.getText(10));
		this.btnHistorial = getButton("btnHistorial", "btnHistorialCodigos.toolTipText", "ver18");
		getLabel("lblCantidad", "lblCantidad.text");
		this.texCantidad = getTextField("texCantidad", "texCantidad.toolTipText");
		getLabel("lblFinal", "lblFinal.text");
		this.texCodigoBarrasFinal = getTextField("texCodigoBarrasFinal", "texCodigoBarrasFinal.toolTipText");
		// Either field losing focus recomputes the final code, so the read-only end value follows
		// what the user typed.
		final FocusAdapter calcular = new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				calcularCodigoFinal();
			}
		};
		this.texCodigoBarrasInicial.addFocusListener(calcular);
		this.texCantidad.addFocusListener(calcular);
		getLabel("lblIdioma", "lblIdioma.text");
		this.cmbIdioma = getComboBox("cmbIdioma", TipoIdiomaHoja.valuesIdiomas(), "cmbIdioma.toolTipText");
		getLabel("lblCabecera", "lblCabecera.text");
		this.imgImagen = getImageField("imgImagen");
		this.imgImagen.setImageIcon(this.cabeceraVacia);
		this.btnInsertarImagen = getButton("btnInsertarImagen", "btnInsertarImagen.toolTipText", "imagen18");
		this.btnBorrarImagen = getButton("btnBorrarImagen", "btnBorrarImagen.toolTipText", "deshacer18");
		getLabel("lblFormato", "lblFormato.text");
		this.radPdf = getRadioButton("radPdf", null, "radPdf.text");
		this.radJpeg = getRadioButton("radJpeg", null, "radJpeg.text");
		// PDF is the default format. getFormatoPlantilla falls back to PDF unless JPEG is
		// selected.
		this.radPdf.setSelected(true);
		this.radPdf.addItemListener(this.formatoItemHandler);
		getLabel("lblUbicacion", "lblUbicacion.text");
		this.texFichero = getTextField("texFichero", "texFichero.toolTipText", false);
		this.btnExaminar = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
	}

	// ---------------------------------------------------------------- lo que pone cada hoja

	protected abstract void cargarParametros();

	/** Si el examen cabe en la plantilla (solo hojas de respuestas) */
	protected abstract boolean comprobarHojaRespuestas();

	protected abstract boolean existeCodigosBarras();

	/** Genera las hojas y devuelve los ficheros escritos */
	protected abstract List<String> generarPlantilla();

	protected abstract Asignatura getAsignatura();

	protected abstract String getDescripcionExamen();

	protected abstract void guardarCodigosBarras();

	protected abstract void guardarParametros();

	protected abstract void setTextoFichero();

	// ---------------------------------------------------------------- acciones

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		final Object o = e.getSource();
		if (o == this.btnIncrementar) {
			// Moves the start to the code after the current range and keeps the field width. For
			// example, "00001000" with quantity 50 becomes "00001050" through the format %08d.
			this.texCodigoBarrasInicial.setText(String.format("%0" + this.texCodigoBarrasInicial.getText().length() + "d",
					Long.parseLong(this.texCodigoBarrasInicial.getText()) + this.texCantidad.getNumber(true).intValue()));
			// The new range is marked as not coming from a saved exam, the same flag
			// cargarCodigosBarras sets.
			this.texCodigoBarrasInicial.putClientProperty("", Boolean.FALSE);
			calcularCodigoFinal();
		} else if (o == this.btnHistorial) {
			TCap.getBean("historialCodigosBarras", HistorialCodigosBarras.class, TCap.getInstance());
		} else if (o == this.btnExaminar) {
			examinar();
		} else if (o == this.btnInsertarImagen) {
			insertarImagen();
		} else if (o == this.btnBorrarImagen) {
			// Clears the image choice in the bean and persists it before resetting the preview.
			// ajustarIconos then disables the delete button, because the bean's seleccionar flag
			// is now false.
			this.beanCabeceraPlantilla.setSeleccionar(false);
			this.beanCabeceraPlantilla.setImagenSeleccionar(null);
			Misc.saveBean(this.ficheroCabecera, this.beanCabeceraPlantilla);
			this.cabecera = null;
			this.imgImagen.setImageIcon(this.cabeceraVacia);
			ajustarIconos();
		} else if (o == this.btnGuardar) {
			guardar();
		} else if (o == this.btnVer && !this.ficheros.isEmpty()) {
			Misc.openFile(new File(this.ficheros.get(0)));
		} else if (o == this.btnImprimir) {
			this.ficheros.forEach(f -> Misc.printFile(new File(f)));
		}
	}

	@Override
	public void salir() {
		// Parameters are saved before the dialog is disposed, so they survive every exit through
		// salir.
		guardarParametros();
		dispose();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// The final code is always derived, never typed, so its field stays disabled.
		this.texCodigoBarrasFinal.setEnabled(false);
		this.btnVer.setEnabled(!this.ficheros.isEmpty());
		this.btnImprimir.setEnabled(!this.ficheros.isEmpty());
		ajustarIconos();
	}

	protected void ajustarIconos() {
		ajustarIconos(true);
	}

	protected void ajustarIconos(final boolean insertar) {
		this.btnInsertarImagen.setEnabled(insertar);
		// The delete button follows the persisted bean flag, not whether a preview image is
		// currently shown.
		this.btnBorrarImagen.setEnabled(this.beanCabeceraPlantilla.isSeleccionar());
	}

	/** Fichero de salida con la extensión del formato */
	protected boolean comprobar() {
		// The fit check runs only for answer sheets and only when the user's option asks for it. A
		// failure stops before the file is checked.
		if (!this.hojaIdentificacion && UserData.getInstance().isComprobarHojaRespuestas() && !comprobarHojaRespuestas()) {
			return false;
		}
		this.pnlGeneral.requestFocus();
		// A null result means the path was rejected. Otherwise the returned path, carrying the
		// format's extension, replaces the field text.
		final String fichero = MiscComponent.checkFile(getContentPane(), this.texFichero, this.texFichero.getToolTipText(), true,
				getFormatoPlantilla().getExtension());
		if (fichero == null) {
			this.texFichero.requestFocus();
			return false;
		}
		this.texFichero.setText(fichero);
		return true;
	}

	/** Código inicial de 8 dígitos o más, cantidad entre 1 y 1000 y rango libre */
	protected boolean comprobarCodigosBarras() {
		// Checks run in order and the first failure wins. The warning names it and focus moves to
		// the offending field.
		String mensaje = null;
		AplTextField campo = this.texCodigoBarrasInicial;
		if (this.texCodigoBarrasInicial.isEmpty()) {
			mensaje = Misc.getBundle("msg.requerido", this.texCodigoBarrasInicial.getToolTipText());
		} else if (this.texCodigoBarrasInicial.getText().length() < 8) {
			mensaje = Misc.getBundle("GenerarHojaRespuestas.msg.codigoBarras");
		} else if (this.texCantidad.isEmpty() || this.texCantidad.getNumber().intValue() < 1 || this.texCantidad.getNumber().intValue() > 1000) {
			mensaje = Misc.getBundle("GenerarHojaRespuestas.msg.cantidad");
			campo = this.texCantidad;
		}
		if (mensaje != null) {
			AplOptionPane.showDialog(getContentPane(), mensaje, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			campo.requestFocus();
			return false;
		}
		calcularCodigoFinal();
		// Valid input still fails when the subclass reports that the codes already exist.
		return !existeCodigosBarras();
	}

	/** Un código por hoja, con los ceros a la izquierda del inicial */
	protected List<String[]> generarCodigosBarras(final String inicial, final Integer cantidad) {
		// One single-element array per sheet, each zero-padded to the start code's length. For
		// example, "00000998" with 3 gives 00000998, 00000999 and 00001000. A value longer than
		// the start simply grows, since the format pads only to a minimum width.
		final List<String[]> codigos = new ArrayList<>();
		for (int i = 0; i < cantidad; i++) {
			codigos.add(new String[] { String.format("%0" + inicial.length() + "d", Long.parseLong(inicial) + i) });
		}
		return codigos;
	}

	protected FormatoPlantilla getFormatoPlantilla() {
		// JPEG only when its radio is selected; every other state yields PDF.
		return this.radJpeg.isSelected() ? FormatoPlantilla.JPEG : FormatoPlantilla.PDF;
	}

	/**
	 * Rango del examen ya guardado (el último; client property "" = TRUE) o el del bean (FALSE)
	 */
	protected void cargarCodigosBarras(final List<String[]> rangos) {
		if (rangos != null && !rangos.isEmpty()) {
			// Only the last saved range is used. Its first element is the start and its second is
			// the inclusive end, so ["00001000","00001049"] gives a quantity of 1049 - 1000 + 1 =
			// 50.
			final String[] rango = rangos.get(rangos.size() - 1);
			this.texCodigoBarrasInicial.setText(rango[0]);
			this.texCantidad.setNumber(Long.parseLong(rango[1]) - Long.parseLong(rango[0]) + 1);
			this.texCodigoBarrasInicial.putClientProperty("", Boolean.TRUE);
		} else {
			// Without a saved range and without a bean, the fields keep their current text.
			if (this.beanGenerarHojaIdentificacion != null) {
				this.texCodigoBarrasInicial.setText(this.beanGenerarHojaIdentificacion.getCodigoInicial());
				this.texCantidad.setNumber(this.beanGenerarHojaIdentificacion.getCantidad());
			}
			this.texCodigoBarrasInicial.putClientProperty("", Boolean.FALSE);
		}
		// The end field is refreshed in both branches because setText here does not go through the
		// focus listeners.
		calcularCodigoFinal();
	}

	protected void setCabecera(final File cabecera) {
		this.cabecera = cabecera;
	}

	protected File getCabecera() {
		return this.cabecera;
	}

	protected Font getFuente1() {
		return this.beanCabeceraPlantilla.getFuente1();
	}

	protected Font getFuente2() {
		return this.beanCabeceraPlantilla.getFuente2();
	}

	/** La cabecera al ancho del visor */
	protected static ImageIcon miniatura(final File cabecera) {
		// Scales the header to 350 pixels wide and keeps its proportions. For example, a 1400x400
		// image becomes 350x100. The Math.max guards keep both sizes at least 1, because
		// BufferedImage rejects non-positive dimensions, even for an image that failed to load.
		final ImageIcon icono = new ImageIcon(cabecera.getPath());
		final BufferedImage imagen = new BufferedImage(350, Math.max(1, 350 * icono.getIconHeight() / Math.max(1, icono.getIconWidth())),
				BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = imagen.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(icono.getImage(), 0, 0, imagen.getWidth(), imagen.getHeight(), null);
		g.dispose();
		return new ImageIcon(imagen);
	}

	private void calcularCodigoFinal() {
		// An empty start or quantity, or a quantity of 0, clears the end. Otherwise end = start +
		// quantity - 1, zero-padded to the start's width: "00001000" and 50 give "00001049".
		if (this.texCodigoBarrasInicial.isEmpty() || this.texCantidad.isEmpty() || this.texCantidad.getNumber().intValue() == 0) {
			this.texCodigoBarrasFinal.setText(null);
		} else {
			this.texCodigoBarrasFinal.setText(String.format("%0" + this.texCodigoBarrasInicial.getText().length() + "d",
					Long.parseLong(this.texCodigoBarrasInicial.getText()) + this.texCantidad.getNumber().intValue() - 1));
		}
	}

	private void setExtension() {
		// An empty path is left as is. Otherwise only the extension is replaced, so the base name
		// and folder stay the same.
		if (!this.texFichero.isEmpty()) {
			this.texFichero.setText(FilenameUtils.removeExtension(this.texFichero.getText()) + "." + getFormatoPlantilla().getExtension());
		}
	}

	private void examinar() {
		// Save dialog filtered to the current format and preselected with the current path. The
		// extension is forced after approval because the user may type any name.
		final JFileChooser dialogo = new JFileChooser();
		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(this.texFichero.getToolTipText());
		setFileFilters(dialogo, FormatoPlantilla.getFiltersMap(getFormatoPlantilla()), getFormatoPlantilla().getText());
		setSelectedFile(dialogo, this.texFichero.getText());
		// Focus returns to the path field whether the dialog was approved or cancelled.
		if (dialogo.showSaveDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			this.texFichero.setText(dialogo.getSelectedFile().getPath());
			setExtension();
		}
		this.texFichero.requestFocus();
	}

	private void insertarImagen() {
		final JFileChooser dialogo = new JFileChooser();
		TCapMisc.setApproveButton(dialogo);
		dialogo.setFileFilter(new FileNameExtensionFilter(Misc.getBundle("btnInsertarImagen.toolTipText"), "jpg", "jpeg", "png", "bmp", "gif"));
		setSelectedFile(dialogo, this.beanCabeceraPlantilla.getImagenSeleccionar());
		if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			final String ruta = dialogo.getSelectedFile().getPath();
			try {
				// The image is converted into a header file first. If conversion throws a
				// RuntimeException, a warning is shown and the bean, preview and current header
				// stay unchanged.
				this.cabecera = TCapMisc.generarCabecera(ruta);
			} catch (final RuntimeException e) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.ficheroIncorrecto"), Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			// The choice is persisted only after a successful conversion. The original path is
			// kept so the next file chooser opens on it.
			this.beanCabeceraPlantilla.setSeleccionar(true);
			this.beanCabeceraPlantilla.setImagenSeleccionar(ruta);
			Misc.saveBean(this.ficheroCabecera, this.beanCabeceraPlantilla);
			this.imgImagen.setImageIcon(miniatura(this.cabecera));
			ajustarIconos();
		}
	}

	/** Genera en segundo plano; al acabar se pueden ver e imprimir los ficheros */
	private void guardar() {
		// Nothing is generated unless comprobar accepts the answer-sheet fit and the output file.
		if (!comprobar()) {
			return;
		}
		// Shows the loading message, and the worker then runs its construct step off the event
		// thread.
		cargandoDatos(Misc.getBundle("cargandoHojasRespuestas"));
		new AbstractAplSwingWorker<List<String>, Void>(CLASE + ".btnGuardar") {
			@Override
			protected List<String> construct() throws Exception {
				final List<String> lista = generarPlantilla();
				// Barcodes are recorded only after generarPlantilla returns without throwing, so a
				// failed generation saves no codes.
				guardarCodigosBarras();
				return lista;
			}

			@Override
			protected void finished(final List<String> lista) {
				// A null result becomes an empty list. This runs before ajustarControles, which
				// reads the field to enable or disable view and print.
				ficheros = lista == null ? new ArrayList<>() : lista;
				ajustarControles();
				// The count message appears only when a list came back, giving its size as the
				// number of files.
				if (lista != null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.ficherosGenerados", String.valueOf(lista.size())),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
				}
				setFoco();
			}
		}.queue(getContentPane());
	}

	/**
	 * Teclas de la base: incrementar (10), guardar (14), ver (18), imprimir (17) y examinar (19)
	 */
	protected class AbstractGenerarHojaKeyHandler extends AbstractAplDialog.DialogKeyHandler {
		public AbstractGenerarHojaKeyHandler(final AbstractGenerarHoja dialogo) {
			super(dialogo);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// The application-level handler sees every key first, then the dialog handler. A
			// mapped action clicks its button and consumes the event so it goes no further.
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);
			final JButton boton = switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 10 -> btnIncrementar;
				case 14 -> btnGuardar;
				case 18 -> btnVer;
				case 17 -> btnImprimir;
				case 19 -> btnExaminar;
				default -> null;
			};
			if (boton != null) {
				boton.doClick();
				e.consume();
			}
		}
	}
}
