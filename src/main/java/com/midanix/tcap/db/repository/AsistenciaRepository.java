package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AlumnoCursoId;
import com.midanix.tcap.db.entity.Asistencia;
import com.midanix.tcap.db.repository.dto.AsistenciaDto;
import com.midanix.tcap.db.type.EstadoAsistencia;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Queries are read-only unless a method declares its own write transaction.
 */
@Repository
@Transactional(readOnly = true)
public interface AsistenciaRepository
		extends JpaRepository<Asistencia, Long>, CustomAsistenciaRepository {

	/**
	 * Recupera la asistencia de un alumno a una clases en una fecha concreta
	 * @param alumnoCurso relación entre alumno y curso
	 * @param fecha
	 * @return indica la existencia de un registro con la fecha recibida
	 */
	Optional<Asistencia> findByAlumnoCursoAndFecha(AlumnoCurso alumnoCurso, LocalDate fecha);

	/**
	 * Actualiza el estado de la asistencia para un intervalo de fechas
	 * @param idAlumnoCurso Identificador de la relación entre alumno y clase
	 * @param fechaDesde
	 * @param fechaHasta
	 * @param estado
	 * @return el número de registros afectados
	 */
	@Modifying
	@Transactional
	@Query("UPDATE Asistencia\n" +
				 "   SET estado = :estado\n" +
				 " WHERE alumnoCurso.id = :idAlumnoCurso\n" +
				 "   AND fecha BETWEEN :fechaDesde AND :fechaHasta\n")
	int updateEstado(AlumnoCursoId idAlumnoCurso, LocalDate fechaDesde, LocalDate fechaHasta, EstadoAsistencia estado);

	/**
	 * Crea o actualiza la asistencia de cada alumno y fecha de la lista
	 * @param lista con la información a modificiar
	 */
	@Transactional
	default void updateAsistencias(final List<AsistenciaDto> lista) {
		// The whole list runs in one transaction, so a failure on any entry rolls back the entries
		// already written.
		lista.forEach(dto -> {
			// Only the id is set, so the lookup matches on the key and the new row points at the
			// existing relation without loading it.
			final AlumnoCurso alumnoCurso = AlumnoCurso.builder().id(dto.getAlumnoCurso().getId()).build();
			// At most one attendance per relation and date is expected; more than one match makes
			// this lookup fail.
			Asistencia ast = findByAlumnoCursoAndFecha(alumnoCurso, dto.getFecha()).orElse(null);
			if (ast == null) {
				ast = new Asistencia();
				ast.setAlumnoCurso(alumnoCurso);
				ast.setFecha(dto.getFecha());
				ast.setEstado(dto.getEstado());
				save(ast);
			} else {
				// Passing the same date as both bounds makes the BETWEEN cover that single day, so
				// only that row's state changes.
				updateEstado(dto.getAlumnoCurso().getId(), dto.getFecha(), dto.getFecha(), dto.getEstado());
			}
		});
	}

} // class AsistenciaRepository
