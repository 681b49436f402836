/*
 * Declares a transactional import that builds a Pregunta from a list of PreguntaImporter rows for
 * a given type, topic and language.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.tools.PreguntaImporter;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface CustomPreguntaIdiomaRepository {

	@Transactional
	Pregunta importar(List<PreguntaImporter> importar, TipoPregunta tipo, Tema tema, String idioma);

}
