package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.repository.dto.ExamenDto;

import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

/**
 * Barcode ranges per exam; exists skips idExamen, so an exam's own saved range never counts as
 * overlapping itself.
 */
public interface CustomCodigoBarrasRepository {

	/**
	 * El examen más reciente, distinto de idExamen, con un rango que se solapa con el dado (null si no hay)
	 */
	ExamenDto exists(Long idExamen, String codigoInicial, String codigoFinal);

	/**
	 * Los rangos de códigos de barras por examen
	 */
	Map<Long, List<String[]>> getAll();

	/**
	 * Guarda el rango de códigos de barras del examen
	 */
	@Transactional
	void save(Long idExamen, String codigoInicial, String codigoFinal);

}
