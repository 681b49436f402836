/*
 * Hosts the main application frame: it loads saved settings into the shared UserData singleton,
 * runs the user through a series of start panels, and then shows a menu whose buttons depend on
 * the license and open record forms. The constructor reads the configuration, builds the panels
 * from a JFormDesigner form and calls autenticar, which picks the first start panel. Credentials
 * entered there go through validar, a background worker that opens the database, loads the user
 * and the license, and in multi-user mode builds the Spring context kept in ctx. Once the
 * credentials are accepted, iniciar and seleccionarGrupo enable the menu for the chosen group.
 * Most menu clicks reach actionPerformed, which closes the open form held in ficha before getBean
 * creates the next one. Settings go back to disk when the guardar methods rewrite the whole
 * TCapBean.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.persistence.LoginContext;
import com.midanix.base.tool.FileCrypto;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.tool.ProcessAdapter;
import com.midanix.base.type.Permiso;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.StackWindow;
import com.midanix.tcap.cfg.TCapConfiguration;
import com.midanix.tcap.cfg.TCapContext;
import com.midanix.tcap.cfg.TCapDbcpDatasource;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.gui.beans.GexCatBean;
import com.midanix.tcap.gui.beans.NotasBean;
import com.midanix.tcap.gui.beans.TCapBean;
import com.midanix.tcap.gui.inicio.Autenticacion;
import com.midanix.tcap.gui.inicio.ConectarBD;
import com.midanix.tcap.gui.inicio.Conexion;
import com.midanix.tcap.gui.inicio.CopiaSeguridad;
import com.midanix.tcap.gui.inicio.DobleAutenticacion;
import com.midanix.tcap.gui.inicio.Registro;
import com.midanix.tcap.gui.inicio.SeleccionarGrupo;
import com.midanix.tcap.gui.misc.TCapLookAndFeel;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.pruebas.BorrarPruebas;
import com.midanix.tcap.gui.pruebas.CerrarPruebas;
import com.midanix.tcap.gui.pruebas.CorregirPrueba;
import com.midanix.tcap.gui.pruebas.GenerarHojaRespuestas;
import com.midanix.tcap.gui.pruebas.GenerarPrueba;
import com.midanix.tcap.gui.pruebas.HistorialPruebas;
import com.midanix.tcap.gui.pruebas.ListadoNotas;
import com.midanix.tcap.gui.pruebas.Notas;
import com.midanix.tcap.gui.pruebas.Rectificar;
import com.midanix.tcap.gui.tools.DBUpdate;
import com.midanix.tcap.gui.tools.SeleccionarInicio;
import com.midanix.tcap.gui.tools.SocketValidator;
import io.github.geniot.jortho.FileUserDictionary;
import io.github.geniot.jortho.SpellChecker;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.parsing.BeanDefinitionParsingException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;

/**
 * Much of the state is static or held in UserData (ctx, instance, the connection fields), so every
 * part of the program sees one frame and one context at a time.
 */
public class TCap extends JFrame implements ActionListener {

	private static final long serialVersionUID = 4586997145540271643L;

	/**
	 * Classpath resource handed to SpellChecker.registerDictionaries in cargarConfiguracion, and
	 * only when the spell checker is turned on in the settings.
	 */
	public static final String DICCIONARIOS = "/dictionaries/dictionaries.cnf";
	public static final String ICONO = "/img/icono.png";
	public static final String ICONO_PS = "/img/iconoPS.png";

	/**
	 * CARD_INICIO, CARD_LOGO and CARD_FICHA name cards of pnlGeneral's CardLayout, while CARD_TEST
	 * and CARD_TEST_PS name cards of pnlSubmenu; the names must match the cards defined in the
	 * form file.
	 */
	private static final String CARD_INICIO = "cardInicio";
	private static final String CARD_LOGO = "cardLogo";
	private static final String CARD_FICHA = "cardFicha";
	private static final String CARD_TEST = "cardTest";
	private static final String CARD_TEST_PS = "cardTestPS";

	public enum Rol {
		ADMINISTRADOR, COORDINADOR, TCAP;

		/**
		 * Admin is checked before coordinator, so a user flagged as both is reported as
		 * ADMINISTRADOR; a user with neither flag falls through to TCAP.
		 */
		public static String getRol(final Usuario usuario) {
			if (usuario.isAdmin()) {
				return ADMINISTRADOR.getText();
			}

			if (usuario.isCoordinador()) {
				return COORDINADOR.getText();
			}

			return TCAP.getText();
		}

		/**
		 * Builds the bundle key from the constant name, so COORDINADOR looks up "Rol.COORDINADOR".
		 */
		public String getText() {
			return Misc.getBundle("Rol." + this.name());
		}
	}

	/**
	 * Result of validar's worker: OK goes on to DobleAutenticacion, MIGRAR to the migration panel,
	 * and ACTUALIZAR to autenticacion.conectarBD; the worker returns null instead of a constant
	 * when the user turns down a database update.
	 */
	private enum EstadoAutenticacion {
		OK, MIGRAR, ACTUALIZAR
	}

	/**
	 * These two colors are also passed to MiscComponent in cargarConfiguracion for key, focus,
	 * border and title colors, and they draw the bevel border around embedded panels.
	 */
	protected static final Color COLOR_TITULO = new Color(180, 0, 0);

	private static final Color COLOR_PANEL = new Color(190, 42, 42);

	/**
	 * Connection data for multi-user mode, set in validar just before the Spring context is
	 * created.
	 */
	public static String URL;
	public static String USER;
	public static String PASSWORD;

	private UsuarioRepository usuarioRepository;

	private JButton btnPropiedades;
	private JButton btnAcercaDe;
	private JButton btnUsuarios;
	private JButton btnGrupos;
	private JButton btnCambiarGrupo;
	private JButton btnCentros;
	private JButton btnAsignaturas;
	private JButton btnAlumnos;
	private JButton btnPreguntas;
	private JButton btnTest;
	private JButton btnExtensiones;
	private JButton btnPrueba;
	private JButton btnHojaRespuestas;
	private JButton btnRectificar;
	private JButton btnCorregir;
	private JButton btnNotas;
	private JButton btnListadoNotas;
	private JButton btnHistorial;
	private JButton btnCerrar;
	private JButton btnBorrar;
	private JButton btnHojaEncuesta;
	private JButton btnInterpretarEncuesta;
	private JButton btnHojaFormulario;
	private JButton btnInterpretarFormulario;

	/**
	 * Created in validar only after the user is found in the database; getBean and
	 * iniciarRepositorios need it to be set.
	 */
	public static GenericApplicationContext ctx;

	public TCapBean bean;
	/**
	 * Filled once, from the first validation where the user exists, and handed to the
	 * authentication panel by mostrarAutenticacion.
	 */
	public List<String> esquemas;
	/**
	 * While true, mostrarAutenticacion shows the start-type choice again even in TCap mode;
	 * iniciar resets it to false.
	 */
	public boolean registro;
	public EstadoLicencia estadoLicencia;
	/**
	 * Start panel or dialog currently placed in pnlInicio by mostrarInicio; setFoco and autenticar
	 * branch on its type, and validar sets it to null after a successful login.
	 */
	protected Object formulario;
	protected FormCreator formCreator;

	private static Map<String, Locale> hIdiomas = new HashMap<>();

	/**
	 * Set first thing in the constructor, so getInstance returns this frame while the rest of the
	 * construction is still running.
	 */
	private static TCap instance;

	/**
	 * Record form that is open, either embedded in pnlFicha or shown as its own maximized window;
	 * null while the logo, a start panel or the test submenu is shown.
	 */
	private AbstractAplDialog ficha;
	private JLabel lblTitulo;
	private JLabel lblTituloInicio;
	private JLabel lblAvisoCopia;
	private JPanel pnlFicha;
	private JPanel pnlGeneral;
	private JPanel pnlInicio;
	private JPanel pnlSubmenu;

	private Autenticacion autenticacion;
	private Preguntas preguntas;
	private Alumnos alumnos;
	/**
	 * Password accepted by the first successful validation; later calls to validar compare against
	 * it instead of logging in again, and the local-database branch clears it before returning
	 * MIGRAR.
	 */
	private String claveCorrecta = null;
	private String versionJar = null;
	private String versionBD = null;
	private String version = null;
	/**
	 * Filled by SocketValidator during validar; iniciar reads element 1 as the license text for
	 * EstadoLicencia, so it must hold at least two entries.
	 */
	private String[] licencia = null;

	/**
	 * Six main buttons gated by the license, filled by index in iniciarComponentes; each one
	 * carries a TipoLicencia under the empty client-property key, and habilitarMenu reads that
	 * value.
	 */
	private final JButton[] botonesMenu = new JButton[6];
	/**
	 * Only buttons created with text are added here, and seleccionarBoton switches their fonts
	 * between plain and bold.
	 */
	private final List<JButton> listaBotones = new ArrayList<>();

	protected final KeyHandler keyHandler = new KeyHandler();

