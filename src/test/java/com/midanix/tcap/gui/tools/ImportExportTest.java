/*
 * Tests how ImportExport reads question files, which line errors it reports, and whether an XLSX
 * export reads back the same. Each test writes lines to a file in the shared temporary directory
 * through leer, or exports a file there. It then calls importar and checks the returned
 * PreguntaImporter objects and getErrores. In the file, a Q line starts a question and the A or A+
 * lines after it become that question's answers.
 */
package com.midanix.tcap.gui.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ficheros de preguntas: reglas de lectura (PreguntaImporter), errores que se avisan y vuelta de la exportación.
 */
class ImportExportTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void configurar() {
		TCapMisc.configure(null);
	}

	private static List<PreguntaImporter> leer(final ImportExport ie, final String... lineas) throws Exception {
		// Files.write turns each string into one line and replaces any earlier p.csv, so each call
		// reads only the lines it was given.
		final Path f = Files.write(dir.resolve("p.csv"), List.of(lineas));
		return ie.importar(f.toString());
	}

	@Test
	void reglasDeLectura() throws Exception {
		// The second question uses a lowercase q and leaves its difficulty and chapter fields
		// empty after the LaTeX text.
		final List<PreguntaImporter> lista = leer(new ImportExport(),
				"Q;\"¿Dos más dos?\";3;suma, aritmetica;1 2",
				"A;3", "a+;4", "",
				"q;$LATEX$$x=\\$5;;",
				"A+;$LATEX$\\frac{1}{2}", "A;texto < b");
		// The blank line between the two groups does not count as a question, so two questions
		// come back.
		assertEquals(2, lista.size());
		final PreguntaImporter p = lista.get(0);
		assertEquals("¿Dos más dos?", p.getPregunta());
		assertFalse(p.getLatex());
		assertEquals(3, p.getValorDificultad());
		// The chapter field "1 2" is split on spaces into the integers 1 and 2.
		assertEquals(List.of(1, 2), p.getCapitulos());
		// Respuestas numeradas por orden de llegada; la marca A+ es la correcta (sin distinguir mayúsculas)
		assertArrayEquals(new String[] {PreguntaImporter.RES_INCORRECTA, "3"}, p.getRespuestas().get(0));
		assertArrayEquals(new String[] {PreguntaImporter.RES_CORRECTA, "4"}, p.getRespuestas().get(1));
		// LaTeX doble: se quita la marca y cada \$ se duplica; LaTeX simple en respuestas
		final PreguntaImporter q = lista.get(1);
		assertTrue(q.getLatex());
		// Traced: the field $LATEX$$x=\$5 loses its marker and leaves x=\$5, and its single \$
		// becomes \$\$.
		assertEquals("x=\\$\\$5", q.getPregunta());
		// An empty difficulty field gives null and does not add an error.
		assertEquals(null, q.getValorDificultad());
		assertTrue(q.getRespuestaLatex().get(0));
		assertEquals("\\frac{1}{2}", q.getRespuestas().get(0)[1]);
		// The second answer, "texto < b", has no marker, so its LaTeX flag is false.
		assertFalse(q.getRespuestaLatex().get(1));
		// Cada respuesta lleva su par de imagen (vacío), como espera DatosImportarPreguntas
		assertEquals(2, q.getRespuestaImagen().size());
	}

	@Test
	void erroresQueSeAvisan() throws Exception {
		final ImportExport ie = new ImportExport();
		final List<PreguntaImporter> lista = leer(ie,
				"A+;sin pregunta",
				"Q;;",
				"Q;Dificultad mala;alta",
				"Q;Capítulos malos;;;uno",
				"Q;Buena",
				"A;",
				"X;tipo raro");
		// Only "Q;Buena" produces a question. Its empty answer on the sixth line is reported and
		// left out.
		assertEquals(1, lista.size());
		assertEquals(List.of(
				Misc.getBundle("ImportExport.error.linea", "1") + Misc.getBundle("ImportExport.error.sinPregunta"),
				Misc.getBundle("ImportExport.error.linea", "2") + Misc.getBundle("ImportExport.error.sinTexto"),
				Misc.getBundle("ImportExport.error.linea", "3") + Misc.getBundle("ImportExport.error.dificultad", "alta"),
				Misc.getBundle("ImportExport.error.linea", "4") + Misc.getBundle("ImportExport.error.capitulos", "uno"),
				Misc.getBundle("ImportExport.error.linea", "6") + Misc.getBundle("ImportExport.error.sinTexto"),
				Misc.getBundle("ImportExport.error.linea", "7") + Misc.getBundle("ImportExport.error.tipo", "X")), ie.getErrores());
		// Un texto que no es HTML de examen válido se escapa
		assertEquals("a &lt; b", leer(ie, "Q;a < b").get(0).getPregunta());
	}

	@Test
	void exportacionXlsxSeVuelveALeer() throws Exception {
		final String ruta = dir.resolve("p.xlsx").toString();
		// A path ending in .xlsx is expected to map to the XLSX format.
		assertEquals(TCapMisc.Formato.XLSX, ImportExport.getFormato(ruta));
		final ImportExport ie = new ImportExport();
		// Each array is one row in the same column order as the CSV lines: marker, text,
		// difficulty, tags. texto(..., true) builds a LaTeX-marked text, so the question reads
		// back with getLatex true and its plain formula.
		ie.exportar(List.of(new String[] {"Q", ImportExport.texto("y=x^2", true), "7", "curvas"}, new String[] {"A+", "parábola"},
				new String[] {"A", "recta"}), TCapMisc.Formato.XLSX, ruta);
		final PreguntaImporter p = ie.importar(ruta).get(0);
		// The error list is checked after this importar, so it shows what this read reported.
		assertTrue(ie.getErrores().isEmpty());
		assertTrue(p.getLatex());
		assertEquals("y=x^2", p.getPregunta());
		assertEquals(7, p.getValorDificultad());
		assertEquals("curvas", p.getEtiquetas());
		assertEquals(PreguntaImporter.RES_CORRECTA, p.getRespuestas().get(0)[0]);
	}
}
