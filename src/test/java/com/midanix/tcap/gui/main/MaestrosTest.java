/*
 * Drives the TCap main window end to end through its master-data dialogs (centres, subjects with
 * courses and topics, students, and student import and export), checking each result both on
 * screen and through the Spring repositories taken from TCap.ctx. iniciar drops the test schema
 * and account, moves user.home to a temporary folder, starts a licence server and publishes its
 * address before primerInicio opens the application. The tests run in @Order and share state:
 * centros leaves IES1, which curso() looks up; asignaturasConCursoYTemas leaves MAT; alumnos fills
 * MAT's course; and the import test counts on the two students left after that. The lambdas passed
 * to esperar return null to mean "not yet" and the awaited object once the condition holds.
 */
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.PruebaGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplDialog.Estado;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;
import com.midanix.licencias.ServidorLicencias;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.gui.busquedas.BuscarAlumnos;
import com.midanix.tcap.gui.listados.ListadoAlumnos;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.SocketValidator;
import com.midanix.tcap.gui.utilidades.ImportarExportarAlumnos;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Centros, Asignaturas y Alumnos abiertos desde el menú de TCap, tras el primer inicio en modo de evaluación (necesita
 * DISPLAY y MariaDB).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MaestrosTest {

	/**
	 * Schema dropped in iniciar before the first start, so every run begins with no database;
	 * primerInicio receives it.
	 */
	private static final String ESQUEMA = "tcap_test_maestros";
	/**
	 * Database account dropped together with its '%' host entry in iniciar and handed to
	 * primerInicio.
	 */
	private static final String CUENTA = "profe.maestros";

	/**
	 * Static so that, under PER_CLASS, every test shares one folder: it becomes user.home and also
	 * receives the PDF, CSV and XLSX files.
	 */
	@TempDir
	static Path home;

	/**
	 * Licence server started in iniciar on its own thread and closed in cerrar.
	 */
	private ServidorLicencias licencias;
	/**
	 * Main window created once by primerInicio and reused by every test; abrir reads its private
	 * ficha field.
	 */
	private TCap tcap;
	/**
	 * Value of user.home before iniciar replaced it, restored in cerrar.
	 */
	private String userHome;

	@BeforeAll
	void iniciar() throws Exception {
		// The URL ends in "/" with no database, so the drop statements work even when the schema
		// is absent; host and port default to localhost:3306.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("tcap.db.host", "localhost") + ":"
				+ System.getProperty("tcap.db.port", "3306") + "/", System.getProperty("tcap.db.user"), System.getProperty("tcap.db.password"));
				Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			st.execute("DROP USER IF EXISTS '" + CUENTA + "'@'%'");
		}
		// setProperty returns the previous value, which is kept for cerrar. It runs before
		// primerInicio so the application's per-user files land in the temporary folder.
		userHome = System.setProperty("user.home", home.toString());
		// Built with 0; the port actually in use is read back with getPuerto.
		licencias = new ServidorLicencias(0);
		new Thread(licencias).start();
		// Must be set before primerInicio so the socket validation reaches this server rather than
		// another one.
		System.setProperty(SocketValidator.SERVIDOR, "localhost:" + licencias.getPuerto());
		tcap = primerInicio(CUENTA, ESQUEMA);
		// btnCentros becoming enabled marks the end of the first start; the tests open their
		// dialogs from these buttons.
		esperar(() -> componente(tcap, "btnCentros").isEnabled() ? tcap : null);
		// Turns on the DNI letter check that the alumnos test relies on for its msg.dni rejection.
		UserData.getInstance().setValidarDni(true);
	}

	@AfterAll
	void cerrar() throws Exception {
		// Stops the licence server, disposes the window on the event thread and undoes both system
		// properties.
		licencias.cerrar();
		SwingUtilities.invokeAndWait(() -> tcap.dispose());
		System.setProperty("user.home", userHome);
		System.clearProperty(SocketValidator.SERVIDOR);
	}

	@Test
	@Order(1)
	void centros() throws Exception {
		// Creates IES1 with a 20x10 logo and IES2, checks the duplicate key, then navigates, edits
		// and deletes IES2. IES1 must survive because curso() later searches for it.
		final Centros centros = (Centros) abrir("btnCentros");
		final CentroRepository repositorio = TCap.ctx.getBean(CentroRepository.class);
		// Dos centros, el primero con logotipo
		alta(centros, "IES1", "Instituto Uno");
		// A width of 20 and height of 10 give a value that is checked after reading the centre
		// back from the repository.
		final BufferedImage imagen = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> ((AplImageField) componente(centros, "imgLogo")).setImageIcon(new ImageIcon(imagen, "logo.png")));
		pulsar(centros, "btnGuardar");
		esperarEstado(centros, Estado.CONSULTA);
		alta(centros, "IES2", "Instituto Dos");
		pulsar(centros, "btnGuardar");
		esperarEstado(centros, Estado.CONSULTA);
		// The logo is read from the stored centre rather than from the field, so a width of 20
		// proves the image was persisted.
		assertEquals(20, repositorio.findCentro("IES1").orElseThrow().getImagen().getImagenIcon().getIconWidth());
		// Código repetido al cambiar la clave
		pulsar(centros, "btnEditarClave");
		escribir(centros, "texCodigo", "IES1");
		pulsar(centros, "btnGuardar");
		// Messages are compared with bundle texts, so the assertions follow whatever wording the
		// bundle holds.
		assertEquals(Misc.getBundle("Centros.msg.duplicado"), mensaje());
		SwingUtilities.invokeAndWait(() -> centros.salir());
		// After salir the code field shows IES2 again, so the rejected key change was discarded.
		assertEquals("IES2", texto(centros, "texCodigo"));
		// Navegación, modificación y baja
		SwingUtilities.invokeAndWait(() -> centros.salir());
		pulsar(centros, "btnPrimero");
		esperar(() -> "IES1".equals(texto(centros, "texCodigo")) ? centros : null);
		pulsar(centros, "btnSiguiente");
		esperar(() -> "IES2".equals(texto(centros, "texCodigo")) ? centros : null);
		pulsar(centros, "btnEditar");
		escribir(centros, "texNombre", "Instituto Dos bis");
		pulsar(centros, "btnGuardar");
		// Polls the repository rather than the screen, so the wait ends only once the new name is
		// stored.
		esperar(() -> "Instituto Dos bis".equals(repositorio.findCentro("IES2").orElseThrow().getNombre()) ? centros : null);
		pulsar(centros, "btnBorrar");
		// Answers the delete confirmation with its first option.
		responder(0);
		// Once IES2 is gone, the dialog falls back to IES1, the only centre left.
		esperar(() -> repositorio.findCentro("IES2").isEmpty() && "IES1".equals(texto(centros, "texCodigo")) ? centros : null);
	}

	@Test
	@Order(2)
	void asignaturasConCursoYTemas() throws Exception {
		// Column 0 of tblCursos is the course code and column 1 its name; column 1 of tblTemas is
		// the topic title.
		final Asignaturas asignaturas = (Asignaturas) abrir("btnAsignaturas");
		alta(asignaturas, "MAT", "Matemáticas");
		pulsar(asignaturas, "btnNuevoCurso");
		SwingUtilities.invokeAndWait(() -> asignaturas.tblCursos.setValueAt("1A", 0, 0));
		pulsar(asignaturas, "btnNuevoTema");
		pulsar(asignaturas, "btnNuevoTema");
		// Tema sin título: se rechaza
		SwingUtilities.invokeAndWait(() -> asignaturas.tblTemas.setValueAt("Números", 0, 1));
		pulsar(asignaturas, "btnGuardar");
		// The expected field name is the topics panel title, then " - ", then the title label, all
		// taken from the bundle.
		assertEquals(Misc.getBundle("msg.requerido", Misc.getBundle("Asignaturas.pnlTemas.title") + " - " + Misc.getBundle("lblTitulo.text")), mensaje());
		SwingUtilities.invokeAndWait(() -> asignaturas.tblTemas.setValueAt("Álgebra", 1, 1));
		pulsar(asignaturas, "btnGuardar");
		esperarEstado(asignaturas, Estado.CONSULTA);
		// Read back through curso(), whose topics come ordered as they were entered in the table.
		final Curso curso = curso("MAT");
		assertEquals(List.of("Números", "Álgebra"), curso.getTemasOrdenados().stream().map(Tema::getTitulo).collect(Collectors.toList()));
		// Modificación: nombre del curso y título de un tema
		pulsar(asignaturas, "btnEditar");
		SwingUtilities.invokeAndWait(() -> {
			asignaturas.tblCursos.setValueAt("Primero A", 0, 1);
			asignaturas.tblTemas.setValueAt("Geometría", 1, 1);
			asignaturas.tblTemas.setSelectedRow(1);
		});
		// Selecting row 1 while editing enables topic deletion.
		assertTrue(componente(asignaturas, "btnBorrarTema").isEnabled());
		pulsar(asignaturas, "btnGuardar");
		esperar(() -> "Primero A".equals(curso("MAT").getNombre()) ? asignaturas : null);
		assertEquals("Geometría", curso("MAT").getTemasOrdenados().get(1).getTitulo());
		// Otra asignatura con su curso; el código de la primera se rechaza; se borra con su curso
		alta(asignaturas, "FIS", "Física");
		pulsar(asignaturas, "btnNuevoCurso");
		SwingUtilities.invokeAndWait(() -> asignaturas.tblCursos.setValueAt("1F", 0, 0));
		pulsar(asignaturas, "btnGuardar");
		esperarEstado(asignaturas, Estado.CONSULTA);
		pulsar(asignaturas, "btnEditarClave");
		escribir(asignaturas, "texCodigo", "MAT");
		pulsar(asignaturas, "btnGuardar");
		assertEquals(Misc.getBundle("Asignaturas.msg.duplicado"), mensaje());
		// Leaving the rejected key edit brings back FIS, which is then deleted with its course.
		SwingUtilities.invokeAndWait(() -> asignaturas.salir());
		esperar(() -> "FIS".equals(texto(asignaturas, "texCodigo")) ? asignaturas : null);
		pulsar(asignaturas, "btnBorrar");
		responder(0);
		esperar(() -> "MAT".equals(texto(asignaturas, "texCodigo")) ? asignaturas : null);
		// The centre id is reached through curso's asignatura, which curso() reloads for this use.
		assertEquals(List.of("MAT"), TCap.ctx.getBean(AsignaturaRepository.class).findAsignaturas(curso.getAsignatura().getCentro().getId()).stream()
				.map(a -> a.getCodigo()).collect(Collectors.toList()));
		// Alta con dos temas del mismo capítulo: se rechaza y no queda la asignatura a medias
		alta(asignaturas, "QUI", "Química");
		pulsar(asignaturas, "btnNuevoCurso");
		SwingUtilities.invokeAndWait(() -> asignaturas.tblCursos.setValueAt("1Q", 0, 0));
		pulsar(asignaturas, "btnNuevoTema");
		pulsar(asignaturas, "btnNuevoTema");
		SwingUtilities.invokeAndWait(() -> {
			asignaturas.tblTemas.setValueAt("Átomos", 0, 1);
			// Row 1's column 0 becomes 1, giving both topics the same chapter as the comment above
			// describes.
			asignaturas.tblTemas.setValueAt(1, 1, 0);
			asignaturas.tblTemas.setValueAt("Moléculas", 1, 1);
		});
		pulsar(asignaturas, "btnGuardar");
		assertEquals(Misc.getBundle("Asignaturas.msg.capitulo"), mensaje());
		// Still only MAT, so the rejected QUI was not stored in part.
		assertEquals(List.of("MAT"), TCap.ctx.getBean(AsignaturaRepository.class).findAsignaturas(curso.getAsignatura().getCentro().getId()).stream()
				.map(a -> a.getCodigo()).collect(Collectors.toList()));
		SwingUtilities.invokeAndWait(() -> asignaturas.salir());
	}

	@Test
	@Order(3)
	void alumnos() throws Exception {
		final Alumnos alumnos = (Alumnos) abrir("btnAlumnos");
		final AplComboBox<?> cursos = (AplComboBox<?>) componente(alumnos, "cmbCurso");
		// The course combo fills after the dialog opens; every student below goes into the
		// selected course, MAT's only course.
		esperar(() -> cursos.getSelectedItem() != null && componente(alumnos, "btnNuevo").isEnabled() ? alumnos : null);
		// DNI con letra incorrecta y nombre vacío: se rechazan
		pulsar(alumnos, "btnNuevo");
		escribir(alumnos, "texDni", "12345678A");
		pulsar(alumnos, "btnGuardar");
		assertEquals(Misc.getBundle("msg.dni"), mensaje());
		// Ocho cifras: se añade la letra
		escribir(alumnos, "texDni", "12345678");
		pulsar(alumnos, "btnGuardar");
		assertEquals(Misc.getBundle("msg.requerido", Misc.getBundle("texNombre.toolTipText")), mensaje());
		// The letter is added even though the save fails on the empty name.
		esperar(() -> "12345678Z".equals(texto(alumnos, "texDni")) ? alumnos : null);
		// The dialog is still in ALTA after the failed saves, so guardarAlumno can continue
		// directly.
		guardarAlumno(alumnos, "12345678", "Ana", "García");
		pulsar(alumnos, "btnNuevo");
		guardarAlumno(alumnos, "87654321", "Luis", "Pérez");
		pulsar(alumnos, "btnNuevo");
		guardarAlumno(alumnos, "11111111", "Eva", "López");
		final AlumnoCursoRepository matriculas = TCap.ctx.getBean(AlumnoCursoRepository.class);
		final Long idCurso = curso("MAT").getId();
		// Ana, Luis and Eva, which gives 3.
		assertEquals(3, matriculas.findTotalAlumnos(idCurso));
		// DNI de otro alumno en la modificación de la clave
		pulsar(alumnos, "btnEditarClave");
		esperarEstado(alumnos, Estado.EDICION_CLAVE);
		esperar(() -> componente(alumnos, "btnGuardar").isEnabled() ? alumnos : null);
		escribir(alumnos, "texDni", "12345678Z");
		pulsar(alumnos, "btnGuardar");
		assertEquals(Misc.getBundle("Alumnos.msg.duplicado"), mensaje());
		// invokeLater rather than invokeAndWait, because salir raises a question that responder(1)
		// must answer from this thread; invokeAndWait would block while that modal dialog is open.
		SwingUtilities.invokeLater(alumnos::salir);
		responder(1);
		esperarEstado(alumnos, Estado.CONSULTA);
		// Búsqueda por DNI con BuscarAlumnos
		pulsar(alumnos, "btnBuscar");
		final BuscarAlumnos buscar = (BuscarAlumnos) ventana(BuscarAlumnos.class);
		escribir(buscar, "texDni", "87654321");
		pulsar(buscar, "btnBuscar");
		final AplTable resultado = (AplTable) componente(buscar, "tblResultado");
		esperar(() -> resultado.getRowCount() == 1 ? buscar : null);
		SwingUtilities.invokeAndWait(() -> {
			resultado.setSelectedRow(0);
			for (MouseListener l : resultado.getMouseListeners()) {
				// Each listener is invoked directly with a click count of 2 at (5, 5), standing in
				// for a double-click on the selected row.
				l.mouseClicked(new MouseEvent(resultado, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
			}
		});
		// El 0 de los anchos oculta la última columna (id del curso), no el correo
		assertEquals(0, resultado.getColumnModel().getColumn(8).getMaxWidth());
		esperar(() -> "Luis".equals(texto(alumnos, "texNombre")) ? alumnos : null);
		// Modificación y baja (sólo estaba en este curso: se borra también el alumno)
		pulsar(alumnos, "btnEditar");
		esperarEstado(alumnos, Estado.EDICION);
		esperar(() -> componente(alumnos, "btnGuardar").isEnabled() ? alumnos : null);
		escribir(alumnos, "texNombre", "Luis Miguel");
		pulsar(alumnos, "btnGuardar");
		// The stored DNI carries its letter: 87654321 % 23 = 10, giving X.
		esperar(() -> "Luis Miguel".equals(matriculas.findByIdCursoAndDni(idCurso, "87654321X").orElseThrow().getAlumno().getNombre()) ? alumnos : null);
		esperarEstado(alumnos, Estado.CONSULTA);
		pulsar(alumnos, "btnBorrar");
		// Two answers are needed: one for the delete confirmation and one for removing the student
		// as well.
		responder(0);
		responder(0);
		// 3 - 1 = 2 students remain, Ana and Eva.
		esperar(() -> matriculas.findTotalAlumnos(idCurso) == 2 ? alumnos : null);
		// Listado del curso
		esperarEstado(alumnos, Estado.CONSULTA);
		pulsar(alumnos, "btnListado");
		final ListadoAlumnos listado = (ListadoAlumnos) ventana(ListadoAlumnos.class);
		final File pdf = home.resolve("alumnos.pdf").toFile();
		// invokeLater again, because guardar ends with a message that mensaje() has to read while
		// the event thread waits on it.
		SwingUtilities.invokeLater(() -> listado.guardar(pdf));
		assertEquals(Misc.getBundle("ListadoAlumnos.msg.guardado", pdf.getPath()), mensaje());
		// ISO-8859-1 maps every byte to a character, so the binary PDF decodes without error
		// before the header check.
		assertTrue(Files.readString(pdf.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		SwingUtilities.invokeAndWait(listado::salir);
	}

	@Test
	@Order(4)
	void importarYExportarAlumnos() throws Exception {
		final Alumnos alumnos = (Alumnos) abrir("btnAlumnos");
		esperar(() -> componente(alumnos, "btnImportar").isEnabled() && ((AplComboBox<?>) componente(alumnos, "cmbCurso")).getSelectedItem() != null ? alumnos : null);
		// Starts with Ana (12345678Z) and Eva (11111111H) left in MAT's course by the alumnos
		// test.
		final Long idCurso = curso("MAT").getId();
		// Errores: DNI mal, identificador repetido, sin apellidos y correo no válido
		final Path csv = home.resolve("alumnos.csv");
		// The file is semicolon separated. 22222222J and 33333333P carry correct letters, so their
		// only faults are the repeated identifier 5, the missing surname and "mar@"; 12345678B has
		// the wrong letter.
		Files.writeString(csv, "dni;identificador;nombre;apellidos;correo\n12345678B;;Juan;Ruiz;\n22222222J;5;Rosa;Gil;\n33333333P;5;Mar;;mar@\n");
		ImportarExportarAlumnos importar = importar(alumnos, true, csv);
		assertFalse(leer(importar));
		final AplTable tabla = (AplTable) componente(importar, "tblAlumnos");
		// Column 8 of tblAlumnos holds each row's error text.
		assertTrue(tabla.getValueAt(0, 8).toString().contains(Misc.getBundle("ImportarExportarAlumnos.error.dniIncorrecto")));
		assertTrue(tabla.getValueAt(1, 8).toString().contains(Misc.getBundle("ImportarExportarAlumnos.error.identificadorDuplicado")));
		assertTrue(tabla.getValueAt(2, 8).toString().startsWith("apellidos "));
		assertTrue(tabla.getValueAt(2, 8).toString().endsWith(Misc.getBundle("ImportarExportarAlumnos.error.correoIncorrecto")));
		pulsar(importar, "btnAceptar");
		assertEquals(Misc.getBundle("ImportarExportarAlumnos.msg.errores"), mensaje());
		SwingUtilities.invokeAndWait(importar::salir);
		// Fichero correcto (XLSX exportado a CSV y leído): dos alumnos nuevos; uno ya estaba y cambia su correo
		Files.writeString(csv, "dni,nombre,apellidos,correo\n22222222J,Rosa,Gil,rosa@tcap.test\n33333333P,Mar,Sanz,\n11111111H,Eva,López,eva@tcap.test\n");
		importar = importar(alumnos, true, csv);
		assertTrue(leer(importar));
		pulsar(importar, "btnAceptar");
		assertEquals(Misc.getBundle("ImportarExportarAlumnos.msg.importados", "2"), mensaje());
		assertEquals(4, TCap.ctx.getBean(AlumnoCursoRepository.class).findTotalAlumnos(idCurso));
		assertEquals("eva@tcap.test", TCap.ctx.getBean(AlumnoCursoRepository.class).findByIdCursoAndDni(idCurso, "11111111H").orElseThrow().getAlumno().getCorreo());
		// Alumnos muestra el primero del curso
		esperar(() -> alumnos.getEstado() == Estado.CONSULTA && "11111111H".equals(texto(alumnos, "texDni")) ? alumnos : null);
		// Exportación a XLSX
		final Path xlsx = home.resolve("exportados.xlsx");
		// false selects btnExportar; the same dialog then writes to the given path when Aceptar is
		// pressed.
		importar = importar(alumnos, false, xlsx);
		pulsar(importar, "btnAceptar");
		assertEquals(Misc.getBundle("ImportarExportarAlumnos.msg.exportados", "4", xlsx.toString()), mensaje());
		try (Workbook libro = WorkbookFactory.create(xlsx.toFile())) {
			// getLastRowNum is zero-based, so 4 means a header in row 0 plus 4 students.
			assertEquals(4, libro.getSheetAt(0).getLastRowNum());
			assertEquals("dni", libro.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
			final List<String> correos = new java.util.ArrayList<>();
			// Column 5 is collected for every row, the header included.
			libro.getSheetAt(0).forEach(fila -> correos.add(fila.getCell(5).getStringCellValue()));
			assertTrue(correos.contains("rosa@tcap.test"));
		}
		// Modo de evaluación: como mucho 25 alumnos por curso
		final StringBuilder muchos = new StringBuilder("dni;nombre;apellidos\n");
		for (int i = 0; i < 22; i++) {
			// Each number gets its correct letter through the same modulo-23 lookup, for example
			// 40000000 % 23 = 10, giving 40000000X.
			final int numero = 40000000 + i;
			muchos.append(numero).append("TRWAGMYFPDXBNJZSQVHLCKE".charAt(numero % 23)).append(";N").append(i).append(";A").append(i).append('\n');
		}
		Files.writeString(csv, muchos);
		importar = importar(alumnos, true, csv);
		assertTrue(leer(importar));
		pulsar(importar, "btnAceptar");
		// 4 existing + 22 new = 26 exceeds the limit of 25, so the whole import is refused and the
		// count stays at 4.
		assertEquals(Misc.getBundle("Alumnos.msg.limite"), mensaje());
		SwingUtilities.invokeAndWait(importar::salir);
		assertEquals(4, TCap.ctx.getBean(AlumnoCursoRepository.class).findTotalAlumnos(idCurso));
	}

	// ---------------------------------------------------------------- ayudas

	private AbstractAplDialog abrir(final String boton) throws Exception {
		// Reads TCap's private field by reflection and remembers its current value. A dialog from
		// an earlier test, such as the first Alumnos, is then never mistaken for the new one.
		final Field ficha = TCap.class.getDeclaredField("ficha");
		ficha.setAccessible(true);
		final Object anterior = ficha.get(tcap);
		pulsar(tcap, boton);
		return (AbstractAplDialog) esperar(() -> {
			final Object f = ficha.get(tcap);
			// The expected class name is the button name minus its three-letter prefix, for
			// example "btnCentros" becomes "Centros".
			return f != null && f != anterior && f.getClass().getSimpleName().equals(boton.substring(3)) ? f : null;
		});
	}

	/**
	 * Takes the dialog from CLAVE to ALTA with the given code and name, without saving. It only
	 * handles Centros and Asignaturas; any other dialog fails the cast in the else branch.
	 */
	private static void alta(final AbstractAplDialog ficha, final String codigo, final String nombre) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// A dialog still in ALTA is left first; in other states nothing is done here.
			if (ficha.getEstado() == Estado.ALTA) {
				ficha.salir();
			}
		});
		// Nuevo: el código se escribe en la clave y, si no existe, pasa al alta
		pulsar(ficha, "btnNuevo");
		esperarEstado(ficha, Estado.CLAVE);
		escribir(ficha, "texCodigo", codigo);
		// buscarCodigo is called directly on the event thread to run the lookup that moves an
		// unused code into ALTA.
		SwingUtilities.invokeAndWait(() -> {
			if (ficha instanceof Centros) {
				((Centros) ficha).buscarCodigo();
			} else {
				((Asignaturas) ficha).buscarCodigo();
			}
		});
		esperarEstado(ficha, Estado.ALTA);
		escribir(ficha, "texNombre", nombre);
	}

	/**
	 * Requires the dialog to be in ALTA already. The DNI is given without its letter, which the
	 * dialog adds.
	 */
	private static void guardarAlumno(final Alumnos alumnos, final String dni, final String nombre, final String apellidos) throws Exception {
		esperarEstado(alumnos, Estado.ALTA);
		escribir(alumnos, "texDni", dni);
		escribir(alumnos, "texNombre", nombre);
		escribir(alumnos, "texApellidos", apellidos);
		pulsar(alumnos, "btnGuardar");
		// Waits for CONSULTA with the new name shown, so the next btnNuevo acts on a saved record.
		esperar(() -> alumnos.getEstado() == Estado.CONSULTA && nombre.equals(texto(alumnos, "texNombre")) ? alumnos : null);
	}

	/**
	 * Resolves the first course of a subject in centre IES1 and fails if the centre, the subject
	 * or the course is missing.
	 */
	private static Curso curso(final String asignatura) {
		final CursoRepository cursos = TCap.ctx.getBean(CursoRepository.class);
		final var centro = TCap.ctx.getBean(CentroRepository.class).findCentro("IES1").orElseThrow();
		final var a = TCap.ctx.getBean(AsignaturaRepository.class).findAsignaturas(centro.getId()).stream().filter(x -> x.getCodigo().equals(asignatura))
				.findFirst().orElseThrow();
		final CursoItemDto k = cursos.findCursos(a.getId()).get(0);
		final Curso curso = cursos.findById(k.getId()).orElseThrow();
		// Each course stored through Asignaturas must have a group.
		assertNotNull(curso.getGrupo());
		// Replaces asignatura with one loaded by id, since callers read
		// getAsignatura().getCentro().getId() from the result.
		curso.setAsignatura(TCap.ctx.getBean(AsignaturaRepository.class).findById(a.getId()).orElseThrow());
		return curso;
	}

	/**
	 * Opens the import or export dialog according to the flag and fills in the file path, but
	 * neither reads the file nor presses Aceptar.
	 */
	private static ImportarExportarAlumnos importar(final Alumnos alumnos, final boolean importar, final Path fichero) throws Exception {
		pulsar(alumnos, importar ? "btnImportar" : "btnExportar");
		final ImportarExportarAlumnos dialogo = (ImportarExportarAlumnos) ventana(ImportarExportarAlumnos.class);
		escribir(dialogo, "texFichero", fichero.toString());
		return dialogo;
	}

	private static boolean leer(final ImportarExportarAlumnos importar) throws Exception {
		final boolean[] correctos = new boolean[1];
		// Lambdas cannot assign a local variable, so the one-element array carries the result.
		// invokeAndWait returns only after leer has run, so the value is set by the time it is
		// read.
		SwingUtilities.invokeAndWait(() -> correctos[0] = importar.leer());
		return correctos[0];
	}

	private static void esperarEstado(final AbstractAplDialog ficha, final Estado estado) throws Exception {
		esperar(() -> {
			// The empty task drains events queued before it on the event thread, so each poll sees
			// any state change triggered by the last button press.
			SwingUtilities.invokeAndWait(() -> { });
			return ficha.getEstado() == estado ? ficha : null;
		});
	}

}
