package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AsignarError;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface AsignarErrorRepository
		extends JpaRepository<AsignarError, Long>, CustomAsignarErrorRepository {

	/**
	 * Localiza todos los errores asociados a un examen por su identifiador
	 * @param idExamen
	 */
	List<AsignarError> findByExamenId(final Long idExamen);

	/**
	 * Plain alias of findByExamenId; an empty list means the exam has no errors.
	 */
	default List<AsignarError> findErrores(final Long idExamen) {
		return findByExamenId(idExamen);
	}

	/**
	 * Eliminar el error de la nota cuyo identificador se proporciona como argumento
	 * @param idAsignarError
	 */
	@Transactional
	default void delete(final Long idAsignarError) {
		deleteById(idAsignarError);
	}

	/**
	 * Eliminar todos los errores del examen que se proporciona como argumento
	 * @param idExamen
	 */
	@Transactional
	void deleteByExamenId(final Long idExamen);

	@Transactional
	default void deleteErrores(final Long idExamen) {
		deleteByExamenId(idExamen);
	}

	/** Eliminar todos los errores de la nota cuyo identificador se proporciona como argumento
	 * @param notaId
	 */
	@Transactional
	void deleteByNotaId(final Long notaId);

} // class AsignarErrorRepository
