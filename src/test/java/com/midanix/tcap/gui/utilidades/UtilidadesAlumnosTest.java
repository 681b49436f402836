/*
 * Integration tests for the student utility dialogs opened from Alumnos: move, delete, email,
 * merits and attendance. They run against a real MariaDB schema and a local licence server, and
 * drive the Swing windows through PruebaGui helpers. iniciar drops any leftover schema and
 * account, points user.home at a temporary directory and starts the licence server. It then runs
 * the first start and seeds a centre with two courses, four students, a merit scale and a
 * corrected exam. The class shares one instance and runs its tests in method-name order, so state
 * carries over between them. For example, moverYBorrarAlumnos deletes student 103 only after
 * meritosYListado has scored it.
 */
package com.midanix.tcap.gui.utilidades;

import static com.midanix.tcap.gui.PruebaGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.EnumData.FormatoListado;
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
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.MeritoDet;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaTema;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsistenciaRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoAsistencia;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoInvalidado;
import com.midanix.tcap.db.type.TipoMerito;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.listados.ListadoMeritosAlumnos;
import com.midanix.tcap.gui.main.Alumnos;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ResultadosAsistencia;
import com.midanix.tcap.gui.tools.SocketValidator;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.io.TempDir;

/**
 * Utilidades que se abren desde Alumnos (mover, correo, borrar, méritos, asistencia), tras el primer inicio en modo de
 * evaluación: Alumnos las rechaza y se abren como lo hace él (necesita DISPLAY y MariaDB).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.MethodName.class)
class UtilidadesAlumnosTest {

	/**
	 * The schema and database account are dropped in iniciar, so leftovers from an earlier run do
	 * not affect the first start.
	 */
	private static final String ESQUEMA = "tcap_test_utilidades";
	private static final String CUENTA = "profe.utilidades";

	/**
	 * Becomes user.home for the whole class, so anything the application resolves from user.home
	 * ends up in this directory.
	 */
	@TempDir
	static Path home;

	private ServidorLicencias licencias;
	private TCap tcap;
	private Curso curso;
	private Curso otro;
	private Long idExamen;
	/**
	 * The real user.home is saved here so that cerrar can restore it.
	 */
	private final String userHome = System.getProperty("user.home");

	@BeforeAll
	void iniciar() throws Exception {
		// Connects to the server root, with no schema in the URL, using host, port and credentials
		// from system properties. Host and port default to localhost and 3306.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("tcap.db.host", "localhost") + ":"
				+ System.getProperty("tcap.db.port", "3306") + "/", System.getProperty("tcap.db.user"), System.getProperty("tcap.db.password"));
				Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			// The account was created for any host, so it is dropped as '%'.
			st.execute("DROP USER IF EXISTS '" + CUENTA + "'@'%'");
		}
		System.setProperty("user.home", home.toString());
		// The licence server runs on its own thread. The port it reports through getPuerto is the
		// one set for SocketValidator.
		licencias = new ServidorLicencias(0);
		new Thread(licencias).start();
		System.setProperty(SocketValidator.SERVIDOR, "localhost:" + licencias.getPuerto());
		tcap = primerInicio(CUENTA, ESQUEMA);
		// Setup waits until the Students button is enabled, which is when the main window is
		// ready.
		esperar(() -> componente(tcap, "btnAlumnos").isEnabled() ? tcap : null);

		// Centro con dos cursos; en el primero cuatro alumnos (101 sin correo), un baremo y un examen corregido
		final EntityManager em = TCap.ctx.getBean(EntityManagerFactory.class).createEntityManager();
		em.getTransaction().begin();
		// find loads the logged-in user's group into this entity manager, so both courses refer to
		// a managed Grupo.
		final Grupo grupo = em.find(Grupo.class, UserData.getInstance().getGrupo().getId());
		final Centro centro = Centro.builder().codigo("IES").nombre("Instituto").build();
		final Asignatura asignatura = Asignatura.builder().codigo("MAT").nombre("Matemáticas").centro(centro).build();
		curso = Curso.builder().codigo("1A").asignatura(asignatura).grupo(grupo).build();
		otro = Curso.builder().codigo("1B").asignatura(asignatura).grupo(grupo).build();
		final Tema tema = Tema.builder().titulo("T1").capitulo(1).curso(curso).build();
		final Pregunta pregunta = Pregunta.builder().cuestion("P").dificultad(2).build();
		// Four answers, R0 to R3. Only R0 is marked correct.
		for (int r = 0; r < 4; r++) {
			pregunta.getRespuestas().add(Respuesta.builder().pregunta(pregunta).orden(r).texto("R" + r).correcta(r == 0).build());
		}
		pregunta.getTemas().add(PreguntaTema.builder().pregunta(pregunta).tema(tema).orden(0).build());
		final Merito merito = Merito.builder().codigo("BAR").nombre("Baremo").centro(centro).curso(curso).build();
		int orden = 0;
		// Each detail has the same minimum and maximum: 3 for the competition stage, 5 for Títulos
		// and 2 for Cursos. The 5 appears in the over-maximum message checked in meritosYListado.
		for (Object[] d : new Object[][] { { TipoMerito.CONCURSO, "Fase 1", "3" }, { TipoMerito.MERITO, "Títulos", "5" }, { TipoMerito.MERITO, "Cursos", "2" } }) {
			merito.getDetalles().add(MeritoDet.builder().merito(merito).orden(orden++).tipo((TipoMerito) d[0]).descripcion((String) d[1])
					.puntuacionMinima(new BigDecimal((String) d[2])).puntuacionMaxima(new BigDecimal((String) d[2])).build());
		}
		// Entities are persisted in this order, each after the entities it points at.
		for (Object o : new Object[] { centro, asignatura, curso, otro, tema, pregunta, merito }) {
			em.persist(o);
		}
		em.getTransaction().commit();
		em.close();
		// Surnames are A plus 200 minus id, so 101 gets A99 and 104 gets A96, and surname order
		// reverses id order. Student 101 has no email.
		for (int id : new int[] { 101, 102, 103, 104 }) {
			ctx(AlumnoCursoRepository.class).update(new AlumnoCurso(Alumno.builder().dni("D" + id).identificador(id).nombre("N" + id).apellidos("A" + (200 - id))
					.correo(id == 101 ? null : "a" + id + "@tcap.test").enviarCorreo(true).build(), curso));
		}
		final ExamenRepository examenes = ctx(ExamenRepository.class);
		// The range asks for one question of difficulty 2, which matches the single seeded
		// question.
		final Rango rango = new Rango();
		rango.setMinimo(2);
		rango.setMaximo(2);
		rango.setCantidad(1);
		final Formula formula = Formula.builder().criterio(TipoCriterio.ESTANDAR).invalidado(TipoInvalidado.ELIMINA).build();
		final Examen examen = examenes.generarExamen(curso.getId(), "Examen", formula, new Date(),
				examenes.seleccionAleatoria(asignatura.getId(), TipoPregunta.TEST, new ArrayList<>(), Set.of(tema), List.of(rango), 4, new Date(), true), List.of(rango), 1, false);
		idExamen = examen.getId();
		// The uppercased value from row 0, column 1 of the results table becomes the answer
		// written in each sheet's text file.
		final String letra = examenes.findTablaResultados(idExamen)[0][1].toUpperCase();
		final Path hojas = Files.createDirectories(home.resolve("hojas"));
		for (int id : new int[] { 101, 102 }) {
			// Only 101 and 102 get a blank JPEG with a .jpg.txt file beside it. That is why later
			// tables about this exam have two rows.
			ImageIO.write(new BufferedImage(200, 280, BufferedImage.TYPE_INT_RGB), "jpg", hojas.resolve(id + ".jpg").toFile());
			Files.writeString(hojas.resolve(id + ".jpg.txt"), id + ";;1;" + letra);
		}
		// The sheet directory is corrected with DI identification and the HR_100x4 template, so
		// those two students have results before any test runs.
		examenes.corregirTest(null, new CursoItemDto(curso), new ExamenDto(idExamen, LocalDate.now()), hojas.toString(), TipoIdentificacion.DI,
				TCapMisc.TipoPlantilla.HR_100x4, 0, 0, 0, 0, formula, false, false);
	}

	@AfterAll
	void cerrar() throws Exception {
		// cerrar stops the licence server, disposes the window on the event thread and restores
		// the system properties. It clears the user and licence in the UserData singleton so later
		// test classes do not inherit them.
		licencias.cerrar();
		SwingUtilities.invokeAndWait(() -> tcap.dispose());
		System.setProperty("user.home", userHome);
		System.clearProperty(SocketValidator.SERVIDOR);
		UserData.getInstance().setUsuario(null);
		UserData.getInstance().setLicencia(null);
	}

	@Test
	void utilidadesBloqueadasEnEvaluacionYSinCurso() throws Exception {
		final Alumnos alumnos = abrirAlumnos();
		for (String boton : new String[] { "btnMoverAlumnos", "btnEnviarCorreos", "btnBorrarAlumnos", "btnAsistencia" }) {
			// Each of the four buttons shows the evaluation-mode message instead of opening its
			// utility.
			pulsar(alumnos, boton);
			assertEquals(Misc.getBundle("TCap.evaluacion"), mensaje());
		}
		for (Class<?> clase : new Class<?>[] { EnviarCorreo.class, BorrarAlumnos.class, ControlAsistencia.class }) {
			// The bean name is the simple class name with a lowercase first letter, for example
			// EnviarCorreo becomes enviarCorreo. Passing null centre, subject and course is
			// expected to show the no-course message.
			SwingUtilities.invokeLater(() -> TCap.getBean(Character.toLowerCase(clase.getSimpleName().charAt(0)) + clase.getSimpleName().substring(1), clase,
					TCap.getInstance(), null, null, null));
			assertEquals(Misc.getBundle("msg.noCurso"), mensaje());
		}
	}

	@Test
	void moverYBorrarAlumnos() throws Exception {
		// Copia de 104 al otro curso
		final MoverAlumnos mover = (MoverAlumnos) abrir("moverAlumnos", MoverAlumnos.class);
		final AplCheckboxList<?> origen = (AplCheckboxList<?>) componente(mover, "lisAlumnosOrigen");
		// The test waits until all four students of 1A are in the origin list.
		esperar(() -> origen.getModel().getSize() == 4 ? mover : null);
		elegir(mover, "cmbCentroDestino", "IES");
		elegir(mover, "cmbAsignaturaDestino", "MAT");
		elegir(mover, "cmbCursoDestino", "1B");
		// Lista de destino cargada (vacía) antes de pasar alumnos
		esperar(() -> Misc.getBundle("totalAlumnos", "0").equals(((JLabel) componente(mover, "lblTotalDestino")).getText()) ? mover : null);
		// A fixed pause after the destination list has loaded, before the selection is changed.
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> {
			((AplCheckboxList<AlumnoCursoDto>) origen).setSelectedCheckboxValue(((AplCheckboxList<AlumnoCursoDto>) origen).getItem(3));
			origen.setSelectedIndex(3);
		});
		pulsar(mover, "btnMoverDerecha");
		esperar(() -> ((AplCheckboxList<?>) componente(mover, "lisAlumnosDestino")).getModel().getSize() == 1 ? mover : null);
		pulsar(mover, "btnGuardar");
		// The copy message is expected, and later assertions show that 104 also stays in 1A.
		assertEquals(Misc.getBundle("MoverAlumnos.msg.copiar"), mensaje());
		assertEquals(1, ctx(AlumnoCursoRepository.class).findTotalAlumnos(otro.getId()));
		SwingUtilities.invokeAndWait(mover::dispose);
		// Borrado de 104 del otro curso (sigue en 1A) y de 103 (sólo en 1A: se borra el alumno)
		for (Curso k : new Curso[] { otro, curso }) {
			final BorrarAlumnos borrar = (BorrarAlumnos) abrir("borrarAlumnos", BorrarAlumnos.class, k);
			final AplCheckboxList<AlumnoCursoDto> lista = (AplCheckboxList<AlumnoCursoDto>) componente(borrar, "lisAlumnos");
			// In the other course the last item is chosen. In 1A the second-to-last is chosen.
			SwingUtilities.invokeAndWait(() -> lista.setSelectedCheckboxValue(lista.getItem(lista.getModel().getSize() - (k == otro ? 1 : 2))));
			pulsar(borrar, "btnBorrar");
			// Answers the deletion confirmation with its first option.
			responder(0);
			assertEquals(Misc.getBundle("BorrarAlumnos.msg.borrados", "1"), mensaje());
			SwingUtilities.invokeAndWait(borrar::dispose);
		}
		// After both deletions the other course is empty and 1A keeps 3 students. D104 is linked
		// to exactly one course and D103 has no 1A record.
		assertEquals(0, ctx(AlumnoCursoRepository.class).findTotalAlumnos(otro.getId()));
		assertEquals(3, ctx(AlumnoCursoRepository.class).findTotalAlumnos(curso.getId()));
		assertEquals(1, ctx(AlumnoCursoRepository.class).countByIdAlumno(ctx(AlumnoCursoRepository.class).findByIdCursoAndDni(curso.getId(), "D104").orElseThrow().getId().getAlumnoId()));
		assertTrue(ctx(AlumnoCursoRepository.class).findByIdCursoAndDni(curso.getId(), "D103").isEmpty());
	}

	@Test
	void enviarCorreo() throws Exception {
		// This test uses its own GreenMail server. The settings it writes to UserData stay in the
		// singleton afterwards.
		final GreenMail servidor = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		servidor.start();
		try {
			UserData.getInstance().setServidor("127.0.0.1");
			UserData.getInstance().setPuerto(String.valueOf(servidor.getSmtp().getPort()));
			UserData.getInstance().setRemitente("profe@tcap.test");
			UserData.getInstance().setAsunto("Notas: {0}");
			UserData.getInstance().setCuerpo("<p>Sus notas</p>");
			final EnviarCorreo enviar = (EnviarCorreo) abrir("enviarCorreo", EnviarCorreo.class);
			final AplTable tabla = (AplTable) componente(enviar, "tblAlumnos");
			// Two rows, one for each student whose sheet was corrected in iniciar.
			assertEquals(2, tabla.getRowCount());
			pulsar(enviar, "btnEnviar");
			assertEquals(Misc.getBundle("EnviarCorreo.msg.enviados", "1", "1"), mensaje());
			// Por apellidos: 102 (A98) y 101 (A99, sin correo)
			assertEquals(Misc.getBundle("EnviarCorreo.enviado"), tabla.getValueAt(0, 4));
			assertEquals(Misc.getBundle("ExamenRepository.error.noCorreo"), tabla.getValueAt(1, 4));
			assertEquals(1, servidor.getReceivedMessages().length);
			assertEquals("a102@tcap.test", servidor.getReceivedMessages()[0].getAllRecipients()[0].toString());
			assertTrue(servidor.getReceivedMessages()[0].getSubject().startsWith("Notas: Examen"));
			SwingUtilities.invokeAndWait(enviar::dispose);
		} finally {
			servidor.stop();
		}
	}

	@Test
	void meritosYListado() throws Exception {
		final Alumnos alumnos = abrirAlumnos();
		// Points for the Títulos and Cursos rows, indexed by position in the student combo.
		final double[][] puntos = { { 5, 2 }, { 1, 1 }, { 4, 2 } };
		for (int i = 0; i < 3; i++) {
			pulsar(alumnos, "btnMeritos");
			final MeritosAlumnos meritos = (MeritosAlumnos) ventana(MeritosAlumnos.class);
			final int alumno = i;
			SwingUtilities.invokeAndWait(() -> ((AplComboBox<?>) componente(meritos, "cmbAlumno")).setSelectedIndex(alumno));
			final AplTable tabla = (AplTable) componente(meritos, "tblMeritos");
			if (i == 0) {
				// Más de la máxima
				SwingUtilities.invokeAndWait(() -> tabla.setValueAt(new BigDecimal("6"), 1, 4));
				pulsar(meritos, "btnGuardar");
				assertEquals(Misc.getBundle("MeritosAlumnos.msg.maxima", "Títulos", "5"), mensaje());
			}
			SwingUtilities.invokeAndWait(() -> {
				tabla.setValueAt(BigDecimal.valueOf(puntos[alumno][0]), 1, 4);
				tabla.setValueAt(BigDecimal.valueOf(puntos[alumno][1]), 2, 4);
			});
			pulsar(meritos, "btnGuardar");
			// The save message is read and dismissed without checking its text.
			mensaje();
			SwingUtilities.invokeAndWait(meritos::dispose);
		}
		// Three students now have merits recorded for 1A.
		assertEquals(3, ctx(MeritoRepository.class).countMeritoAlumno(curso.getId()));
		// Listado por puntuación, con desglose: D101 (7), D103 (6), D102 (2); sólo admitidos (3 en la fase 1): sin D102
		pulsar(alumnos, "btnListadoMeritos");
		final ListadoMeritosAlumnos listado = (ListadoMeritosAlumnos) ventana(ListadoMeritosAlumnos.class);
		final Path xlsx = home.resolve("meritos.xlsx");
		SwingUtilities.invokeAndWait(() -> {
			((AplComboBox<ListadoMeritosAlumnos.Orden>) componente(listado, "cmbOrden")).setSelectedItem(ListadoMeritosAlumnos.Orden.PUNTUACION);
			((AplComboBox<FormatoListado>) componente(listado, "cmbFormato")).setSelectedItem(FormatoListado.XLSX);
			((AbstractButton) componente(listado, "chkSoloAdmitidos")).setSelected(true);
		});
		// invokeLater is used so the test thread stays free to read the message shown after
		// guardar.
		SwingUtilities.invokeLater(() -> listado.guardar(xlsx.toFile()));
		assertEquals(Misc.getBundle("ListadoAlumnos.msg.guardado", xlsx.toString()), mensaje());
		final List<String> dnis = new ArrayList<>();
		try (XSSFWorkbook libro = new XSSFWorkbook(xlsx.toFile())) {
			libro.getSheetAt(0).forEach(fila -> fila.forEach(celda -> {
				// Collects each DNI once, in sheet order, from cells that fully match the pattern.
				if (celda.toString().matches("D1\\d\\d") && !dnis.contains(celda.toString())) {
					dnis.add(celda.toString());
				}
			}));
		}
		assertEquals(List.of("D101", "D103"), dnis);
		SwingUtilities.invokeAndWait(listado::dispose);
	}

	@Test
	void controlAsistencia() throws Exception {
		final Path listas = Files.createDirectories(home.resolve("listas"));
		ImageIO.write(new BufferedImage(200, 280, BufferedImage.TYPE_INT_RGB), "jpg", listas.resolve("l1.jpg").toFile());
		// The sidecar's first line joins the course id and a date with a dash. Each following line
		// is a student id and a flag. Id 999 is not enrolled in the course.
		Files.writeString(listas.resolve("l1.jpg.txt"), curso.getId() + "-05032024\n101;1\n102;0\n999;1\n");
		final ControlAsistencia control = (ControlAsistencia) abrir("controlAsistencia", ControlAsistencia.class);
		escribir(control, "texDirectorio", listas.toString());
		// 999 no está en el curso: error en ResultadosAsistencia
		pulsar(control, "btnProcesar");
		final ResultadosAsistencia resultados = (ResultadosAsistencia) ventana(ResultadosAsistencia.class);
		assertEquals(Misc.getBundle("AsistenciaRepository.error.alumno", "999"), ((AplTable) componente(resultados, "tblErrores")).getValueAt(0, 0));
		SwingUtilities.invokeAndWait(resultados::dispose);
		final AplTable tabla = (AplTable) componente(control, "tblAsistencia");
		// Only 101 and 102 get rows, because 999 was reported as an error.
		esperar(() -> tabla.getRowCount() == 2 ? tabla : null);
		// Por apellidos: 102 (A98) primero
		assertEquals(EstadoAsistencia.AUSENTE, tabla.getValueAt(0, 2));
		// Se justifica la falta de 102 y se exporta
		SwingUtilities.invokeAndWait(() -> tabla.setValueAt(EstadoAsistencia.JUSTIFICADO, 0, 2));
		// invokeLater is used so the test thread can read the message that guardar shows.
		SwingUtilities.invokeLater(control::guardar);
		assertEquals(Misc.getBundle("ControlAsistencia.msg.guardado", "1"), mensaje());
		assertEquals(EstadoAsistencia.JUSTIFICADO, ctx(AsistenciaRepository.class).findAsistencias(curso.getId(), null, null).get(0).getAsistencias()
				.get(LocalDate.of(2024, 3, 5)));
		final Path xlsx = home.resolve("asistencia.xlsx");
		SwingUtilities.invokeLater(() -> control.exportar(xlsx.toFile()));
		mensaje();
		try (XSSFWorkbook libro = new XSSFWorkbook(xlsx.toFile())) {
			final Sheet hoja = libro.getSheetAt(0);
			// The header row has three cells. The first data row, 102, shows J for the justified
			// absence in column 2.
			assertEquals(3, hoja.getRow(0).getLastCellNum());
			assertEquals("J", hoja.getRow(1).getCell(2).getStringCellValue());
		}
		// Una lista escaneada a 72 ppp: fila de fallo del lector, nada leído
		Files.delete(listas.resolve("l1.jpg"));
		final BufferedImage imagen = new BufferedImage(200, 280, BufferedImage.TYPE_INT_RGB);
		final ImageWriter png = ImageIO.getImageWritersByFormatName("png").next();
		final IIOMetadata datos = png.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(imagen), null);
		final IIOMetadataNode raiz = new IIOMetadataNode("javax_imageio_1.0"), dimension = new IIOMetadataNode("Dimension");
		for (String eje : new String[] { "HorizontalPixelSize", "VerticalPixelSize" }) {
			final IIOMetadataNode tam = new IIOMetadataNode(eje);
			// The standard metadata stores pixel size in millimetres, so 25.4 divided by 72 gives
			// 72 pixels per inch on both axes.
			tam.setAttribute("value", String.valueOf(25.4f / 72));
			dimension.appendChild(tam);
		}
		raiz.appendChild(dimension);
		datos.mergeTree("javax_imageio_1.0", raiz);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(listas.resolve("l2.png").toFile())) {
			png.setOutput(out);
			png.write(new IIOImage(imagen, null, datos));
		}
		pulsar(control, "btnProcesar");
		final ResultadosAsistencia fallo = (ResultadosAsistencia) ventana(ResultadosAsistencia.class);
		assertEquals(Misc.getBundle("DatosProceso.msg.ppp", "l2.png"), ((AplTable) componente(fallo, "tblErrores")).getValueAt(0, 0));
		// The results window is closed through invokeLater, and then the dialog's no-data message
		// is read.
		SwingUtilities.invokeLater(fallo::dispose);
		assertEquals(Misc.getBundle("ControlAsistencia.msg.sinDatos"), mensaje());
		SwingUtilities.invokeAndWait(control::dispose);
	}

	// ---------------------------------------------------------------- ayudas

	private static <T> T ctx(final Class<T> clase) {
		// Looks up a bean in the application's Spring context.
		return TCap.ctx.getBean(clase);
	}

	/** Alumnos desde el menú, en el curso 1A */
	private Alumnos abrirAlumnos() throws Exception {
		// Reflection reads TCap's private ficha field to tell whether Alumnos is already showing.
		// The button is pressed only if it is not.
		final Field ficha = TCap.class.getDeclaredField("ficha");
		ficha.setAccessible(true);
		if (!(ficha.get(tcap) instanceof Alumnos)) {
			pulsar(tcap, "btnAlumnos");
		}
		final Alumnos alumnos = (Alumnos) esperar(() -> ficha.get(tcap) instanceof Alumnos ? ficha.get(tcap) : null);
		// The test waits for the course combo to have a selection and the new button to be
		// enabled, then switches to 1A and waits again for that course to load.
		esperar(() -> ((AplComboBox<?>) componente(alumnos, "cmbCurso")).getSelectedItem() != null && componente(alumnos, "btnNuevo").isEnabled() ? alumnos : null);
		elegir(alumnos, "cmbCurso", "1A");
		esperar(() -> componente(alumnos, "btnNuevo").isEnabled() ? alumnos : null);
		return alumnos;
	}

	/** La utilidad como la abre Alumnos (detrás de su comprobación del modo de evaluación) */
	private AbstractAplDialog abrir(final String nombre, final Class<?> clase, final Curso... k) throws Exception {
		// Uses 1A unless a course is passed in.
		final Curso c = k.length == 0 ? curso : k[0];
		// Passes centre, subject and course DTOs built from the course, as Alumnos does.
		// invokeLater keeps the test thread free while the dialog opens.
		SwingUtilities.invokeLater(() -> TCap.getBean(nombre, clase, TCap.getInstance(), new CentroItemDto(c.getAsignatura().getCentro()),
				new AsignaturaItemDto(c.getAsignatura()), new CursoItemDto(c)));
		return (AbstractAplDialog) ventana(clase);
	}

	/**
	 * Repeats the search until an item whose text starts with the code appears, then selects it on
	 * the event thread.
	 */
	private static void elegir(final Container c, final String combo, final String codigo) throws Exception {
		final AplComboBox<?> cmb = (AplComboBox<?>) componente(c, combo);
		esperar(() -> {
			for (int i = 0; i < cmb.getItemCount(); i++) {
				if (cmb.getItemAt(i).toString().startsWith(codigo)) {
					final int indice = i;
					SwingUtilities.invokeAndWait(() -> cmb.setSelectedIndex(indice));
					return cmb;
				}
			}
			return null;
		});
	}

}
