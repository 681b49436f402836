/*
 * Deletes all of an exam's questions, with their answers and images, in one transaction. It first
 * reads the question ids, then runs bulk JPQL deletes from children to parents so that no
 * remaining row still points at a deleted one.
 */
package com.midanix.tcap.db.repository;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.transaction.annotation.Transactional;

public class CustomExamenDesarrolloRepositoryImpl implements CustomExamenDesarrolloRepository {

	@PersistenceContext
	private EntityManager entityManager;

	// Como ExamenRepository.borrarPreguntasEnExamen: primero las imágenes de las respuestas, las
	// respuestas y las imágenes de las preguntas, después las preguntas
	@Override
	@Transactional
	public void borrarPreguntasEnExamen(final Long idExamen) {
		final List<Long> ids = entityManager
				.createQuery("SELECT p.id FROM PreguntaEnExamen p WHERE p.examen.id = :idExamen", Long.class)
				.setParameter("idExamen", idExamen)
				.getResultList();
		// With no questions there is nothing to delete, and the queries below never get an empty
		// IN list.
		if (ids.isEmpty()) {
			return;
		}
		// Answer images share the answer's id, so they are matched through the answer subquery;
		// they must go before the answers they belong to.
		entityManager.createQuery("DELETE FROM RespuestaEnExamenImagen i\n"
				+ "      WHERE i.id IN (SELECT r.id FROM RespuestaEnExamen r WHERE r.preguntaEnExamen.id IN :ids)")
				.setParameter("ids", ids).executeUpdate();
		entityManager.createQuery("DELETE FROM RespuestaEnExamen r WHERE r.preguntaEnExamen.id IN :ids")
				.setParameter("ids", ids).executeUpdate();
		// Question images use the question id as their own id.
		entityManager.createQuery("DELETE FROM PreguntaEnExamenImagen i WHERE i.id IN :ids")
				.setParameter("ids", ids).executeUpdate();
		// Questions go last, once nothing else references them.
		entityManager.createQuery("DELETE FROM PreguntaEnExamen p WHERE p.examen.id = :idExamen")
				.setParameter("idExamen", idExamen).executeUpdate();
	}

}
