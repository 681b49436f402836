/*
 * Static helpers shared by the program's windows: connection-string handling on top of UserData,
 * checks of external tool folders, translator and mail setup, date and text conversions, report
 * parameters and export, and image work for answer sheets. The sheet helpers read a template
 * image, copy it onto a white RGB canvas with toBufferedImage, and draw either a header or a Code
 * 39 barcode sized from the image width. They write JPEG files that convertirPdf can then bind
 * into a single A4 PDF. The nested enums describe licence modules, template layouts and report
 * options, and several of them read UserData or the bundles on each call.
 */
package com.midanix.tcap.gui.misc;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.GoogleTranslate;
import com.midanix.components.misc.EnumData.FormatoListado;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.CabeceraPlantillaBean;
import com.midanix.tcap.gui.tools.Font2Img;
import com.midanix.tcap.gui.tools.MailUtilities;
import com.midanix.tcap.gui.tools.exam.ExResultado;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.export.oasis.JROdtExporter;
import net.sf.jasperreports.engine.export.oasis.JROdsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRPptxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Utilidades del programa
 */
public final class TCapMisc {

	/** Bundle del proyecto */
	public static final String BUNDLE = "bundle/TCap";
	/** Bundle de los textos de los informes */
	public static final String REPORT_BUNDLE = "bundle/Informe";

	public static final Color TABLE_SUBCOLOR = new Color(232, 241, 252);
	public static final Color IMPORT_SELECTED_COLOR = new Color(204, 238, 204);
	public static final Color TEXT_INFO_COLOR = new Color(0, 90, 180);
	public static final Color TEXT_PLAIN_COLOR = Color.BLACK;

	/** Tamaño de la cabecera de las hojas (píxeles a 200 ppp) */
	public static final int CABECERA_ANCHO = 1400;
	/**
	 * The header keeps this 1400:220 ratio wherever it is drawn; generarCabecera(plantilla, ...)
	 * derives the header height from the page width with it.
	 */
	public static final int CABECERA_ALTO = 220;
	/** Tamaño del logo en la cabecera */
	public static final int LOGO_ANCHO = 250;

	/**
	 * Matches an opening or closing tag: a name starting with a letter, optional attributes after
	 * whitespace containing neither < nor >, and an optional self-closing slash; <b>, </b>, <br/>
	 * and <img src='x'> match, while "< 3" does not.
	 */
	private static final Pattern ETIQUETA = Pattern.compile("</?([a-zA-Z][a-zA-Z0-9]*)(\\s[^<>]*)?/?>");
	/**
	 * Splits equipo:puerto/esquema, and the greedy first group keeps everything before the last
	 * colon: "db.local:3306/tcap" gives db.local, 3306 and tcap, while "db.local:3306/" gives an
	 * empty schema.
	 */
	private static final Pattern CONEXION = Pattern.compile("^(.*):([^:/]*)/([^/]*)$");

	/**
	 * Result of the LaTeX tool check, kept for the session through its setter; false until it is
	 * set.
	 */
	private static boolean validMiktexConfig;

	private TCapMisc() {
	}

	// ---------------------------------------------------------------- arranque y conexión

	/**
	 * Carpeta de configuración (~/.tcap, ~/.tcapPS en un desarrollo específico, que aporta su propio
	 * bundle) y bundles del programa
	 */
	public static void configure(final String bundle) {
		// A non-null bundle selects the separate configuration folder and adds that bundle as
		// auxiliary on top of the project bundle.
		Misc.setProjectName(bundle == null ? ".tcap" : ".tcapPS");
		Misc.setDefaultUserFolder(FileSystemView.getFileSystemView().getDefaultDirectory().getPath());
		Misc.setProjectBundlePath(BUNDLE);
		if (bundle != null) {
			Misc.setAuxiliarBundlePath(bundle);
		}
		Misc.setLocale(Misc.getLocale());
	}

	/**
	 * Idiomas del programa (códigos ISO)
	 */
	public static List<String> getIdiomas() {
		return new ArrayList<>(Arrays.asList("ca", "es", "eu", "fr", "gl", "en", "it"));
	}

