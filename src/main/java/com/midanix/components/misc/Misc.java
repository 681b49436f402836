package com.midanix.components.misc;

import com.midanix.aswir.tools.exec.AswirScannerService;
import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import eu.gnome.morena.Device;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Miscelánea
 */
public class Misc {

	private final static String COMPONENT_BUNDLE = "bundle/AplComponent";
	private final static String TIME_FORMAT = "H:mm";

	private static boolean orderByColumnHeader;
	private static boolean help;

	private static String projectName;
	private static String homeDir;
	private static String configFilename;
	private static String projectBundlePath;
	private static String auxiliarBundlePath;
	private static String defaultUserFolder;

	private static String servidorProxy;
	private static String puertoProxy;
	private static String defaultPrinter;
	private static String defaultScanner;

	private static String beanSuffix;

	static {
		// Valor por defecto
		setLocale(Locale.getDefault());
	}

	private static Locale locale;
	private static NumberFormat numFormat;
	private static ResourceBundle componentBundle;
	private static ResourceBundle projectBundle;
	private static ResourceBundle auxiliarBundle;
	private static PermissionType permissionType;

	public static String getServidorProxy() {
		return servidorProxy;
	}

	public static void setServidorProxy(String servidorProxy) {
		Misc.servidorProxy = servidorProxy;
	}

	public static String getPuertoProxy() {
		return puertoProxy;
	}

	public static void setPuertoProxy(String puertoProxy) {
		Misc.puertoProxy = puertoProxy;
	}

	public static String getHomeDir() {
		return homeDir;
	}

	public static String getConfigFilename() {
		return configFilename;
	}

	public static String getProjectName() {
		return projectName;
	}

	/**
	 * Configura el nombre del proyecto
	 * 
	 * @param projectName
	 *            nombre del proyecto
	 */
	public static void setProjectName(final String projectName) {

		setProjectName(projectName, "config.xml");
	}

	/**
	 * Configura el nombre del proyecto
	 * 
	 * @param projectName
	 *            nombre del proyecto
	 * @param configName
	 *            nombre del fichero de configuración
	 */
	public static void setProjectName(final String projectName, final String configName) {

		// Home and config paths are derived from the JVM's user.home; for a project "app" the
		// config ends up as <user.home>/app/config.xml. Set this before loadBean or saveBean,
		// which resolve against homeDir.
		Misc.homeDir = buildString(System.getProperty("user.home"), File.separator, projectName);
		Misc.configFilename = buildString(homeDir, File.separator, configName);

		Misc.projectName = projectName;

		// Habilitamos la ayuda
		Misc.help = true;
	}

	/**
	 * Devuelve el idioma
	 * 
	 * @return Locale idioma
	 */
	public static Locale getLocale() {

		return locale;
	}

	/**
	 * Configura el idioma
	 * 
	 * @param locale
	 *            idioma a configurar
	 */
	public static void setLocale(final Locale locale) {

		// This runs from the static block before the field declarations below are reached. Those
		// fields must keep no initializer, or that initializer would overwrite what this call
		// stored.
		Misc.locale = locale;

		setComponentBundle(ResourceBundle.getBundle(COMPONENT_BUNDLE, locale));
		numFormat = NumberFormat.getInstance(locale);

		// Si se ha configurado el bundle de proyecto, se recarga con el nuevo idioma
		if (projectBundlePath != null) {
			setProjectBundle(ResourceBundle.getBundle(projectBundlePath, locale));
		}

		// Igual con el bundle auxiliar
		if (auxiliarBundlePath != null) {
			setAuxiliarBundle(ResourceBundle.getBundle(auxiliarBundlePath, locale));
		}
	}

	/**
	 * @return the permissionType
	 */
	public static PermissionType getPermissionType() {
		return permissionType;
	}

	/**
	 * @param permissionType
	 *            the permissionType to set
	 */
	public static void setPermissionType(PermissionType permissionType) {
		Misc.permissionType = permissionType;
	}

	/**
	 * @return the orderByColumnHeader
	 */
	public static boolean isOrderByColumnHeader() {
		return orderByColumnHeader;
	}

	/**
	 * @param orderByColumnHeader
	 *            the orderByColumnHeader to set
	 */
	public static void setOrderByColumnHeader(boolean orderByColumnHeader) {
		Misc.orderByColumnHeader = orderByColumnHeader;
	}

	public static boolean isHelp() {
		return help;
	}

	public static void setHelp(boolean help) {
		Misc.help = help;
	}

	/**
	 * Nombre de la impresora por defecto del sistema
	 * 
	 * @return el nombre
	 */
	public static String getDefaultPrinter() {

		return defaultPrinter;
	}

	/**
	 * Establece el nombre de la impresora por defecto del sistema
	 * 
	 * @param defaultPrinter Nombre de la impresora
	 */
	public static void setDefaultPrinter(String defaultPrinter) {
		Misc.defaultPrinter = defaultPrinter;
	}

	/**
	 * Nombre del escaner por defecto
	 * 
	 * @return el nombre
	 */
	public static String getDefaultScanner() {

		return defaultScanner;
	}

	/**
	 * Establece el nombre del escaner por defecto
	 * 
	 * @param defaultScanner
	 *            Nombre del escaner por defecto
	 */
	public static void setDefaultScanner(String defaultScanner) {
		Misc.defaultScanner = defaultScanner;
	}

	/**
	 * Formato de nombre de las clases java asociadas a los ficheros xml
	 * 
	 * @return el sufijo
	 */
	public static String getBeanSuffix() {

		return beanSuffix;
	}

	/**
	 * Establece el sufijo para los nombres de las clases java asociadas a los
	 * ficheros xml
	 * 
	 * @param beanSuffix
	 *            Sufijo para los nombres de las clases java asociadas a los
	 *            ficheros xml
	 */
	public static void setBeanSuffix(String beanSuffix) {

		Misc.beanSuffix = beanSuffix;
	}

	/**
	 * @param componentBundle
	 *            the componentBundle to set
	 */
	private static void setComponentBundle(ResourceBundle componentBundle) {
		Misc.componentBundle = componentBundle;
	}

	private static void setProjectBundle(ResourceBundle projectBundle) {
		Misc.projectBundle = projectBundle;
	}