	public TCap() {
		instance = this;

		setIconImage(new ImageIcon(getClass().getResource(getProyecto() == null ? ICONO : ICONO_PS)).getImage());

		// Configuration is loaded before the components are built, because iniciarComponentes
		// reads the saved window size from this.bean and the locale from UserData to choose the
		// logo image.
		cargarConfiguracion();

		TCapLookAndFeel.setLookAndFeel();

		iniciarComponentes();

		// Menu buttons start disabled; habilitarMenu enables them once a single group has been
		// resolved in seleccionarGrupo.
		ajustarControles();

		autenticar(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		Component componente = (Component) e.getSource();

		// The clicked text button is made bold before dispatching, whichever branch then runs.
		seleccionarBoton(componente);

		// Properties, about, users, groups and change-group do not close the open form; they show
		// a dialog or a start panel on top of it and then give focus back to the form.
		if (componente == this.btnPropiedades) {
			getBean("propiedades", Propiedades.class, this, this.bean).setVisible(true);

			if (this.ficha != null) {
				this.ficha.setFoco();

				// After the properties dialog closes, an open Preguntas form runs its search
				// again.
				if (this.ficha instanceof Preguntas) {
					((Preguntas) this.ficha).buscarPregunta();
				}
			}
		} else if (componente == this.btnAcercaDe) {
			new AcercaDe(this);

			if (this.ficha != null) {
				this.ficha.setFoco();
			}
		} else if (componente == this.btnUsuarios) {
			btnUsuariosActionPerformed();
		} else if (componente == this.btnGrupos) {
			btnGruposActionPerformed();
		} else if (componente == this.btnCambiarGrupo) {
			btnCambiarGrupoActionPerformed();
		} else {
			// Any other button closes the current form first. If ficha is still set afterwards and
			// is in CLAVE or CONSULTA state, it is forced to CLAVE and salir is called a second
			// time.
			if (this.ficha != null) {
				this.ficha.salir();

				if (this.ficha != null && (this.ficha.getEstado() == AbstractAplDialog.Estado.CLAVE || this.ficha.getEstado() == AbstractAplDialog.Estado.CONSULTA)) {
					this.ficha.setEstado(AbstractAplDialog.Estado.CLAVE);
					this.ficha.salir();
				}
			}

			// The submenu stays visible for btnTest and for buttons whose parent panel carries
			// "submenu" true; iniciarComponentes sets that property on the panels of btnPrueba and
			// btnHojaEncuesta, so the main record buttons hide the submenu.
			Boolean submenu = (Boolean) ((JPanel) componente.getParent()).getClientProperty("submenu");
			this.pnlSubmenu.setVisible(componente == this.btnTest || Misc.equals(submenu, Boolean.TRUE));

			if (componente == this.btnCentros) {
				mostrarFicha(getBean("centros", Centros.class, this));
			} else if (componente == this.btnAsignaturas) {
				mostrarFicha(getBean("asignaturas", Asignaturas.class, this));
			} else if (componente == this.btnAlumnos) {
				// Alumnos and Preguntas forms are kept in fields so getAlumnos and getPreguntas
				// can return them to other code.
				this.alumnos = getBean("alumnos", Alumnos.class, this);
				mostrarFicha(this.alumnos);
			} else if (componente == this.btnPreguntas) {
				this.preguntas = getBean("preguntas", Preguntas.class, this);
				mostrarFicha(this.preguntas);
			} else if (componente == this.btnTest) {
				// btnTest opens no form: it empties the form area and switches the submenu card to
				// the standard or PS variant, depending on getProyecto.
				this.pnlFicha.removeAll();
				this.ficha = null;

				((CardLayout) this.pnlSubmenu.getLayout()).show(this.pnlSubmenu, getProyecto() == null ? CARD_TEST : CARD_TEST_PS);
				setFoco();
			} else if (componente == this.btnExtensiones) {
				// btnExtensiones only empties the form area; it stays hidden unless other code
				// makes it visible.
				this.pnlFicha.removeAll();
				this.ficha = null;
			} else if (componente == this.btnPrueba) {
				mostrarFicha(getBean("generarPrueba", GenerarPrueba.class, this));
			} else if (componente == this.btnHojaRespuestas) {
				mostrarFicha(getBean("generarHojaRespuestas", GenerarHojaRespuestas.class, this));
			} else if (componente == this.btnRectificar) {
				mostrarFicha(getBean("rectificar", Rectificar.class, this));
			} else if (componente == this.btnCorregir) {
				mostrarFicha(getBean("corregirPrueba", CorregirPrueba.class, this));
			} else if (componente == this.btnNotas) {
				mostrarFicha(getBean("notas", Notas.class, this));
			} else if (componente == this.btnListadoNotas) {
				mostrarFicha(getBean("listadoNotas", ListadoNotas.class, this));
			} else if (componente == this.btnHistorial) {
				mostrarFicha(getBean("historialPruebas", HistorialPruebas.class, this));
			} else if (componente == this.btnCerrar) {
				mostrarFicha(getBean("cerrarPruebas", CerrarPruebas.class, this));
			} else if (componente == this.btnBorrar) {
				// Only the delete-tests form is opened with check true, so it is the one blocked
				// in evaluation mode.
				mostrarFicha(getBean("borrarPruebas", BorrarPruebas.class, this), true);
			}
		}
	}

	/**
	 * Picks the first start panel. With registro set and no saved email it shows Registro.
	 * Otherwise, in TCap mode it shows Conexion when a schema is configured, and ConectarBD when
	 * none is. Outside TCap mode it goes to mostrarAutenticacion.
	 */
	public void autenticar(final boolean registro) {
		if (registro && UserData.getInstance().getCorreo() == null) {
			mostrarInicio(new Registro(), Misc.getBundle("Registro.title"));
		} else {
			if (UserData.getInstance().isTCap()) {
				if (UserData.getInstance().isEsquema()) {
					mostrarInicio(new Conexion(), Misc.getBundle("Conexion.title"));
				} else {
					// If ConectarBD is already the current start panel when this branch is reached
					// again, the configuration is saved and the process ends instead of showing
					// the same panel a second time.
					if (this.formulario instanceof ConectarBD) {
						guardarConfiguracion(true);
						System.exit(0);
					} else {
						mostrarInicio(new ConectarBD(UserData.getInstance().getCorreo(), registro), Misc.getBundle("ConectarBD.title.crear"));
					}
				}
			} else {
				mostrarAutenticacion();
			}
		}
	}

	public void fireKeyHandler(final KeyEvent e) {
		this.keyHandler.keyPressed(e);
	}

	public Alumnos getAlumnos() {
		return this.alumnos;
	}

	/**
	 * The first request for a bean name registers its class in ctx, and later requests reuse that
	 * registration. ctx must already have been created by validar.
	 */
	public static <T> T getBean(final String obj, final Class<T> clazz, final Object... args) {
		if (!ctx.containsBean(obj)) {
			ctx.registerBean(clazz);
		}

		// Extra args are passed to Spring as explicit constructor arguments; this is how forms
		// receive the frame, and btnUsuarios passes (String) null so that the varargs array holds
		// one null element.
		if (args.length > 0) {
			return ctx.getBean(clazz, args);
		}

		return ctx.getBean(clazz);
	}

	public static Map<String, Locale> getIdiomas() {
		// Filled only on the first call. The key is the language name written in that language
		// with its first letter upper-cased: "es" gives "español", which becomes "Español".
		if (hIdiomas.isEmpty()) {
			for (String idioma : Locale.getISOLanguages()) {
				// Only ISO languages that TCapMisc also lists are kept, so the map can be smaller
				// than the ISO list.
				if (TCapMisc.getIdiomas().contains(idioma)) {
					Locale region = Locale.of(idioma);
					String aux = Misc.firstToUpper(region.getDisplayLanguage(region));
					hIdiomas.put(aux, region);
				}
			}
		}

		return hIdiomas;
	}

	public Component getBtnNotas() {
		return this.btnNotas;
	}

	public static TCap getInstance() {
		return instance;
	}

	public String[] getLicencia() {
		return this.licencia;
	}

	public Component getPanel() {
		return this.pnlGeneral;
	}

	public Preguntas getPreguntas() {
		return this.preguntas;
	}

	// Desarrollos específicos
	public String getProyecto() {
		// Returning null selects the standard variant everywhere it is checked: icons, logo
		// images, the .gexCat and .tcap home folders, the manifest name "TCap" and the submenu
		// card. A non-null value switches each of them to its PS counterpart.
		return null;
	}

	public void guardarConfiguracion(final boolean salir) {
		// Nothing is written outside TCap mode, or when the home directory is missing and cannot
		// be created.
		if (!UserData.getInstance().isTCap() || !new File(Misc.getHomeDir()).exists() && !new File(Misc.getHomeDir()).mkdirs()) {
			return;
		}

		// When exiting from a maximized window, the saved size becomes the maximum window bounds
		// rather than the full-screen frame size.
		if (salir && getExtendedState() == MAXIMIZED_BOTH) {
			final Rectangle rec = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			setSize(rec.width, rec.height);
		}

		this.bean.setAnchoPantalla(getSize().width);
		this.bean.setAltoPantalla(getSize().height);
		this.bean.setEsquema(UserData.getInstance().isEsquema());
		this.bean.setEmail(UserData.getInstance().getCorreo());
		this.bean.setPreguntarIdioma(UserData.getInstance().isPreguntarIdioma());
		this.bean.setIdGrupo(UserData.getInstance().getGrupo() == null ? null : UserData.getInstance().getGrupo().getId());
		this.bean.setDiasAviso(UserData.getInstance().getDiasAviso());

		if (UserData.getInstance().getBaseDatos() != null) {
			// Records each database host the user has connected to: the text before the last colon
			// of baseDatos, so "servidor:3306" adds "servidor". baseDatos must contain a colon, or
			// substring(0, -1) throws.
			Set<String> equipos = this.bean.getEquipos();

			if (equipos == null) {
				equipos = new HashSet<>();
			}

			equipos.add(UserData.getInstance().getBaseDatos().substring(0, UserData.getInstance().getBaseDatos().lastIndexOf(":")));

			this.bean.setEquipos(equipos);
		}

		this.bean.setBaseDatos(UserData.getInstance().getBaseDatos());

		// The home directory becomes the working directory only when none has been saved yet.
		if (this.bean.getDirectorio() == null) {
			this.bean.setDirectorio(FileSystemView.getFileSystemView().getHomeDirectory().getPath());
		}

		this.bean.setIdCentro(UserData.getInstance().getIdCentro());
		this.bean.setIdAsignatura(UserData.getInstance().getIdAsignatura());
		this.bean.setIdCurso(UserData.getInstance().getIdCurso());
		this.bean.setIdExamen(UserData.getInstance().getIdExamen());

		// The whole bean is rewritten to the config file, so values changed elsewhere in this.bean
		// are saved here too.
		Misc.saveBean(Misc.getConfigFilename(), this.bean);
	}

	public void guardarFechaCopia() {
		// Backup dates are kept per schema; each call overwrites the entry for the current
		// MariaDbTools schema with the present moment, and comprobarCopia reads that entry.
		Map<String, Date> fechasCopia = this.bean.getFechaCopia();

		if (fechasCopia == null) {
			fechasCopia = new HashMap<>();
		}

		fechasCopia.put(MariaDbTools.getSchema(), new Date());
		this.bean.setFechaCopia(fechasCopia);

		Misc.saveBean(Misc.getConfigFilename(), this.bean);
	}

	public void guardarIdiomaBase() {
		this.bean.setIdiomaBase(UserData.getInstance().getIdiomaBase());
		// Clearing preguntarIdioma stops the language question at later starts, because
		// cargarConfiguracion copies this flag into UserData.
		this.bean.setPreguntarIdioma(false);

		Misc.saveBean(Misc.getConfigFilename(), this.bean);
	}

	public void habilitarMenu() {
		this.btnPropiedades.setEnabled(true);
		this.btnAcercaDe.setEnabled(true);

		// Each menu button is enabled according to its TipoLicencia.isValido(); every element of
		// botonesMenu was given a license type in iniciarComponentes, so the cast never sees null.
		for (JButton btn : this.botonesMenu) {
			btn.setEnabled(((TCapMisc.TipoLicencia) btn.getClientProperty("")).isValido());
		}
	}

	public void iniciar() {
		// An empty versionJar means no manifest matched in getVersionJar, so the database version
		// is shown instead.
		if (this.versionJar.isEmpty()) {
			this.versionJar = this.versionBD;
		}

		setTitulo();
		// Needs licencia from a successful validar; the license state also decides the icon of the
		// about button.
		this.estadoLicencia = new EstadoLicencia(getLicencia()[1]);
		MiscComponent.setButtonIcon(this.btnAcercaDe, this.estadoLicencia.getIcono());
		this.version = this.versionJar;
		this.registro = false;
		UserData.getInstance().setVersion(this.version);
		// Settings are saved without the exit-time resizing, and then the group is resolved with
		// iniciar set to true, which enables the menu when only one group exists.
		guardarConfiguracion(false);

		seleccionarGrupo(true);
	}

	public static void main(final String[] args) {
		// The StackWindow handler is installed on the event thread before the frame is built, so
		// any uncaught exception from construction onward is shown in that window.
		SwingUtilities.invokeLater(() -> {
			Thread.UncaughtExceptionHandler handler = new StackWindow(Misc.getComponentBundle("StackWindow.title"), 500, 350);
			Thread.setDefaultUncaughtExceptionHandler(handler);

			new TCap();
		});
	}

	public void mensajeEvaluacion() {
		AplOptionPane.showDialog(this, Misc.getBundle("TCap.evaluacion"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	public void mostrarAutenticacion() {
		// Either "GexCat" or "GexCatPS"; it is passed to the start-type chooser and used as an
		// argument of the connection title.
		final String gexcat = "GexCat" + (getProyecto() == null ? "" : "PS");

		// Outside TCap mode, or while registro is set, the user picks a start type. Cancelling
		// (null) ends the process; CREAR switches to schema mode and shows ConectarBD; CONECTAR
		// switches to TCap mode and goes on to the login panel.
		if (!UserData.getInstance().isTCap() || this.registro) {
			limpiarInicio();

			SeleccionarInicio.TipoInicio tipoInicio = new SeleccionarInicio(this.registro ? null : gexcat).getTipoInicio();

			if (tipoInicio == null) {
				System.exit(0);
			} else {
				// Multiusuario
				if (tipoInicio == SeleccionarInicio.TipoInicio.CREAR) {
					UserData.getInstance().setEsquema(true);
					mostrarInicio(new ConectarBD(UserData.getInstance().getCorreo(), !this.registro), Misc.getBundle("ConectarBD.title.crear"));

					return;
				} else if (tipoInicio == SeleccionarInicio.TipoInicio.CONECTAR) {
					// Multipuesto
					UserData.getInstance().setTCap(true);
				}
			}
		}

		// The authentication panel is created once and reused, so its validated state and its
		// fields survive when it is shown again.
		if (this.autenticacion == null) {
			this.autenticacion = new Autenticacion(this);
		}

		// The schema list is only offered in TCap mode; it is null until a validation has found
		// the user in the database.
		if (UserData.getInstance().isTCap()) {
			this.autenticacion.mostrarDatos(this.esquemas);
		}

		mostrarInicio(this.autenticacion, UserData.getInstance().isTCap() ? Misc.getBundle("Autenticacion.title") : Misc.getBundle("Autenticacion.title.conexion", gexcat));
		this.autenticacion.ajustarControles(false);
	}

	public void mostrarAyuda(final String clase, final String titulo) {
	}

	public void mostrarFicha(final AbstractAplDialog ficha) {
		mostrarFicha(ficha, false);
	}

	public void mostrarFicha(final AbstractAplDialog ficha, final boolean check) {
		// In evaluation mode a form opened with check set is not shown; only the notice appears.
		if (check && UserData.getInstance().isModoEvaluacion()) {
			mensajeEvaluacion();

			return;
		}

		// The previous form is disposed before the new one takes its place, so only one form is
		// open at a time.
		if (this.ficha != null) {
			this.ficha.dispose();
		}

		this.ficha = ficha;
		this.ficha.setPermiso(Permiso.CONTROL_TOTAL);
		this.pnlFicha.removeAll();
		this.lblAvisoCopia.setVisible(false);

		final Dimension preferredSize = ficha.getPreferredSize();
		// Usable height is the screen height minus the taskbar insets; Preguntas may use all of it
		// and other forms 75%. For a 1080 screen with 40 bottom inset, the limit is 1040 for
		// Preguntas and 780 for the rest.
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
		int altura = getGraphicsConfiguration().getBounds().height - screenInsets.top - screenInsets.bottom;
		int alturaMaxima = (int) (altura * (this.ficha instanceof Preguntas ? 1. : 0.75));

		// Alumnos and Preguntas start their search as soon as they are opened.
		if (ficha instanceof Alumnos) {
			((Alumnos) this.ficha).buscarAlumno();
		} else if (ficha instanceof Preguntas) {
			((Preguntas) this.ficha).buscarPregunta();
		}

		// With a limit of 780 and a 30-pixel title, a form of preferred height 700 needs 740 and
		// is embedded, while one of height 800 opens as a separate maximized window with its own
		// title.
		if (preferredSize.height + this.lblTitulo.getPreferredSize().height + 10 > alturaMaxima) {
			MiscComponent.setWindowSize(ficha, MAXIMIZED_BOTH);
			this.ficha.setTitle(ficha.getTitulo());
			this.ficha.setVisible(true);
		} else {
			((CardLayout) this.pnlGeneral.getLayout()).show(this.pnlGeneral, CARD_FICHA);

			// Embedding moves the form's content pane into pnlFicha, with the title label in the
			// row above, and copies the form's focus traversal policy so Tab walks through the
			// embedded fields.
			JPanel panel = (JPanel) ficha.getContentPane();
			panel.setBorder(new BevelBorder(BevelBorder.RAISED, COLOR_PANEL, COLOR_PANEL, COLOR_TITULO, COLOR_TITULO));
			this.pnlFicha.add(panel, "cell 0 2,alignx center,growx 0");
			this.ficha.pack();
			setFocusTraversalPolicy(this.ficha.getFocusTraversalPolicy());
			ficha.setFoco();

			this.lblTitulo.setText(ficha.getTitulo());

			this.pnlFicha.add(this.lblTitulo, "cell 0 1,alignx center,growx 0");
			this.pnlFicha.updateUI();
		}
	}

	public void mostrarInicio(final Object formulario, final String titulo) {
		// A JPanel is placed as it is; for a dialog, the first child of its content pane is moved
		// into the start area.
		JPanel panel = formulario instanceof JPanel ? (JPanel) formulario : (JPanel) ((AbstractAplDialog) formulario).getContentPane().getComponent(0);

		this.formulario = formulario;

		limpiarInicio();

		this.lblTituloInicio.setText(titulo);
		panel.setBorder(new BevelBorder(BevelBorder.RAISED, COLOR_PANEL, COLOR_PANEL, COLOR_TITULO, COLOR_TITULO));
		// Cell 0 4 sits below the rows kept by limpiarInicio; in the PS variant the backup panel
		// is centred and not stretched.
		this.pnlInicio.add(panel, getProyecto() != null && formulario instanceof CopiaSeguridad ? "cell 0 4,alignx center,growx 0" : "cell 0 4");

		// The focus policy comes from the panel or from the dialog, so Tab stays inside the start
		// form.
		setFocusTraversalPolicy(formulario instanceof JPanel ? panel.getFocusTraversalPolicy() : ((AbstractAplDialog) formulario).getFocusTraversalPolicy());
		setFoco();

		this.pnlInicio.updateUI();
	}

	public void panelLogo() {
		((CardLayout) this.pnlGeneral.getLayout()).show(this.pnlGeneral, CARD_LOGO);
		// Visibility depends only on whether comprobarCopia has stored a value under the empty
		// client-property key, because mostrarFicha hides the warning while a form is open.
		this.lblAvisoCopia.setVisible(this.lblAvisoCopia.getClientProperty("") != null);
		this.ficha = null;

		setFoco();
	}

	public void seleccionarBoton(final Component componente) {
		// Buttons created without text are not in listaBotones, so clicking them leaves the
		// current bold highlight as it is.
		if (this.listaBotones.contains(componente)) {
			this.listaBotones.forEach(btn -> btn.setFont(new Font("Verdana", Font.PLAIN, 11)));
			((JButton) componente).setFont(new Font("Verdana", Font.BOLD, 11));
		}
	}

	public void setClaveCorrecta(final String claveCorrecta) {
		this.claveCorrecta = claveCorrecta;
	}

	public void setGrupo() {
		Usuario usuario = UserData.getInstance().getUsuario();

		if (!usuario.isAdmin()) {
			// Coordinator status depends on the group, so it is looked up again for non-admins
			// whenever the group changes; this needs a group in UserData and the repository from
			// iniciarRepositorios.
			usuario.setCoordinador(this.usuarioRepository.isCoordinador(usuario.getId(), UserData.getInstance().getGrupo().getId()));
			UserData.getInstance().setUsuario(usuario);
		}

		this.autenticacion.valido(this.bean);
		activarUsuariosGrupos();
	}

	public void setLicenciaNull() {
		this.licencia = null;
	}

	public void validar(final String correo, final String password) {
		// The mode is read once on the calling thread, so the worker and its callbacks all use the
		// same value.
		final boolean isTCap = UserData.getInstance().isTCap();

		AbstractAplSwingWorker<EstadoAutenticacion, Integer> worker = new AbstractAplSwingWorker<>("TCap.validar") {

			@Override
			protected EstadoAutenticacion construct() throws Exception {
				String usuario = null;

				// Inside the anonymous worker, this refers to the worker object, not to the frame.
				synchronized (this) {
					// Lower-casing with Locale.ENGLISH makes the result independent of the default
					// locale; in Turkish, for example, "I" would otherwise become a dotless i.
					UserData.getInstance().setCorreo(correo.toLowerCase(Locale.ENGLISH));
					// Antes de crear el contexto
					versionJar = getVersionJar();

					// Only the first validation contacts the database or the local store; after
					// that, the cached password is compared.
					if (claveCorrecta == null) {
						if (isTCap) {
							// The database user is the part of the email before the at sign, so
							// "usr@dominio" gives "usr".
							usuario = UserData.getInstance().getCorreo().split("@")[0];

							MariaDbTools.setHost(autenticacion.getEquipo());
							MariaDbTools.setPort(autenticacion.getPuerto());
							MariaDbTools.setSchema(autenticacion.getEsquema());
							MariaDbTools.username = usuario;
							MariaDbTools.password = password;

							// The Spring context and repositories are built only when the user
							// exists on the server; the static URL, USER and PASSWORD are set just
							// before, in this order.
							if (new MariaDbTools().isUserInDb()) {
								if (esquemas == null) {
									esquemas = new MariaDbTools().getSchemas();
								}

								URL = autenticacion.getUrl();
								USER = usuario;
								PASSWORD = password;
								ctx = new AnnotationConfigApplicationContext(TCapConfiguration.class);
								iniciarRepositorios();
							}
						} else {
							// The local datasource receives the password before TCapContext.login,
							// which returns the SQLException instead of throwing it.
							TCapDbcpDatasource.setClave(password);

							SQLException error = TCapContext.login(password);

							if (error != null) {
								// The optional "| 27" suffix depends on the error code of the
								// chained exception; exceptionManagement splits the message at "|"
								// to turn it back into a code.
								throw new ProcessException(Misc.getBundle("SocketValidator.validator") + (error.getNextException().getErrorCode() == 20000 ? "| 27" : ""));
							}
						}

						// The password is cached only after the branch above has completed without
						// an exception.
						claveCorrecta = password;
					} else if (!claveCorrecta.equals(password)) {
						// A different password after a successful login is rejected without
						// contacting the database again.
						throw new ProcessException(Misc.getBundle("SocketValidator.validator") + "| 27");
					}

					// The connection is opened before the update check, the user lookup and the
					// license call, which all use it.
					Connection connection = getConnection();

					if (isTCap) {
						// The update question is asked only before the panel has been validated.
						// Answering yes returns ACTUALIZAR; any other answer returns null, which
						// finished treats as a cancelled login.
						if (!autenticacion.isValidado() && DBUpdate.actualizarMaria()) {
							if (((int) ask(new AplOptionPane(autenticacion, getMensajeActualizar(), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE))) == JOptionPane.YES_OPTION) {
								UserData.getInstance().setActualizarDb(true);

								return EstadoAutenticacion.ACTUALIZAR;
							}

							return null;
						}

						// Throws ProcessException through cargarUsuario when no user has the
						// derived code; the database version is then read from dbinfo.
						cargarUsuario(usuario);
						versionBD = getVersionBD(connection);
					} else {
						// In the local store, DBUpdate runs the schema update and reports progress
						// through UpdateListener; its return value is used as the database
						// version.
						versionBD = DBUpdate.actualizarDerby(new UpdateListener(autenticacion), getProyecto() != null);
					}

					licencia = new SocketValidator().getLicense(connection, UserData.getInstance().getCorreo(), versionJar, getProyecto() != null);
					// Marking the panel validated skips the update question when validar runs
					// again.
					autenticacion.setValidado(true);
					formulario = null;

					if (!isTCap) {
						// The local-store path clears the cached password before migrating, so the
						// next validation logs in again.
						claveCorrecta = null;

						return EstadoAutenticacion.MIGRAR;
					} else {
						return EstadoAutenticacion.OK;
					}
				}
			}

			// In TCap mode an open MariaDbTools connection is reused and connect is called only
			// when there is none; in the local store the connection comes from LoginContext.
			private Connection getConnection() throws SQLException {
				if (isTCap) {
					MariaDbTools mariaDbTools = new MariaDbTools();
					Connection connection = mariaDbTools.getConnection();

					if (connection != null) {
						return connection;
					}

					mariaDbTools.connect();

					return mariaDbTools.getConnection();
				}

				return LoginContext.getConnection();
			}

			@Override
			protected void exceptionManagement(final Exception e) {
				// Turns each failure type into a readable message; the branches are tested in
				// order and the first match wins, and an unmatched exception keeps its own
				// localized message.
				String error = e.getLocalizedMessage();
				String codigoError = null;

				// Errors raised while a class is initialized are unwrapped. A Spring definition
				// parsing error and a bean creation error each get their own bundle text, built
				// from the deepest of two cause levels.
				if (e.getCause() instanceof ExceptionInInitializerError) {
					Throwable realException = ((ExceptionInInitializerError) e.getCause()).getException();
					String type;

					if (realException instanceof BeanDefinitionParsingException) {
						type = "TCap.errorValidar";
					} else if (realException instanceof BeanCreationException) {
						type = "TCap.errorConfigurar";
					} else {
						type = null;
					}

					if (type != null) {
						if (realException.getCause().getCause() == null) {
							error = Misc.getBundle(type, realException.getCause().getLocalizedMessage());
						} else {
							error = Misc.getBundle(type, realException.getCause().getCause().getLocalizedMessage());
						}
					}
				} else if (e instanceof SQLInvalidAuthorizationSpecException) {
					// Extracts the quoted user and host from an access-denied message: "Access
					// denied for user 'usr'@'localhost'" gives "'usr'@'localhost'". Without a
					// match, the configured user name is shown.
					Pattern pattern = Pattern.compile("user ((?:'[^']+'@'[^']+'))");
					Matcher matcher = pattern.matcher(error);

					error = Misc.getBundle("msg.accesoDenegado", matcher.find() ? matcher.group(1) : MariaDbTools.username);
				} else if (e instanceof SQLNonTransientConnectionException) {
					error = Misc.getBundle("TCap.errorUrl", autenticacion.getEquipo(), autenticacion.getPuerto());
				} else if (e instanceof InfrastructureException) {
					error = e.getLocalizedMessage();
				} else if (e instanceof SQLSyntaxErrorException && ((SQLSyntaxErrorException) e).getSQLState().equals("42000")) {
					error = Misc.getBundle("TCap.errorEsquema", autenticacion.getEsquema());
				} else if (e.getCause() instanceof SQLException) {
					// A wrapped SQLException shows the message of its chained exception when it
					// has one, otherwise its own message.
					if (((SQLException) e.getCause()).getNextException() == null) {
						error = ((SQLException) e.getCause()).getMessage();
					} else {
						error = ((SQLException) e.getCause()).getNextException().getMessage();
					}
				} else if (e instanceof ProcessException) {
					// "texto| 27" splits into "texto" and " 27". indexOf(":") is -1, so
					// substring(1) yields "27"; codes are only kept outside TCap mode.
					String[] aux = error.split("\\|");
					error = aux[0];
					codigoError = isTCap || aux.length <= 1 ? null : aux[1].substring(aux[1].indexOf(":") + 2);
				}

				// When there is a code, the title shows it together with the program version, or
				// "Desarrollo" when no manifest version was found.
				JOptionPane.showMessageDialog(autenticacion, error,
						codigoError == null ? Misc.getBundle("msg.aviso") : Misc.getBundle("TCap.msg.error", codigoError, versionJar.isEmpty() ? "Desarrollo" : versionJar),
						JOptionPane.WARNING_MESSAGE);

				AplLogger.LOG.error(e.getLocalizedMessage(), e);
			}

			@Override
			protected void finished(final EstadoAutenticacion data) {
				// null re-enables the login controls. MIGRAR opens the migration panel with the
				// typed password, ACTUALIZAR reconnects for the update, and OK opens the second
				// authentication step.
				if (data == null) {
					autenticacion.ajustarControles(false);
					autenticacion.setFoco();
				} else {
					if (data == EstadoAutenticacion.MIGRAR) {
						mostrarInicio(new ConectarBD(UserData.getInstance().getCorreo(), password), Misc.getBundle("ConectarBD.title.migrar"));
					} else if (data == EstadoAutenticacion.ACTUALIZAR) {
						autenticacion.conectarBD();
					} else {
						new DobleAutenticacion(autenticacion);
					}
				}
			}
		};

		worker.queue(this);
	}

	protected void ajustarControles() {
		// All six license-gated buttons are disabled here; habilitarMenu re-enables them later.
		for (Component btn : this.botonesMenu) {
			btn.setEnabled(false);
		}
	}

	protected void comprobarCopia() {
		Map<String, Date> fechasCopia = this.bean.getFechaCopia();

		// Without a recorded backup for the current schema, the warning label is left unchanged.
		if (fechasCopia == null || fechasCopia.get(MariaDbTools.getSchema()) == null) {
			return;
		}

		Date fecha = fechasCopia.get(MariaDbTools.getSchema());
		// Whole days since the last backup, truncated: a copy made 45 days and 10 hours ago counts
		// as 45.
		long dias = (new Date().getTime() - fecha.getTime()) / (1000L * 60 * 60 * 24);

		// With diasAviso 30, that 45-day-old copy shows the warning; diasAviso 0 turns the warning
		// off completely.
		if (dias > UserData.getInstance().getDiasAviso() && UserData.getInstance().getDiasAviso() != 0) {
			this.lblAvisoCopia.setText(Misc.getBundle("TCap.lblAvisoCopia.text", Misc.formatDate(fecha)));
			// panelLogo reads this client-property flag to decide whether the warning comes back
			// when the logo is shown again.
			this.lblAvisoCopia.putClientProperty("", true);
			this.lblAvisoCopia.setVisible(true);
		} else {
			this.lblAvisoCopia.setText(null);
			this.lblAvisoCopia.putClientProperty("", false);
			this.lblAvisoCopia.setVisible(false);
		}
	}

	/**
	 * Passed to TCapMisc.configure during configuration loading; being protected, a subclass can
	 * return its own value.
	 */
	protected String getBundle() {
		return null;
	}

	protected JButton getButton(final String btn, final String icono) {
		return getButton(btn, icono, true, null);
	}

	protected JButton getButton(final String btn, final String icono, final boolean isTexto) {
		return getButton(btn, icono, isTexto, null);
	}

	protected JButton getButton(final String btn, final String icono, final TCapMisc.TipoLicencia tipoLicencia) {
		return getButton(btn, icono, true, tipoLicencia);
	}

	/**
	 * All button variants end here: the button comes from the form file, and it gets a mnemonic,
	 * tooltip, icon, this frame as action listener and the shared key handler.
	 */
	private JButton getButton(final String btn, final String icono, final boolean isTexto, final TCapMisc.TipoLicencia tipoLicencia) {
		JButton boton = this.formCreator.getButton(btn);

		// A trailing "PS" is removed before the bundle lookups, so "btnTestPS" and "btnTest" share
		// the same texts.
		String aux = btn.replaceFirst("PS$", "");
		boton.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap." + aux + ".mnemonic")));
		boton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		boton.addActionListener(this);
		boton.addKeyListener(this.keyHandler);

		MiscComponent.setToolTip(boton, Misc.getBundle("TCap." + aux + ".toolTipText", Misc.getBundle("TCap." + aux + ".mnemonic")));
		MiscComponent.setButtonIcon(boton, icono);

		// The license type is stored under the empty client-property key, where habilitarMenu
		// reads it.
		if (tipoLicencia != null) {
			boton.putClientProperty("", tipoLicencia);
		}

		if (isTexto) {
			boton.setText(Misc.getBundle("TCap." + aux + ".text"));
			boton.setHorizontalTextPosition(SwingConstants.CENTER);
			boton.setVerticalTextPosition(SwingConstants.BOTTOM);
			boton.setFont(new Font("Verdana", Font.PLAIN, 11));

			// The width is measured in bold, so the button does not grow when seleccionarBoton
			// bolds it; labels narrower than 70 pixels are widened to 70, so 52 becomes 70 while
			// 95 stays 95.
			int ancho = boton.getFontMetrics(boton.getFont().deriveFont(Font.BOLD)).stringWidth(boton.getText());
			boton.setPreferredSize(new Dimension(ancho < 70 ? 70 : ancho, boton.getPreferredSize().height));

			this.listaBotones.add(boton);
		}

		return boton;
	}

	protected void iniciarComponentes() {
		try {
			// Every named panel, label and button below must exist in the form file, or the catch
			// block reports it.
			this.formCreator = new FormCreator(FormLoader.load("jfd/TCap.jfd"));

			final JPanel pnlTCap = this.formCreator.createPanel();
			this.pnlSubmenu = this.formCreator.getPanel("pnlSubmenu");
			this.pnlSubmenu.setVisible(false);
			this.pnlGeneral = this.formCreator.getPanel("pnlGeneral");
			this.pnlInicio = this.formCreator.getPanel("pnlInicio");
			this.pnlFicha = this.formCreator.getPanel("pnlFicha");
			this.lblTituloInicio = this.formCreator.getLabel("lblTituloInicio");
			this.lblTituloInicio.setText(null);
			this.lblTitulo = this.formCreator.getLabel("lblTitulo");
			this.lblAvisoCopia = this.formCreator.getLabel("lblAvisoCopia");
			this.lblAvisoCopia.setVisible(false);

			// The logo depends on the locale loaded from the settings: locale "es" picks
			// "/img/TCap_es.png", or "/img/TCapPS_es.png" in the PS variant.
			ImageIcon img = new ImageIcon(getClass().getResource("/img/" + (getProyecto() == null ? "TCap_" + UserData.getInstance().getLocale() + ".png" : "TCapPS_" + UserData.getInstance().getLocale() + ".png")));

			this.formCreator.getLabel("lblLogoInicio").setIcon(img);
			this.formCreator.getLabel("lblLogo").setIcon(img);

			// Properties and about start disabled until habilitarMenu. Users, groups and
			// change-group stay hidden until activarUsuariosGrupos and seleccionarGrupo decide
			// whether they apply.
			this.btnPropiedades = getButton("btnPropiedades", "propiedades32", false);
			this.btnPropiedades.setEnabled(false);
			this.btnAcercaDe = getButton("btnAcercaDe", "acercaDe32", false);
			this.btnAcercaDe.setEnabled(false);
			this.btnUsuarios = getButton("btnUsuarios", "usuarios32", false);
			this.btnUsuarios.setVisible(false);
			this.btnGrupos = getButton("btnGrupos", "grupos32", false);
			this.btnGrupos.setVisible(false);
			this.btnCambiarGrupo = getButton("btnCambiarGrupo", "cambiarGrupo32", false);
			this.btnCambiarGrupo.setVisible(false);
			this.btnCentros = getButton("btnCentros", getProyecto() == null ? "centros32" : "organismos32", TCapMisc.TipoLicencia.BASE);
			this.botonesMenu[0] = this.btnCentros;
			this.btnAsignaturas = getButton("btnAsignaturas", "asignaturas32", TCapMisc.TipoLicencia.BASE);
			this.botonesMenu[1] = this.btnAsignaturas;
			this.btnAlumnos = getButton("btnAlumnos", getProyecto() == null ? "alumnos32" : "participantes32", TCapMisc.TipoLicencia.BASE);
			this.botonesMenu[2] = this.btnAlumnos;
			this.btnPreguntas = getButton("btnPreguntas", "preguntas32", TCapMisc.TipoLicencia.BASE);
			this.botonesMenu[3] = this.btnPreguntas;
			this.btnTest = getButton("btnTest", "prueba32", TCapMisc.TipoLicencia.BASE);
			this.botonesMenu[4] = this.btnTest;
			this.btnExtensiones = getButton("btnExtensiones", null, TCapMisc.TipoLicencia.BASE);
			this.botonesMenu[5] = this.btnExtensiones;
			this.btnExtensiones.setVisible(false);
			this.btnPrueba = getButton("btnPrueba", "prueba32");
			((JPanel) this.btnPrueba.getParent()).putClientProperty("submenu", true);
			this.btnHojaRespuestas = getButton("btnHojaRespuestas", "hojaRespuestas32");
			this.btnRectificar = getButton("btnRectificar", "rectificar32");
			this.btnCorregir = getButton("btnCorregir", "corregir32");
			this.btnNotas = getButton("btnNotas", "notas32");
			this.btnListadoNotas = getButton("btnListadoNotas", "listadoNotas32");
			this.btnHistorial = getButton("btnHistorial", "historial32");
			this.btnCerrar = getButton("btnCerrar", "cerrar32");
			this.btnBorrar = getButton("btnBorrar", "borrarTodo32");
			// Reservados
			this.btnHojaEncuesta = getButton("btnHojaEncuesta", null, TCapMisc.TipoLicencia.ENCUESTAS);
			((JPanel) this.btnHojaEncuesta.getParent()).putClientProperty("submenu", true);
			this.btnInterpretarEncuesta = getButton("btnInterpretarEncuesta", null, TCapMisc.TipoLicencia.ENCUESTAS);
			this.btnHojaFormulario = getButton("btnHojaFormulario", null, TCapMisc.TipoLicencia.FORMULARIOS);
			this.btnInterpretarFormulario = getButton("btnInterpretarFormulario", null, TCapMisc.TipoLicencia.FORMULARIOS);

			setTitulo();
			getContentPane().add(pnlTCap);

			// Outside TCap mode, or on screens 768 pixels high or less, the frame fills the usable
			// screen; otherwise it takes the size saved in the bean.
			if (!UserData.getInstance().isTCap() || Toolkit.getDefaultToolkit().getScreenSize().height <= 768) {
				final Rectangle rec = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				MiscComponent.setFrameDimension(this, rec.width, rec.height);
			} else {
				MiscComponent.setFrameDimension(this, this.bean.getAnchoPantalla(), this.bean.getAltoPantalla());
			}

			// At 125% display scaling the rows of the main panel get tighter constraints.
			if (MiscComponent.isScale125()) {
				((MigLayout) pnlTCap.getLayout()).setRowConstraints("unrel[]unrel[40:n]0[grow,center]0[]unrel");
			}

			// After each resize the frame's dimensions are adjusted again by MiscComponent.
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(final ComponentEvent e) {
					super.componentResized(e);

					MiscComponent.setFrameDimension(TCap.this);
				}
			});

			setMinimumSize(new Dimension(1280, 768));
			// Closing the window runs salir, which asks for confirmation, instead of disposing the
			// frame at once.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent evt) {
					salir();
				}
			});

			addWindowFocusListener(new WindowFocusListener() {
				@Override
				public void windowGainedFocus(final WindowEvent e) {
					// When focus comes back from a window excluded from application modality, it
					// goes to the open form or to the current start panel.
					if (e.getOppositeWindow() != null && e.getOppositeWindow().getModalExclusionType() == Dialog.ModalExclusionType.APPLICATION_EXCLUDE) {
						if (ficha != null) {
							ficha.setFoco();
						} else {
							setFoco();
						}
					}
				}

				@Override
				public void windowLostFocus(final WindowEvent e) {
				}
			});
		} catch (final Exception e) {
			// If the form cannot be loaded, the error is shown and logged, and construction
			// continues with whatever was already built.
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	protected void setFoco() {
		// The specific start panels are tested before the general AbstractAplDialog case; with no
		// start panel set, focus goes to the properties button.
		if (this.formulario instanceof Registro) {
			((Registro) this.formulario).setFoco();
		} else if (this.formulario instanceof Conexion) {
			((Conexion) this.formulario).setFoco();
		} else if (this.formulario instanceof Autenticacion) {
			((Autenticacion) this.formulario).setFoco();
		} else if (this.formulario instanceof ConectarBD) {
			((ConectarBD) this.formulario).setFoco();
		} else if (this.formulario instanceof CopiaSeguridad) {
			((CopiaSeguridad) this.formulario).setFoco();
		} else if (this.formulario instanceof SeleccionarGrupo) {
			((SeleccionarGrupo) this.formulario).setFoco();
		} else if (this.formulario instanceof AbstractAplDialog) {
			((AbstractAplDialog) this.formulario).setFoco();
		} else {
			this.btnPropiedades.requestFocus();
		}
	}

	protected void activarUsuariosGrupos() {
		// Users and groups are shown to admins and coordinators, but on the local host only when
		// managing users is also turned on.
		boolean visible = UserData.getInstance().isAdminOrCoordinador() && (!TCapMisc.isLocalHost() || UserData.getInstance().isGestionarUsuarios());
		this.btnUsuarios.setVisible(visible);
		this.btnGrupos.setVisible(visible);
	}

	/**
	 * Turns the license text into the display data for the about button: text, expiry date, icon,
	 * color and evaluation flag.
	 */
	public class EstadoLicencia {

		@Getter
		String fecha;

		@Getter
		String texto;

		@Getter
		String icono;

		@Getter
		String color;

		@Getter
		boolean isEvaluacion;

		public EstadoLicencia(final String licencia) {
			// Keeps the text between the first "(" and the last ")"; a license string without both
			// characters makes substring throw.
			this.texto = licencia.substring(licencia.indexOf("(") + 1, licencia.lastIndexOf(")"));

			// Busca la fecha de caducidad en el texto de la licencia
			Pattern p = Pattern.compile("[0-9]{2}/[0-9]{2}/[0-9]{4}");
			Matcher m = p.matcher(this.texto);
			// A license with no dd/dd/dddd date in its text is treated as an evaluation license
			// and shown in red.
			this.isEvaluacion = !m.find();

			if (this.isEvaluacion) {
				this.icono = "acercaDeEvaluacion32";
				this.color = "#ff0000";
			} else {
				this.fecha = m.group();

				// Calcula los dias de caducidad
				long dias = (Misc.parseDate(this.fecha).getTime() - new Date().getTime()) / (1000L * 60 * 60 * 24);

				// The text is cut just before the date, so the date does not appear twice.
				this.texto = p.split(this.texto)[0];
				// More than 30 days left gives the normal icon in green; 20 days, or an expired
				// license, gives the 30-day icon in orange.
				this.icono = dias > 30 ? "acercaDe32" : "acercaDe30Dias32";
				this.color = dias > 30 ? "#00bb2d" : "#ff851b";
			}
		}
	}

	/**
	 * The background step does nothing; all the work happens in finished, which runs through the
	 * AbstractAplSwingWorker machinery.
	 */
	private class WaitFor extends AbstractAplSwingWorker<Void, Void> {
		private final boolean salir;

		public WaitFor(final boolean salir) {
			this.salir = salir;
		}

		@Override
		public Void construct() throws Exception {
			return null;
		}

		@Override
		public void finished(final Void data) {
			if (this.salir) {
				// Exiting is offered only when no form is open or the form is in CLAVE or CONSULTA
				// state; the dialog's default option is index 1, and only a yes answer saves and
				// ends the process.
				if ((TCap.this.ficha == null || TCap.this.ficha.getEstado() == AbstractAplDialog.Estado.CLAVE || TCap.this.ficha.getEstado() == AbstractAplDialog.Estado.CONSULTA) &&
						AplOptionPane.showDialog(TCap.this, Misc.getBundle("TCap.salirAplicacion"), Misc.getBundle("TCap.salir"), JOptionPane.QUESTION_MESSAGE,
								AplOptionPane.Opcion.YES_NO, 1) == JOptionPane.YES_OPTION) {
					guardarConfiguracion(true);
					System.exit(0);
				}
			} else {
				// With salir false, the form title is cleared and the frame forgets the current
				// form.
				TCap.this.lblTitulo.setText(null);
				TCap.this.ficha = null;
			}
		}
	}

	/**
	 * Passes database update progress from DBUpdate.actualizarDerby to the authentication panel.
	 */
	class UpdateListener extends ProcessAdapter<String> {

		boolean cambio = false;
		final Autenticacion autenticacion;

		public UpdateListener(final Autenticacion autenticacion) {
			this.autenticacion = autenticacion;
		}

		@Override
		public void endProcess(final Exception e) {
			// The completion message appears only if at least one progress chunk arrived; the
			// exception argument is not used.
			if (this.cambio) {
				this.autenticacion.setMensaje(Misc.getBundle("TCap.baseDatosActualizada"));
			}
		}

		@Override
		public void notifyChunck(final String mensaje) {
			this.cambio = true;
			this.autenticacion.setMensaje(Misc.getBundle("TCap.actualizandoVersion", mensaje));
		}
	}

	private class KeyHandler extends AbstractKeyHandler {
		@Override
		public void keyPressed(final KeyEvent e) {
			// Action 1 from AbstractKeyHandler.getAction starts the exit sequence only when no
			// form is open; the key is consumed either way, so it goes no further.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 1:
					if (TCap.this.ficha == null) {
						salir();
					}

					e.consume();
					break;

				default:
					break;
			}
		}
	}