	/**
	 * Guarda la conexión: "equipo,puerto,esquema" (MariaDB), que se guarda como equipo:puerto/esquema, o
	 * la carpeta de la base de datos de escritorio
	 */
	public static void setUrlConnection(final String conexion) {
		String aux = conexion;
		// Only the MariaDB edition converts the comma form, and split with -1 keeps a trailing
		// empty part: "srv,3306,tcap" becomes "srv:3306/tcap", "srv,3306,null" becomes
		// "srv:3306/", and any value without exactly three parts is stored unchanged.
		if (conexion != null && UserData.getInstance().isTCap()) {
			String[] partes = conexion.split(",", -1);
			if (partes.length == 3) {
				aux = partes[0] + ":" + partes[1] + "/" + ("null".equals(partes[2]) ? "" : partes[2]);
			}
		}
		UserData.getInstance().setBaseDatos(aux);
	}

	public static String getUrlConnection() {
		return UserData.getInstance().getBaseDatos();
	}

	public static String getEquipo() {
		return getParteConexion(1);
	}

	public static String getPuerto() {
		return getParteConexion(2);
	}

	public static String getEsquema() {
		return getParteConexion(3);
	}

	private static String getParteConexion(final int parte) {
		if (UserData.getInstance().getBaseDatos() == null) {
			return null;
		}
		Matcher m = CONEXION.matcher(UserData.getInstance().getBaseDatos());
		// Returns null when no connection is stored or when it lacks the equipo:puerto/esquema
		// form, as with a desktop database folder.
		return m.matches() ? m.group(parte) : null;
	}

	public static boolean isLocalHost() {
		return isLocalHost(getEquipo());
	}

	/**
	 * Si el equipo es esta máquina
	 */
	public static boolean isLocalHost(final String equipo) {
		if (StringUtils.isBlank(equipo)) {
			return false;
		}
		try {
			// Resolving the name may involve a DNS lookup; an unknown host or a failing interface
			// lookup counts as not local.
			InetAddress direccion = InetAddress.getByName(equipo.trim());
			// Local means the loopback address, the wildcard address or an address bound to one of
			// this machine's interfaces.
			return direccion.isLoopbackAddress() || direccion.isAnyLocalAddress() || NetworkInterface.getByInetAddress(direccion) != null;
		} catch (IOException e) {
			return false;
		}
	}

	public static void setApproveButton(final JFileChooser dialogo) {
		dialogo.setApproveButtonText(Misc.getComponentBundle("jfc.approveButton.text"));
		dialogo.setApproveButtonMnemonic(Misc.getMnemonic(Misc.getComponentBundle("jfc.approveButton.mnemonic")));
	}

	public static boolean checkImageMagickPath(final String directorio) {
		return existeEjecutable(directorio, "magick", "convert");
	}

	public static boolean checkMiktexPath(final String directorio) {
		return existeEjecutable(directorio, "pdflatex", "latex");
	}

	private static boolean existeEjecutable(final String directorio, final String... nombres) {
		if (StringUtils.isBlank(directorio)) {
			return false;
		}
		for (String nombre : nombres) {
			// Accepts either the bare name or the name with .exe, for any of the given names, e.g.
			// magick or convert.
			if (new File(directorio, nombre).isFile() || new File(directorio, nombre + ".exe").isFile()) {
				return true;
			}
		}
		return false;
	}

	public static void setValidMiktexConfig(final boolean valid) {
		validMiktexConfig = valid;
	}

	public static boolean isValidMiktexConfig() {
		return validMiktexConfig;
	}

	/**
	 * Traductor con la clave del usuario; la dirección del servicio se toma de la propiedad tcap.traductor
	 */
	public static GoogleTranslate getGoogleTranslator() {
		return new GoogleTranslate(System.getProperty("tcap.traductor", "https://translation.googleapis.com/language/translate/v2"),
				UserData.getInstance().getClaveGoogle());
	}

	/**
	 * Correo configurado con los ajustes SMTP del usuario
	 */
	public static MailUtilities getMailConfiguration() {
		// A new MailUtilities is built on every call from the current UserData, so changed
		// settings apply to the next mail.
		UserData ud = UserData.getInstance();
		MailUtilities mu = new MailUtilities();
		mu.setServidor(ud.getServidor());
		mu.setPuerto(ud.getPuerto());
		mu.setUsuario(ud.getUsuarioCorreo());
		mu.setClave(ud.getClave());
		mu.setRemitente(ud.getRemitente());
		mu.setTipoConexion(ud.getTipoConexion());
		mu.setCorreoFiable(ud.isCorreoFiable());
		mu.setAcuseRecibo(ud.isAcuseRecibo());
		mu.setServidorApoderado(ud.getServidorApoderado());
		mu.setPuertoApoderado(ud.getPuertoApoderado());
		mu.setAsunto(ud.getAsunto());
		mu.setBody(ud.getCuerpo());
		return mu;
	}

