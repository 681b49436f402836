/*
 * Spring Data repository for questions (Pregunta) and their links to topics (PreguntaTema rows
 * carrying an orden), mixing JPQL, native SQL and default methods built from those queries.
 * Navigation first gets an id from the custom repository's id lookups and then loads the full
 * object graph through findById. Import, copy and move append to the end of a topic by taking its
 * current link count as the base orden. Deletion clears exam references before removing the row,
 * and the audit queries read the revision tables, scoped to the current user's group for the
 * history view.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.dto.IdDto;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.db.repository.dto.PreguntaHistorialDto;
import com.midanix.tcap.db.type.TipoOperacion;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.PreguntaImporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.persistence.Tuple;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface PreguntaRepository extends JpaRepository<Pregunta, Long>, CustomPreguntaRepository {

	/**
	 * Replaces the inherited lookup with one query that fetches the graph needed to show a
	 * question: topics up to course, subject and centre, plus image, tags, answers, essay answer
	 * and criteria. The topic chain uses inner joins, so a question with no topic link gives an
	 * empty Optional.
	 */
	@Query("""
			  SELECT p
			    FROM Pregunta p
			INNER JOIN FETCH p.temas s
			INNER JOIN FETCH s.tema t
			INNER JOIN FETCH t.curso k
			INNER JOIN FETCH k.asignatura a
			INNER JOIN FETCH a.centro c
			 LEFT JOIN FETCH c.imagen ci
			 LEFT JOIN FETCH k.grupo g
			 LEFT JOIN FETCH p.imagen i
			 LEFT JOIN FETCH p.etiquetas e
			 LEFT JOIN FETCH p.respuestas r
			 LEFT JOIN FETCH r.imagen m
			 LEFT JOIN FETCH p.respuestaDesarrollo d
			 LEFT JOIN FETCH d.imagen n
			 LEFT JOIN FETCH p.criterios
			           WHERE p.id = :idPregunta
			""")

	Optional<Pregunta> findById(Long idPregunta);	

	/**
	 * Two-step navigation: findFirstId returns only the id of the topic's first question, then
	 * findById loads it fully; an empty id lookup returns empty without a second query.
	 */
	default Optional<Pregunta> findFirst(final Long idTema) {
		IdDto idDto = findFirstId(idTema).orElse(null);
		return idDto == null ? Optional.empty() : findById(idDto.getId());
	}

	/**
	 * The current question's id and tipo are passed as its position so the custom lookup can find
	 * its neighbour; pregunta must not be null.
	 */
	default Optional<Pregunta> findPrevious(final Long idTema, final Pregunta pregunta) {
		IdDto idDto = findPreviousId(idTema, pregunta.getId(), pregunta.getTipo()).orElse(null);
		return idDto == null ? Optional.empty() : findById(idDto.getId());
	}

	default Optional<Pregunta> findNext(final Long idTema, final Pregunta pregunta) {
		IdDto idDto = findNextId(idTema, pregunta.getId(), pregunta.getTipo()).orElse(null);
		return idDto == null ? Optional.empty() : findById(idDto.getId());
	}

	default Optional<Pregunta> findLast(final Long idTema) {
		IdDto idDto = findLastId(idTema).orElse(null);
		return idDto == null ? Optional.empty() : findById(idDto.getId());
	}

	@Transactional
	default void copyPreguntas(final Long idTema, final List<Object[]> datos) {
		// Each row is {question id, orden}; rows with a null id are skipped, and all inserts share
		// this method's transaction.
		for (Object[] obj : datos) {
			if ((Long) obj[0] != null)
				insertPreguntaTema(idTema, (Long) obj[0], (Integer) obj[1]);
		}
	}

	/**
	 * Removes every link that pairs any topic in idTemas with any question in idPreguntas, so two
	 * topics and three questions can remove up to six rows; the Pregunta rows stay. Returns the
	 * number of links removed.
	 */
	@Modifying
	@Transactional
	@Query("""
		    DELETE FROM PreguntaTema pt 
		          WHERE pt.tema.id IN :idTemas 
		            AND pt.pregunta.id IN :idPreguntas 
			""")
	int deletePreguntas(final Set<Long> idTemas, final Set<Long> idPreguntas);

	/**
	 * Counts link rows; callers add one to get the next free orden at the end of the topic.
	 */
	@Query("""
		    SELECT COUNT(t) 
		      FROM PreguntaTema t 
		     WHERE t.tema.id = :idTema 
			""")
	int findTotalPreguntas(final Long idTema);

	/**
	 * Gives the 1-based position of a question in findPreguntas order, tipo descending then id
	 * ascending, by counting questions with a greater tipo plus those of equal tipo with id up to
	 * this one. Example: three of greater tipo and two of equal tipo with id at most idPregunta
	 * give 5.
	 */
	@Query("""
		    SELECT COUNT(p) 
		      FROM Pregunta p 
		INNER JOIN p.temas t 
		     WHERE t.tema.id = :idTema 
		       AND (p.tipo > :tipo OR (p.tipo = :tipo AND p.id <= :idPregunta))
			""")
	int findNumeroPregunta(final Long idTema, final Long idPregunta, final TipoPregunta tipo);

	/**
	 * A null tipo disables the type filter. With no DISTINCT, a question linked to two of the
	 * given topics is returned twice.
	 */
	@Query("""
		    SELECT new com.midanix.tcap.db.repository.dto.PreguntaDatosDto (
		      p.id, p.cuestion, p.observaciones, p.dificultad, p.tipo)
		      FROM Pregunta p 
		INNER JOIN p.temas t 
		     WHERE t.tema.id IN :idTemas 
		       AND (:tipo IS NULL OR p.tipo = :tipo) 
		  ORDER BY p.tipo DESC, p.id 
		""")
	List<PreguntaDatosDto> findPreguntas(final Set<Long> idTemas, final TipoPregunta tipo);

	/**
	 * True when at least one question row exists.
	 */
	boolean existsBy();

	/**
	 * Finds a course's topic by chapter number; importar uses it to place questions that name
	 * their chapters.
	 */
	@Query("""
		   SELECT t  
		     FROM Tema t  
		    WHERE t.curso.id = :idCurso 
		      AND t.capitulo = :capitulo 
			""")
	Optional<Tema> findTema(final Long idCurso, final Integer capitulo);

	@Transactional
	default Pregunta importar(
			final List<PreguntaImporter> lista, 
			final TipoPregunta tipo,
			final Long idCurso,
			final Tema tema, 
			final String idioma, 
			final boolean barajarPreguntas, 
			final boolean barajarRespuestas) {
		
		// The shuffle reorders the caller's list in place.
		if (barajarPreguntas)
			Collections.shuffle(lista);

		Pregunta primera = null;

		// With a fixed topic, questions are appended after the existing links: a topic holding 4
		// links gives orden 5, 6 and 7 to three imports. Returns the first persisted question, or
		// null for an empty list.
		if (tema != null) {
			int orden = findTotalPreguntas(tema.getId()) + 1;
			for (PreguntaImporter importer : lista) {
				Pregunta pregunta = update(importar(importer, tipo, tema, orden++, idioma, barajarRespuestas));
				if (primera == null)
					primera = pregunta;
			}
			return primera;
		}

		// Sin tema indicado: cada pregunta se añade a los temas de sus capítulos
		Map<Integer, Optional<Tema>> mapTemas = new HashMap<>();
		// Both maps live for one call: mapTemas also keeps empty Optionals, so a chapter with no
		// topic is queried once, and mapOrden holds the next orden per topic id so repeated hits
		// keep appending.
		Map<Long, Integer> mapOrden = new HashMap<>();

		for (PreguntaImporter importer : lista) {
			// Importers without chapters are skipped; one naming two chapters with topics is
			// imported once for each.
			List<Integer> capitulos = importer.getCapitulos();
			if (capitulos == null || capitulos.isEmpty())
				continue;

			for (Integer capitulo : capitulos) {
				Optional<Tema> temaOpt = mapTemas.computeIfAbsent(capitulo, k -> findTema(idCurso, capitulo));
				if (temaOpt.isEmpty())
					continue;

				Tema temaActual = temaOpt.get();
				Integer orden = mapOrden.computeIfAbsent(temaActual.getId(), idTema -> findTotalPreguntas(idTema) + 1);

				Pregunta pregunta = update(importar(
					importer, tipo, temaActual, orden, idioma, barajarRespuestas));

				// Advancing the cached orden after each insert keeps the next question in the same
				// topic from reusing it.
				mapOrden.put(temaActual.getId(), orden + 1);
				if (primera == null)
					primera = pregunta;
			}
		}

		// Null when no importer matched an existing topic.
		return primera;
	}

	@Modifying
	@Transactional
	@Query(value = """
		   INSERT INTO pregunta_tema(tema_id, pregunta_id, orden)
		      VALUES(:idTema, :idPregunta, :orden)
		""", nativeQuery = true)
	int insertPreguntaTema(final Long idTema, final Long idPregunta, Integer orden);

	@Transactional
	default Pregunta update(final Pregunta pregunta) {
		// New questions go through savePregunta and are reloaded with findById to return the fully
		// fetched graph; this needs savePregunta to leave the generated id on the object, and the
		// reload is empty unless the question has a topic link.
		if (pregunta.getId() == null) {
			savePregunta(pregunta);
			return findById(pregunta.getId()).orElse(null);
		}
		
		Pregunta aux = findById(pregunta.getId()).orElse(null);
		aux = pregunta;
		
		// saveAndFlush merges the object and writes it at once, returning the managed instance.
		return saveAndFlush(aux);
	}

	/**
	 * Keeps exam entries but unlinks them from the question, so exams retain their records after
	 * the question is gone.
	 */
	@Modifying
	@Transactional
	@Query("""
		    UPDATE PreguntaEnExamen prx 
		       SET prx.pregunta = null 
		     WHERE prx.pregunta.id = :idPregunta 
			""")
	int updatePreguntaEnExamenSetPreguntaNull(final Long idPregunta);

	@Transactional
	default void delete(final Long idPregunta) {
		// Must run before deleteById so no PreguntaEnExamen row still points at the removed
		// question.
		updatePreguntaEnExamenSetPreguntaNull(idPregunta);
		deleteById(idPregunta);
	}

	/**
	 * Re-points one link from the origin topic to the destination with a new orden; returns 0 if
	 * the question had no origin link.
	 */
	@Modifying
	@Transactional
	@Query("""
		UPDATE PreguntaTema
		   SET tema.id = :idTemaDestino, 
		       orden = :orden 
		 WHERE pregunta.id = :idPregunta
		   AND tema.id = :idTemaOrigen 
		""")
	int updatePreguntaTema(
		final Long idTemaDestino, 
		final Long idPregunta, 
		final Long idTemaOrigen, 
		final Integer orden);

	/**
	 * Questions of the topic that have no PreguntaIdioma row for the given language yet.
	 */
	@Query("""
		    SELECT new com.midanix.tcap.db.repository.dto.PreguntaDatosDto (
		      p.id, p.cuestion, p.observaciones, p.dificultad, p.tipo)
		      FROM Pregunta p
		INNER JOIN p.temas t 
		     WHERE t.tema.id = :idTema 
		       AND p NOT IN (SELECT i.pregunta 
		                       FROM PreguntaIdioma i 
		                      WHERE i.idioma = :idioma)
			""")

	List<PreguntaDatosDto> findTraducir(final Long idTema, final String idioma);

	/**
	 * No WHERE clause: every question's idioma is set.
	 */
	@Modifying
	@Transactional
	@Query("""
		    UPDATE Pregunta p 
		       SET p.idioma = :idioma 
			""")
	int setIdiomaBase(final String idioma);

	/**
	 * Every audited question revision with its author and time, each field paired with its _mod
	 * column; the aliases are the names callers read from each Tuple.
	 */
	@Query(value = """
				SELECT p.id, p.revision_id as revisionId, p.revision_type as revisionType, 
				       p.cuestion as cuestion, p.cuestion_mod as cuestionMod, 
				       p.observaciones as observaciones, p.observaciones_mod as observacionesMod, 
				       p.es_barajar as esBarajar, p.es_barajar_mod as esBarajarMod, 
				       p.es_basica as esBasica, p.es_basica_mod as esBasicaMod, 
				       p.es_latex as esLatex, p.es_latex_mod as esLatexMod, 
				       p.dificultad as dificultad, p.dificultad_mod as dificultadMod, 
				       p.est_acierto as estAcierto, p.est_acierto_mod as estAciertoMod, 
				       p.est_total as estTotal, p.est_total_mod as estTotalMod, 
				       p.tipo as tipo, p.tipo_mod as tipoMod, 
				       r.user_name as userName, 
				       r.timestamp as timestamp 
				      FROM pregunta_audit p 
				INNER JOIN revision_info r ON r.id = p.revision_id 
			""", nativeQuery = true)
	List<Tuple> findAllAudit();

	/**
	 * Same columns for one question plus its image audit at the same revision; the left join keeps
	 * revisions that did not touch the image, with null image columns, ordered by revision.
	 */
	@Query(value = """
				SELECT p.id, p.revision_id as revisionId, p.revision_type as revisionType, 
				       p.cuestion as cuestion, p.cuestion_mod as cuestionMod, 
				       p.observaciones as observaciones, p.observaciones_mod as observacionesMod, 
				       p.es_barajar as esBarajar, p.es_barajar_mod as esBarajarMod, 
				       p.es_basica as esBasica, p.es_basica_mod as esBasicaMod, 
				       p.es_latex as esLatex, p.es_latex_mod as esLatexMod, 
				       p.dificultad as dificultad, p.dificultad_mod as dificultadMod, 
				       p.est_acierto as estAcierto, p.est_acierto_mod as estAciertoMod, 
				       p.est_total as estTotal, p.est_total_mod as estTotalMod, 
				       p.tipo as tipo, p.tipo_mod as tipoMod, 
				       r.user_name as userName, 
				       r.timestamp as timestamp, 
				       i.imagen as imagen, i.original as original, i.revision_type as revisionTypeImagen 
				      FROM pregunta_audit p 
				INNER JOIN revision_info r ON r.id = p.revision_id 
				 LEFT JOIN pre_imagen_audit i ON p.id = i.id AND p.revision_id = i.revision_id 
				     WHERE p.id = :idPregunta
				  ORDER BY p.revision_id 
			""", nativeQuery = true)
	List<Tuple> findAuditById(Long idPregunta);

	/**
	 * Keeps, for each question, the audit rows whose fecha_modificacion equals its latest one,
	 * then requires revision_type 1, so a question whose latest row has another type drops out.
	 * Each audited topic link adds a row. Null filters match everything; the group filter always
	 * applies.
	 */
	@Query(value = """
				SELECT d1.id, d1.tipo, d1.cuestion, d1.fecha_modificacion as fecha, r.user_name as usuario, e.orden, 
				       t.id as idTema, t.titulo as tituloTema, k.codigo as codigoCurso, a.codigo as codigoAsignatura, 
				       c.codigo as codigoCentro 
				      FROM pregunta_audit d1
				INNER JOIN (  
				      SELECT id, MAX(fecha_modificacion) as ultima_fecha 
				        FROM pregunta_audit 
				    GROUP BY id 
				    ) AS d2 
				        ON d1.fecha_modificacion = d2.ultima_fecha AND d1.id = d2.id
				INNER JOIN revision_info r ON d1.revision_id = r.id 
				INNER JOIN pregunta_tema_audit e ON d1.id = e.pregunta_id 
				INNER JOIN tema t ON e.tema_id = t.id 
				INNER JOIN curso k ON t.curso_id = k.id 
				INNER JOIN asignatura a ON k.asignatura_id = a.id 
				INNER JOIN centro c ON a.centro_id = c.id 
				     WHERE d1.revision_type = 1 
				       AND k.grupo_id = :idGrupo 
				       AND (:idCentro IS NULL OR c.id = :idCentro) 
				       AND (:idAsignatura IS NULL OR a.id = :idAsignatura) 
				       AND (:idCurso IS NULL OR k.id = :idCurso) 
				       AND (:idTema IS NULL OR t.id = :idTema) 
				  ORDER BY c.codigo, a.codigo, k.codigo, t.capitulo, e.orden 
			""", nativeQuery = true)

	List<Tuple> findModificationAudit(
			final Long idGrupo, 
			final Long idCentro, 
			final Long idAsignatura, 
			final Long idCurso, 
			final Long idTema);

	/**
	 * Distinct revisions of one revision type, dated by the revision timestamp instead of
	 * fecha_modificacion, with the same optional filters and ordering as findModificationAudit.
	 */
	@Query(value = """
				SELECT DISTINCT d.id, d.tipo, d.cuestion, r.timestamp as fecha, r.user_name as usuario, e.orden, 
				       t.id as idTema, t.titulo as tituloTema, k.codigo as codigoCurso, a.codigo as codigoAsignatura,
				       c.codigo as codigoCentro 
				      FROM pregunta_audit d 
				INNER JOIN revision_info r ON d.revision_id = r.id 
				INNER JOIN pregunta_tema_audit e ON d.id = e.pregunta_id 
				INNER JOIN tema t ON e.tema_id = t.id 
				INNER JOIN curso k ON t.curso_id = k.id 
				INNER JOIN asignatura a ON k.asignatura_id = a.id 
				INNER JOIN centro c ON a.centro_id = c.id 
				     WHERE d.revision_type = :tipoRevision 
				       AND k.grupo_id = :idGrupo 
				       AND (:idCentro IS NULL OR c.id = :idCentro) 
				       AND (:idAsignatura IS NULL OR a.id = :idAsignatura) 
				       AND (:idCurso IS NULL OR k.id = :idCurso) 
				       AND (:idTema IS NULL OR t.id = :idTema) 
				  ORDER BY c.codigo, a.codigo, k.codigo, t.capitulo, e.orden 
			""", nativeQuery = true)

	List<Tuple> findAuditByRevisionType(
			final Long idGrupo, 
			final Long idCentro, 
			final Long idAsignatura, 
			final Long idCurso, 
			final Long idTema, 
			final byte tipoRevision);

	/**
	 * UserData must hold a user with a group, whose id scopes both queries. MODIFICACION uses the
	 * latest-modification query; any other operation passes its getTipo() as the revision type.
	 * Each tuple becomes one PreguntaHistorialDto in query order.
	 */
	default List<PreguntaHistorialDto> findHistorial(
			final Long idCentro, 
			final Long idAsignatura, 
			final Long idCurso,
			final Long idTema, 
			final TipoOperacion operacion) {

		List<Tuple> tuples;
		if (operacion == TipoOperacion.MODIFICACION)
			tuples = findModificationAudit(UserData.getInstance().getGrupo().getId(), idCentro, idAsignatura, idCurso, idTema);
		else
			tuples = findAuditByRevisionType(UserData.getInstance().getGrupo().getId(), idCentro, idAsignatura, idCurso, idTema,
					operacion.getTipo());

		List<PreguntaHistorialDto> lista = new ArrayList<>();
		tuples.forEach(t -> lista.add(new PreguntaHistorialDto(t)));
		return lista;
	}

	/**
	 * Checks one specific link, not whether the question exists.
	 */
	@Query("""
			 SELECT COUNT(pt) > 0 
			   FROM PreguntaTema pt 
			  WHERE pt.tema.id = :idTema 
			    AND pt.pregunta.id = :idPregunta 
			""")
	boolean existsByTemaIdAndPreguntaId(Long idTema, Long idPregunta);

	@Transactional
	default int copyPreguntasDto(final Long idTemaDestino, final List<PreguntaDatosDto> lista) {
		int retorno = 0;
		// Pre-incremented per insert, so a topic with 3 links given two unlinked questions assigns
		// 4 and 5 and returns 2; already-linked questions are skipped without using an orden.
		int orden = findTotalPreguntas(idTemaDestino);
		for (PreguntaDatosDto dto : lista) {
			if (!existsByTemaIdAndPreguntaId(idTemaDestino, dto.getId()))
				retorno += insertPreguntaTema(idTemaDestino, dto.getId(), ++orden);
		}

		return retorno;
	}

	@Modifying
	@Transactional
	@Query("""
			DELETE FROM PreguntaTema 
				  WHERE tema.id = :idTemaOrigen 
				    AND pregunta.id = :idPregunta 
			""")
	int deletePreguntaTema(final Long idTemaOrigen, final Long idPregunta);

	@Transactional
	default int movePreguntasDto(
			final Long idTemaOrigen, 
			final Long idTemaDestino, 
			final List<PreguntaDatosDto> lista) {

		int retorno = 0;
		// Questions already in the destination only lose their origin link, avoiding a duplicate;
		// others have their link re-pointed with the next orden after the destination's current
		// count. The result sums rows deleted and updated.
		int orden = findTotalPreguntas(idTemaDestino);
		for (PreguntaDatosDto dto : lista) {
			if (existsByTemaIdAndPreguntaId(idTemaDestino, dto.getId())) 
				retorno += deletePreguntaTema(idTemaOrigen, dto.getId());
			else
				retorno += updatePreguntaTema(idTemaDestino, dto.getId(), idTemaOrigen, ++orden);
		}
		return retorno;
	}

}