	private static void setAuxiliarBundle(ResourceBundle auxiliarBundle) {
		Misc.auxiliarBundle = auxiliarBundle;
	}

	public static void setProjectBundlePath(String bundlePath) {
		Misc.projectBundlePath = bundlePath;
	}

	public static void setAuxiliarBundlePath(String bundlePath) {
		Misc.auxiliarBundlePath = bundlePath;
	}

	public static String getDefaultUserFolder() {
		return defaultUserFolder;
	}

	public static void setDefaultUserFolder(String defaultUserFolder) {
		Misc.defaultUserFolder = defaultUserFolder;
	}

	/**
	 * Devuelve el fichero xml de una clase
	 * 
	 * @param homeDir
	 *            Directorio donde se guarda el fichero
	 * @param className
	 *            Nombre de la clase a la que pertenece el xml
	 * @return fichero
	 */
	public static File getXmlFile(final String homeDir, final String className) {

		// The config file name is compared with the full configFilename path. Only that exact
		// string maps to the config file; any other name becomes dir/name.xml.
		if (!className.equals(Misc.configFilename)) {
			return new File(buildString(homeDir, File.separator, className, ".xml"));
		} else {
			return new File(configFilename);
		}
	}

	/**
	 * Sustituye los caracteres acentuados y especiales por sus entidades HTML
	 * 
	 * @param s Texto a convertir
	 * @return el texto con las entidades HTML
	 */
	public static String encodeHtml(String s) {

		return StringUtils.replaceEach(s,
				new String[] { "á", "é", "í", "ó", "ú", "ñ", "¡", "¿", "º", "ª", "ü", "Á", "É", "Í", "Ó", "Ú", "Ü", "Ñ" },
				new String[] { "&aacute;", "&eacute;", "&iacute;", "&oacute;", "&uacute;", "&ntilde;", "&iexcl;",
						"&iquest;", "&ordm;", "&ordf;", "&uuml;", "&Aacute;", "&Eacute;", "&Iacute;", "&Oacute;",
						"&Uacute;", "&Uuml;", "&Ntilde;" });
	}

	public enum PermissionType {
		ASWIR, STANDARD
	};

	private static XStream xstream;

	/**
	 * A single XStream instance is created lazily and shared. Aliases and converters registered by
	 * each loadBean and saveBean accumulate on it. It starts from denying every type and then
	 * allows nulls, primitives, String, collections and the listed package trees, so beans must
	 * live in those packages to load.
	 */
	private static XStream getXStream() {
		if (xstream == null) {

			xstream = new XStream();

			// Para la seguridad
			xstream.addPermission(NoTypePermission.NONE);
			xstream.addPermission(NullPermission.NULL);
			xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xstream.allowTypes(new Class[] { java.lang.String.class });
			xstream.allowTypeHierarchy(Collection.class);
			// XML elements with no matching field are skipped instead of failing the load.
			xstream.ignoreUnknownElements();

			xstream.allowTypesByWildcard(new String[] { "com.midanix.components.**", "com.midanix.aswir.**",
					"com.gexcat.gex.**", "com.midanix.tcap.**", "com.midanix.tcapeco.**" });
		}
		return xstream;
	}

	/**
	 * Carga un bean
	 * 
	 * @param bean     Bean a cargar
	 * @param filename Nombre del fichero a cargar
	 * @return el bean
	 */
	public static <T> T loadBean(final Class<T> bean, final String filename) {

		return loadBean(bean, homeDir, filename);
	}

	/**
	 * Carga un bean
	 * 
	 * @param bean     Bean a cargar
	 * @param dir      Directorio donde está el fichero xml
	 * @param filename Nombre del fichero a cargar
	 * @return el bean
	 */
	public static <T> T loadBean(final Class<T> bean, final String dir, final String filename) {

		Object aux = null;
		File file = getXmlFile(dir, filename);

		try {

			// A missing file yields a fresh instance from the no-arg constructor, and an empty
			// result from the XML does too.
			if (!file.exists()) {
				aux = bean.getDeclaredConstructor().newInstance();
			} else {
				XStream xStream = getXStream();
				xStream.alias(bean.getSimpleName(), bean);
				xStream.registerConverter(new DateConverter());
				xStream.registerConverter(new MapDateConverter());

				aux = xStream.fromXML(file);
				if (aux == null) {
					aux = bean.getDeclaredConstructor().newInstance();
				}
			}
		} catch (Exception e) {

			AplLogger.LOG.error(Misc.getComponentBundle("Misc.loadBean.ficheroCorrupto", file.getPath()), e);

			// Renombro el fichero dañado para poder intentar recuperarlo
			try {
				// After a failed read the file is renamed by cutting at the first "xml" in its
				// path and appending "bak". For example, "config.xml" becomes "config.bak", so the
				// next load starts from defaults.
				file.renameTo(new File(file.getPath().substring(0, file.getPath().indexOf("xml")) + "bak"));
				// The fallback uses the first public constructor, not the no-arg one used above.
				// If that also fails, null is returned.
				aux = bean.getConstructors()[0].newInstance();
			} catch (Exception e1) {
				AplLogger.LOG.error(Misc.getComponentBundle("Misc.loadBean.error"), e);
				AplLogger.LOG.error(e.getLocalizedMessage(), e);
				aux = null;
			}
		}

		return (T) aux;
	}

