/*
 * Drives a dialog that generates identification sheets for exams. The user picks a centre, then a
 * subject, a course and an exam in cascading combo boxes, and each level is filled by a background
 * worker whose finished callback adds the items and starts the next level's load. The shared
 * cargando flag keeps the item listener from reloading while a callback fills a combo, and
 * seleccionarUltimo decides whether the last or the first entry gets picked. Choosing an exam
 * loads its barcode range, renders the header image and renames the output file. Settings come
 * from UserData and a saved bean at construction and are written back in guardarParametros.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CodigoBarrasRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.gui.beans.CabeceraPlantillaBean;
import com.midanix.tcap.gui.beans.GenerarHojaIdentificacionBean;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.AbstractGenerarHoja;
import com.midanix.tcap.gui.tools.Font2Img;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup its own dialog, so combo contents and the
 * cargando/seleccionarUltimo flags are never shared between two open dialogs.
 */
@Component
@Scope("prototype")
public class GenerarHojaIdentificacion extends AbstractGenerarHoja {
	private static final long serialVersionUID = -3135440220932783764L;

	/**
	 * Prefix of the default instructions file; btnRestablecerActionPerformed appends the user's
	 * locale and ".txt", so locale "es" reads ./etc/instrucciones_es.txt relative to the working
	 * directory.
	 */
	private static String INSTRUCCIONES = "./etc/instrucciones_";

	@Autowired
	private AsignaturaRepository asignaturaRepository;

	@Autowired
	private CentroRepository centroRepository;

	@Autowired
	private CodigoBarrasRepository codigoBarrasRepository;

	@Autowired
	private CursoRepository cursoRepository;

	@Autowired
	private ExamenRepository examenRepository;

	private AplComboBox<CentroItemDto> cmbCentro;

	private AplComboBox<AsignaturaItemDto> cmbAsignatura;

	private AplComboBox<CursoItemDto> cmbCurso;

	private AplComboBox<ExamenDto> cmbExamen;

	private HTMLEditorPane htmlInstrucciones;

	private JButton btnRestablecer;

	/**
	 * One listener serves all four combos and dispatches on the event source.
	 */
	private final ItemHandler itemHandler = new ItemHandler();

	/**
	 * True while a worker's finished callback adds items and picks one, so the SELECTED events
	 * this causes don't start a second reload; the callback starts the next level itself instead.
	 */
	private boolean cargando = false;

	/**
	 * Starts true so the first cascade picks the last entry through TCapMisc.selectLastItem;
	 * cargarExamenes clears it after the first non-empty exam list, and later cascades pick index
	 * 0.
	 */
	private boolean seleccionarUltimo = true;

	/**
	 * iniciarComponentes must run first, because the focus order and cargarParametros both use the
	 * combos and editors it creates; data loading waits for init, since the injected repositories
	 * are not yet set here.
	 */
	public GenerarHojaIdentificacion(final Window padre) {
		super(padre, "jfd/GenerarHojaIdentificacion.jfd", "GenerarHojaIdentificacion",
				"CabeceraPlantillaHojaIdentificacion", true);
		iniciarComponentes();
		setFocusTraversalPolicy(new java.awt.Component[] { this.cmbCentro, this.cmbAsignatura, this.cmbCurso, this.cmbExamen,
				this.texCodigoBarrasInicial, this.texCantidad, this.htmlInstrucciones, this.cmbIdioma, this.texFichero });
		this.cargarParametros();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		// The superclass handles the shared buttons first; only the restore-instructions button is
		// specific to this dialog.
		if (e.getSource() == this.btnRestablecer) {
			this.btnRestablecerActionPerformed();
		}
	}

	public void setFoco() {
		this.cmbCentro.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// Every exam-dependent action stays disabled while the exam combo is empty.
		this.btnIncrementar.setEnabled(this.cmbExamen.getItemCount() != 0);
		this.btnHistorial.setEnabled(this.cmbExamen.getItemCount() != 0);
		this.btnRestablecer.setEnabled(this.cmbExamen.getItemCount() != 0);
		this.btnExaminar.setEnabled(this.cmbExamen.getItemCount() != 0);
		this.btnGuardar.setEnabled(this.cmbExamen.getItemCount() != 0);
	}

