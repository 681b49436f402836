/*
 * Looks up Merito entities with their detalles fetched in the same query, by id, code or course,
 * and counts, lists and deletes the MeritoAlumno rows of a course.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.MeritoAlumno;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface MeritoRepository extends JpaRepository<Merito, Long>, CustomMeritoRepository {

    /**
     * Overrides the inherited lookup so detalles load in the same query; the LEFT join keeps a
     * merit that has no detalles.
     */
    @Override
    @Query("        SELECT m\n" +
            "          FROM Merito m\n" +
            "     LEFT JOIN FETCH m.detalles d\n" +
            "         WHERE m.id = :idMerito\n")
    Optional<Merito> findById(Long idMerito);

    @Query("        SELECT m\n" +
           "          FROM Merito m\n" +
           "     LEFT JOIN FETCH m.detalles d\n" +
           "         WHERE m.codigo = :codigo\n")
    Optional<Merito> findByCodigo(final String codigo);

    /**
     * Uses the id when it is set and the code only otherwise; for example, a Merito with id 7 and
     * code X is looked up by 7 alone and X is ignored.
     */
    default Optional<Merito> findMerito(final Merito merito) {
        if (merito.getId() != null) {
            return findById(merito.getId());
        }
        return findByCodigo(merito.getCodigo());
    }

    /**
     * The Optional result expects at most one merit per course; more matches make the call fail
     * rather than pick one.
     */
    @Query("       SELECT m\n" +
           "         FROM Merito m\n" +
           "    LEFT JOIN FETCH m.detalles d\n" +
           "        WHERE m.curso.id = :idCurso\n")
    Optional<Merito> findMeritoCurso(final Long idCurso);

    boolean existsByCodigoAndCurso(final String codigo, final Curso curso);

    /**
     * Wraps deleteById in a read-write transaction, which the interface-wide read-only default
     * would not provide.
     */
    @Transactional
    default void delete(final Long idMerito) {
        deleteById(idMerito);
    }

    /**
     * Removes a single MeritoAlumno by its own id as a bulk delete, which bypasses entity
     * cascades.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM MeritoAlumno\n" +
           "      WHERE id = :idMeritoAlumno\n")
    void deleteMeritosAlumno(final Long idMeritoAlumno);

    @Query("   SELECT COUNT(m)\n" +
           "     FROM MeritoAlumno m\n" +
           "    WHERE m.alumnoCurso.curso.id = :idCurso\n")
    int countMeritoAlumno(final Long idCurso);

    @Query("SELECT m\n" +
           "  FROM MeritoAlumno m\n" +
           "    WHERE m.alumnoCurso.curso.id = :idCurso\n")
    List<MeritoAlumno> findMeritosAlumnos(final Long idCurso);

}
