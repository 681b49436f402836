/*
 * Read-only repository for subjects. It returns a centre's subjects as light DTOs sorted by code,
 * and replaces findById with a query that also fetches the centre and its logo. The LEFT JOIN
 * keeps subjects whose centre has no logo.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface AsignaturaRepository extends JpaRepository<Asignatura, Long> {

	/**
	 * Las asignaturas del centro por código
	 */
	@Query("    SELECT new com.midanix.tcap.db.repository.dto.AsignaturaItemDto (a.id, a.codigo, a.nombre)\n"
		 + "      FROM Asignatura a\n"
		 + "     WHERE a.centro.id = :idCentro\n"
		 + "  ORDER BY a.codigo")
	List<AsignaturaItemDto> findAsignaturas(Long idCentro);

	/**
	 * La asignatura con su centro y el logotipo (se leen fuera de la transacción)
	 */
	@Override
	@Query("SELECT a FROM Asignatura a JOIN FETCH a.centro c LEFT JOIN FETCH c.imagen WHERE a.id = :id")
	Optional<Asignatura> findById(Long id);

}
