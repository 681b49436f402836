/*
 * Read-only Spring Data repository for question translations, which also carries the custom
 * import. findIdioma loads a translation together with its image, answers and answer images in a
 * single query.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.PreguntaIdioma;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface PreguntaIdiomaRepository extends JpaRepository<PreguntaIdioma, Long>, CustomPreguntaIdiomaRepository {

	/**
	 * La traducción de la pregunta al idioma (código de TipoIdiomaHoja), con imagen y respuestas
	 */
	@Query("    SELECT DISTINCT d\n"
		 + "      FROM PreguntaIdioma d\n"
		 + " LEFT JOIN FETCH d.imagen\n"
		 + " LEFT JOIN FETCH d.respuestas r\n"
		 + " LEFT JOIN FETCH r.imagen\n"
		 + "     WHERE d.pregunta.id = :idPregunta\n"
		 + "       AND d.idioma = :idioma")
	Optional<PreguntaIdioma> findIdioma(Long idPregunta, String idioma);

}
