package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.TipoPregunta;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only by default; only delete opens a write transaction.
 */
@Transactional(readOnly = true)
public interface CustomNotaRepository {

	List<AlumnoNotaDto> findNotas(CursoItemDto cursoItemDto, ExamenDto examenDto, boolean antiguos, boolean mostrarAdmitidos, boolean soloPendientes);

	List<ExamenDto> findFechas(Long idCentro, TipoPregunta tipo, Date desde, Date hasta);

	/**
	 * Builds the mark listing for one centre, question type and date range, over the exams passed
	 * in lista.
	 */
	List<AlumnoNotaDto> listadoNotas(Long idCentro, TipoPregunta tipo, Date desde, Date hasta, boolean mostrarAdmitidos, List<ExamenDto> lista);

	/**
	 * Deletion overrides the read-only default, removing data for each given student-course id.
	 */
	@Transactional
	void delete(List<Long> idsAlumnoCurso);

}