	private void btnCambiarGrupoActionPerformed() {
		((CardLayout) this.pnlGeneral.getLayout()).show(this.pnlGeneral, CARD_INICIO);
		mostrarInicio(new SeleccionarGrupo(), Misc.getBundle("SeleccionarGrupo.title"));
	}

	private void btnGruposActionPerformed() {
		Grupos grupos = getBean("grupos", Grupos.class, this);
		grupos.setVisible(true);
		// The user is reloaded by code after the dialog call returns, so changes to group
		// membership are picked up before the group is resolved again without restarting.
		cargarUsuario(UserData.getInstance().getUsuario().getCodigo());
		seleccionarGrupo(false);
	}

	private void btnUsuariosActionPerformed() {
		// The explicit (String) null gives Spring one null constructor argument instead of a null
		// varargs array.
		Usuarios usuarios = getBean("usuarios", Usuarios.class, this, (String) null);
		usuarios.setVisible(true);
		cargarUsuario(UserData.getInstance().getUsuario().getCodigo());
		seleccionarGrupo(false);
	}

	private void cargarBean() {
		// Actualizaciones desde GexCat
		GexCatBean aux = Misc.loadBean(GexCatBean.class, Misc.buildString(System.getProperty("user.home"), File.separator, getProyecto() == null ? ".gexCat" : ".gexCatPS"),
				"config");

		// Copies each instance field from the GexCatBean file to TCapBean by matching accessor
		// names: a boolean field latex would be read with isLatex and written with
		// setLatex(boolean).
		for (Field f : GexCatBean.class.getDeclaredFields()) {
			try {
				if (!Modifier.isStatic(f.getModifiers())) {
					Object valor;

					valor = GexCatBean.class.getMethod((f.getType() == boolean.class ? "is" : "get") + MiscBase.firstToUpper(f.getName())).invoke(aux);
					TCapBean.class.getMethod("set" + MiscBase.firstToUpper(f.getName()), f.getType()).invoke(this.bean, valor);
				}
			} catch (NoSuchMethodException e) {
				// En caso de corresponder a un campo nuevo
			} catch (final Exception e) {
				// Any other reflection failure is printed and the loop moves on, so one bad field
				// does not stop the import.
				e.printStackTrace();
			}
		}
	}

