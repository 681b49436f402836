/*
 * Drives the exam-generation, history, close/reopen and delete dialogs of the Test submenu end to
 * end against a real database and a local licence server. The shared setup builds one course with
 * two topics and twelve questions, then opens the Test submenu. The four tests run in a fixed
 * order and depend on each other: the two exams generated first ("Parcial" and "Sin barajar") are
 * listed, closed, reopened and finally one is deleted. Exams are always re-read through fresh
 * entity managers, so the assertions see what the dialogs stored.
 */
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.PruebaGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;
import com.midanix.licencias.ServidorLicencias;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.ModeloExamen;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaTema;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.DatosGenerarPrueba;
import com.midanix.tcap.gui.tools.SocketValidator;

import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * GenerarPrueba, HistorialPruebas, CerrarPruebas y BorrarPruebas abiertas desde el submenú Test de TCap tras el primer
 * inicio, sobre un curso con dos temas y doce preguntas (necesita DISPLAY y MariaDB).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PruebasTest {

	/**
	 * Dropped together with the account before each run, so the first start always creates both
	 * from scratch.
	 */
	private static final String ESQUEMA = "tcap_test_pruebas";
	private static final String CUENTA = "profe.pruebas";

	/**
	 * Becomes user.home for the whole class, so configuration, generated PDFs and CSV exports all
	 * land in this temporary folder.
	 */
	@TempDir
	static Path home;

	/**
	 * Started on port 0, so the real port is read back from getPuerto and published through
	 * SocketValidator.SERVIDOR.
	 */
	private ServidorLicencias licencias;
	private TCap tcap;
	private String userHome;
	private ExamenRepository examenes;

	@BeforeAll
	void iniciar() throws Exception {
		// The URL ends at "/" with no schema so the schema can be dropped; host and port default
		// to localhost:3306, while user and password must come from system properties.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("tcap.db.host", "localhost") + ":"
				+ System.getProperty("tcap.db.port", "3306") + "/", System.getProperty("tcap.db.user"), System.getProperty("tcap.db.password"));
				Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			st.execute("DROP USER IF EXISTS '" + CUENTA + "'@'%'");
		}
		// setProperty returns the previous value, which cerrar restores.
		userHome = System.setProperty("user.home", home.toString());
		licencias = new ServidorLicencias(0);
		new Thread(licencias).start();
		System.setProperty(SocketValidator.SERVIDOR, "localhost:" + licencias.getPuerto());
		tcap = primerInicio(CUENTA, ESQUEMA);
		// The Centros button turns enabled only once login has finished and the menu is active.
		esperar(() -> componente(tcap, "btnCentros").isEnabled() ? tcap : null);
		examenes = TCap.ctx.getBean(ExamenRepository.class);

		// Curso con dos temas: seis preguntas en cada uno, cuatro respuestas y una correcta
		final EntityManager em = TCap.ctx.getBean(EntityManagerFactory.class).createEntityManager();
		// Parents are persisted before children: centre, subject, course, then both topics.
		em.getTransaction().begin();
		final Centro centro = Centro.builder().codigo("IES").nombre("Instituto").build();
		final Asignatura asignatura = Asignatura.builder().codigo("MAT").nombre("Matemáticas").centro(centro).build();
		// The course is tied to the session's group so that the dialogs list it for this user.
		final Curso curso = Curso.builder().codigo("1A").asignatura(asignatura).grupo(UserData.getInstance().getGrupo()).build();
		final Tema t1 = Tema.builder().titulo("Números").capitulo(1).curso(curso).build();
		final Tema t2 = Tema.builder().titulo("Álgebra").capitulo(2).curso(curso).build();
		for (Object o : new Object[] { centro, asignatura, curso, t1, t2 }) {
			em.persist(o);
		}
		for (int q = 0; q < 12; q++) {
			// Difficulty cycles 0, 1, 2; for example question 5 gets difficulty 2.
			final Pregunta p = Pregunta.builder().cuestion("¿Pregunta " + q + "?").dificultad(q % 3).barajar(true).build();
			for (int r = 0; r < 4; r++) {
				// The correct answer is index q % 4, so question 5 has answer 1 correct and
				// question 8 has answer 0.
				p.getRespuestas().add(Respuesta.builder().pregunta(p).orden(r).texto("Respuesta " + q + "." + r).correcta(r == q % 4).build());
			}
			// Questions 0 to 5 go to the first topic and 6 to 11 to the second, so each topic
			// holds six.
			p.getTemas().add(PreguntaTema.builder().pregunta(p).tema(q < 6 ? t1 : t2).orden(q).build());
			em.persist(p);
		}
		em.getTransaction().commit();
		em.close();
		// Opens the Test submenu once; every abrir call later presses buttons inside it.
		pulsar(tcap, "btnTest");
	}

	@AfterAll
	void cerrar() throws Exception {
		// Teardown stops the licence server, disposes the frame on the event thread, closes the
		// Spring context and clears the session user and group so later test classes start without
		// a login.
		licencias.cerrar();
		SwingUtilities.invokeAndWait(() -> tcap.dispose());
		TCap.ctx.close();
		UserData.getInstance().setUsuario(null);
		UserData.getInstance().setGrupo(null);
		System.setProperty("user.home", userHome);
		System.clearProperty(SocketValidator.SERVIDOR);
	}

	@Test
	@Order(1)
	void generarPrueba() throws Exception {
		final AbstractAplDialog generar = abrir("btnPrueba");
		final AplTable rangos = (AplTable) componente(generar, "tblRangos");
		// Más preguntas de las que hay en los temas: se rechaza con su mensaje y no se elige ninguna
		SwingUtilities.invokeAndWait(() -> rangos.getModel().setValueAt(13, 0, 2));
		pulsar(generar, "btnAleatoria");
		assertEquals(Misc.getBundle("ExamenRepository.error.aleatorioTemas"), mensaje());
		// The label takes selected then requested: 0 selected out of 13.
		assertEquals(Misc.getBundle("GenerarPrueba.lblSeleccionadas.text", "0", "13"), etiqueta(generar, "lblSeleccionadas"));

		// A mano: se marcan en DatosGenerarPrueba las doce del rango, más de las que lleva la prueba (se confirma)
		SwingUtilities.invokeAndWait(() -> rangos.getModel().setValueAt(10, 0, 2));
		pulsar(generar, "btnManual");
		final Window datos = ventana(DatosGenerarPrueba.class);
		pulsar(datos, "btnMarcar");
		pulsar(datos, "btnAceptar");
		// Confirms the prompt about picking more questions than the exam needs; the label then
		// reads 12 of 10.
		responder(0);
		assertEquals(Misc.getBundle("DatosGenerarPrueba.msg.generar"), mensaje());
		assertEquals(Misc.getBundle("GenerarPrueba.lblSeleccionadas.text", "12", "10"), etiqueta(generar, "lblSeleccionadas"));
		pulsar(generar, "btnLimpiar");

		// Diez al azar, dos modelos barajados y penalización por fallo: modelos en PDF
		SwingUtilities.invokeAndWait(() -> {
			rangos.getModel().setValueAt(10, 0, 2);
			((AplComboBox<?>) componente(generar, "cmbModelos")).setSelectedIndex(1);
		});
		// Uses a decimal comma; it is stored as 0.25.
		escribir(generar, "texPenalizacionFallos", "0,25");
		pulsar(generar, "btnAleatoria");
		assertEquals(Misc.getBundle("GenerarPrueba.lblSeleccionadas.text", "10", "10"), etiqueta(generar, "lblSeleccionadas"));
		// Ordenar: la tabla sin la columna de marca se abre
		pulsar(generar, "btnOrdenar");
		// The ventana lookup runs on the test thread when the method reference is built; only
		// dispose runs on the event thread.
		SwingUtilities.invokeAndWait(ventana(DatosGenerarPrueba.class)::dispose);
		escribir(generar, "texDescripcion", "Parcial");
		// Each model is written as this base name plus _1 or _2 with the .pdf extension.
		escribir(generar, "texFichero", home.resolve("pdf/Parcial").toString());
		pulsar(generar, "btnGenerar");
		// Only the first 20 characters are compared because the expected text is built with an
		// empty file list.
		assertTrue(mensaje().startsWith(Misc.getBundle("GenerarPrueba.msg.generadaFicheros", "Parcial", "2", "").substring(0, 20)));
		for (String pdf : new String[] { "Parcial_1.pdf", "Parcial_2.pdf" }) {
			// ISO-8859-1 decodes any byte, so reading binary PDF data cannot fail before the
			// header check.
			assertTrue(Files.readString(home.resolve("pdf").resolve(pdf), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"), pdf);
		}
		final Examen parcial = examen("Parcial");
		// compareTo ignores scale, unlike BigDecimal.equals, so 0.25 and 0.250 match.
		assertEquals(0, new BigDecimal("0.25").compareTo(parcial.getFormula().getPenalizacionFallos()));
		assertEquals(TipoCriterio.ESPECIFICO, parcial.getFormula().getCriterio());
		List<ModeloExamen> modelos = modelos(parcial);
		assertEquals(10, modelos.get(0).getConfiguracion().getPreguntas().length);
		// With shuffling on, the two models list their questions in different orders.
		assertFalse(Arrays.equals(modelos.get(0).getConfiguracion().getPreguntas(), modelos.get(1).getConfiguracion().getPreguntas()));

		// Sin barajar preguntas ni respuestas los dos modelos son iguales; sin penalizaciones, criterio estándar
		SwingUtilities.invokeAndWait(() -> {
			// Columns 3 and 4 turn off shuffling of questions and of answers for the first range.
			rangos.getModel().setValueAt(false, 0, 3);
			rangos.getModel().setValueAt(false, 0, 4);
		});
		// Clearing the penalty is what yields the standard criterion asserted below.
		escribir(generar, "texPenalizacionFallos", "");
		pulsar(generar, "btnAleatoria");
		assertEquals(Misc.getBundle("GenerarPrueba.lblSeleccionadas.text", "10", "10"), etiqueta(generar, "lblSeleccionadas"));
		escribir(generar, "texDescripcion", "Sin barajar");
		pulsar(generar, "btnGenerar");
		// Only dismisses the confirmation.
		mensaje();
		final Examen fijo = examen("Sin barajar");
		assertEquals(TipoCriterio.ESTANDAR, fijo.getFormula().getCriterio());
		modelos = modelos(fijo);
		for (int i = 0; i < 10; i++) {
			assertEquals(modelos.get(0).getConfiguracion().getPreguntas()[i], modelos.get(1).getConfiguracion().getPreguntas()[i]);
			assertTrue(Arrays.equals(modelos.get(0).getConfiguracion().getRespuestas(i), modelos.get(1).getConfiguracion().getRespuestas(i)));
		}
	}

	@Test
	@Order(2)
	void historialPruebas() throws Exception {
		final AbstractAplDialog historial = abrir("btnHistorial");
		final AplTable tabla = (AplTable) componente(historial, "tblExamenes");
		// Waits until both generated exams are listed.
		esperar(() -> tabla.getRowCount() == 2 ? tabla : null);
		// La última generada queda elegida; se pasa a la primera (orden por fecha y id descendente)
		assertEquals("Sin barajar", tabla.getValueAt(tabla.getSelectedRow(), 1));
		SwingUtilities.invokeAndWait(() -> tabla.setRowSelectionInterval(1, 1));
		assertEquals(Misc.getBundle("EstadoExamen.NUEVO"), tabla.getValueAt(1, 2));
		assertEquals(2, ((AplComboBox<?>) componente(historial, "cmbModelo")).getItemCount());
		escribir(historial, "texFichero", home.resolve("historial/P").toString());
		pulsar(historial, "btnExportar");
		mensaje();
		// Exporting to base name "P" produces P_2.csv, and printing produces P_1.pdf.
		final List<String> lineas = Files.readAllLines(home.resolve("historial/P_2.csv"));
		assertEquals(10, lineas.size());
		// Each of the ten lines holds exactly one "= sequence, so splitting gives two parts.
		assertTrue(lineas.stream().allMatch(l -> l.split("\"=").length == 2), lineas.toString());
		pulsar(historial, "btnImprimir");
		mensaje();
		assertTrue(Files.size(home.resolve("historial/P_1.pdf")) > 0);
		pulsar(historial, "btnEstadisticas");
		// One statistics row for each of the ten questions.
		assertEquals(10, ((AplTable) componente(historial, "tblEstadisticas")).getRowCount());
	}

	@Test
	@Order(3)
	void cerrarYAbrirPruebas() throws Exception {
		// Solo se listan las corregidas o cerradas; Abrir sin marcar vuelve a leer la lista
		examenes.finalizar(examen("Parcial").getId(), EstadoExamen.CORREGIDO);
		final AbstractAplDialog cerrar = abrir("btnCerrar");
		final AplCheckboxList<?> lista = (AplCheckboxList<?>) componente(cerrar, "lisExamenes");
		assertEquals(1, lista.getModel().getSize());
		examenes.finalizar(examen("Sin barajar").getId(), EstadoExamen.CORREGIDO);
		// With nothing marked, Abrir reloads the list and now picks up "Sin barajar".
		pulsar(cerrar, "btnAbrir");
		mensaje();
		// Recalculando: CERRADO; sin recalcular: CERRADO_SIN_CALCULAR; cerrar otra vez no cambia nada
		marcar(lista, 1);
		SwingUtilities.invokeAndWait(() -> ((JCheckBox) componente(cerrar, "chkRecalcular")).setSelected(true));
		pulsar(cerrar, "btnCerrar");
		assertEquals(Misc.getBundle("CerrarPruebas.msg.cerradas", "1"), mensaje());
		marcar(lista, 0);
		SwingUtilities.invokeAndWait(() -> ((JCheckBox) componente(cerrar, "chkRecalcular")).setSelected(false));
		pulsar(cerrar, "btnCerrar");
		mensaje();
		assertEquals(EstadoExamen.CERRADO, examen("Parcial").getEstado());
		assertEquals(EstadoExamen.CERRADO_SIN_CALCULAR, examen("Sin barajar").getEstado());
		marcar(lista, 0);
		marcar(lista, 1);
		pulsar(cerrar, "btnCerrar");
		// Both are already closed, so the count is 0.
		assertEquals(Misc.getBundle("CerrarPruebas.msg.cerradas", "0"), mensaje());
		// Abrir: las dos vuelven a corregidas
		marcar(lista, 0);
		marcar(lista, 1);
		pulsar(cerrar, "btnAbrir");
		assertEquals(Misc.getBundle("CerrarPruebas.msg.abiertas", "2"), mensaje());
		assertEquals(EstadoExamen.CORREGIDO, examen("Parcial").getEstado());
		assertEquals(EstadoExamen.CORREGIDO, examen("Sin barajar").getEstado());
	}

	@Test
	@Order(4)
	void borrarPruebas() throws Exception {
		// En modo de evaluación TCap no la abre
		final Field ficha = TCap.class.getDeclaredField("ficha");
		ficha.setAccessible(true);
		final Object anterior = ficha.get(tcap);
		pulsar(tcap, "btnBorrar");
		assertEquals(Misc.getBundle("TCap.evaluacion"), mensaje());
		// In evaluation mode no form replaces the previous one.
		assertSame(anterior, ficha.get(tcap));
		// Con licencia
		final String[] licencia = UserData.getInstance().getLicencia();
		// A licence text with an expiry date leaves evaluation mode; the original licence is
		// restored in finally so later tests are unaffected.
		UserData.getInstance().setLicencia(new String[] { "", "Licencia (31/12/2099)" });
		try {
			borrarConLicencia();
		} finally {
			UserData.getInstance().setLicencia(licencia);
		}
	}

	private void borrarConLicencia() throws Exception {
		final AbstractAplDialog borrar = abrir("btnBorrar");
		final AplCheckboxList<?> lista = (AplCheckboxList<?>) componente(borrar, "lisExamenes");
		// Pressing with nothing marked only asks the user to mark an exam.
		pulsar(borrar, "btnBorrar");
		assertEquals(Misc.getBundle("BorrarPruebas.msg.marcar"), mensaje());
		marcar(lista, 0);
		pulsar(borrar, "btnBorrar");
		// Declining the confirmation keeps both exams.
		responder(1);
		assertEquals(2, cursoExamenes().size());
		pulsar(borrar, "btnBorrar");
		responder(0);
		// After confirming, index 0 ("Sin barajar") is deleted and the list shrinks to one.
		esperar(() -> lista.getModel().getSize() == 1 ? lista : null);
		assertEquals(List.of("Parcial"), cursoExamenes().stream().map(ExamenDto::getDescripcion).toList());
		assertNotEquals(null, examen("Parcial"));
	}

	private List<ExamenDto> cursoExamenes() {
		// Looks up the course through "Parcial", so it needs that exam to still exist.
		return examenes.findExamenes(null, examen("Parcial").getCurso().getId());
	}

	private Examen examen(final String descripcion) {
		// orElseThrow fails the test when no exam has that description; the first match wins if
		// several share it.
		final Long id = examenes.findAll().stream().filter(e -> descripcion.equals(e.getDescripcion())).findFirst().orElseThrow().getId();
		final EntityManager em = TCap.ctx.getBean(EntityManagerFactory.class).createEntityManager();
		try {
			final Examen e = em.find(Examen.class, id);
			// Touches the formula, course and models so they are loaded while the entity manager
			// is open and can be read after it closes.
			e.getFormula().getCriterio();
			e.getCurso().getId();
			e.getModelos().size();
			return e;
		} finally {
			em.close();
		}
	}

	private static List<ModeloExamen> modelos(final Examen examen) {
		// Copied and sorted by code so index 0 and 1 refer to the same models on every call.
		final List<ModeloExamen> modelos = new ArrayList<>(examen.getModelos());
		modelos.sort((a, b) -> a.getCodigo().compareTo(b.getCodigo()));
		assertEquals(2, modelos.size());
		return modelos;
	}

	private static void marcar(final AplCheckboxList<?> lista, final int fila) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Flips the mark on the event thread instead of setting it.
			lista.getModel().getElementAt(fila).setSelected(!lista.getModel().getElementAt(fila).isSelected());
		});
	}

	private AbstractAplDialog abrir(final String boton) throws Exception {
		final Field ficha = TCap.class.getDeclaredField("ficha");
		ficha.setAccessible(true);
		// The previous form is kept so that waiting can tell the newly opened form from it.
		final Object anterior = ficha.get(tcap);
		pulsar(tcap, boton);
		final AbstractAplDialog f = (AbstractAplDialog) esperar(() -> {
			final Object o = ficha.get(tcap);
			return o != null && o != anterior ? o : null;
		});
		// The form counts as ready only once its course combo has a selection.
		esperar(() -> ((AplComboBox<?>) componente(f, "cmbCurso")).getSelectedItem() != null ? f : null);
		return f;
	}

	private static String etiqueta(final Container c, final String nombre) {
		return ((javax.swing.JLabel) componente(c, nombre)).getText();
	}

}
