package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.gui.tools.AlumnoImporter;
import com.midanix.tcap.gui.tools.DatosProceso;
import com.midanix.tcap.gui.tools.exam.ExResultado;

import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

public interface CustomAlumnoCursoRepository {

	/**
	 * Guarda el alumno (nuevo o no, con su foto) y su matrícula; devuelve la matrícula guardada
	 */
	@Transactional
	AlumnoCurso update(AlumnoCurso alumnoCurso);

	/**
	 * Borra la matrícula con sus notas, errores, asistencias y méritos y, si se pide, el alumno
	 */
	@Transactional
	void delete(AlumnoCurso alumnoCurso, boolean borrarAlumno);

	/**
	 * Matricula en el curso al alumno dueño del identificador, le pasa la nota del alumno no asignado
	 * y quita la matrícula de este
	 */
	@Transactional
	AlumnoCurso guardarNoAsignado(AlumnoCurso noAsignado, Long idNota, Integer identificador);

	/**
	 * Guarda el alumno y su matrícula de datos[0] y datos[4] y le pasa la nota datos[1]; la matrícula
	 * anterior se quita si esa era su única nota
	 */
	@Transactional
	void guardarIdentidad(Object[] datos, int numNotas);

	/**
	 * Matricula en el curso a los alumnos de la lista que no lo están
	 */
	@Transactional
	void copyAlumnos(Long idCurso, List<AlumnoCursoDto> alumnos);

	/**
	 * Pasa las matrículas de la lista del curso origen al destino; falla (not_fk_alumno_curso) si el
	 * alumno tiene notas en el origen
	 */
	@Transactional
	void moveAlumnos(Long idOrigen, Long idDestino, List<AlumnoCursoDto> alumnos);

	/**
	 * Asigna a cada hoja de identificación leída (código de barras e identificador) la identidad del
	 * fichero: la nota del examen con ese código pasa al alumno. Devuelve los fallos.
	 */
	@Transactional
	DatosProceso asignarIdentidades(Long idCurso, ExamenDto examenDto, Map<String, AlumnoImporter> hIdentificacion, boolean renombrar,
			List<ExResultado> hojas);

}
