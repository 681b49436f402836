/*
 * Spring Data repository for exams that removes an exam together with its dependent data. delete
 * first clears the exam's questions through borrarPreguntasEnExamen, then deletes the formula
 * whose id equals the exam id, and removes the exam row last.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Examen;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional( readOnly = true )
public interface ExamenDesarrolloRepository extends JpaRepository< Examen, Long >, CustomExamenDesarrolloRepository {
    /**
     * The formula is matched by the exam's id, so it shares its key with the exam.
     */
    @Modifying
    @Transactional
    @Query( "DELETE FROM Formula f\n"
            + "      WHERE f.id = :idExamen\n" )
    void deleteFormula( final Long idExamen );

    @Modifying
    @Transactional
    @Query( "DELETE FROM Examen e\n"
            + "      WHERE e.id = :idExamen\n" )
    void deleteExamen( final Long idExamen );

    @Transactional
    default void delete( final Long idExamen ) {
        borrarPreguntasEnExamen( idExamen );
        deleteFormula( idExamen );
        deleteExamen( idExamen );
    }
}
