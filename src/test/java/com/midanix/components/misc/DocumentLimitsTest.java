package com.midanix.components.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AbstractAplField;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

class DocumentLimitsTest {

	private static String escribir(final Document d, final String... trozos) throws BadLocationException {
		for (String t : trozos) {
			d.insertString(d.getLength(), t, null);
		}
		return d.getText(0, d.getLength());
	}

	@Test
	void textDocument() throws BadLocationException {
		// Lo que no cabe entero se descarta, no se corta
		assertEquals("abcd", escribir(new TextDocument(5), "abc", "def", "d", "xy"));
		assertEquals("abcdefghijk", escribir(new TextDocument(0), "abcdefghijk"));
		// Con lista, un carácter no permitido descarta todo el trozo
		assertEquals("12", escribir(new TextDocument(0, AbstractAplField.NUMBERS), "1a", "12", "-"));
	}

	@Test
	void numericDocument() throws BadLocationException {
		NumberFormat nf = NumberFormat.getIntegerInstance(Locale.ROOT);
		assertEquals("123", escribir(new NumericDocument(nf, 3, null), "12", "a", "3", "4"));
		assertEquals("1212", escribir(new NumericDocument(nf, 5, List.of("1", "2")), "12", "3", "12"));
		assertEquals("", escribir(new NumericDocument(nf, 0, null), "1"));
	}
}