	private void cargarConfiguracion() {
		Path config = getPath("config.xml", ".gexCat");
		Path configTCap = getPath("config.xml", ".tcap");
		// TCap mode is chosen when the .tcap config exists, or when there is no .gexCat config to
		// import from.
		boolean isTCap = configTCap.toFile().exists() || !config.toFile().exists();

		TCapMisc.configure(getBundle());
		this.bean = Misc.loadBean(TCapBean.class, Misc.getConfigFilename());

		// Outside TCap mode, settings saved in the .gexCat folder are copied over the freshly
		// loaded bean.
		if (!isTCap) {
			cargarBean();
		}

		// The raw XML tells an absent tag from a stored false or 0, so the defaults below apply
		// only to settings that were never saved; getDocument returns null when the file is
		// missing or cannot be parsed.
		Document doc = getDocument(isTCap ? Misc.getConfigFilename() : config.toString());

		UserData.getInstance().setCorreo(this.bean.getEmail());
		UserData.getInstance().setProfesor(this.bean.getProfesor());
		UserData.getInstance().setVincularPreguntas(this.bean.isVincularPreguntas());

		// Example: vincularPreguntas false with no vincularPreguntas tag becomes true; false with
		// the tag present stays false.
		if (!this.bean.isVincularPreguntas() && doc.getElementsByTagName("vincularPreguntas").item(0) == null) {
			UserData.getInstance().setVincularPreguntas(true);
		}

		UserData.getInstance().setFormatoAlumno(this.bean.getFormatoAlumno());
		UserData.getInstance().setValidarDni(this.bean.isValidarDni());
		UserData.getInstance().setModificarIdentificador(this.bean.isModificarIdentificador());
		UserData.getInstance().setDirectorioImageMagick(this.bean.getDirectorioImageMagick());
		AplImageField.setImageMagickPath(this.bean.getDirectorioImageMagick());
		UserData.getInstance().setDirectorioMiKTeX(this.bean.getDirectorioMiKTeX());
		TCapMisc.setValidMiktexConfig(TCapMisc.checkImageMagickPath(this.bean.getDirectorioImageMagick()) && TCapMisc.checkMiktexPath(this.bean.getDirectorioMiKTeX()));
		UserData.getInstance().setIdiomaTraducir(this.bean.getIdiomaTraducir());
		UserData.getInstance().setPreguntarIdioma(this.bean.isPreguntarIdioma());

		if (!this.bean.isPreguntarIdioma() && doc.getElementsByTagName("preguntarIdioma").item(0) == null) {
			UserData.getInstance().setPreguntarIdioma(true);
		}

		UserData.getInstance().setClaveGoogle(this.bean.getClaveGoogle());
		UserData.getInstance().setAncho(this.bean.getAncho());
		UserData.getInstance().setAlto(this.bean.getAlto());
		UserData.getInstance().setFormatoPlantilla(FormatoPlantilla.PDF);
		UserData.getInstance().setIdiomaHoja(this.bean.getIdiomaHoja());
		UserData.getInstance().setLatex(this.bean.isLatex());
		UserData.getInstance().setOmitirCabecera(this.bean.isOmitirCabecera());
		UserData.getInstance().setOmitirInfo(this.bean.isOmitirInfo());
		UserData.getInstance().setInstruccionesAparte(this.bean.isInstruccionesAparte());
		UserData.getInstance().setDobleColumna(this.bean.isDobleColumna());
		UserData.getInstance().setNegrita(this.bean.isNegrita());
		UserData.getInstance().setAjustarAncho(this.bean.isAjustarAncho());
		UserData.getInstance().setInterlineado(this.bean.isInterlineado());
		UserData.getInstance().setSaltoLinea(this.bean.isSaltoLinea());
		UserData.getInstance().setResolucion(this.bean.getResolucion());
		UserData.getInstance().setModelo(this.bean.isModelo());
		UserData.getInstance().setExportarDni(this.bean.isExportarDni());
		UserData.getInstance().setExportarRespuesta(this.bean.isExportarRespuesta());
		UserData.getInstance().setDecimalesNotas(this.bean.getDecimalesNotas());
		UserData.getInstance().setIdentificador(this.bean.getIdentificador());
		UserData.getInstance().setSimbolo(this.bean.getSimbolo());

		// A missing symbol that was never saved defaults to "*".
		if (this.bean.getSimbolo() == null && doc.getElementsByTagName("simbolo").item(0) == null) {
			UserData.getInstance().setSimbolo("*");
		}

		UserData.getInstance().setInvertirCaracteres(this.bean.isInvertirCaracteres());

		if (!this.bean.isInvertirCaracteres() && doc.getElementsByTagName("invertirCaracteres").item(0) == null) {
			UserData.getInstance().setInvertirCaracteres(true);
		}

		UserData.getInstance().setCaracteresInicio(this.bean.getCaracteresInicio());

		// Zero values that were never saved become 3 start characters and 2 end characters.
		if (this.bean.getCaracteresInicio() == 0 && doc.getElementsByTagName("caracteresInicio").item(0) == null) {
			UserData.getInstance().setCaracteresInicio(3);
		}

		UserData.getInstance().setCaracteresFinal(this.bean.getCaracteresFinal());

		if (this.bean.getCaracteresFinal() == 0 && doc.getElementsByTagName("caracteresFinal").item(0) == null) {
			UserData.getInstance().setCaracteresFinal(2);
		}

		UserData.getInstance().setEjemplo(this.bean.getEjemplo());
		// A zero in these settings is replaced by a fixed default: 27 for valorEstadisticas and 45
		// for alumnosEstadisticas.
		UserData.getInstance().setValorEstadisticas(this.bean.getValorEstadisticas() == 0 ? 27 : this.bean.getValorEstadisticas());
		UserData.getInstance().setEstadisticasEspeciales(this.bean.isEstadisticasEspeciales());
		UserData.getInstance().setAlumnosEstadisticas(this.bean.getAlumnosEstadisticas() == 0 ? 45 : this.bean.getAlumnosEstadisticas());
		UserData.getInstance().setImagen(this.bean.getImagen());
		UserData.getInstance().setInstrucciones(this.bean.getInstrucciones());
		UserData.getInstance().setComprobarHojaRespuestas(this.bean.isComprobarHojaRespuestas());

		if (!this.bean.isComprobarHojaRespuestas() && doc.getElementsByTagName("comprobarHojaRespuestas").item(0) == null) {
			UserData.getInstance().setComprobarHojaRespuestas(true);
		}

		UserData.getInstance().setCorregirSinAlumno(this.bean.isCorregirSinAlumno());
		UserData.getInstance().setDinamica(this.bean.isDinamica());
		UserData.getInstance().setComprobarDudas(this.bean.isComprobarDudas());
		UserData.getInstance().setCalcularIdentificador(this.bean.isCalcularIdentificador());

		if (!this.bean.isCalcularIdentificador() && doc.getElementsByTagName("calcularIdentificador").item(0) == null) {
			UserData.getInstance().setCalcularIdentificador(true);
		}

		// 0, 23 and any value from 30 to 35 are replaced by 20; for example 32 becomes 20, while
		// 25 is kept.
		UserData.getInstance().setUmbralInferiorCorrectas(this.bean.getUmbralInferiorCorrectas() == 0 || this.bean.getUmbralInferiorCorrectas() >= 30 && this.bean.getUmbralInferiorCorrectas() <= 35 ||
				this.bean.getUmbralInferiorCorrectas() == 23 ? 20 : this.bean.getUmbralInferiorCorrectas());
		// 0 and 130 become 145; for the identifier threshold, 0 becomes 25.
		UserData.getInstance().setUmbralInferiorAnuladas(this.bean.getUmbralInferiorAnuladas() == 0 || this.bean.getUmbralInferiorAnuladas() == 130 ? 145 : this.bean.getUmbralInferiorAnuladas());
		UserData.getInstance().setUmbralInferiorIdentificador(this.bean.getUmbralInferiorIdentificador() == 0 ? 25 : this.bean.getUmbralInferiorIdentificador());
		UserData.getInstance().setSolidez(this.bean.getSolidez() == null ? Propiedades.SOLIDEZ : this.bean.getSolidez());
		UserData.getInstance().setAreaMinimaColumnas(this.bean.getAreaMinimaColumnas() == 0 ? 10000 : this.bean.getAreaMinimaColumnas());
		UserData.getInstance().setPosicionY(this.bean.getPosicionY() == 0 ? 1040 : this.bean.getPosicionY());
		UserData.getInstance().setTipoConexion(this.bean.getTipoConexion());
		UserData.getInstance().setCorreoFiable(this.bean.isCorreoFiable());
		UserData.getInstance().setAcuseRecibo(this.bean.isAcuseRecibo());
		UserData.getInstance().setServidor(this.bean.getServidor());
		UserData.getInstance().setPuerto(this.bean.getPuerto());
		UserData.getInstance().setServidorApoderado(this.bean.getServidorApoderado());
		UserData.getInstance().setPuertoApoderado(this.bean.getPuertoApoderado());
		UserData.getInstance().setUsuarioCorreo(this.bean.getUsuario());
		// The mail password is stored encrypted in the bean and decrypted only into UserData.
		UserData.getInstance().setClave(FileCrypto.decrypt(this.bean.getClave()));
		// Without a sender address, the account email is used.
		UserData.getInstance().setRemitente(this.bean.getRemitente() == null ? this.bean.getEmail() : this.bean.getRemitente());
		UserData.getInstance().setLocale(Locale.of(this.bean.getIdioma()));

		if (this.bean.getAsunto() == null) {
			this.bean.setAsunto(Misc.getBundle("Propiedades.asuntoPorDefecto"));
		}

		if (this.bean.getCuerpo() == null) {
			this.bean.setCuerpo(Misc.getBundle("Propiedades.cuerpoPorDefecto"));
		}

		UserData.getInstance().setAsunto(this.bean.getAsunto());
		UserData.getInstance().setCuerpo(this.bean.getCuerpo());
		UserData.getInstance().setFormatoFecha(this.bean.getFormatoFecha());
		MiscComponent.setDateMask(UserData.getInstance().getFormatoFecha());
		UserData.getInstance().setIdiomaBase(this.bean.getIdiomaBase());
		UserData.getInstance().setDiasAviso(this.bean.getDiasAviso());

		// A diasAviso that was never saved defaults to 30; a saved 0 stays 0 and turns off the
		// backup warning.
		if (this.bean.getDiasAviso() == 0 && doc.getElementsByTagName("diasAviso").item(0) == null) {
			UserData.getInstance().setDiasAviso(30);
		}

		UserData.getInstance().setGestionarUsuarios(this.bean.isGestionarUsuarios());
		UserData.setDirectorio(this.bean.getDirectorio() == null ? FileSystemView.getFileSystemView().getHomeDirectory().getPath() : this.bean.getDirectorio());
		UserData.getInstance().setCorrectorOrtografico(this.bean.isCorrectorOrtografico());
		UserData.getInstance().setIdiomaDiccionario(this.bean.getIdiomaDiccionario());

		// The user dictionary provider is installed once, in the home directory, and the
		// dictionaries are registered only while spell checking is on.
		if (this.bean.isCorrectorOrtografico()) {
			if (SpellChecker.getUserDictionaryProvider() == null) {
				SpellChecker.setUserDictionaryProvider(new FileUserDictionary(Misc.getHomeDir()));
			}

			SpellChecker.registerDictionaries(getClass().getResource(DICCIONARIOS), UserData.getInstance().getIdiomaDiccionario());
		}

		MiscComponent.setKeyColor(COLOR_TITULO);
		MiscComponent.setTextColor(Color.BLACK);
		MiscComponent.setReadOnlyColor(Color.BLACK);
		MiscComponent.setFocusColor(COLOR_TITULO);
		MiscComponent.setBorderColor(COLOR_TITULO);
		MiscComponent.setTitleColor(COLOR_TITULO);

		// The mode chosen at the start of this method is stored here, and autenticar and
		// guardarConfiguracion read it.
		UserData.getInstance().setTCap(isTCap);
		UserData.getInstance().setEsquema(this.bean.isEsquema());
		UserData.getInstance().setBaseDatos(this.bean.getBaseDatos());
		UserData.getInstance().setEquipos(this.bean.getEquipos());

		// Without a saved centre, the stored form files are deleted and the selection is taken
		// from the Notas bean before it is copied to UserData below.
		if (this.bean.getIdCentro() == null) {
			limpiarBeans();
		}

		UserData.getInstance().setIdCentro(this.bean.getIdCentro());
		UserData.getInstance().setIdAsignatura(this.bean.getIdAsignatura());
		UserData.getInstance().setIdCurso(this.bean.getIdCurso());
		UserData.getInstance().setIdExamen(this.bean.getIdExamen());
		// Paging is set to 0 through MiscBase.
		MiscBase.setPaging(0);
	}