	@Override
	protected void ajustarIconos(final boolean insertar) {
		super.ajustarIconos(insertar);
		// Inserting an image is likewise only allowed once an exam exists.
		this.btnInsertarImagen.setEnabled(this.cmbExamen.getItemCount() != 0);
	}

	protected void cargarParametros() {
		// The last-used ids from UserData are stored on each combo under the "seleccionarId"
		// client property before any list is loaded.
		this.cmbCentro.putClientProperty("seleccionarId", UserData.getInstance().getIdCentro());
		this.cmbAsignatura.putClientProperty("seleccionarId", UserData.getInstance().getIdAsignatura());
		this.cmbCurso.putClientProperty("seleccionarId", UserData.getInstance().getIdCurso());
		this.cmbExamen.putClientProperty("seleccionarId", UserData.getInstance().getIdExamen());
		this.beanGenerarHojaIdentificacion = (GenerarHojaIdentificacionBean) this
				.getBean(GenerarHojaIdentificacionBean.class, "GenerarHojaIdentificacion");
		this.beanCabeceraPlantilla = Misc.loadBean(CabeceraPlantillaBean.class,
				"CabeceraPlantillaHojaIdentificacion");
		// Null instructions in the saved bean mean none were saved, so the default file for the
		// user's locale is loaded instead.
		if (this.beanGenerarHojaIdentificacion.getInstrucciones() == null) {
			this.btnRestablecerActionPerformed();
		} else {
			this.htmlInstrucciones.setText(this.beanGenerarHojaIdentificacion.getInstrucciones());
		}
		// With no saved output path, the default is PLANTILLA inside the user's default folder.
		this.texFichero.setText(this.beanGenerarHojaIdentificacion.getFichero() == null
				? Paths.get(Misc.getDefaultUserFolder(), PLANTILLA).toString()
				: this.beanGenerarHojaIdentificacion.getFichero());
	}

	@Override
	protected boolean comprobar() {
		// The checks short-circuit in this order: subject and exam, then barcodes, then the
		// superclass; the first failure stops the rest, so only one warning is shown.
		if (this.comprobarAsignatura() && super.comprobarCodigosBarras() && super.comprobar()) return true;
		return false;
	}

