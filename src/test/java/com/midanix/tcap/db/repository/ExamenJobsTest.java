/*
 * Integration tests that rebuild a dedicated MariaDB schema and account, migrate it with Flyway
 * and start the Spring context. They seed one course with two topics, five questions and two
 * students. A single test instance shares that data across tests, which is why @BeforeAll and
 * @AfterAll can be instance methods. examenCorregidoYRecalculado adds an exam, marks and voided
 * questions to the shared schema, and asistenciaLeida adds attendance.
 */
package com.midanix.tcap.db.repository;

import static com.midanix.tcap.gui.PruebaGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.ProcessException;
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
import com.midanix.tcap.db.imports.DerbyToMariaExporter;
import com.midanix.tcap.db.imports.RunFlyway;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoInvalidado;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.excel.xlsx.TCapNotasFromXltx;
import com.midanix.tcap.excel.xlsx.TCapPreguntasFromXltx;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.DatosProceso;
import com.midanix.tcap.gui.tools.DatosProcesoAsistencia;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.exam.RunTCapCo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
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

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Reglas de las pruebas tipo test a través de los repositorios, como las llama el programa: selección
 * aleatoria, comprobación de la composición, corrección de hojas leídas por el lector (sustituto de
 * TCapCoPy/tcap_tmk), recálculo de notas y lectura de listas de asistencia. Esquema propio creado con Flyway en el MariaDB de pruebas.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExamenJobsTest {

	/**
	 * Schema and account share this name and are dropped and recreated on each run.
	 */
	private static final String ESQUEMA = "tcap_test_examen";
	private static final String CUENTA = "tcap_test_examen";

	private AnnotationConfigApplicationContext ctx;
	private ExamenRepository examenes;
	private Asignatura asignatura;
	private Curso curso;
	private Set<Tema> temas;

	@BeforeAll
	void crearDatos() throws Exception {
		TCapMisc.configure(null);
		// Ajuste del lector que TCap pone al arrancar
		UserData.getInstance().setSolidez(new BigDecimal("0.79"));
		try (Connection c = admin(); Statement st = c.createStatement()) {
			// Leftovers from an earlier run are removed, so every run starts from an empty schema.
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			st.execute("DROP USER IF EXISTS " + CUENTA + "@'%'");
		}
		cuenta(System.getProperty("tcap.db.user"), System.getProperty("tcap.db.password"), ESQUEMA);
		// These static fields are assigned before RunFlyway is constructed.
		DerbyToMariaExporter.derbyUsername = CUENTA + "@tcap.test";
		DerbyToMariaExporter.derbyPassword = "1234";
		new RunFlyway();
		cuenta(CUENTA, "1234", ESQUEMA);
		// The context is built after the migration and the test account are in place.
		ctx = new AnnotationConfigApplicationContext(TCapConfiguration.class);
		examenes = ctx.getBean(ExamenRepository.class);

		// Tema 1: tres preguntas de dificultad 2 (base 0); tema 2: dos de dificultad 7. Cuatro respuestas, la
		// correcta la de orden q % 4
		final EntityManager em = ctx.getBean(EntityManagerFactory.class).createEntityManager();
		// All seed entities are written in one transaction.
		em.getTransaction().begin();
		final Centro centro = Centro.builder().codigo("C").nombre("Centro").build();
		asignatura = Asignatura.builder().codigo("A").nombre("Asignatura").centro(centro).build();
		curso = Curso.builder().codigo("K").asignatura(asignatura).build();
		final Tema t1 = Tema.builder().titulo("T1").capitulo(1).curso(curso).build();
		final Tema t2 = Tema.builder().titulo("T2").capitulo(2).curso(curso).build();
		// Parents are persisted before their children: centre, subject, course, then topics.
		for (Object o : new Object[] { centro, asignatura, curso, t1, t2 }) {
			em.persist(o);
		}
		// Questions 0 to 2 have difficulty 2 and topic T1; 3 and 4 have difficulty 7 and topic T2.
		// The correct answer's order is q % 4: 0, 1, 2, 3, 0.
		for (int q = 0; q < 5; q++) {
			final Pregunta p = Pregunta.builder().cuestion("P" + q).dificultad(q < 3 ? 2 : 7).build();
			for (int r = 0; r < 4; r++) {
				p.getRespuestas().add(Respuesta.builder().pregunta(p).orden(r).texto("R" + r).correcta(r == q % 4).build());
			}
			p.getTemas().add(PreguntaTema.builder().pregunta(p).tema(q < 3 ? t1 : t2).orden(q).build());
			em.persist(p);
		}
		em.getTransaction().commit();
		em.close();
		// The two topics given to every random selection.
		temas = Set.of(t1, t2);
		// Students 101 and 102, with DNIs D101 and D102, are enrolled in the course.
		for (int id : new int[] { 101, 102 }) {
			final Alumno alumno = Alumno.builder().dni("D" + id).identificador(id).nombre("N" + id).apellidos("A" + id).build();
			ctx.getBean(AlumnoCursoRepository.class).update(new AlumnoCurso(alumno, curso));
		}
	}

	@AfterAll
	void cerrar() {
		// ctx stays null if set-up failed before the context was created.
		if (null != ctx) {
			ctx.close();
		}
	}

	private static Rango rango(final int minimo, final int maximo, final int cantidad) {
		final Rango rango = new Rango();
		rango.setMinimo(minimo);
		rango.setMaximo(maximo);
		rango.setCantidad(cantidad);
		return rango;
	}

	/**
	 * Sets the question id and the selection to the same number.
	 */
	private static PreguntaFindValue seleccionada(final int seleccion) {
		final PreguntaFindValue pfv = new PreguntaFindValue();
		pfv.setId((long) seleccion);
		pfv.setSeleccion(seleccion);
		return pfv;
	}

	/**
	 * Every call uses the seeded subject and topics, test-type questions and an empty list,
	 * changing only the ranges, the date and the difficulty flag.
	 */
	private List<PreguntaFindValue> aleatoria(final List<Rango> rangos, final Date omitir, final boolean dificultad) {
		return examenes.seleccionAleatoria(asignatura.getId(), TipoPregunta.TEST, new ArrayList<>(), temas, rangos, 4, omitir, dificultad);
	}

	@Test
	void seleccionAleatoriaYComposicion() {
		// Por dificultad: cada rango da su cantidad de preguntas de su dificultad
		List<PreguntaFindValue> lista = aleatoria(List.of(rango(2, 2, 2), rango(7, 7, 1)), new Date(), true);
		// 2 of difficulty 2 plus 1 of difficulty 7 gives 3.
		assertEquals(3, lista.size());
		assertEquals(2, lista.stream().filter(p -> p.getDificultad() == 2).count());
		// Three distinct ids, so no question is picked twice.
		assertEquals(3, lista.stream().map(PreguntaFindValue::getId).distinct().count());
		// Por temas (capítulos en base 0): solo del capítulo 2
		lista = aleatoria(List.of(rango(1, 1, 2)), new Date(), false);
		// Index 1 is chapter 2, T2, which holds exactly two questions.
		assertEquals(2, lista.size());
		// T2 holds only difficulty-7 questions.
		assertTrue(lista.stream().allMatch(p -> p.getDificultad() == 7));
		// Más preguntas de las que hay en el rango
		assertThrows(ProcessException.class, () -> aleatoria(List.of(rango(2, 2, 4)), new Date(), true));
		// Chapter index 0 is T1, with three questions, so four also fails.
		assertThrows(ProcessException.class, () -> aleatoria(List.of(rango(0, 0, 4)), new Date(), false));

		// comprobarConfiguracion: dos elegidas en un rango de una sobran; para el examen la suma debe cuadrar
		final List<PreguntaFindValue> elegidas = List.of(seleccionada(2), seleccionada(2));
		assertThrows(ProcessException.class, () -> examenes.comprobarConfiguracion(elegidas, List.of(rango(2, 2, 1)), false));
		// Without the exam flag, a range of 3 may hold the 2 chosen.
		examenes.comprobarConfiguracion(elegidas, List.of(rango(2, 2, 3)), false);
		// With the flag, the sum must match exactly, and 3 is not 2.
		assertThrows(ProcessException.class, () -> examenes.comprobarConfiguracion(elegidas, List.of(rango(2, 2, 3)), true));
		// 2 + 0 equals the two chosen.
		examenes.comprobarConfiguracion(elegidas, List.of(rango(2, 2, 2), rango(7, 7, 0)), true);
	}

	@Test
	void examenCorregidoYRecalculado(@TempDir final Path escaneos) throws Exception {
		// 3 + 2 takes all five seeded questions.
		final List<Rango> rangos = List.of(rango(2, 2, 3), rango(7, 7, 2));
		final List<PreguntaFindValue> preguntas = aleatoria(rangos, new Date(), true);
		examenes.comprobarConfiguracion(preguntas, rangos, true);
		final Formula formula = Formula.builder().criterio(TipoCriterio.ESTANDAR).invalidado(TipoInvalidado.ELIMINA).build();
		final Examen generado = examenes.generarExamen(curso.getId(), "Examen", formula, new Date(), preguntas, rangos, 1, false);

		// Omitir las usadas después de ayer: todas las de dificultad 2 ya están en el examen de hoy
		final Date ayer = TCapMisc.toDate(LocalDate.now().minusDays(1));
		// All three difficulty-2 questions were used today, which is after yesterday, so none
		// remain.
		assertThrows(ProcessException.class, () -> aleatoria(List.of(rango(2, 2, 1)), ayer, true));

		// Hojas escaneadas con sus marcas: 101 todo bien; 102 bien, mal, en blanco, bien, bien; una sin marcas
		final String[][] tabla = examenes.findTablaResultados(generado.getId());
		final StringBuilder bien = new StringBuilder(), mixto = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			final String letra = tabla[i][1].toUpperCase();
			bien.append(';').append(letra);
			// Question index 1 gets a letter other than the correct one, index 2 is left blank,
			// and the rest are correct.
			mixto.append(';').append(i == 1 ? (letra.equals("A") ? "B" : "A") : i == 2 ? "" : letra);
		}
		// Blank images; the marks come from the .txt file beside each one. h3 has no .txt.
		final BufferedImage imagen = new BufferedImage(200, 280, BufferedImage.TYPE_INT_RGB);
		for (String hoja : new String[] { "h1", "h2", "h3" }) {
			ImageIO.write(imagen, "jpg", escaneos.resolve(hoja + ".jpg").toFile());
		}
		Files.writeString(escaneos.resolve("h1.jpg.txt"), "101;;1" + bien);
		Files.writeString(escaneos.resolve("h2.jpg.txt"), "102;;1" + mixto);
		final DatosProceso datos = examenes.corregirTest(null, new CursoItemDto(curso), new ExamenDto(generado.getId(), LocalDate.now()),
				escaneos.toString(), TipoIdentificacion.DI, TCapMisc.TipoPlantilla.HR_100x4, 0, 0, 0, 0, formula, false, false);
		// Only h3 produces a result message, and it names that image.
		assertEquals(1, datos.getResultados().size());
		assertTrue(datos.getResultados().get(0).getMensaje().contains("h3.jpg"), datos.getResultados().get(0).getMensaje());
		final Map<Integer, Object[]> notas = notas(generado.getId());
		// compareTo ignores scale, so 10.00 matches 10.
		assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) notas.get(101)[0]));
		// The expected 6 is for 3 right, 1 wrong and 1 blank.
		assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) notas.get(102)[0]));
		// Una fila de resultados sin imagen no hace perder las siguientes
		final Path resultados = Files.writeString(Files.createTempFile("resultados", ".csv"), "fichero;id;cb;modelo;p1\nfalta.jpg;100;;1;A\nh1.jpg;101;;1;A\n");
		assertEquals(1, RunTCapCo.getResultFrom1Csv(resultados.toString(), escaneos.toString(), false).size());
		// Las mismas hojas con el lector secundario (plantilla SECUNDARIA), borrando las notas anteriores
		final DatosProceso secundario = examenes.corregirTest(null, new CursoItemDto(curso), new ExamenDto(generado.getId(), LocalDate.now()),
				escaneos.toString(), TipoIdentificacion.DI, TCapMisc.TipoPlantilla.SECUNDARIA, 0, 0, 0, 0, formula, false, true);
		assertEquals(1, secundario.getResultados().size());
		// Both students still have marks after the earlier ones were cleared.
		assertEquals(Set.of(101, 102), notas(generado.getId()).keySet());

		// Libro de estadísticas (hoja TCap: alumnos en B(2n+10), IFA por pregunta en la fila 2n+11 desde J)
		final File libro = escaneos.resolve("estadisticas.xlsx").toFile();
		examenes.generarEstadisticas(new CursoItemDto(curso), examenes.findById(generado.getId()).orElseThrow(), formula,
				examenes.findTablaResultados(generado.getId()), libro.getPath(), null);
		try (XSSFWorkbook wb = new XSSFWorkbook(libro)) {
			final Sheet hoja = wb.getSheet("TCap");
			// With n = 2 students, row 2n + 10 = 14 is index 13. Its B cell holds 2.
			assertEquals(2, hoja.getRow(13).getCell(1).getNumericCellValue());
			// Row 2n + 11 = 15 is index 14, and column J is index 9. Question 0 was right for both
			// (100), question 1 right for one (50), and question 2 was left blank by one (50).
			assertEquals(List.of(100.0, 50.0, 50.0), List.of(hoja.getRow(14).getCell(9).getNumericCellValue(),
					hoja.getRow(14).getCell(10).getNumericCellValue(), hoja.getRow(14).getCell(11).getNumericCellValue()));
			assertTrue(wb.getSheet("Notas") != null && wb.getSheet("Discriminación") != null);
			// Varianza y desviación media de Notas!A sin la cabecera: con dos alumnos, típica² y típica
			final var evaluador = wb.getCreationHelper().createFormulaEvaluator();
			final Sheet estadisticas = wb.getSheet("Notas");
			// Column index 6 is G, and rows 29, 30 and 31 are indices 28, 29 and 30.
			final double tipica = evaluador.evaluate(estadisticas.getRow(29).getCell(6)).getNumberValue();
			assertEquals(tipica * tipica, evaluador.evaluate(estadisticas.getRow(28).getCell(6)).getNumberValue(), 1e-9);
			// With two values both sit the same distance from the mean, so that distance is both
			// the deviation and the mean deviation.
			assertEquals(tipica, evaluador.evaluate(estadisticas.getRow(30).getCell(6)).getNumberValue(), 1e-9);
		}

		// Recálculo de la nota de 102 (3 aciertos, 1 fallo, 1 blanco) con cada criterio; anulada la
		// pregunta 3, que dejó en blanco, con cada forma de tratar las anuladas
		final Long idNota = (Long) notas(generado.getId()).get(102)[1];
		// Each case gives the criterion, the voided-question mode, then either the index of a
		// question to void or an AVANZADO script, and the expected mark. The penalty figures fit:
		// ESPECIFICO 4.5 = (3 − 0.5 − 0.25) / 5 × 10, PARAMETROS 9 = the same 2.25 / 5 × 20, and
		// the script gives 2 per correct answer, 3 × 2 = 6.
		final Object[][] casos = {
			{ TipoCriterio.ESTANDAR, TipoInvalidado.ELIMINA, null, "6" },
			{ TipoCriterio.ESPECIFICO, TipoInvalidado.ELIMINA, null, "4.5" },
			{ TipoCriterio.PARAMETROS, TipoInvalidado.ELIMINA, null, "9" },
			{ TipoCriterio.FORMULA, TipoInvalidado.ELIMINA, null, "9" },
			{ TipoCriterio.AVANZADO, TipoInvalidado.ELIMINA, "for (i = 0; i < ALUMNOS; i++) { NOTAS[i] = 0; "
					+ "for (j = 0; j < PREGUNTAS; j++) NOTAS[i] += MATRIZ[i][j] == 1 ? 2 : 0; }", "6" },
			{ TipoCriterio.ESTANDAR, TipoInvalidado.ELIMINA, 2, "7.5" },
			{ TipoCriterio.ESTANDAR, TipoInvalidado.SI_CONTESTA_SUMA, 2, "6" },
			{ TipoCriterio.ESTANDAR, TipoInvalidado.SUMA_A_TODOS, 2, "8" },
		};
		// Cases run in order, and a voided question stays voided for the cases after it.
		for (Object[] caso : casos) {
			final Examen examen = examenes.findById(generado.getId()).orElseThrow();
			if (caso[2] instanceof Integer) {
				// Index 2 of the first model's questions, the one 102 left blank. The expected
				// marks then match 3 of 4 = 7.5, 3 of 5 = 6 and 4 of 5 = 8.
				final Long anulada = examen.getModelos().iterator().next().getConfiguracion().getPreguntas()[(Integer) caso[2]];
				ctx.getBean(PreguntaEnExamenRepository.class).updateInvalidas(List.of(anulada), List.of(anulada));
			}
			examen.getFormula().setCriterio((TipoCriterio) caso[0]);
			examen.getFormula().setInvalidado((TipoInvalidado) caso[1]);
			examen.getFormula().setFormula(caso[2] instanceof String ? (String) caso[2] : null);
			// Every case sets the same penalties and maximum mark.
			examen.getFormula().setPenalizacionFallos(new BigDecimal("0.5"));
			examen.getFormula().setPenalizacionBlancos(new BigDecimal("0.25"));
			examen.getFormula().setNotaMaxima(new BigDecimal("20"));
			final BigDecimal nota = examenes.recalcularNota(examen, idNota, 1).getNota().getNota();
			assertEquals(0, new BigDecimal((String) caso[3]).compareTo(nota), caso[0] + " " + caso[1] + ": " + nota);
		}
	}

	@Test
	void hojasDeEjemploSinAlumnos() {
		// Los main de las hojas usan el constructor sin datos: escriben la hoja vacía
		assertNotNull(new TCapNotasFromXltx().doChart().getSheet("Resultados").getRow(21));
		assertNotNull(new TCapPreguntasFromXltx().doChart().getSheet("Resultados"));
	}

	@Test
	void asistenciaLeida(@TempDir final Path hojas) throws Exception {
		// Una lista escaneada (sustituto de TCapCoPy/check_class_list): dos matriculados y uno que no
		ImageIO.write(new BufferedImage(200, 280, BufferedImage.TYPE_INT_RGB), "jpg", hojas.resolve("lista.jpg").toFile());
		// The first line carries the course id and the date, read below as 5 March 2024. Student
		// 999 is not enrolled, which gives the single error.
		Files.writeString(hojas.resolve("lista.jpg.txt"), curso.getId() + "-05032024\n101;1\n102;0\n999;1\n");
		final DatosProcesoAsistencia datos = ctx.getBean(AsistenciaRepository.class).procesar(null, hojas.toString());
		assertEquals(1, datos.getErrores().size());
		assertEquals(LocalDate.of(2024, 3, 5), TCapMisc.toLocalDate(datos.getFechaInicio()));
		final Map<Integer, String> estados = new HashMap<>();
		// The stored states are read straight from the database.
		try (Connection c = admin(); Statement st = c.createStatement()) {
			final ResultSet rs = st.executeQuery("SELECT a.identificador, s.estado FROM " + ESQUEMA + ".asistencia s JOIN " + ESQUEMA
					+ ".alumno a ON a.id = s.alumno_id WHERE s.fecha = '2024-03-05'");
			while (rs.next()) {
				estados.put(rs.getInt(1), rs.getString(2));
			}
		}
		assertEquals(Map.of(101, "1", 102, "0"), estados);
		// Una hoja dañada hace fallar al lector: error, sin volver a leer los resultados de antes
		Files.write(hojas.resolve("l0.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2 });
		assertThrows(InfrastructureException.class, () -> ctx.getBean(AsistenciaRepository.class).procesar(null, hojas.toString()));
	}

	/** Nota e id de cada nota del examen, por identificador del alumno */
	private static Map<Integer, Object[]> notas(final Long idExamen) throws SQLException {
		// Keyed by the student's identifier; each value holds the mark and the mark's id.
		final Map<Integer, Object[]> notas = new HashMap<>();
		try (Connection c = admin(); Statement st = c.createStatement()) {
			final ResultSet rs = st.executeQuery("SELECT a.identificador, n.nota, n.id FROM " + ESQUEMA + ".nota n JOIN " + ESQUEMA
					+ ".alumno a ON a.id = n.alumno_id WHERE n.examen_id = " + idExamen);
			while (rs.next()) {
				notas.put(rs.getInt(1), new Object[] { rs.getBigDecimal(2), rs.getLong(3) });
			}
		}
		return notas;
	}

}
