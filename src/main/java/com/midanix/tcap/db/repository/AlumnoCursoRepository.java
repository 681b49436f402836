/*
 * Spring Data repository for enrolments, read-only by default, whose finders all build on one
 * fetch-join base and walk a course's students one at a time in DNI order. The default methods
 * wrap those finders with a page of size one or with a count. The search method pads its text
 * filters before calling the JPQL search.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AlumnoCursoId;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AlumnoCursoFindDto;
import com.midanix.tcap.db.repository.dto.NotaDto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Matrículas de alumnos en cursos. Los buscadores traen el alumno (con la foto) y el curso con su
 * asignatura y centro, que se leen fuera de la transacción. La navegación sigue el orden del DNI.
 */
@Repository
@Transactional(readOnly = true)
public interface AlumnoCursoRepository extends JpaRepository<AlumnoCurso, AlumnoCursoId>, CustomAlumnoCursoRepository {

	/**
	 * Ends with the course filter and a newline, so every suffix must start with AND or ORDER BY.
	 * The photo join is LEFT so that students without a photo still match.
	 */
	String MATRICULA = "    SELECT l\n"
					 + "      FROM AlumnoCurso l\n"
					 + "      JOIN FETCH l.alumno a\n"
					 + " LEFT JOIN FETCH a.imagen\n"
					 + "      JOIN FETCH l.curso k\n"
					 + "      JOIN FETCH k.asignatura s\n"
					 + "      JOIN FETCH s.centro\n"
					 + "     WHERE k.id = :idCurso\n";

	@Query(MATRICULA + "AND a.dni = :dni")
	Optional<AlumnoCurso> findByIdCursoAndDni(Long idCurso, String dni);

	@Query(MATRICULA + "AND a.id = :idAlumno")
	Optional<AlumnoCurso> findByIdCursoAndIdAlumno(Long idCurso, Long idAlumno);

	@Query(MATRICULA + "AND a.identificador = :identificador")
	Optional<AlumnoCurso> findByIdCursoAndIdentificador(Long idCurso, Integer identificador);

	// La clave solo lleva el curso y el DNI del alumno
	default Optional<AlumnoCurso> findAlumno(final AlumnoCurso clave) {
		// Nothing else in the probe is read, and the result is the fully fetched enrolment.
		return findByIdCursoAndDni(clave.getCurso().getId(), clave.getAlumno().getDni());
	}

	/**
	 * Takes strictly greater DNIs in ascending order. With a page of one, this is the next student
	 * after the given DNI.
	 */
	@Query(MATRICULA + "AND a.dni > :dni ORDER BY a.dni")
	List<AlumnoCurso> findSiguientes(Long idCurso, String dni, Pageable pagina);

	/**
	 * Mirror of findSiguientes: strictly smaller DNIs, nearest first because of DESC.
	 */
	@Query(MATRICULA + "AND a.dni < :dni ORDER BY a.dni DESC")
	List<AlumnoCurso> findAnteriores(Long idCurso, String dni, Pageable pagina);

	default Optional<AlumnoCurso> findFirst(final Long idCurso) {
		// The empty string sorts before any non-empty DNI, so the first row above it is the lowest
		// DNI in the course.
		return findSiguientes(idCurso, "", PageRequest.of(0, 1)).stream().findFirst();
	}

	@Query(MATRICULA + "ORDER BY a.dni DESC")
	List<AlumnoCurso> findUltimos(Long idCurso, Pageable pagina);

	default Optional<AlumnoCurso> findLast(final Long idCurso) {
		// Descending order with a page of one yields the highest DNI.
		return findUltimos(idCurso, PageRequest.of(0, 1)).stream().findFirst();
	}

	default Optional<AlumnoCurso> findNext(final Long idCurso, final Alumno actual) {
		return findSiguientes(idCurso, actual.getDni(), PageRequest.of(0, 1)).stream().findFirst();
	}

	default Optional<AlumnoCurso> findPrevious(final Long idCurso, final Alumno actual) {
		return findAnteriores(idCurso, actual.getDni(), PageRequest.of(0, 1)).stream().findFirst();
	}

	/**
	 * Counts enrolments whose DNI is not above the given one: with DNIs A, B and C in the course,
	 * B gives 2.
	 */
	@Query("SELECT COUNT(l) FROM AlumnoCurso l WHERE l.curso.id = :idCurso AND l.alumno.dni <= :dni")
	long countHasta(Long idCurso, String dni);

	/**
	 * Posición (desde 1) de la matrícula en el orden de navegación; 0 sin matrícula
	 */
	default int findNumeroAlumno(final AlumnoCurso alumnoCurso) {
		// The 1-based position comes from countHasta, with the long narrowed to int.
		return null == alumnoCurso ? 0 : (int) countHasta(alumnoCurso.getCurso().getId(), alumnoCurso.getAlumno().getDni());
	}