	protected boolean comprobarAsignatura() {
		this.pnlGeneral.requestFocus();
		// When a header image is already shown, subject and exam are not required; otherwise each
		// missing one gets a warning and focus moves to its combo.
		if (this.imgImagen.getImageIcon() == null) {
			if (this.getAsignaturaItemDto() == null) {
				AplOptionPane.showDialog(this.getContentPane(),
						Misc.getBundle("msg.requerido", new String[] { this.cmbAsignatura.getToolTipText() }),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				this.cmbAsignatura.requestFocus();
				return false;
			}
			if (this.getExamenDto() == null) {
				AplOptionPane.showDialog(this.getContentPane(),
						Misc.getBundle("msg.requerido", new String[] { this.cmbExamen.getToolTipText() }),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				this.cmbExamen.requestFocus();
				return false;
			}
		}
		return true;
	}

	protected boolean comprobarHojaRespuestas() {
		return false;
	}

	protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	/**
	 * A non-null result from exists means the range from the initial to the final code is already
	 * used by that exam, whose text goes into the warning. An exam must be selected, since its id
	 * is read without a null check.
	 */
	protected boolean existeCodigosBarras() {
		final ExamenDto dto = this.codigoBarrasRepository.exists(this.getExamenDto().getId(),
				this.texCodigoBarrasInicial.getText(), this.texCodigoBarrasFinal.getText());
		if (dto != null) {
			AplOptionPane.showDialog(this.getContentPane(),
					Misc.getBundle("msg.rangoCodigoBarras", new String[] { dto.toString() }), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			this.texCodigoBarrasInicial.requestFocus();
			return true;
		}
		return false;
	}

	protected List<String> generarPlantilla() {
		// texto1 and texto2 hold the subject name and exam description from the last header that
		// cargarCabecera rendered without errors.
		this.beanCabeceraPlantilla.setTexto1(this.texto1);
		this.beanCabeceraPlantilla.setTexto2(this.texto2);
		// The superclass builds the code list from the initial code and the quantity; the
		// repository then produces the sheet from the instructions HTML, header bean, logo,
		// format, language, output path and codes.
		final List<String[]> codigos = this.generarCodigosBarras(this.texCodigoBarrasInicial.getText(),
				this.texCantidad.getNumber());
		return this.examenRepository.generarHojaIdentificacion(this.htmlInstrucciones.getText(),
				this.beanCabeceraPlantilla, TCapMisc.generarLogo(this.imagen), this.getFormatoPlantilla(),
				this.cmbIdioma.getSelectedItem(), this.texFichero.getText(), codigos);
	}

	/**
	 * Looks up the full entity by the selected item's id; it is null when there is no selection or
	 * no matching row.
	 */
	protected Asignatura getAsignatura() {
		return this.getAsignaturaItemDto() == null
				? null
				: this.asignaturaRepository.findById(this.getAsignaturaItemDto().getId()).orElse(null);
	}

	protected String getDescripcionExamen() {
		return this.cmbExamen.getSelectedIndex() != -1 ? Misc.buildString(this.getExamenDto().toString()) : null;
	}

	protected void guardarCodigosBarras() {
		this.codigoBarrasRepository.save(this.getExamenDto().getId(), this.texCodigoBarrasInicial.getText(),
				this.texCodigoBarrasFinal.getText());
	}

	protected void guardarParametros() {
		// For each level, an empty selection (index -1) stores a null id.
		UserData.getInstance().setIdCentro(this.cmbCentro.getSelectedIndex() == -1
				? null
				: this.cmbCentro.getSelectedItem().getId());
		UserData.getInstance().setIdAsignatura(this.cmbAsignatura.getSelectedIndex() == -1
				? null
				: this.cmbAsignatura.getSelectedItem().getId());
		UserData.getInstance().setIdCurso(this.cmbCurso.getSelectedIndex() == -1
				? null
				: this.cmbCurso.getSelectedItem().getId());
		UserData.getInstance().setIdExamen(this.cmbExamen.getSelectedIndex() == -1
				? null
				: this.cmbExamen.getSelectedItem().getId());
		final GenerarHojaIdentificacionBean bean = new GenerarHojaIdentificacionBean();
		// Codes are saved only when this Boolean client property is set: when true, the values
		// loaded from the saved bean are kept; when false, the current field values are used.
		if (this.texCodigoBarrasInicial.getClientProperty("") != null) {
			if ((Boolean) this.texCodigoBarrasInicial.getClientProperty("")) {
				bean.setCodigoInicial(this.beanGenerarHojaIdentificacion.getCodigoInicial());
				bean.setCantidad(this.beanGenerarHojaIdentificacion.getCantidad());
			} else {
				bean.setCodigoInicial(this.texCodigoBarrasInicial.getText());
				bean.setCantidad(this.texCantidad.getNumber(true));
			}
		}
		bean.setInstrucciones(this.htmlInstrucciones.getText());
		bean.setFichero(this.texFichero.getText());
		// The bean goes to ficheroBean, which this class never assigns itself.
		Misc.saveBean(this.ficheroBean, bean);
	}

	protected void setTextoFichero() {
		final File fichero = new File(this.texFichero.getText());
		// The directory of the current path is kept and the name is rebuilt from the bundle
		// pattern, filled with the exam description or PLANTILLA, plus "." and the PDF extension
		// whatever format is chosen.
		final String aux = this.getExamenDto() == null ? PLANTILLA : this.getExamenDto().getDescripcion();
		this.texFichero.setText(Misc.buildString(FilenameUtils.getFullPath(fichero.getPath()),
				Misc.getBundle("GenerarHojaIdentificacion.fichero", new String[] { aux }),
				".", FormatoPlantilla.PDF.getExtension()));
	}

	private void btnRestablecerActionPerformed() {
		// If the file can't be read, the stack trace is printed and the editor keeps its current
		// text.
		try {
			this.htmlInstrucciones
					.setText(Files.readString(Paths.get(INSTRUCCIONES + UserData.getInstance().getLocale() + ".txt")));
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	private void cargarAsignaturas() {
		this.cmbAsignatura.removeAllItems();
		final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
				CLASE + ".cargarAsignaturas") {
			@Override
			protected List<AsignaturaItemDto> construct() throws Exception {
				// Runs off the event thread and reads the centre selection at that moment.
				return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
			}

			@Override
			protected void finished(final List<AsignaturaItemDto> lista) {
				// With no subjects, mensajeAsignaturas clears the lower levels and disables
				// actions, and the cascade stops here.
				if (lista == null || lista.size() == 0) {
					mensajeAsignaturas();
				} else {
					cargando = true;
					for (final AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					}
					if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbAsignatura);
					} else {
						cmbAsignatura.setSelectedIndex(0);
					}
					cargando = false;
					// The next level must be started explicitly, because the listener ignored the
					// selection made while cargando was set.
					cargarCursos();
				}
			}
		};
		worker.queue(this.getContentPane());
	}

	private void cargarCabecera() {
		// Either the header comes from the image chosen in the header settings, or it is rendered
		// from the subject name, the exam description and the centre's logo when there is one.
		if (this.beanCabeceraPlantilla.isSeleccionar()) {
			final File cabecera = TCapMisc.generarCabecera(this.beanCabeceraPlantilla.getImagenSeleccionar());
			this.setCabecera(cabecera);
			this.imgImagen.setImageIcon(new ImageIcon(cabecera.getPath()));
		} else {
			try {
				final File aux = File.createTempFile("header", ".bmp");
				final Asignatura asignatura = this.getAsignatura();
				final Font2Img font2Img = new Font2Img(aux.getPath(), asignatura.getNombre(),
						this.getDescripcionExamen(), this.getFuente1(), this.getFuente2(),
						this.beanCabeceraPlantilla.isCentrado1(), this.beanCabeceraPlantilla.isCentrado2(),
						asignatura.getCentro().getImagen() == null
								? null
								: asignatura.getCentro().getImagen().getImagenIcon().getImage());
				// comprobar returns the problems found; only an empty list leads to writing the
				// header file.
				final List<String> lista = font2Img.comprobar();
				if (lista.isEmpty()) {
					final File cabecera = font2Img.generarFichero();
					this.setCabecera(cabecera);
					this.imgImagen.setImageIcon(new ImageIcon(cabecera.getPath()));
					// The logo and texts are updated only when rendering succeeds, so
					// generarPlantilla reuses the last good header.
					this.imagen = asignatura.getCentro().getImagen() == null
							? null
							: asignatura.getCentro().getImagen().getImagenIcon();
					this.texto1 = asignatura.getNombre();
					this.texto2 = this.getDescripcionExamen();
				} else {
					this.pnlGeneral.requestFocus();
					TCapMisc.mostrarErrorCabecera(this.getContentPane(), lista);
					// When rendering fails, the empty header is shown and focus goes back to the
					// exam combo.
					this.imgImagen.setImageIcon(this.cabeceraVacia);
					this.cmbExamen.requestFocus();
				}
			} catch (final Exception e) {
				AplLogger.LOG.error(e.getLocalizedMessage(), e);
			}
		}
		// Icon states are refreshed on both paths.
		this.ajustarIconos();
	}

	private void cargarCentros() {
		final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(
				CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// The barcode map is loaded once, together with the centres; ItemHandler later
				// reads it by exam id.
				codigosBarra = codigoBarrasRepository.getAll();
				// Administrators and coordinators get a null filter and so every centre; other
				// users only get their group's centres.
				return centroRepository
						.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(GenerarHojaIdentificacion.this.getContentPane(),
							Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					// With no centres, nothing further is loaded and the lower combos stay empty.
					cmbCentro.setSelectedIndex(-1);
				} else {
					cargando = true;
					for (final CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}
					TCapMisc.selectLastItem(cmbCentro);
					cargando = false;
					cargarAsignaturas();
					// Controls are adjusted right after the subject load is queued, before exams
					// arrive, so the exam-dependent buttons are still disabled.
					GenerarHojaIdentificacion.this.ajustarControles();
				}
			}
		};
		worker.queue(this.getContentPane());
	}

	private void cargarCursos() {
		this.cmbCurso.removeAllItems();
		final AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(
				CLASE + ".cargarCursos") {
			@Override
			protected List<CursoItemDto> construct() throws Exception {
				// Reads the subject selected when the worker runs.
				return cursoRepository.findCursos(getAsignaturaItemDto().getId());
			}

			@Override
			protected void finished(final List<CursoItemDto> lista) {
				if (lista != null) {
					cargando = true;
					for (final CursoItemDto dto : lista) {
						cmbCurso.addItem(dto);
					}
					// Closing and reopening an open popup makes it resize to the new items.
					if (GenerarHojaIdentificacion.this.cmbCurso.isPopupVisible()) {
						GenerarHojaIdentificacion.this.cmbCurso.hidePopup();
						GenerarHojaIdentificacion.this.cmbCurso.showPopup();
					}
					if (seleccionarUltimo) {
						TCapMisc.selectLastItem(cmbCurso);
					} else if (cmbCurso.getItemCount() > 0) {
						cmbCurso.setSelectedIndex(0);
					}
					cargando = false;
					// Exams are loaded even for an empty course list; cargarExamenes then finds no
					// course and shows the no-exams message. A null list ends the cascade.
					cargarExamenes();
				}
			}
		};
		worker.queue(this.getContentPane());
	}

	private void cargarExamenes() {
		this.cmbExamen.removeAllItems();
		// Without a subject, the exam combo is only cleared and no worker runs.
		if (this.getAsignaturaItemDto() != null) {
			final AbstractAplSwingWorker<List<ExamenDto>, Void> worker = new AbstractAplSwingWorker<List<ExamenDto>, Void>(
					CLASE + ".cargarExamenes") {
				@Override
				public List<ExamenDto> construct() {
					// No course selected gives an empty list, which leads to the no-exams path
					// below.
					if (getCursoItemDto() == null) {
						return Collections.emptyList();
					}
					return examenRepository.findExamenes(getAsignaturaItemDto().getId(), getCursoItemDto().getId(),
							EstadoExamen.NUEVO, EstadoExamen.CORREGIDO);
				}

				@Override
				public void finished(final List<ExamenDto> lista) {
					// cargando is not set here, so selecting an exam reaches ItemHandler, which
					// loads barcodes, the header and the file name.
					if (lista != null) {
						for (final ExamenDto dto : lista) {
							cmbExamen.addItem(dto);
						}
						btnIncrementar.setEnabled(cmbExamen.getItemCount() != 0);
						btnHistorial.setEnabled(cmbExamen.getItemCount() != 0);
						btnRestablecer.setEnabled(cmbExamen.getItemCount() != 0);
						btnExaminar.setEnabled(cmbExamen.getItemCount() != 0);
						btnGuardar.setEnabled(cmbExamen.getItemCount() != 0);
						// With no exams, clicking the delete-image button clears the header, and
						// the file name falls back to the PLANTILLA-based name.
						if (cmbExamen.getItemCount() == 0) {
							btnBorrarImagen.doClick();
							GenerarHojaIdentificacion.this.setTextoFichero();
							AplOptionPane.showDialog(GenerarHojaIdentificacion.this.getContentPane(),
									Misc.getBundle("msg.noExistenExamenes"), Misc.getBundle("msg.informacion"),
									JOptionPane.INFORMATION_MESSAGE);
						} else {
							if (seleccionarUltimo) {
								TCapMisc.selectLastItem(cmbExamen);
								// After the first non-empty exam list, later cascades select the
								// first entry instead of the last.
								seleccionarUltimo = false;
							} else {
								cmbExamen.setSelectedIndex(0);
							}
						}
					}
				}
			};
			worker.queue(this.getContentPane());
		}
	}

	private AsignaturaItemDto getAsignaturaItemDto() {
		return this.cmbAsignatura.getSelectedItem();
	}

	private CentroItemDto getCentroItemDto() {
		return this.cmbCentro.getSelectedItem();
	}

	private CursoItemDto getCursoItemDto() {
		return this.cmbCurso.getSelectedItem();
	}

	private ExamenDto getExamenDto() {
		return this.cmbExamen.getSelectedItem();
	}

	private void iniciarComponentes() {
		this.getLabel("lblCentro", "lblCentro.text");
		this.cmbCentro = this.getComboBox("cmbCentro", "cmbCentro.toolTipText");
		this.cmbCentro.addItemListener(this.itemHandler);
		// Prototype values fix each combo's width regardless of how long the loaded names are.
		this.cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
		this.getLabel("lblAsignatura", "lblAsignatura.text");
		this.cmbAsignatura = this.getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		this.cmbAsignatura.addItemListener(this.itemHandler);
		this.cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		this.getLabel("lblCurso", "lblCurso.text");
		this.cmbCurso = this.getComboBox("cmbCurso", "cmbCurso.toolTipText");
		this.cmbCurso.addItemListener(this.itemHandler);
		this.cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
		this.getLabel("lblExamenes", "lblExamenes.text");
		this.cmbExamen = this.getComboBox("cmbExamen", "cmbExamen.toolTipText");
		this.cmbExamen.addItemListener(this.itemHandler);
		this.getPanel("pnlCodigoBarras", "lblCodigoBarras.text");
		this.getLabel("lblInstrucciones", "lblInstrucciones.text");
		this.htmlInstrucciones = this.getHtmlEditorPane("htmlInstrucciones", null);
		// Shortcut text 13 matches the action code that KeyHandler maps to this button.
		this.btnRestablecer = this.getButton("btnRestablecer", null, "refrescar18", AbstractKeyHandler.getText(13));
		this.getPanel("pnlOpciones");
		MiscComponent.setToolTip(this.texFichero, Misc.getBundle("GenerarHojaIdentificacion.texFichero.toolTipText"));
		this.btnGuardar = this.getButton("btnGuardar", null, "guardar22", AbstractKeyHandler.getText(14));
		this.btnVer = this.getButton("btnVer", null, "ver22", AbstractKeyHandler.getText(18));
		this.btnImprimir = this.getButton("btnImprimir", null, "imprimir22", AbstractKeyHandler.getText(17));
	}

	@PostConstruct
	private void init() {
		this.cargarCentros();
		this.cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaHoja());
		// The format handler is called once with a null event to apply the current format.
		this.formatoItemHandler.itemStateChanged(null);
		this.ajustarControles();
	}