	/**
	 * Guarda un bean
	 * 
	 * @param filename Nombre del fichero a cargar
	 * @param bean     Bean a guardar
	 */
	public static void saveBean(final String filename, final Serializable bean) {

		try {
			XStream xStream = getXStream();
			xStream.processAnnotations(bean.getClass());
			xStream.registerConverter(new DateConverter());
			xStream.registerConverter(new MapDateConverter());
			// The file is resolved under homeDir, whatever directory loadBean was given. Failures
			// are only logged.
			xStream.toXML(bean, new FileWriter(Misc.getXmlFile(homeDir, filename)));
		} catch (Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Abrir el fichero generado con la aplicación correspondiente
	 * 
	 * @param file Fichero a imortar...incluye Path
	 */
	public static void openFile(File file) {
		try {
			Desktop.getDesktop().open(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Imprime un fichero
	 * 
	 * @param file Fichero a imortar...incluye Path
	 * 
	 */
	public static void printFile(final File file) {
		if (FilenameUtils.getExtension(file.getName()).equals(EnumData.FormatoListado.PDF.getExtension())) {
			printPdf(file, PrintServiceLookup.lookupDefaultPrintService());
		} else {

			try {
				Desktop.getDesktop().print(file);
			} catch (Exception e) {
				String msg1 = "Failed to print";
				String msg2 = "Error message: ";
				String aux = e.getLocalizedMessage();

				// The platform message is rewritten only when both fragments appear. Its prefix
				// becomes the localized text and the second part moves to a new line.
				if (aux.contains(msg1) && aux.contains(msg2)) {
					aux = aux.replaceFirst(msg1, getComponentBundle("msg.errorImprimir")).replaceFirst(msg2, "\n");
				}
				AplOptionPane.showDialog(null, aux, Misc.getComponentBundle("msg.error"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Imprimir un fichero indicando la impresora deseada
	 * 
	 * @param file    Fichero a imortar...incluye Path
	 * @param printer Impresora
	 * 
	 */
	public static void printFile(final File file, final String printer) {
		PrintService ps = null;
		// obtiene todas las impresoras instaladas
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		// With duplicate names the last match wins. With no match, ps stays null when it is passed
		// on.
		for (PrintService printService : services) {
			if (printService.getName().equals(printer)) {
				ps = printService;
			}
		}

		printPdf(file, ps);
	}

	/**
	 * Imprime un pdf
	 * 
	 * @param file         Fichero a imprimir
	 * @param printService Impresora
	 * 
	 */
	private static void printPdf(final File file, final PrintService printService) {

		try {
			PDDocument document = Loader.loadPDF(file);
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setPrintService(printService);
			printerJob.setPageable(new PDFPageable(document));

			// Printing happens only if the user confirms the print dialog.
			if (printerJob.printDialog()) {
				printerJob.print();
			}
		} catch (Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Imprimo una imagen
	 * 
	 * @param image   Imagen a imprimir
	 * @param printer Impresora
	 */
	public static void printImage(final ImageIcon image, final String printer) {

		try {
			// Create a Doc (a doc consists of the data to form multimedia)
			SimpleDoc doc = new SimpleDoc(new PrintableImage(image), DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);

			// Building the HashPrintServiceAttributeSet(for determining the particular
			// printservice in the net)
			PrintServiceAttributeSet patt = new HashPrintServiceAttributeSet();
			patt.add(new PrinterName(printer, null));

			// Finding suitable print services in the network
			PrintService ps[] = PrintServiceLookup.lookupPrintServices(null, patt);

			// Creating the document job
			DocPrintJob job = ps[0].createPrintJob();
			// Printing...
			job.print(doc, null);
		} catch (Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Clase de imágenes imprimibles
	 */
	private static class PrintableImage implements Printable {
		ImageIcon image;

		/**
		 * Constructor
		 * 
		 * @param image La imagen a imprimir
		 */
		public PrintableImage(ImageIcon image) {
			this.image = image;
		}

		/**
		 * Imprimo la imagen
		 */
		@Override
		public int print(Graphics g, PageFormat pf, int pageIndex) {
			Graphics2D g2d = (Graphics2D) g;

			// Drawing starts at the imageable origin. The scale uses the imageable size, and
			// min(scaleX, scaleY) keeps the aspect ratio while fitting width or
			// height.
			g.translate((int) pf.getImageableX(), (int) pf.getImageableY());
			// The image always fits on a single page. Any later page index ends the job.
			if (pageIndex == 0) {
				double pageWidth = pf.getImageableWidth();
				double pageHeight = pf.getImageableHeight();

				double scaleX = pageWidth / image.getIconWidth();
				double scaleY = pageHeight / image.getIconHeight();

				double scaleFactor = Math.min(scaleX, scaleY);
				g2d.scale(scaleFactor, scaleFactor);
				g.drawImage(image.getImage(), 0, 0, null);
				return Printable.PAGE_EXISTS;
			} else {
				return Printable.NO_SUCH_PAGE;

			}
		}
	}

	/**
	 * Abrir una página web en el browser por defecto
	 * 
	 * @param uri Url a abrir un URI
	 * @return si se ha podido hacer o no
	 */
	public static boolean openURL(final URI uri, Container parent) {
		// Check desktop is supported
		if (!Desktop.isDesktopSupported()) {
			return false;
		}

		// Get the desktop
		Desktop desktop = Desktop.getDesktop();
		if (desktop.isSupported(Desktop.Action.BROWSE)) {
			try {
				desktop.browse(uri);
				return true;
			} catch (Exception e) {
				AplOptionPane.showDialog(parent, Misc.getComponentBundle("msg.errorUrl", uri.toString()),
						Misc.getComponentBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Abrir una página web en el browser por defecto
	 * 
	 * @param uri Url a abrir un URI
	 * @return si se ha podido hacer o no
	 */
	public static boolean openURL(final URI uri) {
		return openURL(uri, null);
	}

	/**
	 * Abrir una página web en el browser por defecto
	 * 
	 * @param url Url a abrir un String
	 * @return si se ha podido hacer o no
	 */
	public static boolean openURL(final String url) {
		try {
			return openURL(new URI(url), null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Abre una página web en el browser por defecto especificando el componente
	 * padre
	 * 
	 * @param url    Url a abrir un String
	 * @param parent Componente padre
	 * @return si se ha podido hacer o no
	 */
	public static boolean openURL(final String url, Container parent) {
		try {
			return openURL(new URI(url), parent);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Lanza el cliente de correo. Si mailTo es vacío, arranca la aplicación de
	 * correo para que el usuario lo rellene manualmente
	 * 
	 * @param mailTo Destinatario
	 * @return si se ha podido hacer o no
	 */
	public static boolean launchMail(final String mailTo) {
		return launchMail(mailTo, null, null, null, null);
	}

	/**
	 * Lanza el cliente de correo. Si mailTo es vacío, arranca la aplicación de
	 * correo para que el usuario lo rellene manualmente.
	 * 
	 * @param mailTo  Destinatario del correo. Si es vacío (<i>&quot;&quot;)</i>,
	 *                pide introducirlo al usuario
	 * @param subject Asunto del mensaje
	 * @param bcc     Direcciones de correo a incluir para una copia oculta separadas
	 *                por comas
	 * @param cc      Direcciones de correo a incluir para una copia separadas por
	 *                comas
	 * @param body    Cuerpo del mensaje
	 * @return si se ha podido hacer o no
	 */
	public static boolean launchMail(String mailTo, final String subject, final String bcc, final String cc,
			final String body) {
		URI uriMailTo = null;
		if (!Desktop.isDesktopSupported()) {
			return false;
		}
		try {
			boolean yaQ = false;
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.MAIL)) {
				// Query fields are appended in a fixed order: SUBJECT, BCC, CC, BODY. The first
				// one gets '?' and the rest get '&'. Null or empty fields are skipped.
				if (mailTo.length() > 0) {
					if (subject != null && !"".equals(subject)) {
						mailTo += "?SUBJECT=" + subject;
						yaQ = true;
					}
					if (bcc != null && !"".equals(bcc)) {
						if (yaQ) {
							mailTo += "&BCC=" + bcc;
						} else {
							mailTo += "?BCC=" + bcc;
							yaQ = true;
						}
					}
					if (cc != null && !"".equals(cc)) {
						if (yaQ) {
							mailTo += "&CC=" + cc;
						} else {
							mailTo += "?CC=" + cc;
							yaQ = true;
						}
					}
					if (body != null && !"".equals(body)) {
						if (yaQ) {
							mailTo += "&BODY=" + body;
						} else {
							mailTo += "?BODY=" + body;
							yaQ = true;
						}
					}
					// The scheme-specific constructor of URI quotes characters that are illegal in
					// a URI, such as spaces in the subject.
					uriMailTo = new URI("mailto", mailTo, null);
					desktop.mail(uriMailTo);
				} else {
					// An empty recipient opens a blank message for the user to fill in.
					desktop.mail();
				}
				return true;
			} else {
				return false;
			}
		} catch (IOException | URISyntaxException use) {
			use.printStackTrace();
			return false;
		}
	}

	/**
	 * Devuelve un rectangle
	 */
	public final static Rectangle getDrawSize(final String texto, final Font fuente) {
		FontRenderContext frc = new FontRenderContext(null, true, true);
		return fuente.getStringBounds(texto, frc).getBounds();
	}

	/**
	 * Comprueba que un NIF / CIF es correcto
	 * 
	 * @param cadena Cadena a comprobar
	 * @return true si es correcto o false si no lo es
	 */
	public static boolean nifValidation(final String cadena) {

		// Valida un NIF/CIF con su letra de control.
		if (cadena == null || cadena.isEmpty()) {
			return true;
		}

		String strWorkChain = cadena.toUpperCase(Misc.getLocale()).trim();
		char charFirstCar;
		String strLetra = "ABCDEFGHJKLMNPQRSUVW";

		// Nine characters: a leading organisation letter goes to the CIF check. A digit or X/Y/Z
		// goes to the DNI/NIE check. Anything else fails.
		if (strWorkChain.length() == 9) {
			charFirstCar = strWorkChain.charAt(0);
			if (strLetra.indexOf(charFirstCar) != -1) {
				return validateCIF(strWorkChain);
			} else if (Character.isDigit(charFirstCar) || charFirstCar == 'X' || charFirstCar == 'Y'
					|| charFirstCar == 'Z') {
				return validateDNINIE(strWorkChain);
			} else {
				return false;
			}
		} else if (strWorkChain.length() > 9) {

			// Longer strings are accepted without a checksum when their first two characters are
			// not digits. Shorter strings always fail.
			if (!Character.isDigit(strWorkChain.charAt(0)) && !Character.isDigit(strWorkChain.charAt(1))) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Valida un CIF.
	 * 
	 * @param strCif El código CIF completo, con la letra al final.
	 * @return Verdadero si el CIF cumple bien el algoritmo de validación.
	 */
	private static boolean validateCIF(String strCif) {
		// Valida un CIF
		// Posiciones impares: multiplicadas por dos, se suman sus dígitos.
		// Posiciones pares: nada.
		// Sumar las posiciones: impares y pares
		// Resultado = 10 - (suma total % 10), o 0 si el resto es 0
		// Si el carácter de control es un dígito, debe coincidir con el resultado
		// Si es una letra, debe ser la que ocupa la posición del resultado

		final String[] cifCtrl = { "J", "A", "B", "C", "D", "E", "F", "G", "H", "I" };

		try {
			int ctrl = 0;
			int int2Add = 0;
			int digito = 0;
			int resultado = 0;

			// CIF checksum over positions 1..7. For "A1234567?", the odd positions give 1*2=2,
			// 3*2=6, 5*2=10 (1+0=1) and 7*2=14 (1+4=5), 14 in all. The even positions give
			// 2+4+6=12. Total 26, remainder 6, result 4, so the control must be '4' or 'D'.
			for (int i = 1; i < 8; i++) {
				int2Add = Character.getNumericValue(strCif.charAt(i));
				if (i % 2 == 0) {
					ctrl += int2Add;
				} else {
					int2Add *= 2;

					// Caso de >= 10
					ctrl += (int2Add % 10) + (int2Add / 10);
				}
			}

			digito = ctrl % 10;
			// A remainder of 0 keeps resultado at 0, which maps to digit '0' or letter 'J'.
			if (digito != 0) {
				resultado = 10 - digito;
			}
			char carctrl = strCif.charAt(8);
			if (Character.isDigit(carctrl)) {
				if (Character.getNumericValue(carctrl) == resultado) {
					return true;
				} else {
					return false;
				}
			}
			// A letter control is checked against cifCtrl at index resultado. Any exception, such
			// as a non-digit inside, counts as invalid.
			return carctrl == cifCtrl[resultado].charAt(0);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Valida un DNI/NIE con su letra de control.
	 * 
	 * @param strDNI El código DNI/NIE completo, con la letra al final.
	 * @return Verdadero si el DNI/NIE cumple bien el algoritmo de validación.
	 */
	private static boolean validateDNINIE(final String strDNI) {
		// NIE prefixes X, Y and Z are replaced by 0, 1 and 2 so that the same mod-23 rule as a DNI
		// applies.
		String strNIE = strDNI.replace('X', '0');
		strNIE = strNIE.replace('Y', '1');
		strNIE = strNIE.replace('Z', '2');

		final String asignacionLetra = "TRWAGMYFPDXBNJZSQVHLCKE";
		int nie = 0;
		try {
			nie = Integer.parseInt(strNIE.substring(0, 8));
			// The letter comes from the number mod 23. For example, 12345678 % 23 = 14, which
			// gives 'Z', so "12345678Z" is valid.
			if (strDNI.charAt(8) == asignacionLetra.charAt(nie % 23)) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * Valida si el nif es extranjero.
	 * 
	 * @param nif Nif a validar.
	 * @return True si tiene un código de cliente extranjero.
	 */
	public static boolean foreignNifValidation(final String nif) {
		// Only the two-character prefixes 02 to 07 mark a foreign identifier. Null input and texts
		// shorter than 2 are rejected.
		Set<String> TIPO_IDENTIFICACION = Set.of("02", "03", "04", "05", "06", "07");
		if (nif == null || nif.length() < 2) {
			return false;
		} else if (TIPO_IDENTIFICACION.contains(nif.substring(0, 2))) {
			return true;
		}
		return false;
	}

	/**
	 * Transforma un <code>String</code>en un objeto de tipo <code>Date</code>.
	 * 
	 * @param value Texto a pasar a fecha
	 * @return la fecha o <code>null</code> si el <code>String</code> está vacío o
	 *         no es correcto
	 */
	public static Date parseDate(String value) {

		if (StringUtils.isNotBlank(value)) {
			try {
				return new SimpleDateFormat(MiscComponent.getDateMask(), locale).parse(value);
			} catch (Exception e) {
				AplLogger.LOG.error(e.getLocalizedMessage());
				return null;
			}
		}
		return null;
	}

	/**
	 * Transforma un <code>String</code> en un <code>Double</code>.
	 * 
	 * @param value Texto a pasar a decimal
	 * @return el decimal o <code>null</code> si el <code>String</code> está vacío o
	 *         no es correcto
	 */
	public static Double parseDouble(String value) {

		if (StringUtils.isNotBlank(value)) {
			try {
				return numFormat.parse(value).doubleValue();
			} catch (ParseException e) {
				AplLogger.LOG.error(e.getLocalizedMessage());
				return null;
			}
		}
		return null;
	}

	/**
	 * Transforma un <code>String</code> en un <code>Integer</code>.
	 * 
	 * @param value Texto a pasar a entero
	 * @return el numero o <code>null</code> si el <code>String</code> está vacío o
	 *         no es correcto
	 */
	public static Integer parseInteger(String value) {

		// The isNumeric check rejects trailing garbage here. parseDouble and parseLong accept a
		// valid prefix instead.
		if (StringUtils.isNotBlank(value) && isNumeric(value)) {
			try {
				return numFormat.parse(value).intValue();
			} catch (ParseException e) {
				AplLogger.LOG.error(e.getLocalizedMessage());
				return null;
			}
		}
		return null;
	}

	/**
	 * Transforma un <code>String</code> en un <code>Long</code>.
	 * 
	 * @param value Texto a pasar a entero
	 * @return el numero o <code>null</code> si el <code>String</code> está vacío o
	 *         no es correcto
	 */
	public static Long parseLong(String value) {

		if (StringUtils.isNotBlank(value)) {
			try {
				return numFormat.parse(value).longValue();
			} catch (ParseException e) {
				AplLogger.LOG.error(e.getLocalizedMessage());
				return null;
			}
		}
		return null;
	}

	/**
	 * Devuelve el siglo en curso
	 * 
	 * @return los dos primeros dígitos del año actual
	 */
	public static String getYearBeginning() {

		// The first two digits of the current year. For 2024 this gives "20".
		return String.valueOf(getCalendarField(new Date(), Calendar.YEAR)).substring(0, 2);
	}

	/**
	 * Dado un color devuelve los colores RGB en un String para ser almacenado en
	 * forma de texto
	 * 
	 * @param color Color
	 * @return <code>String</code> separado por comas con los colores RGB
	 */
	public static String getRGBColor(final Color color) {

		// The colour is stored as "r,g,b". For example, "255,0,128".
		return String
				.valueOf(buildString(color.getRed(), ",", String.valueOf(color.getGreen()), ",", color.getBlue()));
	}

	/**
	 * Dada una fecha devuelve la fecha de final
	 * 
	 * @param lowTime Date Inicial
	 * @return Fecha de fin
	 */
	public static Date getEndDate(final Date lowTime) {

		Calendar calendar = getCalendar(lowTime);

		// Computes the last day of the one-year period that starts at lowTime. Jan 1 2024 gives
		// Dec 31 2024. Mar 15 2024 gives Mar 14 2025.
		if (calendar.get(Calendar.DAY_OF_MONTH) != 1 || calendar.get(Calendar.MONTH) != 0) {
			calendar.add(Calendar.YEAR, 1);
		}
		if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		} else if (calendar.get(Calendar.MONTH) == 0) {
			calendar.set(Calendar.DAY_OF_MONTH, 31);
			calendar.set(Calendar.MONTH, 11);
		} else {
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			// A February end is clamped to 28 even in leap years.
			if (calendar.get(Calendar.DAY_OF_MONTH) == 29) {
				calendar.set(Calendar.DAY_OF_MONTH, 28);
			}
		}
		return calendar.getTime();
	}

	/**
	 * Obtener un <code>Calendar</code> a partir de la fecha
	 * 
	 * @param fecha Fecha
	 * @return el <code>Calendar</code>
	 */
	public static java.util.Calendar getCalendar(final Date fecha) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fecha);
		return calendar;
	}

	/**
	 * Obtener el campo del calendario
	 * 
	 * @param date  Fecha
	 * @param field Campo una las constantes de la clase <code>java.util.Calendar
	 *              </code>
	 * @return el valor del campo o -1 si la fecha es <code>null</code>
	 */
	public static int getCalendarField(final Date date, final int field) {

		if (date != null) {
			return getCalendar(date).get(field);
		}
		return -1;
	}

	/**
	 * Comprobar si dos objetos son iguales
	 * 
	 * @param objetoUno Primer objeto a comprobar
	 * @param objetoDos Segundo objeto a comprobar
	 * @return si dos objetos son iguales
	 */
	public static boolean equals(final Object objetoUno, final Object objetoDos) {

		// True if both are null, both are the same reference, or equals holds. A single null gives
		// false.
		if ((objetoUno == objetoDos) || (((objetoUno != null) && (objetoDos != null)) && (objetoUno.equals(objetoDos)))) {
			return true;
		}

		return false;
	}

	/**
	 * Transforma un <code>Date</code> en un texto usando los valores por defecto
	 * para localización y el formato
	 * 
	 * @param date Fecha a formatear
	 * @return <code>String</code> con la fecha
	 */
	public static String formatDate(final Date date) {

		return formatDate(date, locale, MiscComponent.getDateMask());
	}

	/**
	 * Transforma un <code>Date</code> en un texto
	 * 
	 * @param date   Fecha a formatear
	 * @param locale Localización
	 * @param format Formato de salida
	 * @return <code>String</code> con la fecha
	 */
	public static String formatDate(final Date date, final Locale locale, final String format) {

		// A null format falls back to Date.toString, and a null date gives null.
		if (date != null && format != null) {
			return FastDateFormat.getInstance(format, locale).format(date);
		} else if (date != null) {
			return date.toString();
		}
		return null;
	}

	/**
	 * Transforma un <code>Date</code> en un texto largo
	 * 
	 * @param date   Fecha a formatear
	 * @param idioma Idioma
	 * @return <code>String</code> con la fecha
	 */
	public static String formatLargeDate(final Date date, final String idioma) {

		// The Spanish "de" connectors are added only when the locale string is exactly "es". For
		// example, "lunes 5 de febrero de 2024".
		Locale aux = idioma == null ? getLocale() : Locale.of(idioma);

		String[] myDateFormated = formatDate(date, aux, "EEEEE d MMMMM yyyy").split(" ");
		StringBuilder largeDate = new StringBuilder();
		for (int i = 0; i < myDateFormated.length; i++) {
			largeDate.append(myDateFormated[i]).append(" ");
			// Preposiciones para cadenas de texto
			if (aux.toString().equals("es") && (i == 1 || i == 2)) {
				largeDate.append("de ");
			}
		}
		return Misc.firstToUpper(largeDate.toString()).trim();
	}

	/**
	 * Transforma el valor de un <code>AplTextField</code> a un <code>java.util
	 * .Date</code> para calcular la hora
	 * 
	 * @param textField Textfield el texto que queremos
	 * @return Date horas y minutos
	 */
	public static Date parseTime(AplTextField textField) {

		if (textField.isEmpty()) {
			return null;
		}
		try {
			String aux = textField.getText().replace(".", ":");
			// Minutes are padded when missing, and '.' is accepted as a separator. "9" becomes
			// "9:0" and "9." becomes "9:0". A text that does not parse is cleared from the field.
			if (aux.indexOf(":") == -1 || aux.substring(aux.indexOf(":")).length() == 1) {
				aux = aux.concat(aux.contains(":") ? "0" : ":0");
			}

			return new SimpleDateFormat(TIME_FORMAT).parse(aux);
		} catch (ParseException e) {
			textField.setText(null);
			return null;
		}
	}

	/**
	 * Pasa una hora a texto
	 * 
	 * @param time el valor
	 * @return String
	 * @see Misc#parseTime(AplTextField)
	 */
	public static String formatTime(final Date time) {

		return time == null ? null : FastDateFormat.getInstance(TIME_FORMAT, Misc.getLocale()).format(time);
	}

	/**
	 * Transforma en mayúscula la primera letra
	 * 
	 * @param text Texto a transformar
	 * @return el texto transformado
	 */
	public static String firstToUpper(final String text) {

		// Single-character strings are returned unchanged, not upper-cased.
		if (text != null && text.length() > 1) {
			return new StringBuilder(text.substring(0, 1).toUpperCase(locale)).append(text.substring(1)).toString();
		}
		return text;
	}

	/**
	 * Transforma un número decimal a <code>String</code> con el formato adecuado al
	 * idioma configurado.
	 * 
	 * @param value Cantidad a formatear
	 * @return <code>String</code>
	 */
	public static String formatDouble(final Double value) {

		return formatDouble(value, numFormat);
	}

	/**
	 * Transforma un número decimal a <code>String</code> con el formato adecuado al
	 * idioma configurado
	 * 
	 * @param value Cantidad a formatear
	 * @param nf    <code>NumberFormat</code>
	 * @return <code>String</code>
	 */
	public static String formatDouble(final Double value, final NumberFormat nf) {

		if (value != null) {
			try {
				return nf.format(value.doubleValue());
			} catch (Exception e) {
				AplLogger.LOG.error(e.getLocalizedMessage());
				return null;
			}
		}
		return null;
	}

	/**
	 * Transforma un número entero a <code>String</code> con el formato adecuado al
	 * idioma configurado.
	 * 
	 * @param value Cantidad a formatear
	 * @return <code>String</code>
	 */
	public static String formatInteger(final Integer value) {

		return formatInteger(value, numFormat);
	}

	/**
	 * Transforma un número entero a <code>String</code> con el formato adecuado al
	 * idioma configurado
	 * 
	 * @param value Cantidad a formatear
	 * @param nf    <code>NumberFormat</code>
	 * @return <code>String</code>
	 */
	public static String formatInteger(final Integer value, final NumberFormat nf) {

		if (value != null) {
			try {
				return nf.format(value);
			} catch (Exception e) {
				AplLogger.LOG.error(e.getLocalizedMessage());
				return null;
			}
		}
		return null;
	}

	/**
	 * Transforma un número entero largo a <code>String</code> con el formato
	 * adecuado al idioma configurado.
	 * 
	 * @param value Cantidad a formatear
	 * @return <code>String</code>
	 */
	public static String formatLong(final Long value) {

		return formatLong(value, numFormat);
	}

	/**
	 * Transforma un número entero largo a <code>String</code> con el formato
	 * adecuado al idioma configurado
	 * 
	 * @param value Cantidad a formatear
	 * @param nf    <code>NumberFormat</code>
	 * @return <code>String</code>
	 */
	public static String formatLong(final Long value, final NumberFormat nf) {

		if (value != null) {
			try {
				return nf.format(value);
			} catch (Exception e) {
				AplLogger.LOG.error(e.getLocalizedMessage());
				return null;
			}
		}
		return null;
	}

	/**
	 * Comprueba si la cadena completa se puede interpretar como un número con el
	 * formato configurado
	 * 
	 * @param value Valor que se quiere verificar si puede ser un número
	 * @return si la cadena puede ser numérica
	 */
	public static boolean isNumeric(final String value) {

		boolean esNumerico = false;

		if (value == null) {
			esNumerico = false;
		} else {
			ParsePosition pos = new ParsePosition(0);
			// Parsing uses the locale's NumberFormat, so grouping and decimal separators follow
			// setLocale.
			numFormat.parse(value, pos);
			// The value is numeric only if the parse consumed the whole string. "12abc" stops
			// early and is rejected.
			esNumerico = value.length() == pos.getIndex() ? true : false;
		}
		return esNumerico;
	}

	/**
	 * Devuelve el <code>NumberFormat</code>
	 * 
	 * @return formato de números usado
	 */
	public static NumberFormat getNumberFormat() {

		return numFormat;
	}

	/**
	 * Devuelve un objeto de tipo <code>Date </code> de un texto con formato
	 * <i>dd/MM/yyyy</i>. Si el texto ya es una fecha
	 * 
	 * @param dateTxt Texto que contiene la fecha
	 * @return el objeto <code>Date</code>
	 */
	public static Date formatParseDate(final String dateTxt) {

		Date fecha = null;
		if (dateTxt != null && !dateTxt.isEmpty()) {

			String formatedDate = "";
			// Undelimited input is rebuilt with slashes after the day and month digits. For
			// example, "010224" becomes "01/02/2024", and a two-digit year is prefixed with the
			// current century.
			String[] dateSplit = dateTxt.split("/");
			if (dateSplit.length == 1) {
				for (int i = 0; i < dateTxt.length(); i++) {
					formatedDate = formatedDate.concat(String.valueOf(dateTxt.charAt(i)));

					if (i == 1 || i == 3) {
						formatedDate = formatedDate.concat("/");

						if (i == 3 && dateTxt.substring(i + 1).length() == 2) {
							formatedDate = formatedDate.concat(Misc.getYearBeginning());
						}
					}
				}
			} else {
				formatedDate = dateTxt;
				// A two-digit year in delimited input also gets the current century. For example,
				// "5/3/24" becomes "5/3/2024".
				if (dateSplit.length > 2 && dateSplit[2].length() == 2) {
					String aux = getYearBeginning().concat(dateTxt.substring(dateTxt.lastIndexOf('/') + 1));
					formatedDate = formatedDate.substring(0, formatedDate.lastIndexOf('/') + 1).concat(aux);
				}
			}

			fecha = Misc.parseDate(formatedDate);
			if (fecha == null) {
				return null;
			}

			// Corrige los años que se han interpretado con menos de cuatro dígitos
			Calendar cal = Calendar.getInstance();
			cal.setTime(fecha);

			int year = cal.get(Calendar.YEAR);
			// Years parsed below 1900, such as a stray 3-digit year, are forced into 2000-2099 via
			// year % 100. For example, 124 becomes 2024.
			if (year < 1900) {
				// Asumimos que todos los años con dos dígitos son 20XX
				int correctedYear = 2000 + (year % 100);
				cal.set(Calendar.YEAR, correctedYear);
				fecha = cal.getTime();
			}
		}
		return fecha;
	}

	/**
	 * return getBundle(componentBundle, texto, param);
	 * 
	 * @return el texto traducido
	 */
	public static String getComponentBundle(final String texto, final String... param) {

		return getBundle(Misc.componentBundle, texto, param);
	}

	/**
	 * Busca el texto en el bundle auxiliar, si existe, o en el del proyecto
	 * 
	 * @return el texto traducido
	 * @see #getBundle(ResourceBundle bundle, String texto, String ...param)
	 */
	public static String getBundle(final String texto, final String... param) {

		// The auxiliary bundle, when set, takes precedence, and the project bundle is used only as
		// a fallback. A missing key is logged and returned as is.
		ResourceBundle b = Misc.auxiliarBundle == null ? Misc.projectBundle : Misc.auxiliarBundle;
		if (b.containsKey(texto)) {
			return getBundle(b, texto, param);
		} else if (Misc.auxiliarBundle != null && Misc.projectBundle.containsKey(texto)) {
			return getBundle(Misc.projectBundle, texto, param);
		}

		AplLogger.LOG.error("No se puede encontrar la clave: " + texto);
		return texto;
	}

	/**
	 * Devuelve el contenido del <code>ResourceBundle</code> de traducciones.<br>
	 * Los parámetros sustituyen a las marcas {0}, {1}...
	 * 
	 * @param bundle descriptor del <code>ResourceBundle</code>
	 * @param texto  descriptor del valor del <code>ResourceBundle</code>
	 * @param param  Posibles parámetros del texto
	 * @return el texto traducido
	 */
	public static String getBundle(final ResourceBundle bundle, final String texto, final String... param) {

		String aux = null;
		if (bundle == null) {
			AplLogger.LOG.error("No existe el fichero de idiomas");
			aux = texto;
		} else {
			// Bundle escapes are resolved in three passes, and their order matters. Literal "\\n"
			// is first parked as "{n}". Then "\n" becomes a real line break. Then "{n}" is
			// restored as a literal backslash-n, so it is never turned into a break.
			aux = bundle.getString(texto).replace("\\\\n", "{n}");

			// Para que los string con la barra invertida se impriman correctamente en
			// JOptionPane
			// \\n ==> {n}
			// \n ==> \n
			// {n} => \\n
			aux = aux.replace("\\n", "\n").replace("{n}", "\\n");
			// Placeholders {0}, {1}... are replaced by plain text substitution, not MessageFormat,
			// so quotes and braces in the bundle text pass through unchanged. Placeholders with no
			// matching parameter stay in the text.
			for (Integer i = 0; i < param.length; i++) {
				aux = aux.replace("{i}".replace("i", i.toString()), param[i]);
			}
		}
		return aux;
	}

	/**
	 * Determina si existe un texto en el bundle del proyecto o en el auxiliar
	 * 
	 * @param texto Clave a buscar
	 * @param param Parámetros
	 * @return si existe el bundel o no
	 */
	public static boolean existsBundle(String texto, final String... param) {

		// Unlike getBundle, projectBundle is read here before auxiliarBundle is checked. The param
		// argument is not used.
		if (projectBundle.containsKey(texto) || (Misc.auxiliarBundle != null && auxiliarBundle.containsKey(texto))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Dada una lista de parámetros los transforma una cadena de texto
	 * 
	 * @param param Parámetros separados por comas
	 * @return texto
	 */
	public static String buildString(final Object... param) {

		StringBuilder s = new StringBuilder();
		for (Object element : param) {
			s.append(element);
		}
		return s.toString();
	}

	/**
	 * Desarrolla un código sustituyendo el punto por ceros hasta la longitud
	 * definida en el código de desarrollo
	 * 
	 * @param code        Código a desarrollar
	 * @param development Código de desarrollo de la cuenta
	 * @return código
	 */
	public static String develop(final String code, final String development) {

		if (code != null && isNumeric(code) && code.lastIndexOf('.') != -1) {
			// The target length is the position of the last 'S' in development. The dot is
			// replaced with enough zeros to reach it. For example, "43.1" with "SSSSSSSS" gives
			// 8-4+1=5 zeros, "4300000001".
			int length = development.lastIndexOf('S') + 1;
			String eq = "";
			for (int i = 0; i < length - code.length() + 1; i++) {
				eq = eq.concat("0");
			}
			return code.replace(".", eq);
		}
		return code;
	}

	/**
	 * Comprueba que la impresora existe. Si no se indica ninguna devuelve la
	 * impresora por defecto del sistema; si no existe devuelve <code>null</code>
	 * y borra la impresora por defecto configurada
	 * 
	 * @param printer Impresora a comprobar
	 * @return impresora que finalmente se ha cargado
	 */
	public static String checkPrinter(final String printer) {

		String aux = null;

		if (printer == null) {
			// With no printer requested, the system default's name is returned.
			PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
			aux = defaultService == null ? null : defaultService.getName();
		} else {
			PrintService[] printService = PrintServiceLookup.lookupPrintServices(null,
					new HashPrintRequestAttributeSet());
			for (PrintService element : printService) {
				if (element.getName().compareTo(printer) == 0) {
					aux = printer;
					break;
				}
			}
			// A configured printer that no longer exists clears the stored default printer.
			if (aux == null) {
				setDefaultPrinter(null);
			}
		}
		return aux;
	}

	/**
	 * Comprueba que el escaner existe; si no es así devuelve <code>null</code>
	 * 
	 * @param scanner Escaner a comprobar
	 * @return escaner que finalmente se ha cargado
	 */
	public static String checkScanner(final String scanner) {

		String aux = null;

		// A null scanner is never looked up among the devices.
		if (scanner == null) {
			aux = null;
		} else {
			List<Device> devices = AswirScannerService.getAswirScanner().getDevices();
			for (Device device : devices) {
				if (device.toString().equals(scanner)) {
					aux = scanner;
					break;
				}
			}
		}
		return aux;
	}

	/**
	 * Devuelve el mnemotécnico dado uno de texto de un <code>AplLabel</code>
	 * 
	 * @param text Texto del <code>AplLabel</code> en el que se pone el
	 *             mnemotécnico
	 * @return mnemotécnico
	 */
	public static int getMnemonic(final String text) {

		// The mnemonic is taken from the first character, so the text must be non-empty.
		return KeyEvent.getExtendedKeyCodeForChar(text.charAt(0));
	}

	/**
	 * Devuelve un <code>String</code>html a texto normal y corriente sin etiquetas
	 * 
	 * @param html Texto en html
	 * @return texto sin etiquetas
	 */
	public final static String html2text(final String html) {

		String text = "";
		EditorKit kit = new HTMLEditorKit();
		Document doc = kit.createDefaultDocument();

		// Se lee desde un Reader, así que se ignora la directiva de charset del
		// documento para que el parser no intente volver a decodificarlo
		doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		try {
			Reader reader = new StringReader(html);
			kit.read(reader, doc, 0);
			// Reading starts at offset 1 and skips the first character of the document text.
			text = doc.getText(1, doc.getLength() - 1);
		} catch (Exception e) {
			text = "";
		}

		return text;
	}

	/**
	 * Devuelve <code>true</code> si el foco se ha movido hacia delante. Es decir, si
	 * cuando has salido he pulsado TAB o similar.
	 * 
	 * @param focusEvent Evento producido al perder el foco
	 * @return si se ha movido hacia delante
	 */
	public static boolean isTraversalForward(final FocusEvent focusEvent) {

		if (focusEvent.getCause() == FocusEvent.Cause.TRAVERSAL_FORWARD) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copiar el recurso en un fichero temporal
	 * 
	 * @param name nombre del recurso
	 * @return el fichero
	 */
	public static File copyToTempFile(final String name) {
		File tempFile = null;
		InputStream is = null;

		try {
			// The temporary file keeps the resource's bare file name, so two calls with the same
			// name overwrite each other. The file is deleted when the JVM exits.
			Path aux = Paths.get(System.getProperty("java.io.tmpdir"), FilenameUtils.getName(name));

			is = Misc.class.getResourceAsStream(name);
			Files.copy(is, aux, StandardCopyOption.REPLACE_EXISTING);
			tempFile = aux.toFile();
			tempFile.deleteOnExit();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return tempFile;
	}

	/**
	 * Devuelve un fichero pero con otra extensión indicada en el parámetro
	 * 
	 * @param file      Fichero
	 * @param extension Extensión deseada
	 * @return la ruta del fichero con la nueva extensión
	 */
	public static String getFileWithExtension(final File file, final String extension) {

		// For example, "/tmp/a.pdf" with "txt" becomes "/tmp/a.txt".
		return buildString(FilenameUtils.getFullPath(file.getPath()), FilenameUtils.getBaseName(file.getPath()), ".",
				extension);
	}

	/**
	 * Devuelve la aplicación ejecutable correspondiente al sistema operativo
	 * 
	 * @param aux Nombre de la aplicación
	 * @return ejecutable
	 */
	public static String getExe(String aux) {

		// Windows gets ".exe" and every other system gets ".bin".
		return MiscComponent.isWindowsOS() ? aux + ".exe" : aux + ".bin";
	}
}