	private void cargarUsuario(final String usuario) {
		// A missing user becomes a ProcessException with the code in its message; inside validar
		// it reaches exceptionManagement.
		Usuario aux = this.usuarioRepository.findByCodigo(usuario).orElse(null);

		if (aux == null) {
			throw new ProcessException(Misc.getBundle("TCap.msg.usuario", usuario));
		}

		UserData.getInstance().setUsuario(aux);
	}

	private Document getDocument(final String config) {
		Document doc = null;

		// Returns null when the file does not exist, and also, after logging, when parsing fails.
		if (!Files.exists(Paths.get(config))) {
			return null;
		}

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Sin resolución de entidades externas
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new File(config));
		} catch (Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}

		return doc;
	}

	/**
	 * Builds the update question as a read-only styled text pane with the message followed by a
	 * save icon; AplOptionPane accepts either this component or a plain string.
	 */
	public Object getMensajeActualizar() {
		try {
			// Crea los objetos que formatean el texto
			JTextPane textPane = new JTextPane();
			StyledDocument doc = (StyledDocument) textPane.getDocument();
			SimpleAttributeSet aSet = new SimpleAttributeSet();

			StyleConstants.setLineSpacing(aSet, 0.3f);
			textPane.setParagraphAttributes(aSet, false);
			// Escribe el mensaje
			doc.insertString(doc.getLength(), Misc.getBundle("TCap.msg.actualizar"), null);

			// Añade el icono
			ImageIcon icono = MiscComponent.getIcon("guardar14.png");

			if (icono != null) {
				Style iconStyle = doc.addStyle("StyleName", null);
				StyleConstants.setIcon(iconStyle, icono);

				// Inserta un espacio y después el icono
				doc.insertString(doc.getLength(), "  ", null);
				// The text of this run only carries the icon style, so the icon is drawn in place
				// of those characters.
				doc.insertString(doc.getLength(), "ignored text", iconStyle);
			}

			textPane.setBackground(TCapLookAndFeel.getUIDefaults().getColor("Panel.background"));
			textPane.setDisabledTextColor(TCapLookAndFeel.getUIDefaults().getColor("TextPane.foreground"));
			// The pane is disabled so it cannot be edited; the disabled text color and the panel
			// background make it look like ordinary dialog text.
			textPane.setEnabled(false);

			return textPane;
		} catch (BadLocationException e) {
			// Se muestra la version simple
			return Misc.getBundle("TCap.msg.actualizar");
		}
	}

	private Path getPath(final String aux, final String carpeta) {
		// Resolves a file in the home folder: ("config.xml", ".tcap") gives
		// user.home/.tcap/config.xml, or .tcapPS in the PS variant.
		String directorio = Paths.get(System.getProperty("user.home"), getProyecto() == null ? carpeta : carpeta + "PS").toString();

		return Paths.get(directorio, aux);
	}

	/**
	 * Returns db_version from the first row of dbinfo, or null when the table has no rows.
	 */
	private String getVersionBD(final Connection connection) throws SQLException {
		String version;
		Statement stm = connection.createStatement();
		ResultSet rs = stm.executeQuery("SELECT db_version FROM dbinfo");

		version = rs.next() ? rs.getString(1) : null;

		stm.close();

		return version;
	}

	private String getVersionJar() throws IOException {
		// Scans every manifest on the classpath, because several jars carry one.
		Enumeration<URL> resources = TCap.class.getClassLoader().getResources("META-INF/MANIFEST.MF");

		while (resources.hasMoreElements()) {
			try {
				Manifest manifest = new Manifest(resources.nextElement().openStream());
				// check that this is your manifest and do what you need or get the next one
				Attributes att = manifest.getMainAttributes();

				// Only the manifest whose "nombre" attribute is "TCap", or the project name, is
				// used; its "version" attribute is returned.
				if (!MiscBase.equals(getProyecto() == null ? "TCap" : getProyecto(), att.getValue("nombre"))) {
					continue;
				}

				return att.getValue("version");
			} catch (IOException e) {
				// Si falla se pasa al siguiente manifiesto
			}
		}

		// An empty string means no matching manifest was found; iniciar then falls back to the
		// database version.
		return "";
	}

	private void iniciarRepositorios() {
		this.usuarioRepository = ctx.getBean(UsuarioRepository.class);
	}

	private void limpiarBeans() {
		// The saved state of these forms is removed from the home directory, so each one opens
		// without its previous selection.
		for (String bean : new String[] { "Alumnos.xml", "Asignaturas.xml", "BorrarPruebas.xml", "Centros.xml", "HistorialPruebas.xml", "Preguntas.xml", "Rectificar.xml" }) {
			File ruta = Path.of(Misc.getHomeDir(), bean).toFile();

			if (ruta.exists()) {
				ruta.delete();
			}
		}

		// The centre, subject, course and exam stored by the Notas form become the starting
		// selection.
		NotasBean beanNotas = Misc.loadBean(NotasBean.class, "Notas");

		this.bean.setIdCentro(beanNotas.getIdCentro());
		this.bean.setIdAsignatura(beanNotas.getIdAsignatura());
		this.bean.setIdCurso(beanNotas.getIdCurso());
		this.bean.setIdExamen(beanNotas.getIdExamen());
	}

	private void limpiarInicio() {
		// Only child JPanels are removed, so the logo and title labels of the start area stay in
		// place for the next panel.
		for (Component aux : this.pnlInicio.getComponents()) {
			if (aux instanceof JPanel) {
				this.pnlInicio.remove(aux);
			}
		}

		this.lblTituloInicio.setText(null);
		this.pnlInicio.updateUI();
	}

	/**
	 * With a form open, the form's own salir runs before the exit question. With no form and the
	 * submenu visible, the first request only hides the submenu and returns.
	 */
	private void salir() {
		if (this.ficha != null) {
			this.ficha.salir();
		} else {
			if (this.pnlSubmenu.isVisible()) {
				this.pnlSubmenu.setVisible(false);

				return;
			}
		}

		new WaitFor(true).queue(this);
	}

	private void seleccionarGrupo(final boolean iniciar) {
		// No groups shows a warning and re-enables login. Several groups show the change-group
		// button and, at start-up, the group selector. Exactly one group is selected directly, and
		// at start-up the menu is enabled and the backup is checked on the local host.
		List<Grupo> grupos = UserData.getInstance().getUsuario().getGruposOrdenados();
		btnCambiarGrupo.setVisible(grupos.size() > 1);

		if (grupos.isEmpty()) {
			AplOptionPane.showDialog(autenticacion, Misc.getBundle("TCap.msg.grupo", UserData.getInstance().getUsuario().getCodigo()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			autenticacion.ajustarControles(false);
		} else if (grupos.size() > 1) {
			if (iniciar) {
				btnCambiarGrupoActionPerformed();
			}
		} else {
			UserData.getInstance().setGrupo(grupos.get(0));

			if (iniciar) {
				panelLogo();
				habilitarMenu();
				setGrupo();

				if (TCapMisc.isLocalHost()) {
					comprobarCopia();
				}
			} else {
				if (ficha != null) {
					ficha.setFoco();
				}
			}
		}
	}

	/**
	 * The title is the bundle title, the version when one is known, and an optional bundle key as
	 * suffix; no argument or an empty key leaves only title and version.
	 */
	private void setTitulo(final String... texto) {
		String titulo = Misc.getBundle("TCap.title");
		String version = this.version == null ? "" : " - " + Misc.getBundle("TCap.version", this.version);

		if (texto.length != 0 && texto[0].length() != 0) {
			setTitle(Misc.buildString(titulo, version, " - ", Misc.getBundle(texto[0])));
		} else {
			setTitle(Misc.buildString(titulo, version));
		}
	}
}