	private void mensajeAsignaturas() {
		// The message uses the selected centre's code, so a centre must be selected when this
		// runs.
		this.cmbAsignatura.setSelectedIndex(-1);
		this.cmbCurso.removeAllItems();
		this.cmbExamen.removeAllItems();
		this.btnBorrarImagen.doClick();
		this.setTextoFichero();
		this.btnIncrementar.setEnabled(false);
		this.btnHistorial.setEnabled(false);
		this.btnRestablecer.setEnabled(false);
		this.btnExaminar.setEnabled(false);
		this.btnGuardar.setEnabled(false);
		AplOptionPane.showDialog(GenerarHojaIdentificacion.this.getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas",
						new String[] { this.cmbCentro.getSelectedItem().getCodigo() }),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	private class ItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only SELECTED events count, which skips the DESELECTED half of each change; events
			// fired while a combo is being filled are ignored.
			if (e.getStateChange() == ItemEvent.SELECTED && !GenerarHojaIdentificacion.this.cargando) {
				final Object componente = e.getSource();
				if (componente == GenerarHojaIdentificacion.this.cmbCentro) {
					GenerarHojaIdentificacion.this.cargarAsignaturas();
				} else if (componente == GenerarHojaIdentificacion.this.cmbAsignatura) {
					GenerarHojaIdentificacion.this.cargarCursos();
				} else if (componente == GenerarHojaIdentificacion.this.cmbCurso) {
					GenerarHojaIdentificacion.this.cargarExamenes();
				} else if (componente == GenerarHojaIdentificacion.this.cmbExamen) {
					// The barcode range comes from the map filled in cargarCentros, keyed by the
					// selected exam's id.
					GenerarHojaIdentificacion.this
							.cargarCodigosBarras(GenerarHojaIdentificacion.this.codigosBarra.get(GenerarHojaIdentificacion.this.getExamenDto().getId()));
					GenerarHojaIdentificacion.this.cargarCabecera();
					GenerarHojaIdentificacion.this.setTextoFichero();
				}
			}
		}
	}

	private class KeyHandler extends AbstractGenerarHojaKeyHandler {
		private KeyHandler() {
			super(GenerarHojaIdentificacion.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			// Action 13 clicks the restore-instructions button, and consuming the event stops any
			// further handling of the key.
			if (this.getAction(e.getModifiersEx(), e.getKeyCode()) == 13) {
				GenerarHojaIdentificacion.this.btnRestablecer.doClick();
				e.consume();
			}
		}
	}
}
