/*
 * Checks helpers that parse the stored connection string, mask or clean identity numbers, and
 * validate the limited HTML allowed in exam and help texts. The session singleton decides whether
 * connections are read as host, port and schema or kept as a desktop folder, so every test resets
 * it afterwards.
 */
package com.midanix.tcap.gui.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.tcap.gui.tools.ShowHelp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TCapMiscTest {

	/**
	 * The singleton is shared across tests, which is why tearDown clears both values it touches.
	 */
	private final UserData ud = UserData.getInstance();

	@AfterEach
	void tearDown() {
		this.ud.setBaseDatos(null);
		this.ud.setTCap(false);
	}

	@Test
	void conexionGuardada() {
		// MariaDB: "equipo,puerto,esquema" se guarda con el equipo antes del último ":" (TCap.guardarConfiguracion)
		this.ud.setTCap(true);
		// "::1,3307,tcap_2" is stored as "::1:3307/tcap_2"; splitting at the last ":" keeps the
		// IPv6 host whole.
		TCapMisc.setUrlConnection("::1,3307,tcap_2");
		assertEquals("::1:3307/tcap_2", this.ud.getBaseDatos());
		assertEquals("::1", this.ud.getBaseDatos().substring(0, this.ud.getBaseDatos().lastIndexOf(":")));
		assertEquals("::1", TCapMisc.getEquipo());
		assertEquals("3307", TCapMisc.getPuerto());
		assertEquals("tcap_2", TCapMisc.getEsquema());
		assertTrue(TCapMisc.isLocalHost());
		// Conexion guarda el equipo sin esquema
		TCapMisc.setUrlConnection(String.join(",", "servidor.centro.es", "3306", null));
		assertEquals("servidor.centro.es", TCapMisc.getEquipo());
		assertEquals("", TCapMisc.getEsquema());

		// Escritorio: la carpeta de la base de datos, tal cual
		this.ud.setTCap(false);
		// With the TCap flag off, the text is stored unchanged and has no port.
		TCapMisc.setUrlConnection("C:\\GexCat\\bd,1");
		assertEquals("C:\\GexCat\\bd,1", TCapMisc.getUrlConnection());
		assertNull(TCapMisc.getPuerto());
	}

	@Test
	void dni() {
		// true shows the first 3 and last 2 characters and masks the 4 in between.
		assertEquals("123****8Z", TCapMisc.getDniOculto("12345678Z", "*", true, 3, 2));
		// false masks the first 3 and last 1 characters and shows the middle.
		assertEquals("###45678#", TCapMisc.getDniOculto("12345678Z", "#", false, 3, 1));
		// Dots, hyphen and letter are dropped, leaving 12345678; "X" has no digits and gives null.
		assertEquals(12345678, TCapMisc.getIdentificador("12.345.678-Z"));
		assertNull(TCapMisc.getIdentificador("X"));
		assertEquals("12345678", TCapMisc.borrarLetra("12345678-Z"));
	}

	@Test
	void etiquetasHtml() {
		assertTrue(TCapMisc.comprobarTextoExamen("<b>x</b> y <i>z</i><br/>"));
		assertFalse(TCapMisc.comprobarTextoExamen("a < b"));
		assertTrue(ShowHelp.checkHTML("<p>Hola<br><b>nota</b><p>adiós"));
		assertFalse(ShowHelp.checkHTML("<b><i>mal</b></i>"));
		assertFalse(ShowHelp.checkHTML("<div>sin cerrar"));
	}
}
