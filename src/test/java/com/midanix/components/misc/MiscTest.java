package com.midanix.components.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MiscTest {

	@BeforeAll
	static void bundle() {
		Misc.setProjectBundlePath("bundle/Prueba");
		Misc.setLocale(Locale.getDefault());
		MiscComponent.setDateMask("dd/MM/yyyy");
	}

	private static String fecha(final Date d) {
		return new SimpleDateFormat("dd/MM/yyyy").format(d);
	}

	@Test
	void bundleEscapesAndParameters() {
		// \\n y \n del fichero son saltos de línea; \\\\n deja una barra y una n
		assertEquals("Uno\nDos\nTres\\nCuatro", Misc.getBundle("prueba.saltos"));
		// Sustitución literal: sin parámetro {2} se queda, y los apóstrofos no se tocan
		assertEquals("De A a B, A otra vez; l'{2} queda", Misc.getBundle("prueba.parametros", "A", "B"));
		assertEquals("no.existe", Misc.getBundle("no.existe"));
		assertEquals("de 7", Misc.getComponentBundle("lblPagTotal.text", "7"));
	}

	@Test
	void parseDateAndYearRules() {
		String siglo = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(0, 2);
		assertEquals("01/02/" + siglo + "24", fecha(Misc.formatParseDate("010224")));
		assertEquals("05/03/" + siglo + "24", fecha(Misc.formatParseDate("5/3/24")));
		assertEquals("05/03/1999", fecha(Misc.formatParseDate("05/03/1999")));
		assertEquals("01/01/2024", fecha(Misc.formatParseDate("01/01/124")), "años de tres cifras pasan a 20xx");
		assertNull(Misc.formatParseDate(""));
		assertNull(Misc.formatParseDate("ab/cd"));
		assertNull(Misc.parseDate(" "));
		assertEquals("31/12/2023", fecha(Misc.parseDate("31/12/2023")));
	}

	@Test
	void nifValidation() {
		assertTrue(Misc.nifValidation(null));
		assertTrue(Misc.nifValidation(""));
		assertTrue(Misc.nifValidation("12345678z"));
		assertFalse(Misc.nifValidation("12345678A"));
		assertTrue(Misc.nifValidation("X1234567L"));
		assertFalse(Misc.nifValidation("X1234567T"));
		assertTrue(Misc.nifValidation("A12345674"));
		assertTrue(Misc.nifValidation("A1234567D"));
		assertFalse(Misc.nifValidation("A12345675"));
		assertFalse(Misc.nifValidation("1234567"));
		assertTrue(Misc.nifValidation("AB123456789"), "largos sin cifras al principio: extranjeros");
		assertFalse(Misc.nifValidation("1B123456789"));
		assertFalse(Misc.nifValidation("#12345678"));
	}
}
