/*
 * Reads Nota entities together with their correction and its image, and writes grades and
 * correction counts back with bulk updates. updateNotas drives the two update queries for a list
 * of DTOs inside one transaction.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Nota;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface NotaRepository extends JpaRepository<Nota, Long>, CustomNotaRepository {

    /**
     * Overrides the default lookup so the correccion and its imagen load with the note; LEFT joins
     * keep notes that lack either.
     */
    @Override
    @Query("         SELECT n\n" +
           "           FROM Nota n\n" +
           "LEFT JOIN FETCH n.correccion c\n" +
           "LEFT JOIN FETCH c.imagen i\n" +
           "          WHERE n.id = :idNota\n")
    Optional<Nota> findById(Long idNota);

    /**
     * Identifies a note by student, course and exam; the INNER join drops notes without an
     * alumnoCurso, and more than one match makes the call fail.
     */
    @Query("         SELECT n\n" +
            "           FROM Nota n\n" +
            "LEFT JOIN FETCH n.correccion c\n" +
            "LEFT JOIN FETCH c.imagen i\n" +
            "INNER JOIN FETCH n.alumnoCurso l\n" +
            "          WHERE l.alumno.id = :idAlumno\n" +
            "            AND l.curso.id = :idCurso\n" +
            "            AND n.examen.id = :idExamen\n")
    Optional<Nota> findByAlumnoCursoAndExamenId(final Long idAlumno, final Long idCurso, final Long idExamen);

    /**
     * alumnoCurso and its alumno and curso must be non-null, because their ids are read directly.
     */
    default Optional<Nota> findNotaAlumno(final AlumnoCurso alumnoCurso, final Long idExamen) {
        return findByAlumnoCursoAndExamenId(alumnoCurso.getAlumno().getId(), alumnoCurso.getCurso().getId(), idExamen);
    }

    @Modifying
    @Transactional
    @Query("UPDATE Nota\n" +
           "   SET nota = :nota\n" +
           " WHERE id = :idNota\n")
    int updateNotaById(Long idNota, BigDecimal nota);

    /**
     * Matches the Correccion row whose id equals the given note id.
     */
    @Modifying
    @Transactional
    @Query("UPDATE Correccion\n" +
           "   SET modelo = :modelo, aciertos = :aciertos, fallos = :fallos, blancos = :blancos\n" +
           " WHERE id = :idNota\n")
    int updateCorreccionById(Long idNota, Integer modelo, Integer aciertos, Integer fallos, Integer blancos);

    /**
     * Every note gets its grade, but correction counts are written only when aciertos is present,
     * so a DTO carrying only a grade leaves its Correccion untouched. One transaction covers the
     * whole list.
     */
    @Transactional
    default void updateNotas(final List<AlumnoNotaDto> lista) {
        lista.forEach(dto -> {
            updateNotaById(dto.getIdNota(), dto.getNota());
            if (dto.getAciertos() != null) {
                updateCorreccionById(dto.getIdNota(), dto.getModelo(), dto.getAciertos(), dto.getFallos(), dto.getBlancos());
            }
        });
    }

}
