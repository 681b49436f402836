/*
 * Checks the field limits read from entity annotations and how the text and numeric documents
 * filter what is inserted into them. Entidad supplies one field per annotation case. escribir
 * feeds chunks into a Document one at a time, so each assertion shows which chunks were kept whole
 * and which were dropped.
 */
package com.midanix.components.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AbstractAplField;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import javax.persistence.Column;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import javax.validation.constraints.Digits;
import javax.validation.constraints.Size;

import org.junit.jupiter.api.Test;

class DocumentLimitsTest {

	@SuppressWarnings("unused")
	static class Entidad {
		@Column(length = 40)
		@Size(max = 20)
		private String nombre;
		@Column(length = 30)
		private String correo;
		@Digits(integer = 8, fraction = 0)
		private Integer identificador;
		@Column(precision = 6, scale = 2)
		private BigDecimal nota;
		private Long numero;
	}

	/**
	 * Appends each chunk at the current end, as typing would, so a rejected chunk leaves the text
	 * as it was and later chunks are still tried.
	 */
	private static String escribir(final Document d, final String... trozos) throws BadLocationException {
		for (String t : trozos) {
			d.insertString(d.getLength(), t, null);
		}
		return d.getText(0, d.getLength());
	}

	@Test
	void lengthsFromEntityAnnotations() {
		assertEquals(20, MiscComponent.getTextLength(Entidad.class, "nombre"));
		assertEquals(30, MiscComponent.getTextLength(Entidad.class, "correo"));
		assertEquals(0, MiscComponent.getTextLength(null, "nombre"));
		assertEquals(8, MiscComponent.getIntegerLength(Entidad.class, "identificador"));
		// The expected 4 is the precision 6 minus the scale 2.
		assertEquals(4, MiscComponent.getIntegerLength(Entidad.class, "nota"));
		assertEquals(2, MiscComponent.getFractionLength(Entidad.class, "nota"));
		// Long.MAX_VALUE, 9223372036854775807, has 19 digits.
		assertEquals(19, MiscComponent.getIntegerLength(Entidad.class, "numero"), "sin anotaciones, las cifras del tipo");
		assertEquals(0, MiscComponent.getFractionLength(Entidad.class, "numero"));
	}

	/**
	 * With limit 5, "abc" gives 3 characters and "def" would reach 6, so it is dropped; "d" gives
	 * 4 and "xy" would reach 6, which leaves "abcd".
	 */
	@Test
	void textDocument() throws BadLocationException {
		// Lo que no cabe entero se descarta, no se corta
		assertEquals("abcd", escribir(new TextDocument(5), "abc", "def", "d", "xy"));
		// A limit of 0 is expected to impose no length limit. With the NUMBERS list, "1a" is
		// dropped whole, "12" is kept and "-" is dropped.
		assertEquals("abcdefghijk", escribir(new TextDocument(0), "abcdefghijk"));
		// Con lista, un carácter no permitido descarta todo el trozo
		assertEquals("12", escribir(new TextDocument(0, AbstractAplField.NUMBERS), "1a", "12", "-"));
	}

	@Test
	void numericDocument() throws BadLocationException {
		NumberFormat nf = NumberFormat.getIntegerInstance(Locale.ROOT);
		// With limit 3: "12" is kept, "a" is rejected, "3" gives 123, and "4" would make four
		// digits, so it is dropped.
		assertEquals("123", escribir(new NumericDocument(nf, 3, null), "12", "a", "3", "4"));
		// Only the listed characters 1 and 2 get in: "3" is dropped and the second "12" brings the
		// text to 4 characters, within 5.
		assertEquals("1212", escribir(new NumericDocument(nf, 5, List.of("1", "2")), "12", "3", "12"));
		// Unlike TextDocument, a limit of 0 here rejects every digit.
		assertEquals("", escribir(new NumericDocument(nf, 0, null), "1"));
		// "34" would make four digits, so the whole chunk is dropped and nothing of it is cut in.
		assertEquals("12", escribir(new NumericDocument(nf, 3, null), "12", "34"));
		// Ten characters pass a limit of 8, so the grouping commas are expected not to count
		// toward it.
		assertEquals("12,345,678", escribir(new NumericDocument(nf, 8, null), "12,345,678"));
	}
}
