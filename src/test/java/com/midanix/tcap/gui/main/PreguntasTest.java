/*
 * GUI tests of the question bank window against a fresh MariaDB schema, run in a fixed order that
 * shares state. The first test leaves one question in topic T1, the second imports two into T2 and
 * exports them, and the third moves one from T2 to T1. abrir drops and recreates the schema and
 * account through cuenta and the Flyway migrations, starts a Spring context stored in TCap.ctx and
 * persists a centre, subject, course and two topics. It then sets the current user and group and
 * opens the Preguntas screen as its menu button would. Assertions check both the widgets and the
 * stored rows through PreguntaRepository.
 */
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.PruebaGui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.cfg.TCapConfiguration;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.imports.DerbyToMariaExporter;
import com.midanix.tcap.db.imports.RunFlyway;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.DatosImportarPreguntas;
import com.midanix.tcap.gui.tools.ImportExport;
import com.midanix.tcap.gui.tools.ModificarPregunta;
import com.midanix.tcap.gui.utilidades.MoverPreguntas;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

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
 * El banco de preguntas como lo abre el programa (botón Preguntas del menú; necesita DISPLAY y MariaDB): alta con
 * respuestas e imagen y sus avisos, búsqueda, edición, ModificarPregunta, borrado, importación a un tema, exportación y
 * paso de preguntas de un tema a otro.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PreguntasTest {

	/**
	 * The schema and account share one name; abrir drops both before recreating them.
	 */
	private static final String ESQUEMA = "tcap_test_preguntas";
	private static final String CUENTA = "tcap_test_preguntas";

	@TempDir
	static Path home;

	/**
	 * Read when the instance is built, before abrir changes the property, so cerrar restores the
	 * original value.
	 */
	private final String userHome = System.getProperty("user.home");
	private AnnotationConfigApplicationContext ctx;
	private PreguntaRepository repositorio;
	private TCap tcap;
	private Preguntas preguntas;
	private Tema t1;
	private Tema t2;

	@BeforeAll
	void abrir() throws Exception {
		System.setProperty("user.home", home.toString());
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + System.getProperty("tcap.db.host", "localhost") + ":"
				+ System.getProperty("tcap.db.port", "3306") + "/", System.getProperty("tcap.db.user"), System.getProperty("tcap.db.password"));
				Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			// Drops the account with host '%'; the name is concatenated unquoted.
			st.execute("DROP USER IF EXISTS " + CUENTA + "@'%'");
		}
		SwingUtilities.invokeAndWait(() -> tcap = new TCap());
		// cuenta is called twice: with the server credentials before the migrations run and with
		// the test account afterwards.
		cuenta(System.getProperty("tcap.db.user"), System.getProperty("tcap.db.password"), ESQUEMA);
		// Static credentials set before RunFlyway is constructed; the second cuenta call uses the
		// same account with password 1234.
		DerbyToMariaExporter.derbyUsername = CUENTA + "@tcap.test";
		DerbyToMariaExporter.derbyPassword = "1234";
		new RunFlyway();
		cuenta(CUENTA, "1234", ESQUEMA);
		ctx = new AnnotationConfigApplicationContext(TCapConfiguration.class);
		// Stored in the static TCap.ctx so the TCap.getBean lookup used later resolves beans from
		// this context.
		TCap.ctx = ctx;
		repositorio = ctx.getBean(PreguntaRepository.class);
		final EntityManager em = ctx.getBean(EntityManagerFactory.class).createEntityManager();
		// The fixture is persisted in one transaction, with parents ahead of children in the
		// array.
		em.getTransaction().begin();
		final Centro centro = Centro.builder().codigo("C").nombre("Centro").build();
		final Asignatura asignatura = Asignatura.builder().codigo("A").nombre("Asignatura").centro(centro).build();
		final Curso curso = Curso.builder().codigo("K").asignatura(asignatura).build();
		t1 = Tema.builder().titulo("T1").capitulo(1).curso(curso).build();
		t2 = Tema.builder().titulo("T2").capitulo(2).curso(curso).build();
		for (Object o : new Object[] {centro, asignatura, curso, t1, t2}) {
			em.persist(o);
		}
		em.getTransaction().commit();
		em.close();
		// An administrator and group id 1 are set directly instead of logging in; cerrar clears
		// both.
		UserData.getInstance().setUsuario(Usuario.builder().codigo(CUENTA).admin(true).build());
		UserData.getInstance().setGrupo(Grupo.builder().id(1L).build());
		// Menú: botón Preguntas
		SwingUtilities.invokeAndWait(() -> tcap.actionPerformed(new ActionEvent(componente(tcap, "btnPreguntas"), ActionEvent.ACTION_PERFORMED, "")));
		preguntas = tcap.getPreguntas();
	}

	@AfterAll
	void cerrar() throws Exception {
		SwingUtilities.invokeAndWait(() -> tcap.dispose());
		// ctx stays null if abrir failed before the context was created.
		if (ctx != null) {
			ctx.close();
		}
		UserData.getInstance().setUsuario(null);
		UserData.getInstance().setGrupo(null);
		System.setProperty("user.home", userHome);
	}

	@Test
	@Order(1)
	void preguntaCreadaBuscadaEditadaYBorrada() throws Exception {
		// The list shows the two topics persisted in abrir.
		assertEquals(2, ((JList<?>) componente(preguntas, "lisTemas")).getModel().getSize());
		pulsar(preguntas, "btnNuevo");
		// Sin texto ni respuesta correcta: avisos y no se guarda
		pulsar(preguntas, "btnGuardar");
		// responder(null, 0) supplies no input and clicks the first button.
		assertEquals(Misc.getBundle("msg.requerido", Misc.getBundle("texCuestion.toolTipText")), responder(null, 0));
		escribir(preguntas, "texCuestion", "¿Capital de Francia?");
		pulsar(preguntas, "btnAnadirRespuesta");
		pulsar(preguntas, "btnAnadirRespuesta");
		final TableModel respuestas = ((javax.swing.JTable) componente(preguntas, "tblRespuestas")).getModel();
		SwingUtilities.invokeAndWait(() -> {
			respuestas.setValueAt("París", 0, 1);
			respuestas.setValueAt("Roma", 1, 1);
		});
		// Two answers, but none marked correct yet.
		pulsar(preguntas, "btnGuardar");
		assertEquals(Misc.getBundle("Preguntas.msg.sinCorrecta"), responder(null, 0));
		// A count of zero shows neither attempt reached the database.
		assertEquals(0, repositorio.count());
		// Con la correcta, etiquetas e imagen se guarda
		final BufferedImage imagen = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(imagen, "png", png);
		SwingUtilities.invokeAndWait(() -> {
			respuestas.setValueAt(true, 0, 0);
			((AplImageField) componente(preguntas, "imgImagen")).setImageIcon(new ImageIcon(png.toByteArray(), "mapa.png"));
		});
		// The assertion below expects the tags stored in lower case, sorted and joined by a single
		// space.
		escribir(preguntas, "texEtiquetas", "Geografia, europa");
		pulsar(preguntas, "btnGuardar");
		// findFirst looks up the first question of T1, the selected topic.
		Pregunta p = repositorio.findFirst(t1.getId()).orElseThrow();
		assertEquals("¿Capital de Francia?", p.getCuestion());
		assertEquals(2, p.getRespuestas().size());
		// After ordering, Paris stays first and is the correct answer.
		assertTrue(p.getRespuestasOrdenadas().get(0).isCorrecta());
		assertNotNull(p.getImagen());
		assertEquals("europa geografia", com.midanix.tcap.db.entity.Etiqueta.convertToString(p.getEtiquetas()));
		// Otra pregunta; la búsqueda por texto vuelve a la primera
		pulsar(preguntas, "btnNuevo");
		escribir(preguntas, "texCuestion", "¿Capital de Italia?");
		// The same table model is reused; the new question has a single row.
		pulsar(preguntas, "btnAnadirRespuesta");
		SwingUtilities.invokeAndWait(() -> {
			respuestas.setValueAt("Roma", 0, 1);
			respuestas.setValueAt(true, 0, 0);
		});
		pulsar(preguntas, "btnGuardar");
		// Both questions are now in T1.
		assertEquals(2, repositorio.findTotalPreguntas(t1.getId()));
		pulsar(preguntas, "btnBuscar");
		// The search prompt receives franc; the second call confirms the message that follows,
		// after which the form shows the French question.
		responder("franc", 0);
		responder(null, 0);
		assertEquals("¿Capital de Francia?", texto(preguntas, "texCuestion"));
		// Edición: cambia el texto y conserva respuestas e imagen
		pulsar(preguntas, "btnEditar");
		escribir(preguntas, "texCuestion", "¿Cuál es la capital de Francia?");
		pulsar(preguntas, "btnGuardar");
		// Reloaded from the repository to check what was actually stored.
		p = repositorio.findById(p.getId()).orElseThrow();
		assertEquals("¿Cuál es la capital de Francia?", p.getCuestion());
		assertEquals(2, p.getRespuestas().size());
		assertNotNull(p.getImagen());
		// Quitar la primera respuesta: la que queda sigue siendo la de Roma
		final Long roma = p.getRespuestasOrdenadas().get(1).getId();
		pulsar(preguntas, "btnEditar");
		SwingUtilities.invokeAndWait(() -> {
			// Roma is marked correct before row 0, Paris, the only correct answer, is removed, so
			// a correct answer remains.
			respuestas.setValueAt(true, 1, 0);
			((javax.swing.JTable) componente(preguntas, "tblRespuestas")).setRowSelectionInterval(0, 0);
		});
		pulsar(preguntas, "btnQuitarRespuesta");
		pulsar(preguntas, "btnGuardar");
		p = repositorio.findById(p.getId()).orElseThrow();
		// Only Roma's original id remains, so the kept row is the same stored answer.
		assertEquals(List.of(roma), p.getRespuestasOrdenadas().stream().map(Respuesta::getId).toList());
		// ModificarPregunta (la abren las pruebas): la misma ficha, sin navegación ni importación
		final Long id = p.getId();
		// Opened with invokeLater so the test thread is free to look it up with ventana.
		SwingUtilities.invokeLater(() -> TCap.getBean("modificarPregunta", ModificarPregunta.class, tcap, id, false));
		final ModificarPregunta modificar = (ModificarPregunta) ventana(ModificarPregunta.class);
		assertEquals("¿Cuál es la capital de Francia?", texto(modificar, "texCuestion"));
		assertFalse(componente(modificar, "btnImportar").isVisible());
		assertFalse(componente(modificar, "btnEditar").isEnabled());
		// salir runs on the event thread to close the window.
		SwingUtilities.invokeAndWait(modificar::salir);
		// Borrado, tras confirmar
		pulsar(preguntas, "btnBorrar");
		// Confirms the deletion with the first button.
		responder(null, 0);
		assertFalse(repositorio.existsById(id));
		// Only the Italy question is left in T1.
		assertEquals(1, repositorio.findTotalPreguntas(t1.getId()));
	}

	@Test
	@Order(2)
	void importacionAlTemaYExportacion() throws Exception {
		// Un fichero con errores no se importa: se avisa de ellos
		final Path malo = Files.write(home.resolve("malo.csv"), List.of("A;sin pregunta"));
		// invokeLater because the import shows a message that responder then answers.
		SwingUtilities.invokeLater(() -> importar(malo));
		assertTrue(responder(null, 0).startsWith(Misc.getBundle("ImportExport.error.linea", "1")));
		// El fichero bueno se revisa en DatosImportarPreguntas y se importa al tema elegido
		final Path fichero = Files.write(home.resolve("preguntas.csv"), List.of("Q;¿2x = 6?;3;ecuaciones", "A;2", "A+;3",
				"Q;$LATEX$x^2 = 4;4", "A+;x = 2 o x = -2", "A;x = 4"));
		// Selecting T2, index 1, before importing is what the import dialog's topic choice is
		// checked against.
		SwingUtilities.invokeAndWait(() -> ((JList<?>) componente(preguntas, "lisTemas")).setSelectedIndex(1));
		SwingUtilities.invokeLater(() -> importar(fichero));
		final Window datos = ventana(DatosImportarPreguntas.class);
		final AplComboBox<?> tema = (AplComboBox<?>) componente(datos, "cmbTema");
		// Waits until the combo shows T2.
		esperar(() -> "T2".equals(tema.getSelectedItem()) ? tema : null);
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) componente(datos, "chkBarajarRespuestas")).setSelected(true));
		pulsar(datos, "btnAceptar");
		// Waits until the dialog is disposed, not just hidden.
		esperar(() -> datos.isDisplayable() ? null : datos);
		// Drains the events the import queued before reading the repository.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(2, repositorio.findTotalPreguntas(t2.getId()));
		// findLast returns the LaTeX question; barajar comes from the checkbox ticked above.
		final Pregunta latex = repositorio.findLast(t2.getId()).orElseThrow();
		assertTrue(latex.isLatex());
		assertTrue(latex.isBarajar());
		assertEquals(2, latex.getRespuestas().size());
		// After import the form shows the first imported question.
		assertEquals("¿2x = 6?", texto(preguntas, "texCuestion"));
		// Exportación del tema: el fichero se vuelve a leer igual
		final String salida = home.resolve("exportadas.csv").toString();
		// exportar shows a message, which responder dismisses.
		SwingUtilities.invokeLater(() -> preguntas.exportar(salida));
		responder(null, 0);
		final ImportExport ie = new ImportExport();
		final List<String> textos = new ArrayList<>();
		ie.importar(salida).forEach(q -> textos.add(q.getPregunta() + "|" + q.getLatex() + "|" + q.getRespuestas().size()));
		// Each question is read back as text, LaTeX flag and answer count, joined by pipes.
		assertEquals(List.of("¿2x = 6?|false|2", "x^2 = 4|true|2"), textos);
	}

	@Test
	@Order(3)
	@SuppressWarnings("unchecked")
	void preguntasMovidasEntreTemas() throws Exception {
		pulsar(preguntas, "btnMoverPreguntas");
		final Window mover = ventana(MoverPreguntas.class);
		final AplComboBox<String> temaOrigen = (AplComboBox<String>) componente(mover, "cmbTemaOrigen");
		// Both topics must be loaded before T2 is chosen as origin.
		esperar(() -> temaOrigen.getItemCount() == 2 ? temaOrigen : null);
		SwingUtilities.invokeAndWait(() -> temaOrigen.setSelectedItem("T2"));
		final AplComboBox<?> centroDestino = (AplComboBox<?>) componente(mover, "cmbCentroDestino");
		// Index 0 is the only centre in the fixture.
		SwingUtilities.invokeAndWait(() -> centroDestino.setSelectedIndex(0));
		final AplComboBox<String> temaDestino = (AplComboBox<String>) componente(mover, "cmbTemaDestino");
		esperar(() -> temaDestino.getItemCount() == 2 ? temaDestino : null);
		SwingUtilities.invokeAndWait(() -> temaDestino.setSelectedItem("T1"));
		final AplCheckboxList<?> destino = (AplCheckboxList<?>) componente(mover, "lisPreguntasDestino");
		// T1 holds the question left by the first test; T2 holds the two imported ones.
		esperar(() -> destino.getModel().getSize() == 1 ? destino : null);
		final AplCheckboxList<Object> origen = (AplCheckboxList<Object>) componente(mover, "lisPreguntasOrigen");
		esperar(() -> origen.getModel().getSize() == 2 ? origen : null);
		SwingUtilities.invokeAndWait(() -> {
			((JRadioButton) componente(mover, "radMover")).setSelected(true);
			// Clic en la casilla de la primera pregunta
			final java.awt.Rectangle celda = origen.getCellBounds(0, 0);
			// A single click with no modifiers; dispatchEvent runs the listeners at once, here on
			// the event thread.
			origen.dispatchEvent(new java.awt.event.MouseEvent(origen, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, celda.x + 5,
					celda.y + 5, 1, false));
		});
		// Waiting for the enabled state confirms the checkbox click took effect.
		esperar(() -> componente(mover, "btnMoverDerecha").isEnabled() ? mover : null);
		pulsar(mover, "btnMoverDerecha");
		esperar(() -> destino.getModel().getSize() == 2 ? destino : null);
		pulsar(mover, "btnGuardar");
		// The confirmation is answered with the first button.
		assertEquals(Misc.getBundle("MoverPreguntas.msg.mover"), responder(null, 0));
		SwingUtilities.invokeAndWait(mover::dispose);
		// One question moved: T1 goes from 1 to 2 and T2 from 2 to 1.
		assertEquals(2, repositorio.findTotalPreguntas(t1.getId()));
		assertEquals(1, repositorio.findTotalPreguntas(t2.getId()));
	}

	// ---------------------------------------------------------------- ayudas

	private void importar(final Path fichero) {
		try {
			// Checked exceptions are wrapped so the call fits inside the Runnable lambdas passed
			// to invokeLater.
			preguntas.importar(fichero.toString());
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Depth-first walk that appends every matching descendant, in component order, to the list
	 * passed in and returns that list.
	 */
	private static List<Component> todos(final Container c, final Predicate<Component> condicion, final List<Component> lista) {
		for (Component hijo : c.getComponents()) {
			if (condicion.test(hijo)) {
				lista.add(hijo);
			}
			if (hijo instanceof Container) {
				todos((Container) hijo, condicion, lista);
			}
		}
		return lista;
	}

	/** Contesta el mensaje que se muestra (texto de entrada opcional y botón n); devuelve su texto */
	private static String responder(final String entrada, final int boton) throws Exception {
		final JOptionPane pane = (JOptionPane) esperar(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// The first option pane of the first showing dialog is used; null keeps
					// esperar waiting.
					final List<Component> p = todos((JDialog) w, JOptionPane.class::isInstance, new ArrayList<>());
					if (!p.isEmpty()) {
						return p.get(0);
					}
				}
			}
			return null;
		});
		final String texto = String.valueOf(pane.getMessage());
		// The input is set before the click so an input dialog returns it; the button is chosen by
		// index among those whose parent is named OptionPane.buttonArea, which is the name Swing's
		// basic look and feel gives the button panel.
		SwingUtilities.invokeAndWait(() -> {
			if (entrada != null) {
				pane.setInputValue(entrada);
			}
			((AbstractButton) todos(pane, b -> b instanceof AbstractButton && "OptionPane.buttonArea".equals(b.getParent().getName()),
					new ArrayList<>()).get(boton)).doClick();
		});
		// Drains events queued by the click before the text is returned.
		SwingUtilities.invokeAndWait(() -> { });
		return texto;
	}

	private static void escribir(final Container c, final String nombre, final String texto) throws Exception {
		// setText runs on the event thread.
		SwingUtilities.invokeAndWait(() -> ((JTextComponent) componente(c, nombre)).setText(texto));
	}

	/** Pulsa el botón y espera a que termine lo que hace (salvo lo que queda esperando en un diálogo) */
	private static void pulsar(final Container c, final String nombre) throws Exception {
		SwingUtilities.invokeLater(() -> ((AbstractButton) componente(c, nombre)).doClick());
		// Returns once the click task has finished; a modal dialog it opens runs its own event
		// loop, so this empty task still runs and the dialog stays up for responder.
		SwingUtilities.invokeAndWait(() -> { });
	}
}