	// ---------------------------------------------------------------- fechas y textos

	public static Date toDate(final LocalDate fecha) {
		// The date becomes midnight at the start of that day in the system default time zone.
		return fecha == null ? null : Date.from(fecha.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public static LocalDate toLocalDate(final Date fecha) {
		// Going through getTime() also works for java.sql.Date, whose toInstant() throws
		// UnsupportedOperationException.
		return fecha == null ? null : Instant.ofEpochMilli(fecha.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * Identificador numérico a partir de los dígitos del DNI (los nueve últimos); null si no tiene
	 */
	public static Integer getIdentificador(final String dni) {
		String digitos = dni == null ? "" : dni.replaceAll("[^0-9]", "");
		if (digitos.isEmpty()) {
			return null;
		}
		// Keeps only the digits and, when there are more than nine, the last nine, which always
		// fit in an int: "12.345.678-Z" gives 12345678 and "X-1234567890" gives 234567890.
		return Integer.valueOf(digitos.length() > 9 ? digitos.substring(digitos.length() - 9) : digitos);
	}

	/**
	 * DNI sin la letra final (ni el guion que la separe)
	 */
	public static String borrarLetra(final String dni) {
		// Removes one trailing letter together with an optional hyphen or space before it:
		// "12345678-Z" and "12345678 Z" both give 12345678, and a value ending in a digit comes
		// back only trimmed.
		return dni == null ? null : dni.trim().replaceFirst("[-\\s]?[A-Za-z]$", "");
	}

	/**
	 * Oculta el DNI con el símbolo: invertir muestra los caracteres del inicio y del final y oculta el
	 * resto; si no, oculta los del inicio y del final
	 */
	public static String getDniOculto(final String dni, final String simbolo, final boolean invertir, final int inicio, final int fin) {
		if (dni == null) {
			return null;
		}
		String s = simbolo == null ? "" : simbolo;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dni.length(); i++) {
			// Position i counts as an end when it is among the first inicio or last fin
			// characters, and it keeps its character only when that matches invertir: for
			// "12345678Z" with "*", inicio 2 and fin 1, invertir true gives 12******Z and false
			// gives **345678*.
			boolean extremo = i < inicio || i >= dni.length() - fin;
			sb.append(extremo == invertir ? String.valueOf(dni.charAt(i)) : s);
		}
		return sb.toString();
	}

	/**
	 * Nombre del alumno en el formato configurado
	 */
	public static String getTextoAlumno(final String apellidos, final String nombre) {
		String a = StringUtils.defaultString(apellidos).trim();
		String n = StringUtils.defaultString(nombre).trim();
		// Any format other than NOMBRE_APELLIDOS, including none, puts surnames first: "Ruiz" and
		// "Ana" give "Ruiz, Ana", and the comma is left out when either part is empty.
		if (UserData.getInstance().getFormatoAlumno() == FormatoAlumno.NOMBRE_APELLIDOS) {
			return (n + " " + a).trim();
		}
		return a.isEmpty() || n.isEmpty() ? a + n : a + ", " + n;
	}

	public static void selectLastItem(final JComboBox<?> combo) {
		if (combo.getItemCount() > 0) {
			combo.setSelectedIndex(combo.getItemCount() - 1);
		}
	}

	/**
	 * Si el componente está dentro del panel general del formulario ("pnlGeneral")
	 */
	public static boolean foundGeneralForm(final Component componente) {
		// Walks up the parent chain starting from the component's parent, so a component itself
		// named pnlGeneral does not count.
		for (Container c = componente.getParent(); c != null; c = c.getParent()) {
			if ("pnlGeneral".equals(c.getName())) {
				return true;
			}
		}
		return false;
	}

	public static TipoPregunta getTipo(final EstadoExamen estado) {
		return isTipoTest(estado) ? TipoPregunta.TEST : TipoPregunta.DESARROLLO;
	}

	public static boolean isTipoTest(final EstadoExamen estado) {
		// A null state counts as a test; only states whose name starts with DESARROLLO give
		// written-answer exams.
		return estado == null || !estado.name().startsWith("DESARROLLO");
	}

	/**
	 * Texto de una cuestión para el informe del examen (HTML), en negrita si se pide y precedido del
	 * prefijo si lo hay
	 */
	public static String formatCuestion(final String cuestion, final boolean negrita, final String prefijo) {
		String aux = (prefijo == null ? "" : prefijo) + StringUtils.defaultString(cuestion);
		// Nothing is escaped: the prefix and question text enter the HTML as they are.
		return negrita ? "<b>" + aux + "</b>" : aux;
	}

	/**
	 * Si cada "<" del texto abre una etiqueta HTML bien formada
	 */
	public static boolean comprobarTextoExamen(final String texto) {
		if (texto == null) {
			return true;
		}
		// Each '<' must begin a match of ETIQUETA exactly at its position, and the scan resumes
		// after that tag, so "<b>x</b>" passes and "a < b" fails; a null text passes.
		int i = texto.indexOf('<');
		while (i >= 0) {
			Matcher m = ETIQUETA.matcher(texto);
			if (!m.find(i) || m.start() != i) {
				return false;
			}
			i = texto.indexOf('<', m.end());
		}
		return true;
	}

	/**
	 * Texto sin acentos, en minúsculas y sin signos, para comparar cabeceras
	 */
	public static String normalizar(final String texto) {
		if (texto == null) {
			return "";
		}
		// Decomposes accented letters, drops the combining marks, lowercases and keeps only a-z
		// and 0-9: "Nº Identificación" gives "nidentificacion".
		return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	public static String getReportBundle(final String clave) {
		try {
			// ResourceBundle.getBundle and getString both throw MissingResourceException, so a
			// missing report bundle or key falls back to the program bundle.
			return getReportResourceBundle().getString(clave);
		} catch (MissingResourceException e) {
			return Misc.getBundle(clave);
		}
	}

	private static ResourceBundle getReportResourceBundle() {
		// The user's own locale wins; without one the program locale is used, the same rule as in
		// getDefaultParameters.
		Locale locale = UserData.getInstance().getLocale() == null ? Misc.getLocale() : UserData.getInstance().getLocale();
		return ResourceBundle.getBundle(REPORT_BUNDLE, locale);
	}

	/**
	 * Parámetros comunes de los informes: idioma y bundle de textos
	 */
	public static Map<String, Object> getDefaultParameters() {
		Map<String, Object> parametros = new HashMap<>();
		Locale locale = UserData.getInstance().getLocale() == null ? Misc.getLocale() : UserData.getInstance().getLocale();
		parametros.put(JRParameter.REPORT_LOCALE, locale);
		try {
			// Without a report bundle the map still carries the locale.
			parametros.put(JRParameter.REPORT_RESOURCE_BUNDLE, getReportResourceBundle());
		} catch (MissingResourceException e) {
			// Sin bundle de informes
		}
		return parametros;
	}

	// ---------------------------------------------------------------- hojas de respuestas

	/**
	 * Logo del centro en un fichero temporal (null si no hay)
	 */
	public static String generarLogo(final ImageIcon logo) {
		if (logo == null) {
			return null;
		}
		try {
			// The temporary file is removed when the JVM exits; the caller gets its path.
			File fichero = File.createTempFile("logo", ".png");
			fichero.deleteOnExit();
			// Transparent parts of the logo turn white because the image is drawn onto a white RGB
			// canvas.
			ImageIO.write(toBufferedImage(logo.getImage(), Color.WHITE), "png", fichero);
			return fichero.getPath();
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/**
	 * Cabecera a partir de la imagen elegida por el usuario, ajustada al tamaño de la cabecera
	 */
	public static File generarCabecera(final String imagen) {
		try {
			// ImageIO.read returns null for a format it cannot read, which becomes an IOException
			// and then an InfrastructureException.
			BufferedImage origen = ImageIO.read(new File(imagen));
			if (origen == null) {
				throw new IOException(imagen);
			}
			// The chosen image is scaled to fit the 1400x220 canvas with its proportions kept and
			// is centered, leaving white bands wherever it does not fill.
			BufferedImage cabecera = new BufferedImage(CABECERA_ANCHO, CABECERA_ALTO, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = cabecera.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, CABECERA_ANCHO, CABECERA_ALTO);
			dibujarAjustada(g, origen, 0, 0, CABECERA_ANCHO, CABECERA_ALTO);
			g.dispose();
			File fichero = File.createTempFile("header", ".png");
			fichero.deleteOnExit();
			ImageIO.write(cabecera, "png", fichero);
			return fichero;
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/**
	 * Dibuja la cabecera (imagen elegida, o logo y los dos textos) en la parte superior de la plantilla y
	 * guarda la hoja como JPEG
	 */
	public static void generarCabecera(final String plantilla, final CabeceraPlantillaBean cabecera, final String logo, final String hoja,
			final FormatoPlantilla formato, final boolean ampliada) {
		try {
			BufferedImage fondo = ImageIO.read(new File(plantilla));
			if (fondo == null) {
				throw new IOException(plantilla);
			}
			BufferedImage imagen = toBufferedImage(fondo, Color.WHITE);
			Graphics2D g = imagen.createGraphics();
			// The header spans the page width minus a margin of one twentieth on each side and
			// keeps the header ratio, halved for enlarged sheets: a template 1654 pixels wide
			// gives margin 82, width 1490 and height 234, or 117 when ampliada.
			int margen = imagen.getWidth() / 20;
			int ancho = imagen.getWidth() - 2 * margen;
			int alto = ancho * CABECERA_ALTO / CABECERA_ANCHO / (ampliada ? 2 : 1);
			if (cabecera.isSeleccionar() && cabecera.getImagenSeleccionar() != null) {
				// The chosen image first goes through generarCabecera(String), which writes a
				// header-sized temporary PNG, and is then read back from that file.
				BufferedImage elegida = ImageIO.read(generarCabecera(cabecera.getImagenSeleccionar()));
				dibujarAjustada(g, elegida, margen, margen, ancho, alto);
			} else {
				Image imgLogo = logo == null ? null : ImageIO.read(new File(logo));
				// Without a chosen image, Font2Img renders the header from the logo and the two
				// texts with their fonts and alignment; a null logo path means no logo.
				Font2Img f2i = new Font2Img(null, cabecera.getTexto1(), cabecera.getTexto2(), cabecera.getFuente1(), cabecera.getFuente2(),
						cabecera.isCentrado1(), cabecera.isCentrado2(), imgLogo);
				dibujarAjustada(g, f2i.generarImagen(), margen, margen, ancho, alto);
			}
			g.dispose();
			// The result is written as JPEG to hoja, and the template file is only read.
			ImageIO.write(imagen, "jpg", new File(hoja));
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	public static void mostrarErrorCabecera(final Container padre, final List<String> errores) {
		JOptionPane.showMessageDialog(padre, String.join("\n", errores), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Una hoja por fila con su código de barras (columna 0) y, si la hay, la columna 1 como texto debajo;
	 * en las hojas de respuestas el código va arriba a la derecha y en las de identificación, abajo
	 */
	public static List<String> generarHojaCodigoBarras(final String nombre, final String hoja, final List<String[]> datos, final boolean hojaRespuestas) {
		return generarHojaCodigoBarras(nombre, hoja, datos, hojaRespuestas ? null : new Point(-1, -1));
	}

	/**
	 * Una hoja por código, con el código de barras en la posición dada (en milímetros desde la esquina
	 * superior izquierda; null: arriba a la derecha; negativa: abajo a la derecha), junto al fichero elegido
	 * (nombre): &lt;nombre sin extensión&gt;_&lt;n&gt;.jpg
	 */
	public static List<String> generarHojaCodigoBarras(final String nombre, final String plantilla, final List<String[]> codigos, final Point posicion) {
		List<String> ficheros = new ArrayList<>();
		try {
			BufferedImage fondo = ImageIO.read(new File(plantilla));
			if (fondo == null) {
				throw new IOException(plantilla);
			}
			String base = FilenameUtils.removeExtension(nombre);
			// Pixels per millimetre, taking the template width as the 210 mm of an A4 page: 1654
			// pixels gives about 7.88 px/mm, a barcode module of round(7.88 / 3) = 3 pixels and a
			// 10 mm margin of 78 pixels.
			double pxMm = fondo.getWidth() / 210.0;
			for (int i = 0; i < codigos.size(); i++) {
				String[] fila = codigos.get(i);
				// Each code gets a fresh copy of the template, so codes never pile up on one
				// image.
				BufferedImage imagen = toBufferedImage(fondo, Color.WHITE);
				// Column 1, when present, is printed under the barcode; a code with characters
				// outside Code 39 makes CodigoBarras throw IllegalArgumentException.
				BufferedImage barras = CodigoBarras.dibujar(fila[0], fila.length > 1 ? fila[1] : null, (int) Math.round(pxMm / 3));
				int x;
				int y;
				if (posicion == null) {
					x = imagen.getWidth() - barras.getWidth() - (int) (10 * pxMm);
					y = (int) (10 * pxMm);
				} else if (posicion.x < 0) {
					x = imagen.getWidth() - barras.getWidth() - (int) (10 * pxMm);
					y = imagen.getHeight() - barras.getHeight() - (int) (10 * pxMm);
				} else {
					x = (int) (posicion.x * pxMm);
					y = (int) (posicion.y * pxMm);
				}
				Graphics2D g = imagen.createGraphics();
				g.drawImage(barras, x, y, null);
				g.dispose();
				// Files are numbered from 1 next to the chosen name without its extension: for
				// "hojas.pdf" they are hojas_1.jpg, hojas_2.jpg and so on.
				File fichero = new File(base + "_" + (i + 1) + ".jpg");
				ImageIO.write(imagen, "jpg", fichero);
				ficheros.add(fichero.getPath());
			}
			return ficheros;
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/**
	 * Junta las imágenes en un PDF (una por página A4) y borra las imágenes
	 */
	public static List<String> convertirPdf(final List<String> ficheros, final String ruta) {
		try (PDDocument pdf = new PDDocument()) {
			for (String fichero : ficheros) {
				BufferedImage imagen = ImageIO.read(new File(fichero));
				PDPage pagina = new PDPage(PDRectangle.A4);
				pdf.addPage(pagina);
				PDImageXObject pdImagen = JPEGFactory.createFromImage(pdf, imagen);
				// Scales the image to fit A4 with its proportions kept; PDF coordinates start at
				// the bottom left, so this y offset puts the image against the top edge.
				float escala = Math.min(PDRectangle.A4.getWidth() / imagen.getWidth(), PDRectangle.A4.getHeight() / imagen.getHeight());
				try (PDPageContentStream cs = new PDPageContentStream(pdf, pagina)) {
					cs.drawImage(pdImagen, 0, PDRectangle.A4.getHeight() - imagen.getHeight() * escala, imagen.getWidth() * escala, imagen.getHeight() * escala);
				}
			}
			pdf.save(new File(ruta));
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
		// The source images are deleted only after the PDF is saved, because a failure throws
		// before this line and leaves them in place.
		ficheros.forEach(f -> new File(f).delete());
		// Returns a mutable list holding just the PDF path, so callers can handle it like the list
		// of images.
		return new ArrayList<>(List.of(ruta));
	}

	/**
	 * Identificadores leídos en más de una hoja, con sus ficheros
	 */
	public static Map<String, List<String>> getDuplicados(final TipoPlantilla tipoPlantilla, final List<ExResultado> resultados) {
		Map<String, List<String>> ficheros = new LinkedHashMap<>();
		for (ExResultado resultado : resultados) {
			// Secondary templates identify a sheet by the name read and all others by the DNI
			// read; blank identifiers are not counted.
			String id = tipoPlantilla == TipoPlantilla.SECUNDARIA ? resultado.getExamen().getNombre().getNombre() : resultado.getExamen().getDni().getDni();
			if (StringUtils.isNotBlank(id)) {
				ficheros.computeIfAbsent(id, k -> new ArrayList<>()).add(resultado.getFileName());
			}
		}
		// Keeps only identifiers read in two or more files, in the order in which they first
		// appeared.
		ficheros.values().removeIf(l -> l.size() < 2);
		return ficheros;
	}

	static BufferedImage toBufferedImage(final Image imagen, final Color fondo) {
		BufferedImage bi = new BufferedImage(imagen.getWidth(null), imagen.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(fondo);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.drawImage(imagen, 0, 0, null);
		g.dispose();
		return bi;
	}

	private static void dibujarAjustada(final Graphics2D g, final BufferedImage imagen, final int x, final int y, final int ancho, final int alto) {
		// Scales to the largest size that fits the box with its proportions kept and centers it: a
		// 700x220 image in a 1400x220 box stays 700x220 at an x offset of 350.
		double escala = Math.min((double) ancho / imagen.getWidth(), (double) alto / imagen.getHeight());
		int w = (int) (imagen.getWidth() * escala);
		int h = (int) (imagen.getHeight() * escala);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(imagen, x + (ancho - w) / 2, y + (alto - h) / 2, w, h, null);
	}

	/**
	 * Código de barras Code 39 (dígitos y mayúsculas)
	 */
	static final class CodigoBarras {
		/**
		 * The pattern of a character in PATRONES sits at the same index as the character here.
		 */
		private static final String CARACTERES = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%*";
		// 9 elementos (barra, espacio, ...) por carácter: 1 = ancho
		private static final String[] PATRONES = { "000110100", "100100001", "001100001", "101100000", "000110001", "100110000", "001110000",
				"000100101", "100100100", "001100100", "100001001", "001001001", "101001000", "000011001", "100011000", "001011000", "000001101",
				"100001100", "001001100", "000011100", "100000011", "001000011", "101000010", "000010011", "100010010", "001010010", "000000111",
				"100000110", "001000110", "000010110", "110000001", "011000001", "111000000", "010010001", "110010000", "011010000", "010000101",
				"110000100", "011000100", "010101000", "010100010", "010001010", "000101010", "010010100" };

		private CodigoBarras() {
		}

		static BufferedImage dibujar(final String codigo, final String texto, final int modulo) {
			// The code is uppercased and wrapped in the * start and stop character, so "ab12" is
			// encoded as *AB12*.
			String aux = "*" + codigo.toUpperCase(Locale.ROOT) + "*";
			// Module width in pixels, at least 1.
			int m = Math.max(modulo, 1);
			int ancho = 0;
			for (char c : aux.toCharArray()) {
				// Total bar width is the nine elements of each character plus a one-module gap
				// after each; a character outside CARACTERES throws here, before any image is
				// created.
				ancho += anchoCaracter(c, m) + m;
			}
			int altoBarras = 40 * m;
			int altoTexto = 12 * m;
			// Ten white modules on each side; the height covers 5 modules above the bars, 40 of
			// bars, one or two 12-module text lines and 5 modules below the last baseline.
			BufferedImage bi = new BufferedImage(ancho + 20 * m, altoBarras + altoTexto * (texto == null ? 1 : 2) + 10 * m, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g.setColor(Color.BLACK);
			int x = 10 * m;
			for (char c : aux.toCharArray()) {
				String patron = PATRONES[indice(c)];
				for (int i = 0; i < 9; i++) {
					// A '1' element is three modules wide and a '0' one module; even positions are
					// bars and odd ones spaces, so only even elements are painted.
					int w = patron.charAt(i) == '1' ? 3 * m : m;
					if (i % 2 == 0) {
						g.fillRect(x, 5 * m, w, altoBarras);
					}
					x += w;
				}
				x += m;
			}
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, altoTexto));
			// The readable line shows codigo as passed in, without the uppercase conversion or the
			// asterisks.
			g.drawString(codigo, 10 * m, 5 * m + altoBarras + altoTexto);
			if (texto != null) {
				g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, altoTexto));
				g.drawString(texto, 10 * m, 5 * m + altoBarras + 2 * altoTexto);
			}
			g.dispose();
			return bi;
		}

		private static int indice(final char c) {
			int i = CARACTERES.indexOf(c);
			if (i < 0) {
				throw new IllegalArgumentException(String.valueOf(c));
			}
			return i;
		}

		private static int anchoCaracter(final char c, final int m) {
			int ancho = 0;
			for (char e : PATRONES[indice(c)].toCharArray()) {
				ancho += e == '1' ? 3 * m : m;
			}
			return ancho;
		}
	}

	// ---------------------------------------------------------------- tipos

	/**
	 * Módulos de la licencia
	 */
	public enum TipoLicencia {
		BASE, ENCUESTAS, FORMULARIOS;

		/**
		 * La licencia leída al validar habilita el módulo: cualquier licencia, la base; los demás, si la
		 * licencia los nombra
		 */
		public boolean isValido() {
			String[] licencia = UserData.getInstance().getLicencia();
			// No licence, or one without a second field, enables no module.
			if (licencia == null || licencia.length < 2 || licencia[1] == null) {
				return false;
			}
			// BASE needs only a licence; other modules are matched by name inside the normalized
			// second field, so "Encuestas, Formularios" gives encuestasformularios, which enables
			// ENCUESTAS and FORMULARIOS.
			return this == BASE || normalizar(licencia[1]).contains(normalizar(name()));
		}
	}

	/**
	 * Plantillas de hojas de respuestas: preguntas x respuestas
	 */
	public enum TipoPlantilla {
		/**
		 * Each layout carries its answer letters, a column count and an enlarged-sheet flag;
		 * DINAMICA and HI have 0 columns and HI has no letters.
		 */
		HR_100x4("ABCD", 4, false), HR_80x5("ABCDE", 4, false), HR_176x2("AB", 8, true), HR_154x3("ABC", 7, true), HR_132x4("ABCD", 6, true),
		HR_110x5("ABCDE", 5, true), DINAMICA("ABCDE", 0, false), SECUNDARIA("ABCD", 5, false), HI("", 0, false);

		/** Carpeta de las plantillas: plantillas/<idioma>/<plantilla>[_<identificación>].jpg */
		public static final String CARPETA = Paths.get(System.getProperty("user.dir"), "plantillas").toString();

		private final String letras;
		private final int columnas;
		private final boolean hojaAmpliada;

		TipoPlantilla(final String letras, final int columnas, final boolean hojaAmpliada) {
			this.letras = letras;
			this.columnas = columnas;
			this.hojaAmpliada = hojaAmpliada;
		}

		public String getLetras() {
			return this.letras;
		}

		public int getColumnas() {
			return this.columnas;
		}

		public boolean isHojaAmpliada() {
			return this.hojaAmpliada;
		}

		public String getPlantilla(final TipoIdentificacion tipo, final String idioma) {
			// Without an identification type, or with NINGUNA, the file is named after the
			// constant alone, otherwise the type name is appended; HR_100x4 with no type and no
			// language gives plantillas/es/HR_100x4.jpg under the working directory.
			String nombre = tipo == null || tipo == TipoIdentificacion.NINGUNA ? name() : name() + "_" + tipo.name();
			return Paths.get(CARPETA, idioma == null ? "es" : idioma, nombre + ".jpg").toString();
		}

		public String getText() {
			return Misc.getBundle("TipoPlantilla." + name());
		}
	}

	public enum TipoHoja {
		DI, CODIGO_BARRAS;

		public String getText() {
			return Misc.getBundle("TipoHoja." + name());
		}
	}

	/**
	 * Ancho (en puntos) de las bandas del informe del examen
	 */
	public enum Banda {
		PREGUNTA_NORMAL(480), PREGUNTA_DOBLE(230), RESPUESTA_NORMAL(450), RESPUESTA_DOBLE(215);

		public final int ancho;

		Banda(final int ancho) {
			this.ancho = ancho;
		}
	}

	public enum Formato {
		CSV, XLSX
	}

	public enum FormatoAlumno {
		NOMBRE_APELLIDOS, APELLIDOS_NOMBRE;

		public String getText() {
			return Misc.getBundle("FormatoAlumno." + name());
		}
	}

	/** Guarda el informe en el formato dado */
	public static void exportarInforme(final JasperPrint informe, final FormatoListado formato, final File fichero) throws Exception {
		final JRExporter exportador;
		// Any format without its own case, PDF included, uses the PDF exporter.
		switch (formato) {
		case DOCX: exportador = new JRDocxExporter(); break;
		case XLSX: exportador = new JRXlsxExporter(); break;
		case ODT: exportador = new JROdtExporter(); break;
		case ODS: exportador = new JROdsExporter(); break;
		case PPTX: exportador = new JRPptxExporter(); break;
		default: exportador = new JRPdfExporter(); break;
		}
		exportador.setExporterInput(new SimpleExporterInput(informe));
		exportador.setExporterOutput(new SimpleOutputStreamExporterOutput(fichero));
		exportador.exportReport();
	}
}
