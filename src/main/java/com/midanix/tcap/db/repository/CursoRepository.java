/*
 * Read-only repository for courses. It returns a subject's courses as DTOs ordered by code, and
 * its findById fetches the topics in the same query so they can be read after the transaction.
 * DISTINCT is needed because joining the topic collection repeats the course row once per topic.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.repository.dto.CursoItemDto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface CursoRepository extends JpaRepository<Curso, Long> {

	/**
	 * Los cursos de la asignatura por código
	 */
	@Query("    SELECT new com.midanix.tcap.db.repository.dto.CursoItemDto (k.id, k.codigo, k.nombre)\n"
		 + "      FROM Curso k\n"
		 + "     WHERE k.asignatura.id = :idAsignatura\n"
		 + "  ORDER BY k.codigo")
	List<CursoItemDto> findCursos(Long idAsignatura);

	/**
	 * El curso con sus temas (se leen fuera de la transacción)
	 */
	@Override
	@Query("SELECT DISTINCT k FROM Curso k LEFT JOIN FETCH k.temas WHERE k.id = :id")
	Optional<Curso> findById(Long id);

}
