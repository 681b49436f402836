/*
 * Checks the values the session singleton derives from the current user and licence: the
 * admin-or-coordinator flag, evaluation mode, the student limit and which licence modules count as
 * valid. The user and licence are cleared after each test because the singleton is shared.
 */
package com.midanix.tcap.gui.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.tcap.db.entity.Usuario;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Valores derivados de la sesión
 */
class UserDataTest {

	private final UserData ud = UserData.getInstance();

	@AfterEach
	void tearDown() {
		this.ud.setUsuario(null);
		this.ud.setLicencia(null);
	}

	@Test
	void adminOCoordinador() {
		// With no user set, the flag is false.
		assertFalse(this.ud.isAdminOrCoordinador());
		Usuario usuario = new Usuario();
		this.ud.setUsuario(usuario);
		assertFalse(this.ud.isAdminOrCoordinador());
		usuario.setCoordinador(true);
		assertTrue(this.ud.isAdminOrCoordinador());
		usuario.setCoordinador(false);
		usuario.setAdmin(true);
		assertTrue(this.ud.isAdminOrCoordinador());
	}

	@Test
	void modoEvaluacionYModulos() {
		// Sin licencia leída
		assertTrue(this.ud.isModoEvaluacion());
		assertFalse(TCapMisc.TipoLicencia.BASE.isValido());

		// Licencia sin fecha de caducidad: evaluación, con límite de alumnos
		this.ud.setLicencia(new String[] { "", "TCap (Evaluación)" });
		assertTrue(this.ud.isModoEvaluacion());
		assertEquals(UserData.MAXIMO_ALUMNOS_EVALUACION, this.ud.getMaximoAlumnosCurso());
		assertTrue(TCapMisc.TipoLicencia.BASE.isValido());

		// Con fecha: sin límite; los módulos que nombra la licencia
		this.ud.setLicencia(new String[] { "", "TCap (Base Encuestas 31/12/2030)" });
		assertFalse(this.ud.isModoEvaluacion());
		assertEquals(Integer.MAX_VALUE, this.ud.getLimiteAlumnos(5L));
		assertTrue(TCapMisc.TipoLicencia.ENCUESTAS.isValido());
		assertFalse(TCapMisc.TipoLicencia.FORMULARIOS.isValido());
	}
}