	@Query("SELECT COUNT(l) FROM AlumnoCurso l WHERE l.curso.id = :idCurso")
	long countByIdCurso(Long idCurso);

	default int findTotalAlumnos(final Long idCurso) {
		// Total enrolments of the course, narrowed to int for the caller.
		return (int) countByIdCurso(idCurso);
	}

	/**
	 * Número de cursos del alumno
	 */
	@Query("SELECT COUNT(l) FROM AlumnoCurso l WHERE l.alumno.id = :idAlumno")
	long countByIdAlumno(Long idAlumno);

	/**
	 * Si el curso tiene ya otro alumno con ese identificador
	 */
	@Query("    SELECT COUNT(l) > 0\n"
		 + "      FROM AlumnoCurso l\n"
		 + "     WHERE l.curso.id = :idCurso\n"
		 + "       AND l.alumno.identificador = :identificador\n"
		 + "       AND (:idAlumno IS NULL OR l.alumno.id <> :idAlumno)")
	boolean existsByIdAlumnoAndIdCursoAndIdentificador(Long idAlumno, Long idCurso, Integer identificador);

	/**
	 * Los alumnos del curso por DNI
	 */
	@Query("    SELECT new com.midanix.tcap.db.repository.dto.AlumnoCursoDto (a.id, a.identificador, a.dni, a.nombre, a.apellidos)\n"
		 + "      FROM AlumnoCurso l\n"
		 + "      JOIN l.alumno a\n"
		 + "     WHERE l.curso.id = :idCurso\n"
		 + "  ORDER BY a.dni")
	List<AlumnoCursoDto> findAlumnos(Long idCurso);

	/**
	 * Each null filter switches off its own condition. nombre is matched against nombre and
	 * apellidos joined by a space, so a full name typed in that order matches.
	 */
	@Query("    SELECT new com.midanix.tcap.db.repository.dto.AlumnoCursoFindDto (\n"
		 + "           c.codigo, s.codigo, k.codigo, k.id, a.dni, a.identificador, a.nombre, a.apellidos, a.correo)\n"
		 + "      FROM AlumnoCurso l\n"
		 + "      JOIN l.alumno a\n"
		 + "      JOIN l.curso k\n"
		 + "      JOIN k.asignatura s\n"
		 + "      JOIN s.centro c\n"
		 + "     WHERE (:idCentro IS NULL OR c.id = :idCentro)\n"
		 + "       AND (:idAsignatura IS NULL OR s.id = :idAsignatura)\n"
		 + "       AND (:idCurso IS NULL OR k.id = :idCurso)\n"
		 + "       AND (:dni IS NULL OR a.dni LIKE :dni)\n"
		 + "       AND (:identificador IS NULL OR a.identificador = :identificador)\n"
		 + "       AND (:nombre IS NULL OR CONCAT(a.nombre, ' ', a.apellidos) LIKE :nombre)\n"
		 + "       AND (:correo IS NULL OR a.correo LIKE :correo)\n"
		 + "  ORDER BY a.apellidos, a.nombre, c.codigo, s.codigo, k.codigo")
	List<AlumnoCursoFindDto> findBusqueda(Long idCentro, Long idAsignatura, Long idCurso, String dni, Integer identificador,
			String nombre, String correo);

	/**
	 * Búsqueda de alumnos: los filtros nulos o vacíos no cuentan y los de texto buscan por contenido
	 */
	default List<AlumnoCursoFindDto> findAlumnosBusqueda(final Long idCentro, final Long idAsignatura, final Long idCurso,
			final String dni, final Integer identificador, final String nombre, final String correo) {
		// dni, nombre and correo go through like, while the ids and identificador are compared
		// exactly.
		return findBusqueda(idCentro, idAsignatura, idCurso, like(dni), identificador, like(nombre), like(correo));
	}

	private static String like(final String texto) {
		// Blank text becomes null, which turns the filter off. Otherwise the text is trimmed and
		// wrapped: ' ana ' becomes '%ana%'.
		return null == texto || texto.isBlank() ? null : "%" + texto.trim() + "%";
	}

	/**
	 * Las notas de la matrícula, por fecha del examen
	 */
	@Query("    SELECT new com.midanix.tcap.db.repository.dto.NotaDto (\n"
		 + "           n.id, e.id, e.fecha, e.descripcion, e.estado, n.codigoBarras, n.nota, c.modelo, c.aciertos, c.fallos, c.blancos)\n"
		 + "      FROM Nota n\n"
		 + "      JOIN n.examen e\n"
		 + " LEFT JOIN n.correccion c\n"
		 + "     WHERE n.alumnoCurso.id = :id\n"
		 + "  ORDER BY e.fecha, e.id")
	List<NotaDto> findNotas(AlumnoCursoId id);

}
