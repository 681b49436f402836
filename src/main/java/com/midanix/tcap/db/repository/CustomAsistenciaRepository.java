/*
 * Declares the attendance operations. procesar overrides the type-level read-only default with a
 * writable transaction, processes a directory and saves its results; the other two query a
 * course's attendance and export a table model to a file.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.tool.ProcessListener;
import com.midanix.components.table.AplTableModel;
import com.midanix.tcap.db.repository.dto.AsistenciaDto;
import com.midanix.tcap.gui.tools.DatosProcesoAsistencia;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface CustomAsistenciaRepository {

	@Transactional
	DatosProcesoAsistencia procesar(ProcessListener<String, ?> informador, String directorio);


	List<AsistenciaDto> findAsistencias(Long idCurso, Date fechaInicio, Date fechaFin);

	void exportarAsistencia(File fichero, AplTableModel modeloAsistencia, String nombreHoja);

}
