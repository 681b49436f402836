/*
 * Runs the TCap Swing screens end to end against a fresh MariaDB schema. Setup builds an exam of
 * five test questions for three enrolled students, then three ordered tests generate answer
 * sheets, grade a folder of fake scans and rectify a voided question. The tests share the Spring
 * context, the main TCap window, the exam and its answer key. Test 3 reads the marks that test 2
 * writes, so the order annotations matter. The helpers act on components on the event dispatch
 * thread and wait for windows or message dialogs through esperar, passing it a supplier that
 * returns null until the awaited object is there.
 */
package com.midanix.tcap.gui.pruebas;

import static com.midanix.tcap.gui.PruebaGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.cfg.TCapConfiguration;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaTema;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.imports.DerbyToMariaExporter;
import com.midanix.tcap.db.imports.RunFlyway;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoInvalidado;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Hojas de respuestas, corrección de hojas escaneadas y rectificación, abiertas desde el menú de pruebas de TCap
 * (necesita DISPLAY y MariaDB): un examen de 5 preguntas y 3 alumnos creado como lo crea GenerarPrueba.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HojasCorreccionTest {

	/**
	 * Used as the database name, as the name of its database user and as the code of the logged-in
	 * user; both the database and the user are dropped before each run.
	 */
	private static final String ESQUEMA = "tcap_test_hojas";

	/**
	 * Serves as user.home during the run and as the output folder for the PDFs, JPEGs and fake
	 * scans.
	 */
	@TempDir
	static Path dir;

	private AnnotationConfigApplicationContext ctx;
	private TCap tcap;
	private String userHome;
	/**
	 * Generated once in setup; the SQL in test 3 also uses its id as the id of its formula row.
	 */
	private Examen examen;
	/** Respuesta correcta (letra) de cada pregunta del modelo 1 */
	private final List<String> clave = new ArrayList<>();

	@BeforeAll
	void iniciar() throws Exception {
		// setProperty returns the previous value, which cerrar puts back at the end.
		userHome = System.setProperty("user.home", dir.toString());
		// Removes leftovers of an earlier run so that the migration and the account creation start
		// from nothing.
		try (Connection c = admin(); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			st.execute("DROP USER IF EXISTS " + ESQUEMA + "@'%'");
		}
		TCapMisc.configure(null);
		// cuenta is called first with the admin credentials from the system properties, and again
		// after RunFlyway with the schema's own user and the password 1234.
		cuenta(System.getProperty("tcap.db.user"), System.getProperty("tcap.db.password"), ESQUEMA);
		DerbyToMariaExporter.derbyUsername = ESQUEMA + "@tcap.test";
		DerbyToMariaExporter.derbyPassword = "1234";
		new RunFlyway();
		cuenta(ESQUEMA, "1234", ESQUEMA);
		// Built after the migration; it supplies the EntityManagerFactory and the repositories
		// used below.
		ctx = new AnnotationConfigApplicationContext(TCapConfiguration.class);

		// Cinco preguntas de cuatro respuestas (correcta la de orden q % 4), un examen de un modelo y tres alumnos
		final EntityManager em = ctx.getBean(EntityManagerFactory.class).createEntityManager();
		// The centre, subject, course, topic and questions are committed in one transaction,
		// before the repositories read them.
		em.getTransaction().begin();
		final Centro centro = Centro.builder().codigo("C").nombre("Centro").build();
		final Asignatura asignatura = Asignatura.builder().codigo("A").nombre("Asignatura").centro(centro).build();
		final Curso curso = Curso.builder().codigo("K").asignatura(asignatura).build();
		final Tema tema = Tema.builder().titulo("T1").capitulo(1).curso(curso).build();
		// Persisted parent first: centro, then asignatura, curso and tema, each referring to the
		// one before it.
		for (Object o : new Object[] { centro, asignatura, curso, tema }) {
			em.persist(o);
		}
		for (int q = 0; q < 5; q++) {
			final Pregunta p = Pregunta.builder().cuestion("P" + q).dificultad(2).build();
			for (int r = 0; r < 4; r++) {
				// Exactly one answer per question is correct, the one whose orden equals q % 4:
				// questions 0 to 4 get orders 0, 1, 2, 3, 0.
				p.getRespuestas().add(Respuesta.builder().pregunta(p).orden(r).texto("R" + r).correcta(r == q % 4).build());
			}
			// Ties every question to the topic that is passed to seleccionAleatoria.
			p.getTemas().add(PreguntaTema.builder().pregunta(p).tema(tema).orden(q).build());
			em.persist(p);
		}
		em.getTransaction().commit();
		em.close();
		// Identifiers 101 to 103 are the ones the fake scans of test 2 carry; 999 is left out of
		// the course on purpose.
		for (int id : new int[] { 101, 102, 103 }) {
			final Alumno alumno = Alumno.builder().dni("D" + id).identificador(id).nombre("N" + id).apellidos("A" + id).build();
			ctx.getBean(AlumnoCursoRepository.class).update(new AlumnoCurso(alumno, curso));
		}
		final ExamenRepository examenes = ctx.getBean(ExamenRepository.class);
		// minimo and maximo are both 2, matching the dificultad of every question, and cantidad 5
		// equals the number of questions created.
		final Rango rango = new Rango();
		rango.setMinimo(2);
		rango.setMaximo(2);
		rango.setCantidad(5);
		final var preguntas = examenes.seleccionAleatoria(asignatura.getId(), TipoPregunta.TEST, new ArrayList<>(), Set.of(tema),
				List.of(rango), 4, new Date(), true);
		// Marks out of 10 with ELIMINA for voided questions; test 3 overwrites the invalidado
		// column directly in the database.
		final Formula formula = Formula.builder().criterio(TipoCriterio.ESTANDAR).invalidado(TipoInvalidado.ELIMINA)
				.notaMaxima(BigDecimal.TEN).build();
		examen = examenes.generarExamen(curso.getId(), "Parcial", formula, new Date(), preguntas, List.of(rango), 1, false);
		// Column 1 of each result row holds the correct letter, so clave.get(q) is the key for
		// question q.
		for (String[] fila : examenes.findTablaResultados(examen.getId())) {
			clave.add(fila[1].toUpperCase());
		}

		// TCap reads its context from this static field, so it is set before the window is
		// constructed.
		TCap.ctx = ctx;
		// Administrador: ve los centros sin grupo
		UserData.getInstance().setUsuario(Usuario.builder().codigo(ESQUEMA).admin(true).build());
		// Sin ventanas ni mensajes que hayan quedado de otras pruebas
		SwingUtilities.invokeAndWait(() -> {
			// Windows left over from other tests are disposed so that abrir and mensaje cannot
			// match stale dialogs.
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			tcap = new TCap();
		});
	}

	@AfterAll
	void cerrar() throws Exception {
		// The window is disposed on the event thread before the context it uses is closed.
		SwingUtilities.invokeAndWait(() -> tcap.dispose());
		ctx.close();
		UserData.getInstance().setUsuario(null);
		System.setProperty("user.home", userHome);
	}

	@Test
	@Order(1)
	void hojasDeLosAlumnosEnPlantillaDinamica() throws Exception {
		// The answer-sheet dialog is opened from the main window's button, the same way a user
		// opens it.
		final GenerarHojaRespuestas hojas = abrir(tcap, "btnHojaRespuestas", GenerarHojaRespuestas.class);
		final File pdf = dir.resolve("hojas.pdf").toFile();
		SwingUtilities.invokeAndWait(() -> {
			((JComboBox<?>) componente(hojas, "cmbTipoHoja")).setSelectedItem(TCapMisc.TipoHoja.CODIGO_BARRAS);
			((JComboBox<?>) componente(hojas, "cmbPlantilla")).setSelectedItem(TCapMisc.TipoPlantilla.DINAMICA);
			((JTextComponent) componente(hojas, "texFichero")).setText(pdf.getPath());
		});
		// Con la plantilla dinámica las medidas salen del examen
		assertEquals("5", texto(hojas, "texPreguntas"));
		// One column of five questions holds all five questions of the exam.
		escribir(hojas, "texColumnas", "1");
		escribir(hojas, "texPreguntasColumna", "5");
		pulsar(hojas, "btnGuardar");
		assertEquals(Misc.getBundle("msg.ficherosGenerados", "1"), mensaje());
		try (PDDocument documento = Loader.loadPDF(pdf)) {
			// A single PDF holds one page per enrolled student: three pages.
			assertEquals(3, documento.getNumberOfPages());
		}
		assertTrue(componente(hojas, "btnVer").isEnabled());

		// En JPEG, una imagen por alumno en la carpeta elegida
		final Path jpeg = Files.createDirectories(dir.resolve("jpeg"));
		// Switching to JPEG writes one numbered file per student, hojas_1.jpg to hojas_3.jpg, so
		// the message reports 3 files.
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) componente(hojas, "radJpeg")).doClick());
		escribir(hojas, "texFichero", jpeg.resolve("hojas.jpg").toString());
		pulsar(hojas, "btnGuardar");
		assertEquals(Misc.getBundle("msg.ficherosGenerados", "3"), mensaje());
		assertTrue(Files.exists(jpeg.resolve("hojas_1.jpg")) && Files.exists(jpeg.resolve("hojas_3.jpg")));

		// Hojas con código de barras sin plantilla: el campo es obligatorio
		final GenerarHojaCodigoBarras barras = abrir(hojas, "btnCodigoBarras", GenerarHojaCodigoBarras.class);
		// An empty Plantilla field must be rejected with the required-field message before
		// anything is saved.
		escribir(barras, "texPlantilla", "");
		pulsar(barras, "btnGuardar");
		assertEquals("El campo Plantilla es obligatorio", mensaje());
		pulsar(barras, "btnSalir");

		// Hoja de identificación de un usuario nuevo (sin pasar por Propiedades), en PDF
		final GenerarHojaIdentificacion identificacion = abrir(hojas, "btnIdentificacion", GenerarHojaIdentificacion.class);
		// Waits until the exam combo has a selected item before the other fields are filled.
		esperar(() -> ((JComboBox<?>) componente(identificacion, "cmbExamen")).getSelectedItem());
		// Two identification sheets starting at barcode 20000000, written as one PDF of two pages.
		escribir(identificacion, "texCodigoBarrasInicial", "20000000");
		escribir(identificacion, "texCantidad", "2");
		escribir(identificacion, "texFichero", dir.resolve("identificacion.pdf").toString());
		pulsar(identificacion, "btnGuardar");
		assertEquals(Misc.getBundle("msg.ficherosGenerados", "1"), mensaje());
		try (PDDocument documento = Loader.loadPDF(dir.resolve("identificacion.pdf").toFile())) {
			assertEquals(2, documento.getNumberOfPages());
		}
	}

	@Test
	@Order(2)
	void correccionDeUnaCarpetaConSusFallos() throws Exception {
		// 101 todo bien; 102 falla la 2.ª y deja en blanco la 3.ª; una ilegible, una sin identificador, otra con uno
		// demasiado largo, 103 en dos hojas y 999, que no está en el curso
		final Path escaneos = Files.createDirectories(dir.resolve("escaneos"));
		// Each entry becomes scan hN.jpg: a non-null entry is the prefix "identifier;;1" of its
		// reader line, and null means the file is not an image at all.
		final String[] marcas = { "101;;1", "102;;1", null, ";;1", "123456789012;;1", "103;;1", "103;;1", "999;;1" };
		for (int h = 0; h < marcas.length; h++) {
			final File hoja = escaneos.resolve("h" + h + ".jpg").toFile();
			if (marcas[h] == null) {
				Files.writeString(hoja.toPath(), "no es una imagen");
				continue;
			}
			// The image is a blank 200x280 picture; what the fake reader returns comes from the
			// .txt file written beside it.
			ImageIO.write(new BufferedImage(200, 280, BufferedImage.TYPE_INT_RGB), "jpg", hoja);
			final StringBuilder linea = new StringBuilder(marcas[h]);
			for (int q = 0; q < 5; q++) {
				// Sheet h1 (student 102) gets a wrong letter for question 1, B if the key is A and
				// A otherwise, and a blank for question 2; every other answer copies the key.
				linea.append(';').append(h == 1 && q == 1 ? (clave.get(q).equals("A") ? "B" : "A") : h == 1 && q == 2 ? "" : clave.get(q));
			}
			// Sidecar named hN.jpg.txt, holding for example "101;;1" followed by five ";letter"
			// fields.
			Files.writeString(Path.of(hoja.getPath() + ".txt"), linea);
		}
		final CorregirPrueba corregir = abrir(tcap, "btnCorregir", CorregirPrueba.class);
		escribir(corregir, "texDirectorio", escaneos.toString());
		// With renaming on, a graded scan is renamed DI-<identifier>.jpg, which the last assertion
		// checks for 101.
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) componente(corregir, "chkRenombrar")).setSelected(true));
		pulsar(corregir, "btnCorregir");
		assertEquals(Misc.getBundle("CorregirPrueba.msg.corregido", "5"), mensaje());
		final JList<?> fallos = (JList<?>) componente(corregir, "lisFallos");
		final List<String> lista = new ArrayList<>();
		for (int i = 0; i < fallos.getModel().getSize(); i++) {
			lista.add(String.valueOf(fallos.getModel().getElementAt(i)));
		}
		// Compared as sets, so the order of the failure list does not matter; the duplicate
		// message carries full paths while the others start with the file name.
		assertEquals(Set.of("h2.jpg: imagen no legible",
				Misc.getBundle("msg.duplicados", "103", escaneos.resolve("h5.jpg").toString(), escaneos.resolve("h6.jpg").toString()),
				"h3.jpg: " + Misc.getBundle("ExamenRepository.error.identificadorNulo"),
				"h4.jpg: " + Misc.getBundle("ExamenRepository.error.identificadorDigitos"),
				"h7.jpg: " + Misc.getBundle("ExamenRepository.error.asignatura", "999")), Set.copyOf(lista));
		// compareTo ignores scale: 101, with every answer right, must get 10, and 102, with three
		// right, one wrong and one blank, must get 6.
		assertEquals(Map.of(101, 0, 102, 0), Map.of(101, notas().get(101).compareTo(BigDecimal.TEN), 102, notas().get(102).compareTo(new BigDecimal("6"))));
		assertTrue(Files.exists(escaneos.resolve("DI-101.jpg")));
	}

	@Test
	@Order(3)
	void rectificarAnulandoUnaPreguntaPorCadaTipoDeAnulada() throws Exception {
		final Rectificar rectificar = abrir(tcap, "btnRectificar", Rectificar.class);
		// The table has one row per question, each followed by its four answers: 5 × 5 = 25 rows.
		final JTable tabla = (JTable) componente(rectificar, "tblPreguntas");
		// La pregunta 3 (que 102 dejó en blanco) es la fila 10: cada pregunta va seguida de sus 4 respuestas
		assertEquals(25, tabla.getRowCount());
		// Question 3 (index 2) starts at row 2 × 5 = 10.
		assertEquals("3", tabla.getValueAt(10, 0));
		// Ticking column 3 of the question row voids question 3.
		SwingUtilities.invokeAndWait(() -> tabla.setValueAt(Boolean.TRUE, 10, 3));
		// Marks expected for 102 (three right, one wrong, the voided one blank): ELIMINA drops the
		// question, 3 of 4 = 7.5; SI_CONTESTA_SUMA adds nothing for a blank, 3 of 5 = 6;
		// SUMA_A_TODOS counts it as right, 4 of 5 = 8.
		final Map<TipoInvalidado, String> esperadas = Map.of(TipoInvalidado.ELIMINA, "7.5", TipoInvalidado.SI_CONTESTA_SUMA, "6",
				TipoInvalidado.SUMA_A_TODOS, "8");
		for (TipoInvalidado tipo : TipoInvalidado.values()) {
			try (Connection c = admin(); Statement st = c.createStatement()) {
				// Before each rectification the voiding mode is written straight into the formula
				// row, as its stored code.
				st.executeUpdate("UPDATE " + ESQUEMA + ".formula SET invalidado = '" + tipo.toValue() + "' WHERE id = " + examen.getId());
			}
			pulsar(rectificar, "btnRectificar");
			assertEquals(Misc.getBundle("Rectificar.msg.rectificado"), mensaje());
			assertEquals(0, new BigDecimal(esperadas.get(tipo)).compareTo(notas().get(102)), tipo.name());
		}
		// 101 answered everything correctly, so the mark stays at 10.
		assertEquals(0, BigDecimal.TEN.compareTo(notas().get(101)));
		// Row 2 of the template table is question 3, which now shows the voided label.
		assertEquals(Misc.getBundle("TablaResultados.invalidada"), ((JTable) componente(rectificar, "tblPlantilla")).getValueAt(2, 1));
	}

	// ---------------------------------------------------------------- ayudas

	/** Nota de cada alumno por identificador */
	private Map<Integer, BigDecimal> notas() throws Exception {
		// Reads the marks with the admin connection, keyed by the student's identificador.
		final Map<Integer, BigDecimal> notas = new HashMap<>();
		try (Connection c = admin(); Statement st = c.createStatement()) {
			final ResultSet rs = st.executeQuery("SELECT a.identificador, n.nota FROM " + ESQUEMA + ".nota n JOIN " + ESQUEMA
					+ ".alumno a ON a.id = n.alumno_id WHERE n.examen_id = " + examen.getId());
			while (rs.next()) {
				notas.put(rs.getInt(1), rs.getBigDecimal(2));
			}
		}
		return notas;
	}

	/** Pulsa el botón de TCap (o de otra pantalla) como el usuario y devuelve la pantalla que se muestra */
	private <T> T abrir(final ActionListener origen, final String boton, final Class<T> clase) throws Exception {
		// Una pantalla alta se abre como diálogo modal: no se espera a que se cierre
		SwingUtilities.invokeLater(() -> origen.actionPerformed(new ActionEvent(componente(origen, boton), ActionEvent.ACTION_PERFORMED, boton)));
		// The click is queued with invokeLater because a modal dialog would block invokeAndWait;
		// then waits for a window of the requested class whose content pane is showing, and casts
		// it to JDialog.
		return clase.cast(esperar(() -> {
			for (Window w : Window.getWindows()) {
				if (clase.isInstance(w) && ((JDialog) w).getContentPane().isShowing()) {
					return w;
				}
			}
			return null;
		}));
	}

	private static Component componente(final Object c, final String nombre) {
		// A JDialog is searched from its content pane; any other object is taken to be a
		// Container.
		final Container raiz = c instanceof JDialog ? ((JDialog) c).getContentPane() : (Container) c;
		return buscar(raiz, h -> nombre.equals(h.getName()));
	}

	private static String texto(final Object c, final String nombre) throws Exception {
		// A one-element array carries the text out of the lambda run on the event thread.
		final String[] texto = new String[1];
		SwingUtilities.invokeAndWait(() -> texto[0] = ((JTextComponent) componente(c, nombre)).getText());
		return texto[0];
	}

	private static void escribir(final Object c, final String nombre, final String texto) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((JTextComponent) componente(c, nombre)).setText(texto));
	}

	private static void pulsar(final Object c, final String nombre) {
		// Queued rather than waited on, because the click may open a modal dialog; callers then
		// wait with mensaje or abrir.
		SwingUtilities.invokeLater(() -> ((AbstractButton) componente(c, nombre)).doClick());
	}

	/** Texto del mensaje que se muestra; lo cierra */
	private static String mensaje() throws Exception {
		// Looks for any showing dialog that contains a JOptionPane.
		final JOptionPane pane = (JOptionPane) esperar(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					final Component p = buscar((JDialog) w, JOptionPane.class::isInstance);
					if (p != null) {
						return p;
					}
				}
			}
			return null;
		});
		final String texto = String.valueOf(pane.getMessage());
		// Clicks the first button found in the pane, then waits until the pane is hidden so that
		// the next mensaje call cannot read the same dialog.
		SwingUtilities.invokeLater(() -> ((AbstractButton) buscar(pane, AbstractButton.class::isInstance)).doClick());
		esperar(() -> pane.isShowing() ? null : pane);
		return texto;
	}
}
