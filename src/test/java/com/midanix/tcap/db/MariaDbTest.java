/*
 * Runs against a live MariaDB server, using the administrator credentials from the tcap.db.*
 * system properties. crearEsquema drops the test schema, account and role, then recreates them. It
 * runs RunFlyway twice, first to create the schema and then only to update it. It then points the
 * program at the new account and opens the Spring context with Hibernate validation. The PER_CLASS
 * lifecycle lets that @BeforeAll be an instance method that stores ctx, and every test shares that
 * context and the schema's data. cuenta() changes static settings in MariaDbTools and TCap, so the
 * one test that switches accounts switches back at its end.
 */
package com.midanix.tcap.db;

import static com.midanix.tcap.gui.PruebaGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.tcap.cfg.TCapConfiguration;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.imports.DerbyToMariaExporter;
import com.midanix.tcap.db.imports.RunFlyway;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.orm.jpa.JpaSystemException;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * Esquema, configuración y repositorios contra el MariaDB de pruebas (tcap.db.* en el pom). El
 * esquema tcap_test y la cuenta tcap_test_alta se crean de nuevo en cada ejecución.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MariaDbTest {

	/**
	 * The tests expect the usuario row that setup creates to have CUENTA as its codigo, and expect
	 * the Envers revisions to record CUENTA as the user name.
	 */
	private static final String ESQUEMA = "tcap_test";
	private static final String CUENTA = "tcap_test_alta";
	private static final String ROL = "tcap_test_rol";

	/**
	 * Opened at the end of crearEsquema and closed in cerrar; every test takes its repositories
	 * and EntityManagerFactory from it.
	 */
	private AnnotationConfigApplicationContext ctx;

	@BeforeAll
	void crearEsquema() throws Exception {
		// Clears what an earlier run left behind, so creation starts from nothing; IF EXISTS keeps
		// a first run from failing.
		try (Connection c = admin(); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			st.execute("DROP USER IF EXISTS " + CUENTA + "@'%'");
			st.execute("DROP ROLE IF EXISTS " + ROL);
		}
		// Alta como en ConectarBD: el administrador crea el esquema y la cuenta que se registra
		cuenta(System.getProperty("tcap.db.user"), System.getProperty("tcap.db.password"), ESQUEMA);
		// RunFlyway reads these static fields; the registered account's password 1234 is the one
		// the later logins use.
		DerbyToMariaExporter.derbyUsername = CUENTA + "@tcap.test";
		DerbyToMariaExporter.derbyPassword = "1234";
		new RunFlyway();
		// Una segunda ejecución sobre el esquema ya creado solo lo actualiza
		new RunFlyway();

		// El contexto se abre con la cuenta creada y Hibernate valida el modelo contra el esquema
		cuenta(CUENTA, "1234", ESQUEMA);
		// validate makes the context fail at startup if the entity mappings differ from the schema
		// Flyway built.
		System.setProperty("hibernate.hbm2ddl.auto", "validate");
		ctx = new AnnotationConfigApplicationContext(TCapConfiguration.class);
	}

	@AfterAll
	void cerrar() {
		// A system property outlives this class, so it is cleared before later test classes start
		// their own contexts.
		System.clearProperty("hibernate.hbm2ddl.auto");
		// ctx stays null if crearEsquema failed before opening it.
		if (null != ctx) {
			ctx.close();
		}
	}

	@Test
	void esquemaCreadoYRepositorios() throws Exception {
		try (Connection c = admin(); Statement st = c.createStatement()) {
			// dbinfo is expected to hold exactly one row, version 1.0.0.
			var rs = st.executeQuery("SELECT db_version FROM " + ESQUEMA + ".dbinfo");
			assertTrue(rs.next());
			assertEquals("1.0.0", rs.getString(1));
			assertFalse(rs.next());
			// Un solo usuario, administrador y coordinador del primer grupo, aunque RunFlyway corrió dos veces
			rs = st.executeQuery("SELECT u.admin, ug.coordinador FROM " + ESQUEMA + ".usuario u JOIN " + ESQUEMA
					+ ".usuario_grupo ug ON ug.usuario_id = u.id WHERE u.codigo = '" + CUENTA + "'");
			assertTrue(rs.next());
			assertEquals("T", rs.getString(1));
			assertEquals("T", rs.getString(2));
			assertFalse(rs.next());
		}
		// Cada repositorio compilado tiene su bean
		final Resource[] clases = new PathMatchingResourcePatternResolver().getResources("classpath*:com/midanix/tcap/db/repository/*Repository.class");
		int repositorios = 0;
		for (Resource r : clases) {
			// The class name comes from the file name, e.g. UsuarioRepository.class becomes
			// com.midanix.tcap.db.repository.UsuarioRepository.
			final Class<?> clase = Class.forName("com.midanix.tcap.db.repository." + r.getFilename().replace(".class", ""));
			if (JpaRepository.class.isAssignableFrom(clase)) {
				assertNotNull(ctx.getBean(clase));
				repositorios++;
			}
		}
		assertTrue(repositorios >= 9, "repositorios: " + repositorios);
	}

	@Test
	void cuentasMariaDb() throws Exception {
		try (Connection c = admin(); Statement st = c.createStatement()) {
			// The role only exists from here on; crearEsquema drops it, so a new run can create it
			// again.
			st.execute("CREATE ROLE " + ROL);
			st.execute("GRANT " + ROL + " TO " + CUENTA + "@'%'");
		}
		// Cuenta admitida: entra, ve solo su esquema y tiene el rol concedido (y no otro)
		cuenta(CUENTA, "1234", "");
		final MariaDbTools tools = new MariaDbTools();
		assertTrue(tools.isUserInDb());
		assertEquals(List.of(ESQUEMA), tools.getSchemas());
		assertTrue(tools.isUserinRole(ROL, CUENTA, true));
		assertFalse(tools.isUserinRole("TCapManager", CUENTA, true));
		// connect picks up the static schema set just before it.
		MariaDbTools.setSchema(ESQUEMA);
		tools.connect();
		assertNotNull(new MariaDbTools().getConnection());

		// Cuenta rechazada: el error del controlador llega sin envolver
		cuenta(CUENTA, "otra", ESQUEMA);
		assertThrows(SQLInvalidAuthorizationSpecException.class, tools::isUserInDb);
		assertThrows(SQLInvalidAuthorizationSpecException.class, tools::getSchemas);
		assertThrows(SQLInvalidAuthorizationSpecException.class, () -> tools.isUserinRole(ROL, CUENTA, true));
		// Puts back the working credentials, since these static settings are shared with the rest
		// of the class.
		cuenta(CUENTA, "1234", ESQUEMA);
	}

	@Test
	void consultasDePantallas() {
		final UsuarioRepository usuarios = ctx.getBean(UsuarioRepository.class);
		// The row registered during crearEsquema.
		final Usuario usuario = usuarios.findByCodigo(CUENTA).orElseThrow();
		// Los grupos se leen fuera de la transacción
		final Grupo grupo = usuario.getGruposOrdenados().get(0);
		// The user coordinates the first group; the next id is expected not to match.
		assertTrue(usuarios.isCoordinador(usuario.getId(), grupo.getId()));
		assertFalse(usuarios.isCoordinador(usuario.getId(), grupo.getId() + 1));
		assertTrue(usuarios.findByCodigo("nadie").isEmpty());

		// Dos centros; solo el segundo tiene un curso del grupo
		final var centros = ctx.getBean(CentroRepository.class);
		final var asignaturas = ctx.getBean(AsignaturaRepository.class);
		final var cursos = ctx.getBean(CursoRepository.class);
		// C1 gets no subjects. C2 gets two, and course 1A is in the user's group while 1B has no
		// group, so filtering by group leaves only C2.
		final Centro c1 = centros.save(Centro.builder().codigo("C1").nombre("Uno").build());
		final Centro c2 = centros.save(Centro.builder().codigo("C2").nombre("Dos").build());
		final Asignatura a = asignaturas.save(Asignatura.builder().codigo("MAT").nombre("Matemáticas").centro(c2).build());
		asignaturas.save(Asignatura.builder().codigo("FIS").nombre("Física").centro(c2).build());
		final Curso k = cursos.save(Curso.builder().codigo("1A").asignatura(a).grupo(grupo).build());
		final Curso k2 = cursos.save(Curso.builder().codigo("1B").asignatura(a).build());
		// Without a group every centre is listed as "codigo - nombre"; subjects and courses are
		// expected in code order, FIS before MAT.
		assertEquals(List.of("C1 - Uno", "C2 - Dos"), centros.findCentros(null).stream().map(CentroItemDto::toString).collect(Collectors.toList()));
		assertEquals(List.of(c2.getId()), centros.findCentros(grupo.getId()).stream().map(CentroItemDto::getId).collect(Collectors.toList()));
		assertEquals(List.of("FIS", "MAT"), asignaturas.findAsignaturas(c2.getId()).stream().map(x -> x.getCodigo()).collect(Collectors.toList()));
		assertEquals(List.of("1A", "1B"), cursos.findCursos(a.getId()).stream().map(x -> x.getCodigo()).collect(Collectors.toList()));
		assertTrue(asignaturas.findAsignaturas(c1.getId()).isEmpty());

		// Fragmento CustomAlumnoCursoRepositoryImpl: alumnos nuevos matriculados, navegación por DNI
		final var matriculas = ctx.getBean(AlumnoCursoRepository.class);
		// The DNIs go in out of order, so findFirst returning 111A shows that navigation follows
		// DNI order. Each Curso is built with only the id of k.
		for (String dni : new String[] {"222B", "111A", "333C"}) {
			final Alumno alumno = Alumno.builder().dni(dni).nombre("N" + dni).apellidos("A" + dni).build();
			matriculas.update(new AlumnoCurso(alumno, Curso.builder().id(k.getId()).build()));
		}
		final AlumnoCurso primero = matriculas.findFirst(k.getId()).orElseThrow();
		assertEquals("111A", primero.getAlumno().getDni());
		assertEquals("C2", primero.getCurso().getAsignatura().getCentro().getCodigo());
		// segundo is 222B, whose 1-based position is 2; a null enrolment counts as 0, and the
		// first one has no previous.
		final AlumnoCurso segundo = matriculas.findNext(k.getId(), primero.getAlumno()).orElseThrow();
		assertEquals(2, matriculas.findNumeroAlumno(segundo));
		assertEquals(0, matriculas.findNumeroAlumno(null));
		assertEquals(3, matriculas.findTotalAlumnos(k.getId()));
		assertTrue(matriculas.findPrevious(k.getId(), primero.getAlumno()).isEmpty());

		// Mover alumnos: sin notas cambia de curso; con notas falla por not_fk_alumno_curso
		final AlumnoCursoDto dto = matriculas.findAlumnos(k.getId()).get(0);
		matriculas.moveAlumnos(k.getId(), k2.getId(), List.of(dto));
		assertEquals(2, matriculas.findTotalAlumnos(k.getId()));
		assertTrue(matriculas.findByIdCursoAndDni(k2.getId(), "111A").isPresent());
		// Over the admin connection, adds an exam for k2 and a grade for the moved student in k2.
		// MAX(id) picks the exam just inserted. Moving back must then fail on not_fk_alumno_curso.
		try (Connection c = admin(); Statement st = c.createStatement()) {
			st.execute("INSERT INTO " + ESQUEMA + ".examen (descripcion, fecha, curso_id) VALUES ('E', CURDATE(), " + k2.getId() + ")");
			st.execute("INSERT INTO " + ESQUEMA + ".nota (alumno_id, curso_id, examen_id) SELECT " + dto.getId() + ", " + k2.getId()
					+ ", MAX(id) FROM " + ESQUEMA + ".examen");
		} catch (SQLException e) {
			// The test method declares no checked exceptions, so the SQLException is wrapped.
			throw new IllegalStateException(e);
		}
		final Exception e = assertThrows(RuntimeException.class, () -> matriculas.moveAlumnos(k2.getId(), k.getId(), List.of(dto)));
		// Either Spring translation is accepted, and the constraint name is searched in every
		// message of the cause chain.
		assertTrue(e instanceof DataIntegrityViolationException || e instanceof JpaSystemException, e.toString());
		assertTrue(causas(e).contains("not_fk_alumno_curso"), causas(e));

		// Borrar la matrícula con sus notas y el alumno
		matriculas.delete(matriculas.findByIdCursoAndDni(k2.getId(), "111A").orElseThrow(), true);
		assertEquals(0, matriculas.findTotalAlumnos(k2.getId()));
		assertEquals(0, matriculas.countByIdAlumno(dto.getId()));
	}

	@Test
	void historialDePreguntas() throws Exception {
		// Envers guarda la revisión con la cuenta de la sesión y las marcas _mod por columna
		final EntityManager em = ctx.getBean(EntityManagerFactory.class).createEntityManager();
		em.getTransaction().begin();
		final Pregunta pregunta = Pregunta.builder().cuestion("¿2 + 2?").barajar(true).build();
		em.persist(pregunta);
		em.getTransaction().commit();
		em.close();
		try (Connection c = admin(); Statement st = c.createStatement()) {
			// One audit row is expected: the session account as user name, the flag stored as "T",
			// its _mod marker set, and revision type 0, Envers's ADD.
			final ResultSet rs = st.executeQuery("SELECT r.user_name, p.es_barajar, p.es_barajar_mod, p.revision_type FROM " + ESQUEMA
					+ ".pregunta_audit p JOIN " + ESQUEMA + ".revision_info r ON r.id = p.revision_id WHERE p.id = " + pregunta.getId());
			assertTrue(rs.next());
			assertEquals(CUENTA, rs.getString(1));
			assertEquals("T", rs.getString(2));
			assertTrue(rs.getBoolean(3));
			assertEquals(0, rs.getInt(4));
			// El INSERT nativo de PreguntaRepository.insertPreguntaTema no da id: lo pone la secuencia
			// (en una transacción que se deshace, para no dejar datos a las otras pruebas)
			c.setAutoCommit(false);
			st.execute("USE " + ESQUEMA);
			st.execute("INSERT INTO centro (codigo) VALUES ('H')");
			st.execute("INSERT INTO asignatura (codigo, nombre, centro_id) SELECT 'H', 'H', MAX(id) FROM centro");
			st.execute("INSERT INTO curso (codigo, asignatura_id) SELECT 'H', MAX(id) FROM asignatura");
			st.execute("INSERT INTO tema (titulo, capitulo, curso_id) SELECT 'T', 1, MAX(id) FROM curso");
			st.execute("INSERT INTO pregunta_tema (tema_id, pregunta_id, orden) SELECT MAX(id), " + pregunta.getId() + ", 1 FROM tema");
			c.rollback();
		}
	}

	/**
	 * Walks the cause chain, one message per line; a cause without a message adds "null".
	 */
	private static String causas(Throwable e) {
		final StringBuilder texto = new StringBuilder();
		for (; null != e; e = e.getCause()) {
			texto.append(e.getMessage()).append('\n');
		}
		return texto.toString();
	}

}
