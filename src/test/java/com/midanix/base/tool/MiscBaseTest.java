/*
 * Unit tests of MiscBase helpers: e-mail syntax, the DNI check letter, matching against template
 * values where null matches anything, null-safe comparison and number formatting.
 */
package com.midanix.base.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class MiscBaseTest {

	@Test
	void isEmail() {
		assertTrue(MiscBase.isEmail("ana.perez@colegio.es"));
		assertFalse(MiscBase.isEmail("ana.perez@colegio"));
		assertFalse(MiscBase.isEmail("ana perez@colegio.es"));
		assertFalse(MiscBase.isEmail(null));
	}

	@Test
	void dniLetter() {
		// An X in first place is accepted, while an input whose last character is a letter gives a
		// blank.
		assertEquals('Z', MiscBase.getDniLetter("12345678"));
		assertEquals('L', MiscBase.getDniLetter("X1234567"));
		assertEquals(' ', MiscBase.getDniLetter("1234567A"));
	}

	@Test
	void equalsAnyMatchesNullAsNull() {
		// A null template cell matches any answer
		assertTrue(MiscBase.equals(null, true, null, Boolean.TRUE));
		assertTrue(MiscBase.equals(Boolean.TRUE, true, null, Boolean.TRUE));
		assertFalse(MiscBase.equals(Boolean.FALSE, true, null, Boolean.TRUE));
		// With an array, the value matches when it equals any element.
		assertTrue(MiscBase.equals("a", true, new Object[] { "b", "a" }));
	}

	@Test
	void compareIsNullSafe() {
		assertEquals(0, MiscBase.compare(null, null));
		// Null sorts before any value, and two nulls compare equal.
		assertTrue(MiscBase.compare(null, 1) < 0);
		assertTrue(MiscBase.compare(2, null) > 0);
		assertTrue(MiscBase.compare(1, 2) < 0);
	}

	@Test
	void formatNumberUsesDecimals() {
		final Locale defecto = Locale.getDefault();
		// Spanish locale for a decimal comma; the previous default is restored in finally so other
		// tests keep theirs.
		Locale.setDefault(Locale.of("es", "ES"));
		try {
			assertEquals("7,50", MiscBase.formatNumber(2, new BigDecimal("7.5")));
			// With zero decimals 7.5 prints as 8, and null prints as an empty string.
			assertEquals("8", MiscBase.formatNumber(0, new BigDecimal("7.5")));
			assertEquals("", MiscBase.formatNumber(2, null));
		} finally {
			Locale.setDefault(defecto);
		}
	}
}
