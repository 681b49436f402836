/*
 * Replaces an exam's stored error assignments in one transaction: a bulk JPQL delete first removes
 * every row for the exam, then each given row is linked to the exam and persisted.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AsignarError;
import com.midanix.tcap.db.entity.Examen;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.transaction.annotation.Transactional;

public class CustomAsignarErrorRepositoryImpl implements CustomAsignarErrorRepository {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	@Transactional
	public void saveErrores(final Long idExamen, final List<AsignarError> errores) {
		// The delete must come first so that only the new rows remain; as a bulk update, it skips
		// the persistence context.
		entityManager.createQuery("DELETE FROM AsignarError e WHERE e.examen.id = :idExamen")
				.setParameter("idExamen", idExamen)
				.executeUpdate();
		// Las filas solo informativas llegan sin examen
		final Examen examen = entityManager.getReference(Examen.class, idExamen);
		// An empty list leaves the exam with no rows at all.
		for (AsignarError error : errores) {
			error.setExamen(examen);
			entityManager.persist(error);
		}
	}

}
