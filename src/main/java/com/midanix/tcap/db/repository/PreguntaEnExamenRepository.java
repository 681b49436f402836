/*
 * Loads the question copies placed in exams, with their images and answers, and reports where
 * questions were used. findPreguntas turns an exam's questions into a map keyed by id,
 * findPreguntasExamenes filters usage by centre, subject, course, topic and date range, and
 * updateInvalidas rewrites the invalid flag on questions and their answers in bulk.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.PreguntaEnExamen;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenFechaDto;
import com.midanix.tcap.db.repository.dto.PreguntasUtilizadasExamenesDto;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.PreguntaFindValue;

import java.time.LocalDate;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.QueryHint;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface PreguntaEnExamenRepository extends JpaRepository<PreguntaEnExamen, Long>, CustomPreguntaEnExamenRepository {

    /**
     * Fetches the question image, its answers and each answer's image in one query; LEFT joins
     * keep questions that lack any of them.
     */
    @Override
    @Query("         SELECT p\n" +
           "           FROM PreguntaEnExamen p\n" +
           "LEFT JOIN FETCH p.imagen i\n" +
           "LEFT JOIN FETCH p.respuestas r\n" +
           "LEFT JOIN FETCH r.imagen m\n" +
           "          WHERE p.id = :idPreguntaEnExamen\n")
    Optional<PreguntaEnExamen> findById(final Long idPreguntaEnExamen);

    /**
     * A constructor expression turns each row into a DTO with the exam date and description and
     * the course and subject codes, giving one row per exam that holds the question.
     */
    @Query("    SELECT new com.midanix.tcap.db.repository.dto.PreguntaEnExamenFechaDto (\n" +
           "      e.fecha, e.descripcion, k.codigo, a.codigo)\n" +
           "      FROM PreguntaEnExamen p\n" +
           "INNER JOIN p.examen e\n" +
           "INNER JOIN e.curso k\n" +
           "INNER JOIN k.asignatura a\n" +
           "     WHERE p.pregunta.id = :idPregunta\n")
    List<PreguntaEnExamenFechaDto> findExamenes(final Long idPregunta);

    /**
     * Fetch-joining the respuestas collection yields one SQL row per answer; DISTINCT with
     * PASS_DISTINCT_THROUGH set to false removes the repeated PreguntaEnExamen objects in memory
     * without sending DISTINCT to the database.
     */
    @Query("SELECT DISTINCT p\n" +
            "           FROM PreguntaEnExamen p\n" +
            "LEFT JOIN FETCH p.imagen i\n" +
            "LEFT JOIN FETCH p.respuestas r\n" +
            "LEFT JOIN FETCH r.imagen m\n" +
            "LEFT JOIN FETCH p.pregunta e\n" +
            "          WHERE p.examen.id = :idExamen\n")
    @QueryHints(value = {@QueryHint(name = org.hibernate.annotations.QueryHints.PASS_DISTINCT_THROUGH, value = "false")})
    List<PreguntaEnExamen> findByExamenId(final Long idExamen);

    /**
     * Exams whose state is not a test state are rejected before any query runs.
     */
    default Map<Long, PreguntaFindValue> findPreguntas(final Examen examen) {
        if (!TCapMisc.isTipoTest(examen.getEstado())) {
            throw new InfrastructureException("El examen no es de tipo TEST");
        }
        // Hashtable refuses null keys and values, so a question with no id, or a conversion that
        // yields null, would throw.
        Map<Long, PreguntaFindValue> hPreguntas = new Hashtable<>();
        List<PreguntaEnExamen> lista = findByExamenId(examen.getId());
        for (PreguntaEnExamen p : lista) {
            hPreguntas.put(p.getId(), new PreguntaFindValue().convert(p));
        }
        return hPreguntas;
    }

    /**
     * Runs read-write; the argument is what gets saved, and the entity returned by save is the one
     * to keep using, because a merge can return a different instance.
     */
    @Transactional
    default PreguntaEnExamen update(final PreguntaEnExamen preguntaEnExamen) {
        PreguntaEnExamen aux = findById(preguntaEnExamen.getId()).orElse(null);
        aux = preguntaEnExamen;
        return save(aux);
    }

    /**
     * Each filter parameter that is null switches its condition off, so passing all nulls lists
     * every use in exams whose state is one of the four listed codes; a question linked to several
     * topics appears once per matching topic.
     */
    @Query(" SELECT new com.midanix.tcap.db.repository.dto.PreguntasUtilizadasExamenesDto (\n" +
           "c.codigo, a.codigo, k.codigo, t.titulo, e.fecha, e.descripcion, p.cuestion, e.id, p.id)\n" +
           "  FROM PreguntaEnExamen pe\n" +
           " INNER JOIN pe.examen e\n" +
           " INNER JOIN pe.pregunta p\n" +
           " INNER JOIN p.temas pt\n" +
           " INNER JOIN pt.tema t\n" +
           " INNER JOIN t.curso k\n" +
           " INNER JOIN k.asignatura a\n" +
           " INNER JOIN a.centro c\n" +
           " WHERE (:idCentro IS NULL OR c.id = :idCentro)\n" +
           "   AND (:idAsignatura IS NULL OR a.id = :idAsignatura)\n" +
           "   AND (:idCurso IS NULL OR k.id = :idCurso)\n" +
           "   AND (:idTema IS NULL OR t.id = :idTema)\n" +
           "   AND (:fechaDesde IS NULL OR e.fecha >= :fechaDesde)\n" +
           "   AND (:fechaHasta IS NULL OR e.fecha <= :fechaHasta)\n" +
           "   AND e.estado IN ('N', 'O', 'C', 'S')\n" +
           "   ORDER BY c.codigo, a.codigo, k.codigo, t.titulo, e.fecha, e.descripcion, pt.orden\n")
    List<PreguntasUtilizadasExamenesDto> findPreguntasExamenes(final Long idCentro, final Long idAsignatura, final Long idCurso,
                                                               final Long idTema, final LocalDate fechaDesde, final LocalDate fechaHasta);

    /**
     * Converts the java.util.Date bounds to LocalDate and then calls the query overload.
     */
    default List<PreguntasUtilizadasExamenesDto> findPreguntasExamenes(final Long idCentro, final Long idAsignatura, final Long idCurso,
                                                                       final Long idTema, final Date fechaDesde, final Date fechaHasta) {
        LocalDate desde = TCapMisc.toLocalDate(fechaDesde);
        LocalDate hasta = TCapMisc.toLocalDate(fechaHasta);
        return findPreguntasExamenes(idCentro, idAsignatura, idCurso, idTema, desde, hasta);
    }

    /**
     * Bulk update of the invalid flag for the listed ids; returns the number of rows changed.
     */
    @Modifying
    @Transactional
    @Query("    UPDATE PreguntaEnExamen pe\n" +
           "       SET pe.invalida = :aux\n" +
           "     WHERE pe.id IN :idsValidas\n")
    int updatePreguntaEnExamenSetValida(final List<Long> idsValidas, final boolean aux);

    @Modifying
    @Transactional
    @Query("    UPDATE RespuestaEnExamen re\n" +
           "       SET re.invalida = :aux\n" +
           "     WHERE re.preguntaEnExamen.id IN :idsValidas\n")
    int updateRespuestaEnExamenSetValida(final List<Long> idsValidas, final boolean aux);

    /**
     * Clears the flag on the valid ids first and then sets it on the invalid ones, with the
     * answers following their question each time; the second pair is skipped when there are no
     * invalid ids. An id present in both lists ends up invalid, because the later update wins.
     */
    @Transactional
    default void updateInvalidas(final List<Long> idsValidas, final List<Long> idsInvalidas) {
        updatePreguntaEnExamenSetValida(idsValidas, false);
        updateRespuestaEnExamenSetValida(idsValidas, false);
        if (!idsInvalidas.isEmpty()) {
            updatePreguntaEnExamenSetValida(idsInvalidas, true);
            updateRespuestaEnExamenSetValida(idsInvalidas, true);
        }
    }

}
