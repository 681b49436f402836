package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.repository.dto.CentroItemDto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * A null group lists every centro. Otherwise EXISTS keeps centros with at least one course of the
 * group, each listed once however many courses match. findCentro finds centros with no logo.
 */
@Repository
@Transactional(readOnly = true)
public interface CentroRepository extends JpaRepository<Centro, Long> {

	/**
	 * Los centros por código; con grupo, solo los que tienen cursos del grupo
	 */
	@Query("    SELECT new com.midanix.tcap.db.repository.dto.CentroItemDto (c.id, c.codigo, c.nombre)\n"
		 + "      FROM Centro c\n"
		 + "     WHERE :idGrupo IS NULL\n"
		 + "        OR EXISTS (SELECT k.id FROM Curso k WHERE k.asignatura.centro = c AND k.grupo.id = :idGrupo)\n"
		 + "  ORDER BY c.codigo")
	List<CentroItemDto> findCentros(Long idGrupo);

	/**
	 * El centro del código con su logotipo (se lee fuera de la transacción)
	 */
	@Query("SELECT c FROM Centro c LEFT JOIN FETCH c.imagen WHERE c.codigo = :codigo")
	Optional<Centro> findCentro(String codigo);

}
