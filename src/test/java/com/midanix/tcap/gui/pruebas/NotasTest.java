/*
 * Runs TCap from a first start in an empty user.home. It registers against a local licence server,
 * creates the schema through ConectarBD and logs in with a second-factor code, then seeds a course
 * in the user's group with two students and two exams graded by the fake reader: Parcial dated
 * yesterday and Final dated today. Test 1 works through the Notas screen: display, manual edits,
 * e-mail to a local GreenMail server, corrected sheets, Excel export and import with rejected
 * files, the statistics workbook, a PDF listing and deleting a mark. Test 2 prints the course
 * listing over both exams. The helpers read marks from the database by DNI and edit workbooks with
 * POI.
 */
package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.PruebaGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplComboBox;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;
import com.midanix.licencias.ServidorLicencias;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaTema;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoInvalidado;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.inicio.Autenticacion;
import com.midanix.tcap.gui.inicio.ConectarBD;
import com.midanix.tcap.gui.inicio.DobleAutenticacion;
import com.midanix.tcap.gui.inicio.Registro;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.SeleccionarInicio;
import com.midanix.tcap.gui.tools.ShowHelp;
import com.midanix.tcap.gui.tools.SocketValidator;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Notas y ListadoNotas abiertos desde el menú de TCap tras el primer inicio, sobre dos pruebas corregidas con el
 * sustituto del lector (necesita DISPLAY y MariaDB). Con -Dtcap.capturas=carpeta guarda capturas de pantalla.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotasTest {

	/**
	 * Name of the database that ConectarBD creates; it is dropped at the start.
	 */
	private static final String ESQUEMA = "tcap_test_notas";
	private static final String CUENTA = "profe.notas";

	/**
	 * Two temporary folders: home replaces user.home, and carpeta receives the scans and every
	 * exported file.
	 */
	@TempDir
	static Path home;
	@TempDir
	static Path carpeta;

	/**
	 * Constructed with port 0; the port actually used is read back with getPuerto.
	 */
	private ServidorLicencias licencias;
	private GreenMail correo;
	private TCap tcap;
	private ExamenRepository examenes;
	/**
	 * Exam id by name, "Parcial" or "Final", filled in crearPruebas.
	 */
	private final Map<String, Long> pruebas = new HashMap<>();

	@BeforeAll
	void iniciar() throws Exception {
		try (Connection c = admin(); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			st.execute("DROP USER IF EXISTS '" + CUENTA + "'@'%'");
		}
		System.setProperty("user.home", home.toString());
		licencias = new ServidorLicencias(0);
		new Thread(licencias).start();
		// Points the application at the local licence server, before TCap is constructed.
		System.setProperty(SocketValidator.SERVIDOR, "localhost:" + licencias.getPuerto());
		SwingUtilities.invokeAndWait(() -> tcap = new TCap());
		// Waits for the registration form inside the main window, enters the account e-mail and
		// accepts it.
		pulsar(escribir((Container) esperar(() -> buscar(tcap, Registro.class::isInstance)), "texCorreo", CUENTA + "@tcap.test"), "btnAceptar");
		pulsar(ventana(SeleccionarInicio.class), "btnAceptar");
		final ConectarBD conectar = (ConectarBD) esperar(() -> buscar(tcap, ConectarBD.class::isInstance));
		escribir(conectar, "texUsuario", System.getProperty("tcap.db.user"));
		escribir(conectar, "texCorreo", CUENTA + "@tcap.test");
		escribir(conectar, "texEsquema", ESQUEMA);
		pulsar(escribir(conectar, "texClave", System.getProperty("tcap.db.password")), "btnAceptar");
		// The confirmation that a new schema will be created must appear, with the schema set to
		// the freshly dropped name.
		assertEquals(Misc.getBundle("ConectarBD.msg.crear"), mensaje());
		final Autenticacion autenticacion = (Autenticacion) esperar(() -> buscar(tcap, Autenticacion.class::isInstance));
		pulsar(escribir(autenticacion, "texClave", "1234"), "btnAceptar");
		// Waits for either the second-factor window or an error dialog, so that a failed login
		// fails at once instead of timing out.
		final Object doble = esperar(() -> {
			for (final Window w : Window.getWindows()) {
				if (w.isShowing() && (w instanceof DobleAutenticacion || w instanceof JDialog && buscar((JDialog) w, JOptionPane.class::isInstance) != null)) {
					return w;
				}
			}
			return null;
		});
		// The failure text is built only when the assertion fails, from the error dialog's
		// message.
		assertTrue(doble instanceof DobleAutenticacion, () -> "DobleAutenticacion: " + ((JOptionPane) buscar((JDialog) doble, JOptionPane.class::isInstance)).getMessage());
		// The code is read from codigo.txt in Misc.getHomeDir().
		pulsar(escribir(ventana(DobleAutenticacion.class), "texCodigo", Files.readString(Path.of(Misc.getHomeDir(), "codigo.txt")).trim()), "btnAceptar");
		// btnCentros being enabled shows that the main window is usable after login.
		esperar(() -> componente(tcap, "btnCentros").isEnabled() ? tcap : null);

		// Servidor SMTP local y ajustes de correo del usuario
		correo = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		correo.start();
		correo.setUser("profe@centro.es", "profe", "secreto");
		final UserData ud = UserData.getInstance();
		ud.setServidor("127.0.0.1");
		ud.setPuerto(String.valueOf(correo.getSmtp().getPort()));
		ud.setUsuarioCorreo("profe");
		ud.setClave("secreto");
		ud.setRemitente("profe@centro.es");
		ud.setCuerpo("<p>Resultados</p>");
		// Two decimals by default; test 1 changes this to 1 for a while and then back to 2.
		ud.setDecimalesNotas(2);
		// Needs TCap.ctx and the user's group, which exist only after the login above.
		crearPruebas();
	}

	@AfterAll
	void cerrar() throws Exception {
		// correo may still be null if setup failed before the SMTP server started.
		if (correo != null) {
			correo.stop();
		}
		licencias.cerrar();
		SwingUtilities.invokeAndWait(() -> tcap.dispose());
	}

	/** Curso del grupo con dos alumnos y dos pruebas corregidas (una de ayer y otra de hoy) */
	private void crearPruebas() throws Exception {
		examenes = TCap.ctx.getBean(ExamenRepository.class);
		final EntityManager em = TCap.ctx.getBean(EntityManagerFactory.class).createEntityManager();
		em.getTransaction().begin();
		final Centro centro = Centro.builder().codigo("IES").nombre("Instituto").build();
		final Asignatura asignatura = Asignatura.builder().codigo("MAT").nombre("Matemáticas").centro(centro).build();
		// The course belongs to the logged-in user's group, loaded in this EntityManager so that
		// it is managed here.
		final Curso curso = Curso.builder().codigo("1A").asignatura(asignatura).grupo(em.find(Grupo.class, UserData.getInstance().getGrupo().getId())).build();
		final Tema tema = Tema.builder().titulo("T1").capitulo(1).curso(curso).build();
		for (Object o : new Object[] { centro, asignatura, curso, tema }) {
			em.persist(o);
		}
		for (int q = 0; q < 5; q++) {
			final Pregunta p = Pregunta.builder().cuestion("P" + q).dificultad(2).build();
			for (int r = 0; r < 4; r++) {
				p.getRespuestas().add(Respuesta.builder().pregunta(p).orden(r).texto("R" + r).correcta(r == q % 4).build());
			}
			p.getTemas().add(PreguntaTema.builder().pregunta(p).tema(tema).orden(q).build());
			em.persist(p);
		}
		em.getTransaction().commit();
		em.close();
		for (int id : new int[] { 101, 102 }) {
			// Each student has an address and enviarCorreo set, so sending results gives two
			// messages.
			TCap.ctx.getBean(AlumnoCursoRepository.class).update(new AlumnoCurso(Alumno.builder().dni("D" + id).identificador(id).nombre("N" + id)
					.apellidos("A" + id).correo("a" + id + "@tcap.test").enviarCorreo(true).build(), curso));
		}
		final Rango rango = new Rango();
		rango.setMinimo(2);
		rango.setMaximo(2);
		rango.setCantidad(5);
		// The post-decrement dates Parcial at today minus 1 day and Final at today minus 0 days.
		int dia = 1;
		for (String nombre : new String[] { "Parcial", "Final" }) {
			final var preguntas = examenes.seleccionAleatoria(asignatura.getId(), TipoPregunta.TEST, new ArrayList<>(), Set.of(tema), List.of(rango), 4,
					new Date(), true);
			final Formula formula = Formula.builder().criterio(TipoCriterio.ESTANDAR).invalidado(TipoInvalidado.ELIMINA).build();
			final Examen examen = examenes.generarExamen(curso.getId(), nombre, formula, TCapMisc.toDate(LocalDate.now().minusDays(dia--)), preguntas,
					List.of(rango), 1, false);
			// Hojas leídas: 101 todo bien; 102 bien, mal, en blanco, bien, bien (nota 6)
			final String[][] tabla = examenes.findTablaResultados(examen.getId());
			final StringBuilder bien = new StringBuilder(), mixto = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				final String letra = tabla[i][1].toUpperCase();
				bien.append(';').append(letra);
				// Same answer pattern as in the correction test: question index 1 gets the wrong
				// letter and index 2 is blank, so three answers are right.
				mixto.append(';').append(i == 1 ? (letra.equals("A") ? "B" : "A") : i == 2 ? "" : letra);
			}
			final Path escaneos = Files.createDirectories(carpeta.resolve("escaneos" + nombre));
			for (String hoja : new String[] { "h1", "h2" }) {
				ImageIO.write(new BufferedImage(200, 280, BufferedImage.TYPE_INT_RGB), "jpg", escaneos.resolve(hoja + ".jpg").toFile());
			}
			// Reader lines: h1 is 101 with every answer right, h2 is 102 with the mixed answers.
			Files.writeString(escaneos.resolve("h1.jpg.txt"), "101;;1" + bien);
			Files.writeString(escaneos.resolve("h2.jpg.txt"), "102;;1" + mixto);
			// Grades the folder directly through the repository, identifying students by DI with
			// the HR_100x4 template.
			examenes.corregirTest(null, new CursoItemDto(curso), new ExamenDto(examen.getId(), LocalDate.now()), escaneos.toString(), TipoIdentificacion.DI,
					TCapMisc.TipoPlantilla.HR_100x4, 0, 0, 0, 0, formula, false, false);
			pruebas.put(nombre, examen.getId());
		}
	}

	@Test
	@Order(1)
	void notasDeUnaPrueba() throws Exception {
		final Notas notas = (Notas) abrir("btnNotas");
		elegir(notas, "cmbExamen", "Parcial");
		final AplTable tabla = (AplTable) componente(notas, "tblNotas");
		esperar(() -> tabla.getRowCount() == 2 ? tabla : null);
		// n() and notas() both strip trailing zeros, so a stored 10.00 equals n("10").
		assertEquals(Map.of("D101", n("10"), "D102", n("6")), notas(pruebas.get("Parcial")));
		// La nota se muestra con los decimales de los ajustes
		UserData.getInstance().setDecimalesNotas(1);
		// celda reads the rendered text, so this checks the display format: one decimal after the
		// change.
		assertEquals(MiscBase.formatNumber(1, new BigDecimal("6")), celda(tabla, 1, 6));
		UserData.getInstance().setDecimalesNotas(2);
		capturar("notas");

		// Nota cambiada a mano; el modelo (el mismo) la recalcula con la hoja guardada
		SwingUtilities.invokeAndWait(() -> tabla.setValueAt(new BigDecimal("3"), 1, 6));
		esperar(() -> n("3").equals(notas(pruebas.get("Parcial")).get("D102")) ? tabla : null);
		SwingUtilities.invokeAndWait(() -> tabla.setValueAt(1, 1, 2));
		esperar(() -> n("6").equals(notas(pruebas.get("Parcial")).get("D102")) ? tabla : null);
		// Hoja corregida de un alumno
		SwingUtilities.invokeAndWait(() -> tabla.setRowSelectionInterval(1, 1));
		pulsar(notas, "btnVer");
		final ShowHelp hoja = (ShowHelp) ventana(ShowHelp.class);
		// The sheet window is titled with the selected student's name.
		assertEquals(Misc.getBundle("Notas.resultados", "A102, N102"), hoja.getTitle());
		capturar("hoja");
		SwingUtilities.invokeAndWait(hoja::dispose);

		// Correo a cada alumno con su hoja; hojas corregidas a la carpeta
		SwingUtilities.invokeAndWait(tabla::clearSelection);
		escribir(notas, "texCarpeta", carpeta.toString());
		pulsar(notas, "btnCorreo");
		assertEquals(Misc.getBundle("Notas.msg.enviados", "2"), mensaje());
		assertEquals(2, correo.getReceivedMessages().length);
		pulsar(notas, "btnHojas");
		mensaje();
		// The two corrected sheets go into a subfolder named after the exam.
		assertEquals(2, carpeta.resolve("Parcial").toFile().list().length);

		// Exportar, cambiar una nota en el libro e importarlo (redondeada a la escala de la nota)
		pulsar(notas, "btnExportar");
		assertEquals(Misc.getBundle("Notas.msg.guardado", carpeta.resolve("Parcial-notas.xlsx").toString()), mensaje());
		final File libro = carpeta.resolve("Parcial-notas.xlsx").toFile();
		// The value 7.4567 written to the mark column must be stored as 7.457 after import.
		cambiar(libro, wb -> fila(wb, "A102, N102").getCell(6).setCellValue(7.4567));
		pulsar(notas, "btnImportar");
		assertEquals(Misc.getBundle("Notas.msg.importado"), mensaje());
		assertEquals(n("7.457"), notas(pruebas.get("Parcial")).get("D102"));
		// Ficheros rechazados: la columna de la nota con texto, otra prueba y una nota fuera del intervalo
		cambiar(libro, wb -> wb.getSheetAt(0).forEach(f -> { if (f.getRowNum() >= 4) f.getCell(6).setCellValue("siete"); }));
		pulsar(notas, "btnImportar");
		assertEquals(Misc.getBundle("ExamenRepository.error.datos"), mensaje());
		// Exporting again restores a valid workbook before the next change.
		pulsar(notas, "btnExportar");
		mensaje();
		// Cell 2 of row 0 holds the exam id; putting Final's id there makes the file belong to
		// another exam.
		cambiar(libro, wb -> wb.getSheetAt(0).getRow(0).getCell(2).setCellValue(pruebas.get("Final")));
		pulsar(notas, "btnImportar");
		assertEquals(Misc.getBundle("ExamenRepository.error.fichero"), mensaje());
		pulsar(notas, "btnExportar");
		mensaje();
		// A mark of 200 is rejected, and 101's mark stays at 10.
		cambiar(libro, wb -> fila(wb, "A101, N101").getCell(6).setCellValue(200));
		pulsar(notas, "btnImportar");
		assertEquals(Misc.getBundle("ExamenRepository.error.nota"), mensaje());
		assertEquals(n("10"), notas(pruebas.get("Parcial")).get("D101"));

		// Libro de estadísticas sobre la plantilla; anulada la pregunta 2 (sumando si se contesta), que 102 falló, la
		// clave queda a 0 y su respuesta no cuenta como fallo
		try (Connection c = admin(); Statement st = c.createStatement()) {
			// Sets invalidado to 'C' directly in the database.
			st.execute("UPDATE " + ESQUEMA + ".formula SET invalidado = 'C' WHERE id = " + pruebas.get("Parcial"));
		}
		// Id of the second question in the first model's configuration, the one 102 got wrong.
		final Long anulada = examenes.findById(pruebas.get("Parcial")).orElseThrow().getModelos().iterator().next().getConfiguracion().getPreguntas()[1];
		TCap.ctx.getBean(PreguntaEnExamenRepository.class).updateInvalidas(List.of(anulada), List.of(anulada));
		pulsar(notas, "btnEstadisticas");
		mensaje();
		try (XSSFWorkbook wb = new XSSFWorkbook(carpeta.resolve("Parcial-estadisticas.xlsx").toFile())) {
			final Sheet hojaTCap = wb.getSheet("TCap");
			// Column 10 of row 5 must be 0, while rows 3 and 4 must hold positive values.
			assertEquals(0, hojaTCap.getRow(5).getCell(10).getNumericCellValue());
			for (int j = 3; j <= 4; j++) {
				assertTrue(hojaTCap.getRow(j).getCell(10).getNumericCellValue() > 0);
			}
			assertTrue(wb.getSheet("Notas") != null && wb.getSheet("Facilidad") != null);
		}

		// Listado en PDF y borrado de una nota
		SwingUtilities.invokeAndWait(() -> ((AplComboBox<?>) componente(notas, "cmbFormato")).setSelectedIndex(0));
		pulsar(notas, "btnListado");
		mensaje();
		assertTrue(texto(carpeta.resolve("Parcial.pdf")).contains("A101, N101"));
		SwingUtilities.invokeAndWait(() -> tabla.setRowSelectionInterval(0, 0));
		pulsar(notas, "btnBorrar");
		// responder(0) picks the first option of the confirmation dialog; afterwards only 102's
		// mark remains.
		responder(0);
		esperar(() -> tabla.getRowCount() == 1 ? tabla : null);
		assertEquals(Set.of("D102"), notas(pruebas.get("Parcial")).keySet());
	}

	@Test
	@Order(2)
	void listadoDeNotasDelCurso() throws Exception {
		final ListadoNotas listado = (ListadoNotas) abrir("btnListadoNotas");
		final Path pdf = carpeta.resolve("listado.pdf");
		escribir(listado, "texFichero", pdf.toString());
		capturar("listadoNotas");
		pulsar(listado, "btnAceptar");
		assertEquals(Misc.getBundle("Notas.msg.guardado", pdf.toString()), mensaje());
		final String texto = texto(pdf);
		// The listing covers both exams, so both dates appear: yesterday's Parcial and today's
		// Final.
		for (LocalDate dia : new LocalDate[] { LocalDate.now().minusDays(1), LocalDate.now() }) {
			assertTrue(texto.contains(MiscBase.formatDate(TCapMisc.toDate(dia))), texto);
		}
		// 101 still appears because only their Parcial mark was deleted in test 1.
		assertTrue(texto.contains("A101, N101") && texto.contains("A102, N102"), texto);
	}

	// ------------------------------------------------------------------------ ayudas

	private interface Cambio {
		/**
		 * Like a Consumer, but allowed to throw checked exceptions from POI.
		 */
		void aplicar(XSSFWorkbook wb) throws Exception;
	}

	/**
	 * The workbook is read fully and its input stream closed before the same file is opened again
	 * for writing.
	 */
	private static void cambiar(final File libro, final Cambio cambio) throws Exception {
		final XSSFWorkbook wb;
		try (FileInputStream in = new FileInputStream(libro)) {
			wb = new XSSFWorkbook(in);
		}
		cambio.aplicar(wb);
		try (FileOutputStream out = new FileOutputStream(libro)) {
			wb.write(out);
		}
		wb.close();
	}

	/**
	 * Returns the first row whose column 2 text equals the name, and fails the test if there is
	 * none.
	 */
	private static Row fila(final XSSFWorkbook wb, final String alumno) {
		for (Row f : wb.getSheetAt(0)) {
			if (f.getCell(2) != null && alumno.equals(f.getCell(2).toString())) {
				return f;
			}
		}
		throw new AssertionError(alumno);
	}

	private static BigDecimal n(final String valor) {
		// Stripping trailing zeros makes equals ignore scale: 6.00 and 6 compare equal.
		return new BigDecimal(valor).stripTrailingZeros();
	}

	private static String texto(final Path pdf) throws Exception {
		// When tcap.capturas is set, every PDF that is checked is also copied into that folder.
		if (System.getProperty("tcap.capturas") != null) {
			Files.copy(pdf, Path.of(System.getProperty("tcap.capturas"), pdf.getFileName().toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
			return new PDFTextStripper().getText(doc);
		}
	}

	private static String celda(final AplTable tabla, final int fila, final int col) throws Exception {
		final String[] texto = new String[1];
		// Renders the cell just as the table paints it, so the displayed text is checked rather
		// than the model value.
		SwingUtilities.invokeAndWait(() -> texto[0] = ((JLabel) tabla.prepareRenderer(tabla.getCellRenderer(fila, col), fila, col)).getText());
		return texto[0];
	}

	/** Nota de cada alumno en la prueba, por DNI */
	private static Map<String, BigDecimal> notas(final Long idExamen) throws Exception {
		final Map<String, BigDecimal> notas = new HashMap<>();
		try (Connection c = admin(); Statement st = c.createStatement()) {
			final ResultSet rs = st.executeQuery("SELECT a.dni, n.nota FROM " + ESQUEMA + ".nota n JOIN " + ESQUEMA
					+ ".alumno a ON a.id = n.alumno_id WHERE n.examen_id = " + idExamen);
			while (rs.next()) {
				notas.put(rs.getString(1), rs.getBigDecimal(2).stripTrailingZeros());
			}
		}
		return notas;
	}

	private static void capturar(final String nombre) throws Exception {
		if (System.getProperty("tcap.capturas") != null) {
			// A short pause lets the screen repaint before the full-screen PNG is taken.
			Thread.sleep(500);
			ImageIO.write(new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())), "png",
					new File(System.getProperty("tcap.capturas"), nombre + ".png"));
		}
	}

	private AbstractAplDialog abrir(final String boton) throws Exception {
		// The main window keeps the open screen in the private field ficha, read here through
		// reflection.
		final Field ficha = TCap.class.getDeclaredField("ficha");
		ficha.setAccessible(true);
		final Object anterior = ficha.get(tcap);
		// btnTest is pressed before the screen's own button.
		pulsar(tcap, "btnTest");
		pulsar(tcap, boton);
		return (AbstractAplDialog) esperar(() -> {
			final Object f = ficha.get(tcap);
			// Waits for a new screen whose class simple name is the button name without "btn": for
			// example, btnNotas gives Notas.
			return f != null && f != anterior && f.getClass().getSimpleName().equals(boton.substring(3)) ? f : null;
		});
	}

	private static void elegir(final AbstractAplDialog ficha, final String combo, final String texto) throws Exception {
		final AplComboBox<?> c = (AplComboBox<?>) componente(ficha, combo);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < c.getItemCount(); i++) {
				// Selects every item whose text contains the string, so the last matching item
				// stays selected.
				if (String.valueOf(c.getItemAt(i)).contains(texto)) {
					c.setSelectedIndex(i);
				}
			}
		});
	}

}
