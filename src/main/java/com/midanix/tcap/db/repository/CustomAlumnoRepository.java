/*
 * Declares the custom student lookups and the import-list check implemented by
 * CustomAlumnoRepositoryImpl. The type-level Transactional makes each declared method default to a
 * read-only transaction.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.gui.tools.AlumnoImporter;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface CustomAlumnoRepository {

	List<AlumnoImporter> comprobarAlumnos(final List<AlumnoImporter> alumnos);
	
	
	Optional<Alumno> findByDni(String dni);

	Optional<Alumno> findByDniAndIdentificador(String dni, Integer identificador);

	Optional<Alumno> findByIdentificador(Integer identificador);

	boolean existsByIdAlumnoAndIdentificador(final Long idAlumno, final Integer identificador);

}
