/*
 * Dialog built on AbstractGenerarHoja that produces answer sheets for an exam chosen through
 * SeleccionExamen, which accepts NUEVO and CORREGIDO exams. Choosing an exam (cambiarExamen) loads
 * the exam's stored barcode range, fills the dynamic-template dimensions from the exam, builds the
 * header image and derives the output file name. Sheets can carry DI, a barcode, or no
 * identification. Barcodes come either per student of the course or from a typed range of codes.
 * The overridden hooks supply the checks, the repository call and the saved settings that the base
 * class uses. init loads the stored barcode ranges and the sheet language before the selection,
 * because the repositories are injected after the constructor.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CodigoBarrasRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.beans.GenerarHojaRespuestasBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.AbstractGenerarHoja;
import com.midanix.tcap.gui.tools.Font2Img;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Hojas de respuestas de un examen: plantilla, identificación (DI, código de barras o ninguna), cabecera,
 * idioma y formato; con código de barras, una hoja por alumno del curso o por código de un rango
 */
@Component
@Scope("prototype")
public class GenerarHojaRespuestas extends AbstractGenerarHoja {
	private static final long serialVersionUID = -2958177391018496513L;

	@Autowired
	private AsignaturaRepository asignaturaRepository;

	@Autowired
	private CodigoBarrasRepository codigoBarrasRepository;

	@Autowired
	private ExamenRepository examenRepository;

	private final SeleccionExamen seleccion;
	/**
	 * Holds two TipoHoja values plus a localized text for "none". getTipo maps the text to
	 * NINGUNA.
	 */
	private final AplComboBox<Object> cmbTipoHoja;
	private final AplComboBox<TCapMisc.TipoPlantilla> cmbPlantilla;
	private final AplTextField texPreguntas;
	private final AplTextField texRespuestas;
	private final AplTextField texColumnas;
	private final AplTextField texPreguntasColumna;
	/**
	 * With barcodes, radAlumnos asks for one sheet per student of the course and radCodigos asks
	 * for one sheet per code in a range.
	 */
	private final JRadioButton radAlumnos;
	private final JRadioButton radCodigos;
	private final JButton btnCodigoBarras;
	private final JButton btnIdentificacion;

