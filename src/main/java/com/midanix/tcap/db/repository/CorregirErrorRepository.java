package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.CorregirError;
import com.midanix.tcap.db.entity.Examen;

import java.util.List;
import java.util.Objects;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface CorregirErrorRepository extends JpaRepository<CorregirError, Long> {

	/**
	 * Eliminar el error cuyo identificador se proporciona como argumento
	 */
	@Transactional
	default void delete(final Long idError) {
		// Runs in a write transaction despite the read-only default of the interface.
		deleteById(idError);
	}

	/**
	 * Eliminar todos los errores del examen
	 */
	@Modifying
	@Transactional
	@Query("DELETE FROM CorregirError e WHERE e.examen.id = :idExamen")
	void deleteErroresAsignar(Long idExamen);

	/**
	 * Sustituye los errores guardados del examen por los de la lista (se saltan los nulos)
	 */
	@Transactional
	default void saveErroresAsignar(final Long idExamen, final List<CorregirError> errores) {
		// Old errors are deleted before the new ones are saved, in one transaction, so the list
		// replaces them, and a failed save keeps the stored ones.
		deleteErroresAsignar(idExamen);
		// An Examen carrying only the id is enough to fill the foreign key.
		final Examen examen = Examen.builder().id(idExamen).build();
		errores.stream().filter(Objects::nonNull).forEach(e -> e.setExamen(examen));
		// Null entries are neither linked nor saved. An empty list only deletes.
		saveAll(errores.stream().filter(Objects::nonNull).toList());
	}

}
