/*
 * Writes enrolments and moves exam notes between them through the EntityManager, mixing managed
 * entities with bulk JPQL and native SQL. matricular finds or persists an enrolment, moverNota
 * flushes and then repoints a note row, and the public methods are built on these two. delete ends
 * by clearing the persistence context, so entities loaded earlier in the transaction become
 * detached. asignarIdentidades feeds the read sheets to guardarIdentidad or sets them aside in
 * DatosProceso.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AlumnoCursoId;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Nota;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.gui.tools.AlumnoImporter;
import com.midanix.tcap.gui.tools.DatosProceso;
import com.midanix.tcap.gui.tools.exam.ExResultado;

import java.io.File;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.transaction.annotation.Transactional;

public class CustomAlumnoCursoRepositoryImpl implements CustomAlumnoCursoRepository {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	@Transactional
	public AlumnoCurso update(final AlumnoCurso alumnoCurso) {
		// El alumno nuevo recibe aquí su id
		final Alumno alumno = entityManager.merge(alumnoCurso.getAlumno());
		// Only observaciones is taken from the argument's enrolment. Because guardado is managed,
		// the change is written at commit.
		final AlumnoCurso guardado = matricular(alumno, alumnoCurso.getCurso().getId());
		guardado.setObservaciones(alumnoCurso.getObservaciones());
		return guardado;
	}

	@Override
	@Transactional
	public void delete(final AlumnoCurso alumnoCurso, final boolean borrarAlumno) {
		final AlumnoCursoId id = alumnoCurso.getId();
		// Bulk deletes skip the persistence context, so pending inserts and updates are written
		// first.
		entityManager.flush();
		// Assignment errors reference notes, so they go before the notes. The ones tied to this
		// student and course pair go too.
		entityManager.createQuery("DELETE FROM AsignarError e WHERE e.nota.id IN (SELECT n.id FROM Nota n WHERE n.alumnoCurso.id = :id)"
				+ " OR (e.alumno.id = :idAlumno AND e.curso.id = :idCurso)")
				.setParameter("id", id).setParameter("idAlumno", id.getAlumnoId()).setParameter("idCurso", id.getCursoId())
				.executeUpdate();
		// The correction shares its note's id, and the image shares the correction's id, so the
		// image is deleted before the correction.
		for (String entidad : new String[] {"CorreccionImagen", "Correccion"}) {
			entityManager.createQuery("DELETE FROM " + entidad + " c WHERE c.id IN (SELECT n.id FROM Nota n WHERE n.alumnoCurso.id = :id)")
					.setParameter("id", id).executeUpdate();
		}
		for (String entidad : new String[] {"Nota", "MeritoAlumno"}) {
			entityManager.createQuery("DELETE FROM " + entidad + " n WHERE n.alumnoCurso.id = :id").setParameter("id", id).executeUpdate();
		}
		// Asistencia no está en el modelo compilado todavía: SQL nativo
		entityManager.createNativeQuery("DELETE FROM asistencia WHERE alumno_id = ?1 AND curso_id = ?2")
				.setParameter(1, id.getAlumnoId()).setParameter(2, id.getCursoId()).executeUpdate();
		entityManager.createQuery("DELETE FROM AlumnoCurso l WHERE l.id = :id").setParameter("id", id).executeUpdate();
		// Removing the student also drops its remaining assignment errors and its photo, which
		// shares the student's id, before the student row itself.
		if (borrarAlumno) {
			entityManager.createQuery("DELETE FROM AsignarError e WHERE e.alumno.id = :idAlumno")
					.setParameter("idAlumno", id.getAlumnoId()).executeUpdate();
			entityManager.createQuery("DELETE FROM AlumnoImagen i WHERE i.id = :idAlumno")
					.setParameter("idAlumno", id.getAlumnoId()).executeUpdate();
			entityManager.createQuery("DELETE FROM Alumno a WHERE a.id = :idAlumno")
					.setParameter("idAlumno", id.getAlumnoId()).executeUpdate();
		}
		// Clearing detaches every entity, since cached ones may reflect rows just deleted. Callers
		// must reload whatever they still need.
		entityManager.clear();
	}

	@Override
	@Transactional
	public AlumnoCurso guardarNoAsignado(final AlumnoCurso noAsignado, final Long idNota, final Integer identificador) {
		final Alumno alumno = entityManager
				.createQuery("SELECT a FROM Alumno a WHERE a.identificador = :identificador", Alumno.class)
				.setParameter("identificador", identificador)
				.getSingleResult();
		final AlumnoCurso nueva = matricular(alumno, noAsignado.getCurso().getId());
		// Order matters: the new enrolment exists before the note points at it, and the old
		// enrolment is deleted only after the note has left it.
		moverNota(idNota, nueva);
		delete(noAsignado, false);
		// delete cleared the context, so the enrolment is read again instead of returning the
		// detached object.
		return entityManager.find(AlumnoCurso.class, nueva.getId());
	}

	@Override
	@Transactional
	public void guardarIdentidad(final Object[] datos, final int numNotas) {
		// datos comes from asignarIdentidades: [0] is the student, [1] the note and [4] the
		// previous enrolment. The student is merged so that a new one gets its id.
		final Alumno alumno = entityManager.merge((Alumno) datos[0]);
		final Nota nota = (Nota) datos[1];
		final AlumnoCurso anterior = (AlumnoCurso) datos[4];
		final AlumnoCurso nueva = matricular(alumno, anterior.getCurso().getId());
		// Same enrolment: the note already belongs to this student, so there is nothing to move or
		// delete.
		if (nueva.getId().equals(anterior.getId())) {
			return;
		}
		moverNota(null == nota ? null : nota.getId(), nueva);
		// numNotas is the previous enrolment's note count before the move. With 1, the move
		// empties that enrolment and it is removed.
		if (numNotas <= 1) {
			delete(anterior, false);
		}
	}

	@Override
	@Transactional
	public void copyAlumnos(final Long idCurso, final List<AlumnoCursoDto> alumnos) {
		for (AlumnoCursoDto dto : alumnos) {
			// getReference avoids loading each student, since matricular only needs its id.
			// Students already enrolled are left as they are.
			matricular(entityManager.getReference(Alumno.class, dto.getId()), idCurso);
		}
	}

	@Override
	@Transactional
	public void moveAlumnos(final Long idOrigen, final Long idDestino, final List<AlumnoCursoDto> alumnos) {
		for (AlumnoCursoDto dto : alumnos) {
			// When the student is already in the destination, moving would repeat that key, so the
			// origin enrolment is deleted instead.
			if (null != entityManager.find(AlumnoCurso.class, new AlumnoCursoId(dto.getId(), idDestino))) {
				entityManager.createNativeQuery("DELETE FROM alumno_curso WHERE alumno_id = ?1 AND curso_id = ?2")
						.setParameter(1, dto.getId()).setParameter(2, idOrigen).executeUpdate();
			} else {
				entityManager.createNativeQuery("UPDATE alumno_curso SET curso_id = ?1 WHERE alumno_id = ?2 AND curso_id = ?3")
						.setParameter(1, idDestino).setParameter(2, dto.getId()).setParameter(3, idOrigen).executeUpdate();
			}
		}
		// The native statements bypass the context, so it is cleared to drop stale enrolments.
		entityManager.clear();
	}

	@Override
	@Transactional
	public DatosProceso asignarIdentidades(final Long idCurso, final ExamenDto examenDto, final Map<String, AlumnoImporter> hIdentificacion,
			final boolean renombrar, final List<ExResultado> hojas) {
		final DatosProceso datos = new DatosProceso(false);
		datos.setTotal(hojas.size());
		for (ExResultado hoja : hojas) {
			final String codigoBarras = hoja.getExamen().getCodigoBarras();
			final String identificador = hoja.getExamen().getDni().getDni();
			final String fichero = null == hoja.getFileName() ? "" : new File(hoja.getFileName()).getName();
			final List<Nota> notas = entityManager.createQuery("SELECT n FROM Nota n JOIN FETCH n.alumnoCurso l JOIN FETCH l.curso"
					+ " WHERE n.examen.id = :idExamen AND n.codigoBarras = :codigoBarras", Nota.class)
					.setParameter("idExamen", examenDto.getId()).setParameter("codigoBarras", codigoBarras).getResultList();
			final AlumnoImporter identidad = null == identificador ? null : hIdentificacion.get(identificador);
			// A sheet fails when no note of the exam has its barcode, or when its identifier is
			// not in hIdentificacion. A missing note takes priority in the message.
			if (notas.isEmpty() || null == identidad) {
				datos.addFallo(hoja, true, hoja.getFileName(), notas.isEmpty()
						? Misc.getBundle("AlumnoCursoRepository.error.codigoBarras", fichero, codigoBarras)
						: Misc.getBundle("AlumnoCursoRepository.error.identificador", fichero, identificador));
				continue;
			}
			final Nota nota = notas.get(0);
			final AlumnoCurso anterior = nota.getAlumnoCurso();
			// Gets the stored student with that DNI, or a new unsaved one carrying just the DNI.
			final Alumno alumno = entityManager.createQuery("SELECT a FROM Alumno a WHERE a.dni = :dni", Alumno.class)
					.setParameter("dni", identidad.getDni()).getResultStream().findFirst().orElse(Alumno.builder().dni(identidad.getDni()).build());
			if (entityManager.contains(alumno)) {
				// Detached so the setters below are not flushed on their own; guardarIdentidad
				// writes them through merge.
				entityManager.detach(alumno);
			}
			alumno.setIdentificador(identidad.getIdentificador());
			alumno.setNiu(identidad.getNiu());
			alumno.setNombre(identidad.getNombre());
			alumno.setApellidos(identidad.getApellidos());
			alumno.setCorreo(identidad.getCorreo());
			alumno.setMovil(identidad.getMovil());
			// This is the layout guardarIdentidad reads: [2] stays null and [3] holds the
			// identifier read from the sheet.
			final Object[] guardar = { alumno, nota, null, identificador, anterior };
			// Si el alumno ya tiene otra hoja en el examen, el usuario decide si se copian los datos
			if (null != alumno.getId() && entityManager.createQuery("SELECT COUNT(n) FROM Nota n WHERE n.examen.id = :idExamen"
					+ " AND n.alumnoCurso.alumno.id = :idAlumno AND n.id <> :idNota", Long.class).setParameter("idExamen", examenDto.getId())
					.setParameter("idAlumno", alumno.getId()).setParameter("idNota", nota.getId()).getSingleResult() > 0) {
				datos.addFalloOposiciones(Misc.getBundle("AlumnoCursoRepository.error.notaExamen", fichero, identidad.getDni()), identidad.getDni());
				datos.addGuardarOposiciones(identidad.getDni(), guardar);
				continue;
			}
			// Counted before the move, so guardarIdentidad can tell whether the note was the
			// previous enrolment's only one.
			guardarIdentidad(guardar, entityManager.createQuery("SELECT COUNT(n) FROM Nota n WHERE n.alumnoCurso = :matricula", Long.class)
					.setParameter("matricula", anterior).getSingleResult().intValue());
			if (renombrar && null != hoja.getFileName()) {
				final File hojaLeida = new File(hoja.getFileName());
				// The new name is the identifier plus the old extension: a sheet 'hoja7.png' read
				// as '123' becomes '123.png' in the same folder.
				hojaLeida.renameTo(new File(hojaLeida.getParentFile(), identificador + (fichero.contains(".") ? fichero.substring(fichero.lastIndexOf('.')) : "")));
			}
		}
		return datos;
	}

	// La matrícula del alumno en el curso, que se crea si no existe
	private AlumnoCurso matricular(final Alumno alumno, final Long idCurso) {
		final AlumnoCurso guardada = entityManager.find(AlumnoCurso.class, new AlumnoCursoId(alumno.getId(), idCurso));
		if (null != guardada) {
			return guardada;
		}
		// The course is only referenced, not loaded, and the new enrolment is managed from here
		// on.
		final AlumnoCurso nueva = new AlumnoCurso(alumno, entityManager.getReference(Curso.class, idCurso));
		entityManager.persist(nueva);
		return nueva;
	}

	// Pasa la nota a la matrícula
	private void moverNota(final Long idNota, final AlumnoCurso matricula) {
		if (null == idNota) {
			return;
		}
		// Flushes so that a just-persisted enrolment row exists before the native UPDATE repoints
		// the note to it.
		entityManager.flush();
		entityManager.createNativeQuery("UPDATE nota SET alumno_id = ?1, curso_id = ?2 WHERE id = ?3")
				.setParameter(1, matricula.getId().getAlumnoId()).setParameter(2, matricula.getId().getCursoId())
				.setParameter(3, idNota).executeUpdate();
	}

}
