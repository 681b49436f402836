/*
 * Declares the mark queries: marks for one course and exam, the exam dates of a course and
 * question type within a date range, and the mark listing. Methods run in read-only transactions
 * by default, and delete overrides that with a write transaction for the given enrolment ids.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.TipoPregunta;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface CustomNotaRepository {

	List<AlumnoNotaDto> findNotas(CursoItemDto cursoDto, ExamenDto examenDto, boolean ordenar, boolean anonimo, boolean incluirNoExaminados);

	List<ExamenDto> findFechas(Long idCurso, TipoPregunta tipo, Date fechaInicio, Date fechaFin);

	/**
	 * Builds the mark listing for one course, question type and date range, over the exams passed
	 * in examenes.
	 */
	List<AlumnoNotaDto> listadoNotas(Long idCurso, TipoPregunta tipo, Date fechaInicio, Date fechaFin, boolean anonimo, List<ExamenDto> examenes);

	@Transactional
	void delete(List<Long> idsAlumnoCurso);

}
