/*
 * Declares the merit repository's operations: a search for merits not tied to a course, navigation
 * through a centre's merits by code, reading and saving one enrolment's merit scores, and the
 * student merit listing. Methods run in read-only transactions by default, and saveMeritosAlumno
 * overrides that with a write transaction.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.MeritoAlumno;
import com.midanix.tcap.db.repository.dto.MeritoAlumnoDto;
import com.midanix.tcap.db.repository.dto.MeritoDto;
import com.midanix.tcap.gui.listados.ListadoMeritosAlumnos;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface CustomMeritoRepository {

	List<MeritoDto> findMeritosBusqueda(Long idCentro);

	Optional<Merito> findFirst(Long idCentro);

	Optional<Merito> findPrevious(Long idCentro, String actual);

	Optional<Merito> findNext(Long idCentro, String codigo);

	Optional<Merito> findLast(Long idCentro);

	Optional<MeritoAlumno> findMeritosAlumno(AlumnoCurso alumnoCurso);

	@Transactional
	Optional<MeritoAlumno> saveMeritosAlumno(MeritoAlumno meritoAlumno);

	List<MeritoAlumnoDto> listadoMeritosAlumnos(Merito merito, ListadoMeritosAlumnos.Orden orden, boolean soloAdmitidos, boolean mostrarDetalle, boolean ocultarDni);

}