	public GenerarHojaRespuestas(final TCap padre) {
		super(padre, "jfd/GenerarHojaRespuestas.jfd", "GenerarHojaRespuestas", "CabeceraPlantilla", false);
		getLabel("lblCentro", "lblCentro.text");
		getLabel("lblAsignatura", "lblAsignatura.text");
		getLabel("lblCurso", "lblCurso.text");
		getLabel("lblExamen", "lblExamen.text");
		// Passes null where CorregirPrueba passes TipoPregunta.TEST, and uses cambiarExamen as the
		// exam-change callback.
		this.seleccion = new SeleccionExamen(getComboBox("cmbCentro", "cmbCentro.toolTipText"),
				getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText"), getComboBox("cmbCurso", "cmbCurso.toolTipText"),
				getComboBox("cmbExamen", "cmbExamen.toolTipText"), null, this::cambiarExamen, EstadoExamen.NUEVO,
				EstadoExamen.CORREGIDO);
		getLabel("lblTipoHoja", "GenerarHojaRespuestas.lblTipoHoja.text");
		// cargarParametros selects by the stored TipoHoja's ordinal and uses index 2, the "none"
		// text, for null. The positions match only while DI and CODIGO_BARRAS keep ordinals 0 and
		// 1.
		this.cmbTipoHoja = getComboBox("cmbTipoHoja", new Object[] { TCapMisc.TipoHoja.DI, TCapMisc.TipoHoja.CODIGO_BARRAS,
				Misc.getBundle("GenerarHojaRespuestas.ninguna") }, "GenerarHojaRespuestas.lblTipoHoja.text");
		getLabel("lblPlantilla", "GenerarHojaRespuestas.lblPlantilla.text");
		this.cmbPlantilla = getComboBox("cmbPlantilla", Arrays.stream(TCapMisc.TipoPlantilla.values())
				.filter(t -> t != TCapMisc.TipoPlantilla.HI).toArray(TCapMisc.TipoPlantilla[]::new), "GenerarHojaRespuestas.lblPlantilla.text");
		getLabel("lblPreguntas", "GenerarHojaRespuestas.lblPreguntas.text");
		this.texPreguntas = getTextField("texPreguntas");
		getLabel("lblRespuestas", "GenerarHojaRespuestas.lblRespuestas.text");
		this.texRespuestas = getTextField("texRespuestas");
		getLabel("lblColumnas", "GenerarHojaRespuestas.lblColumnas.text");
		this.texColumnas = getTextField("texColumnas");
		getLabel("lblPreguntasColumna", "GenerarHojaRespuestas.lblPreguntasColumna.text");
		this.texPreguntasColumna = getTextField("texPreguntasColumna");
		this.radAlumnos = getRadioButton("radAlumnos", null, "GenerarHojaRespuestas.radAlumnos.text");
		this.radCodigos = getRadioButton("radCodigos", null, "GenerarHojaRespuestas.radCodigos.text");
		this.btnCodigoBarras = getButton("btnCodigoBarras", null, "crear18");
		this.btnIdentificacion = getButton("btnIdentificacion", null, "participantes18");
		this.btnCodigoBarras.setText(Misc.getBundle(CLASE + ".btnCodigoBarras.text"));
		this.btnIdentificacion.setText(Misc.getBundle(CLASE + ".btnIdentificacion.text"));
		this.btnGuardar = getButton("btnGuardar", null, "guardar22", AbstractKeyHandler.getText(14));
		this.btnVer = getButton("btnVer", null, "ver22", AbstractKeyHandler.getText(18));
		this.btnImprimir = getButton("btnImprimir", null, "imprimir22", AbstractKeyHandler.getText(17));
		this.cmbTipoHoja.addItemListener(e -> ajustarControles());
		// A template change may fill the dimensions from the exam, not just toggle the fields.
		this.cmbPlantilla.addItemListener(e -> medidasExamen());
		this.radAlumnos.addItemListener(e -> ajustarControles());
		setFocusTraversalPolicy(new java.awt.Component[] { this.seleccion.cmbCentro, this.seleccion.cmbAsignatura, this.seleccion.cmbCurso,
				this.seleccion.cmbExamen, this.cmbTipoHoja, this.cmbPlantilla, this.texPreguntas, this.texRespuestas, this.texColumnas,
				this.texPreguntasColumna, this.texCodigoBarrasInicial, this.texCantidad, this.cmbIdioma, this.texFichero });
		// Runs inside the constructor, before injection. Listeners it triggers can reach
		// medidasExamen, which is why that method checks examenRepository for null.
		cargarParametros();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == this.btnCodigoBarras) {
			this.seleccion.guardar();
			// Saves the selection first and passes this dialog to the barcode screen.
			TCap.getInstance().mostrarFicha(TCap.getBean("generarHojaCodigoBarras", GenerarHojaCodigoBarras.class, TCap.getInstance(), this));
		} else if (e.getSource() == this.btnIdentificacion) {
			this.seleccion.guardar();
			TCap.getInstance().mostrarFicha(TCap.getBean("generarHojaIdentificacion", GenerarHojaIdentificacion.class, TCap.getInstance()));
		}
	}

	@Override
	public void salir() {
		this.seleccion.guardar();
		super.salir();
	}

	@Override
	public void setFoco() {
		this.seleccion.cmbCentro.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		final boolean examen = this.seleccion.getExamen() != null;
		final boolean dinamica = this.cmbPlantilla.getSelectedItem() == TCapMisc.TipoPlantilla.DINAMICA;
		for (AplTextField t : List.of(this.texPreguntas, this.texRespuestas, this.texColumnas, this.texPreguntasColumna)) {
			t.setEnabled(dinamica);
		}
		final boolean barras = getTipo() == TipoIdentificacion.CODIGO_BARRAS;
		this.radAlumnos.setEnabled(barras);
		this.radCodigos.setEnabled(barras);
		// The code range fields are active only for barcodes combined with the range option.
		final boolean rango = barras && this.radCodigos.isSelected();
		this.texCodigoBarrasInicial.setEnabled(rango);
		this.texCantidad.setEnabled(rango);
		this.btnIncrementar.setEnabled(rango);
		// Saving and history need an exam.
		this.btnGuardar.setEnabled(examen);
		this.btnHistorial.setEnabled(examen);
	}

	@Override
	protected void cargarParametros() {
		final GenerarHojaRespuestasBean bean = (GenerarHojaRespuestasBean) getBean(GenerarHojaRespuestasBean.class);
		this.cmbTipoHoja.setSelectedIndex(bean.getTipoHoja() == null ? 2 : bean.getTipoHoja().ordinal());
		this.cmbPlantilla.setSelectedItem(bean.getTipoPlantilla());
		this.texPreguntas.setNumber(bean.getPreguntas());
		this.texRespuestas.setNumber(bean.getRespuestas());
		this.texColumnas.setNumber(bean.getColumnas());
		this.texPreguntasColumna.setNumber(bean.getPreguntasColumna());
		// Each opening starts in per-student mode. The radio choice is not saved.
		this.radAlumnos.setSelected(true);
		// Default output is PLANTILLA.pdf in the user folder, until setTextoFichero renames it
		// after the exam.
		this.texFichero.setText(Paths.get(Misc.getDefaultUserFolder(), PLANTILLA + ".pdf").toString());
		this.cargarCodigosBarras(null);
	}

	@Override
	protected boolean comprobar() {
		// Short-circuits in order: no exam fails, range mode also needs comprobarCodigosBarras,
		// and the base checks run last.
		return this.seleccion.getExamen() != null && (!isRango() || comprobarCodigosBarras()) && super.comprobar();
	}

	/** El examen cabe en la plantilla: número de preguntas y de respuestas por pregunta */
	@Override
	protected boolean comprobarHojaRespuestas() {
		// dim[0] is the exam's question count and dim[1] is its largest number of answers per
		// question, compared against the template's capacity below.
		final Integer[] dim = this.examenRepository.getDimension(this.seleccion.getExamen().getId());
		final TCapMisc.TipoPlantilla plantilla = this.cmbPlantilla.getSelectedItem();
		final int preguntas = plantilla == TCapMisc.TipoPlantilla.DINAMICA ? this.texPreguntas.getNumber(true)
				: plantilla == TCapMisc.TipoPlantilla.SECUNDARIA ? 135 : Integer.parseInt(plantilla.name().replaceAll("HR_(\\d+)x.*", "$1"));
		// Answers per question equal the length of the template's letter string.
		final int respuestas = plantilla == TCapMisc.TipoPlantilla.DINAMICA ? this.texRespuestas.getNumber(true) : plantilla.getLetras().length();
		// For example, a 70-question exam on a 60-question template shows the warning with 70 and
		// the answer count, and returns false.
		if (dim[0] > preguntas || dim[1] > respuestas) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarHojaRespuestas.msg.dimension", String.valueOf(dim[0]),
					String.valueOf(dim[1])), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
		return new AbstractGenerarHojaKeyHandler(this);
	}

	@Override
	protected boolean existeCodigosBarras() {
		// A non-null ExamenDto means the repository reports the range from the initial to the
		// final code as already in use. It is named in the warning and makes this method return
		// true.
		final ExamenDto dto = this.codigoBarrasRepository.exists(this.seleccion.getExamen().getId(), this.texCodigoBarrasInicial.getText(),
				this.texCodigoBarrasFinal.getText());
		if (dto != null) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.rangoCodigoBarras", dto.toString()), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			this.texCodigoBarrasInicial.requestFocus();
		}
		return dto != null;
	}

	@Override
	protected List<String> generarPlantilla() {
		// Copies the header texts set by cambiarExamen into the header bean passed to the
		// repository.
		this.beanCabeceraPlantilla.setTexto1(this.texto1);
		this.beanCabeceraPlantilla.setTexto2(this.texto2);
		final TCapMisc.TipoPlantilla plantilla = this.cmbPlantilla.getSelectedItem();
		final boolean dinamica = plantilla == TCapMisc.TipoPlantilla.DINAMICA;
		final boolean barras = getTipo() == TipoIdentificacion.CODIGO_BARRAS;
		return this.examenRepository.generarHojaRespuestas(getTipo(), plantilla, this.beanCabeceraPlantilla, TCapMisc.generarLogo(this.imagen),
				getFormatoPlantilla(), this.cmbIdioma.getSelectedItem(), this.texFichero.getText(),
				barras && !isRango() ? this.seleccion.getCurso().getId() : null, null,
				isRango() ? generarCodigosBarras(this.texCodigoBarrasInicial.getText(), this.texCantidad.getNumber()) : null,
				dinamica ? this.texPreguntas.getNumber(true) : 0, this.texRespuestas.getNumber(true), this.texColumnas.getNumber(true),
				this.texPreguntasColumna.getNumber(true));
	}

	@Override
	protected Asignatura getAsignatura() {
		// Reloads the subject by id. The result is null when no subject is selected or none is
		// found.
		return this.seleccion.getAsignatura() == null ? null
				: this.asignaturaRepository.findById(this.seleccion.getAsignatura().getId()).orElse(null);
	}

	@Override
	protected String getDescripcionExamen() {
		return this.seleccion.getExamen() == null ? null : this.seleccion.getExamen().toString();
	}

	@Override
	protected void guardarCodigosBarras() {
		// Only range mode records the codes against the exam. Per-student mode stores nothing
		// here.
		if (isRango()) {
			this.codigoBarrasRepository.save(this.seleccion.getExamen().getId(), this.texCodigoBarrasInicial.getText(),
					this.texCodigoBarrasFinal.getText());
		}
	}

	@Override
	protected void guardarParametros() {
		final GenerarHojaRespuestasBean bean = new GenerarHojaRespuestasBean();
		// The "none" entry is stored as null, which cargarParametros turns back into index 2.
		bean.setTipoHoja(this.cmbTipoHoja.getSelectedItem() instanceof TCapMisc.TipoHoja ? (TCapMisc.TipoHoja) this.cmbTipoHoja.getSelectedItem() : null);
		bean.setTipoPlantilla(this.cmbPlantilla.getSelectedItem());
		bean.setPreguntas(this.texPreguntas.getNumber(true));
		bean.setRespuestas(this.texRespuestas.getNumber(true));
		bean.setColumnas(this.texColumnas.getNumber(true));
		bean.setPreguntasColumna(this.texPreguntasColumna.getNumber(true));
		Misc.saveBean(this.ficheroBean, bean);
	}

	/** Fichero con el nombre del examen en la carpeta actual */
	@Override
	protected void setTextoFichero() {
		// Without an exam the base name is PLANTILLA.
		final String nombre = this.seleccion.getExamen() == null ? PLANTILLA : this.seleccion.getExamen().getDescripcion();
		// Keeps the folder of the current text, replaces characters not allowed in Windows file
		// names with "_" (e.g. "Tema 1/2" becomes "Tema 1_2"), and appends the extension of the
		// chosen format.
		this.texFichero.setText(Misc.buildString(FilenameUtils.getFullPath(this.texFichero.getText()),
				Misc.getBundle("GenerarHojaRespuestas.fichero", nombre).replaceAll("[\\\\/:*?\"<>|]", "_"), ".",
				getFormatoPlantilla().getExtension()));
	}

	private TipoIdentificacion getTipo() {
		final Object o = this.cmbTipoHoja.getSelectedItem();
		// Maps TipoHoja by constant name. The "none" text, or no selection, gives NINGUNA.
		return o instanceof TCapMisc.TipoHoja ? TipoIdentificacion.valueOf(((TCapMisc.TipoHoja) o).name()) : TipoIdentificacion.NINGUNA;
	}

	private boolean isRango() {
		return getTipo() == TipoIdentificacion.CODIGO_BARRAS && this.radCodigos.isSelected();
	}

	/** Con la plantilla dinámica y sin medidas, las del examen */
	private void medidasExamen() {
		// Fills the fields only when the question field holds 0, so dimensions the user typed are
		// never overwritten. Otherwise only the controls are refreshed.
		if (this.seleccion.getExamen() != null && this.examenRepository != null
				&& this.cmbPlantilla.getSelectedItem() == TCapMisc.TipoPlantilla.DINAMICA && this.texPreguntas.getNumber(true) == 0) {
			final Integer[] dim = this.examenRepository.getDimension(this.seleccion.getExamen().getId());
			this.texPreguntas.setNumber(dim[0]);
			this.texRespuestas.setNumber(dim[1]);
		}
		ajustarControles();
	}

	/** Cabecera del examen: la imagen elegida o el nombre de la asignatura y el examen con el logo del centro */
	private void cambiarExamen() {
		final ExamenDto examen = this.seleccion.getExamen();
		if (examen != null) {
			// codigosBarra is keyed by exam id and filled in init. It is null before that, which
			// loads no range.
			this.cargarCodigosBarras(this.codigosBarra == null ? null : this.codigosBarra.get(examen.getId()));
			medidasExamen();
			try {
				// A header image chosen by the user takes precedence over the generated one.
				if (this.beanCabeceraPlantilla.isSeleccionar()) {
					final File cabecera = TCapMisc.generarCabecera(this.beanCabeceraPlantilla.getImagenSeleccionar());
					setCabecera(cabecera);
					this.imgImagen.setImageIcon(miniatura(cabecera));
				} else {
					final Asignatura asignatura = getAsignatura();
					// The centre may have no logo, in which case the header is drawn without it.
					this.imagen = asignatura.getCentro().getImagen() == null ? null : asignatura.getCentro().getImagen().getImagenIcon();
					// Draws the subject name and the exam description into a temporary BMP, using
					// the chosen fonts and centring.
					final Font2Img font2Img = new Font2Img(File.createTempFile("header", ".bmp").getPath(), asignatura.getNombre(),
							getDescripcionExamen(), getFuente1(), getFuente2(), this.beanCabeceraPlantilla.isCentrado1(),
							this.beanCabeceraPlantilla.isCentrado2(), this.imagen == null ? null : this.imagen.getImage());
					// A non-empty error list shows the errors and leaves the empty header
					// placeholder. texto1 and texto2 then keep their previous values.
					final List<String> errores = font2Img.comprobar();
					if (errores.isEmpty()) {
						final File cabecera = font2Img.generarFichero();
						setCabecera(cabecera);
						this.imgImagen.setImageIcon(miniatura(cabecera));
						this.texto1 = asignatura.getNombre();
						this.texto2 = getDescripcionExamen();
					} else {
						TCapMisc.mostrarErrorCabecera(getContentPane(), errores);
						this.imgImagen.setImageIcon(this.cabeceraVacia);
					}
				}
			} catch (final Exception e) {
				AplLogger.LOG.error(e.getLocalizedMessage(), e);
			}
		}
		// Runs even with no exam, which resets the name to PLANTILLA.
		setTextoFichero();
		ajustarControles();
	}

	@PostConstruct
	private void init() {
		// Loads every stored range before the selection so that the first cambiarExamen can look
		// up its exam.
		this.codigosBarra = this.codigoBarrasRepository.getAll();
		this.cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaHoja());
		// A saved language that is not in the combo leaves no selection. The code then takes the
		// language matching the locale, or ESPANOL when none matches.
		if (this.cmbIdioma.getSelectedIndex() == -1) {
			this.cmbIdioma.setSelectedItem(Arrays.stream(TipoIdiomaHoja.values())
					.filter(t -> Misc.getLocale().getLanguage().equals(t.toValue())).findFirst().orElse(TipoIdiomaHoja.ESPANOL));
		}
		// Loads the selection only now that the repositories are injected, since cambiarExamen
		// uses them.
		this.seleccion.cargar();
		ajustarControles();
	}
}
