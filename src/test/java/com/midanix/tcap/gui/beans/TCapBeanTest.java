/*
 * Checks that the configuration bean survives a save and reload against a temporary home
 * directory. Each test points the JVM-wide user.home property at a JUnit temp folder and
 * reconfigures TCapMisc so Misc resolves the config path under it; tearDown restores the old
 * value. The single test first loads with no file present and expects first-run defaults. It then
 * saves changed values, inspects the raw XML and reloads the file, and finally stores and reloads
 * a per-schema backup date.
 */
package com.midanix.tcap.gui.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El fichero de configuración como lo usa TCap.cargarConfiguracion: TCapMisc.configure y Misc.loadBean/saveBean
 */
class TCapBeanTest {

	/**
	 * JUnit supplies a fresh empty folder for each test, so the config file never exists when a
	 * test starts.
	 */
	@TempDir
	Path home;

	private String userHome;

	@BeforeEach
	void setUp() {
		// Saved so tearDown can put the property back, since other tests in the same JVM read it.
		this.userHome = System.getProperty("user.home");
		System.setProperty("user.home", this.home.toString());
		// Runs after the property change; the next assertion expects the config path to be
		// home/.tcap/config.xml.
		TCapMisc.configure(null);
	}

	@AfterEach
	void tearDown() {
		System.setProperty("user.home", this.userHome);
	}

	@Test
	void primerArranqueYGuardado() throws Exception {
		assertEquals(this.home.resolve(".tcap").resolve("config.xml").toString(), Misc.getConfigFilename());
		assertFalse(new File(Misc.getConfigFilename()).exists());

		// Sin fichero: los valores de un primer arranque, que TCap lee sin mirar el XML
		TCapBean bean = Misc.loadBean(TCapBean.class, Misc.getConfigFilename());
		// Several boolean defaults are joined in one assertion, so a failure does not say which
		// one was false.
		assertTrue(bean.isVincularPreguntas() && bean.isPreguntarIdioma() && bean.isInvertirCaracteres());
		assertTrue(bean.isComprobarHojaRespuestas() && bean.isCalcularIdentificador());
		assertEquals("*", bean.getSimbolo());
		assertEquals(3, bean.getCaracteresInicio());
		assertEquals(2, bean.getCaracteresFinal());
		assertEquals(30, bean.getDiasAviso());
		// The default language only has to be one of the supported languages; no particular value
		// is fixed.
		assertTrue(TCapMisc.getIdiomas().contains(Locale.of(bean.getIdioma()).getLanguage()));
		// The default pattern must parse a day/month/year text; SimpleDateFormat.parse throws on a
		// mismatch rather than returning null.
		assertNotNull(new SimpleDateFormat(bean.getFormatoFecha()).parse("31/12/2030"));
		assertEquals(TCapMisc.FormatoAlumno.APELLIDOS_NOMBRE, bean.getFormatoAlumno());

		// Guardado y vuelta a cargar, con un valor "false/0" guardado que debe seguir en el XML
		new File(Misc.getHomeDir()).mkdirs();
		// false and 0 are the values the raw-text check below looks for as explicit elements.
		bean.setVincularPreguntas(false);
		bean.setCaracteresInicio(0);
		bean.setEmail("ana@centro.es");
		bean.setBaseDatos("servidor:3306/tcap");
		// A mutable HashSet copy; the equality check after reloading compares contents only.
		bean.setEquipos(new HashSet<>(Set.of("servidor")));
		// BigDecimal.equals also compares scale, so the value must come back as 0.79 with two
		// decimals.
		bean.setSolidez(new BigDecimal("0.79"));
		bean.setIdiomaBase(TipoIdiomaHoja.GALLEGO);
		bean.setFormatoAlumno(TCapMisc.FormatoAlumno.NOMBRE_APELLIDOS);
		bean.setIdCurso(7L);
		Misc.saveBean(Misc.getConfigFilename(), bean);

		// The file is read as plain text so the stored elements are checked directly and not only
		// through loadBean.
		String xml = Files.readString(Path.of(Misc.getConfigFilename()));
		assertTrue(xml.contains("<vincularPreguntas>false</vincularPreguntas>") && xml.contains("<caracteresInicio>0</caracteresInicio>"));

		TCapBean leido = Misc.loadBean(TCapBean.class, Misc.getConfigFilename());
		assertFalse(leido.isVincularPreguntas());
		assertEquals(0, leido.getCaracteresInicio());
		assertEquals("ana@centro.es", leido.getEmail());
		assertEquals("servidor:3306/tcap", leido.getBaseDatos());
		assertEquals(Set.of("servidor"), leido.getEquipos());
		assertEquals(new BigDecimal("0.79"), leido.getSolidez());
		assertEquals(TipoIdiomaHoja.GALLEGO, leido.getIdiomaBase());
		assertEquals(TCapMisc.FormatoAlumno.NOMBRE_APELLIDOS, leido.getFormatoAlumno());
		assertEquals(7L, leido.getIdCurso());
		// The language was never changed, so whatever default it had must survive the round trip.
		assertEquals(bean.getIdioma(), leido.getIdioma());
		// diasAviso was never set either; it must still read 30 from the saved file.
		assertEquals(30, leido.getDiasAviso());
		// Un fichero legible no se aparta como copia dañada
		assertFalse(new File(Misc.getHomeDir(), "config.bak").exists());

		// Fecha de la última copia por esquema (se guarda el día)
		Date fecha = new SimpleDateFormat("dd/MM/yyyy").parse("02/03/2026");
		// The map is keyed by schema name and copied into a HashMap so it stays mutable.
		leido.setFechaCopia(new HashMap<>(Map.of("tcap", fecha)));
		Misc.saveBean(Misc.getConfigFilename(), leido);
		// Date equality is by milliseconds, so the reloaded value must be the exact instant
		// produced by parsing, midnight of that day.
		assertEquals(fecha, Misc.loadBean(TCapBean.class, Misc.getConfigFilename()).getFechaCopia().get("tcap"));
	}
}
