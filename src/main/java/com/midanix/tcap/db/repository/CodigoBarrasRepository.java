/*
 * Spring Data repository for barcode ranges, read-only by default, whose one declared query
 * returns each range together with its centre, subject, course and exam data as flat rows.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.CodigoBarras;
import com.midanix.tcap.db.repository.dto.CodigoBarrasDto;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * findHistorial uses inner joins from range to exam, course, subject and centre, so a range
 * missing any link in that chain is left out. Rows come ordered by range id, and each selected
 * column feeds the CodigoBarrasDto constructor in order.
 */
@Repository
@Transactional(readOnly = true)
public interface CodigoBarrasRepository
		extends JpaRepository<CodigoBarras, Long>, CustomCodigoBarrasRepository {

	/**
	 * Lista la información de los rangos de códigos de barras configurados
	 * @return lista con la información recuperada
	 */
	@Query("    SELECT new com.midanix.tcap.db.repository.dto.CodigoBarrasDto (\n" +
		   "      c.codigo, a.nombre, k.codigo, e.descripcion, b.codigoInicial, b.codigoFinal)\n" +
		   "      FROM CodigoBarras b\n" +
			 "INNER JOIN b.examen e\n" +
			 "INNER JOIN e.curso k\n" +
			 "INNER JOIN k.asignatura a\n" +
			 "INNER JOIN a.centro c\n" +
			 "  ORDER BY b.id\n")
	List<CodigoBarrasDto> findHistorial();

} // class CodigoBarrasRepository
