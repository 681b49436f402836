package com.midanix.tcap.db.repository;

import org.springframework.transaction.annotation.Transactional;

/**
 * Fragment for removing an exam's questions; the implementation deletes child rows before their
 * parents.
 */
public interface CustomExamenDesarrolloRepository {

	/**
	 * Borra las preguntas del examen con sus respuestas e imágenes
	 */
	@Transactional
	void borrarPreguntasEnExamen(Long idExamen);

}
