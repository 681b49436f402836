package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AsignarError;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Fragment whose save replaces every stored error of one exam in a single transaction.
 */
public interface CustomAsignarErrorRepository {

	/**
	 * Sustituye los errores guardados del examen por los de la lista
	 */
	@Transactional
	void saveErrores(Long idExamen, List<AsignarError> errores);

}
