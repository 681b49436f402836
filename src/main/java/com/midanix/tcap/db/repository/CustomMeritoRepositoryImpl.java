/*
 * Reads and saves merit schemes and students' merit scores through JPA, using Criteria queries for
 * the search and the listing and JPQL for navigation and the per-enrolment lookup. The four
 * navigation methods walk a centre's merits that have no course, ordered by code, and each returns
 * at most one merit with its details fetched. saveMeritosAlumno writes the record and then
 * re-reads it through findMeritosAlumno. listadoMeritosAlumnos builds one row per enrolled student
 * and can expand these into per-detail rows, which setPuntuacionConcurso fills in and
 * filtrarAdmitidos filters.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AlumnoCurso_;
import com.midanix.tcap.db.entity.Alumno_;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Centro_;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Curso_;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.MeritoAlumno;
import com.midanix.tcap.db.entity.MeritoAlumno_;
import com.midanix.tcap.db.entity.MeritoDet;
import com.midanix.tcap.db.entity.Merito_;
import com.midanix.tcap.db.repository.dto.MeritoAlumnoDto;
import com.midanix.tcap.db.repository.dto.MeritoDto;
import com.midanix.tcap.db.type.TipoMerito;
import com.midanix.tcap.gui.listados.ListadoMeritosAlumnos;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.transaction.annotation.Transactional;

public class CustomMeritoRepositoryImpl implements CustomMeritoRepository {

	@PersistenceContext
	private EntityManager entityManager;
	
	/**
	 * Devuelve una lista de méritos que no se encuentran asociados a ningún curso (son méritos creados pero no utilizados)
	 */
	@Override
	public List<MeritoDto> findMeritosBusqueda(Long idCentro) {
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<MeritoDto> cq = cb.createQuery(MeritoDto.class);
		Root<Merito> root = cq.from(Merito.class);
		// A left join keeps merits without a centre when no idCentro is given; with an idCentro
		// the equality predicate drops them.
		Join<Merito, Centro> join = root.join(Merito_.centro, JoinType.LEFT);					
		
		cq.select(cb.construct(MeritoDto.class,
				root.get(Merito_.id),
				root.get(Merito_.codigo),
				root.get(Merito_.nombre)));
		
		List<Predicate> predicates = new ArrayList<>();
		
		if(idCentro!=null)
			predicates.add(cb.equal(join.get(Centro_.id), idCentro));
		
		// This predicate applies whether or not idCentro is given, so only merits not attached to
		// a course are ever listed.
		predicates.add(cb.isNull(root.get(Merito_.curso)));
		cq.where(predicates.stream().toArray(Predicate[]::new));
		
		cq.orderBy(cb.asc(root.get(Merito_.codigo)));

		return entityManager.createQuery(cq).getResultList();	
	}
	

	@Override
	public Optional<Merito> findFirst(final Long idCentro) {
		// Lowest code among the centre's course-less merits, or an empty Optional when there are
		// none; the details are fetched in the same query.
		return entityManager.createQuery(""
				+ "         SELECT m\n"
				+ "           FROM Merito m\n"
				+ "LEFT JOIN FETCH m.detalles d\n"
				+ "          WHERE m.curso IS NULL\n"
				+ "            AND m.centro.id = :idCentro\n"
				+ "       ORDER BY m.codigo\n", Merito.class)
				.setParameter("idCentro", idCentro)
				.getResultStream()
				.findFirst();
	}

	@Override
	public Optional<Merito> findPrevious(final Long idCentro, final String codigo) {
		// A strict less-than with descending order yields the nearest lower code, so with codes A,
		// B and C and codigo B the result is A; at the first code the result is empty and does not
		// wrap around.
		return entityManager.createQuery(""
				+ "          SELECT m\n"
				+ "           FROM Merito m\n"
				+ "LEFT JOIN FETCH m.detalles d\n"
				+ "          WHERE m.curso IS NULL\n"
				+ "            AND m.centro.id = :idCentro\n"
				+ "            AND m.codigo < :codigo\n"
				+ "       ORDER BY m.codigo DESC\n", Merito.class)
				.setParameter("idCentro", idCentro)
				.setParameter("codigo", codigo)
				.getResultStream()
				.findFirst();
	}

	@Override
	public Optional<Merito> findNext(final Long idCentro, final String codigo) {
		// Mirror of findPrevious: strict greater-than in ascending order, so from B the result is
		// C and from the last code it is empty.
		return entityManager.createQuery(""
				+ "          SELECT m\n"
				+ "           FROM Merito m\n"
				+ "LEFT JOIN FETCH m.detalles d\n"
				+ "          WHERE m.curso IS NULL\n"
				+ "            AND m.centro.id = :idCentro\n"
				+ "            AND m.codigo > :codigo\n"
				+ "       ORDER BY m.codigo\n", Merito.class)
				.setParameter("idCentro", idCentro)
				.setParameter("codigo", codigo)
				.getResultStream()
				.findFirst();
	}

	@Override
	public Optional<Merito> findLast(final Long idCentro) {
		// Counterpart of findFirst: the highest code.
		return entityManager.createQuery(""
				+ "         SELECT m\n"
				+ "           FROM Merito m\n"
				+ "LEFT JOIN FETCH m.detalles d\n"
				+ "          WHERE m.curso IS NULL\n"
				+ "            AND m.centro.id = :idCentro\n"
				+ "       ORDER BY m.codigo DESC\n", Merito.class)
				.setParameter("idCentro", idCentro)
				.getResultStream()
				.findFirst();
	}

	@Override
	public Optional<MeritoAlumno> findMeritosAlumno(final AlumnoCurso alumnoCurso) {
		// At most one score record is taken per enrolment; alumnoCurso must not be null because
		// its id is read directly.
		return entityManager.createQuery(""
				+ "SELECT m\n"
				+ "  FROM MeritoAlumno m\n"
				+ " WHERE m.alumnoCurso.id = :idAlumnoCurso\n", MeritoAlumno.class)
				.setParameter("idAlumnoCurso", alumnoCurso.getId())
				.getResultStream()
				.findFirst();
	}

	@Transactional
	@Override
	public Optional<MeritoAlumno> saveMeritosAlumno(final MeritoAlumno meritoAlumno) {
		// A null id marks a new record, which is persisted; otherwise the record is merged.
		if(meritoAlumno.getId()==null) {
			entityManager.persist(meritoAlumno);
		} else {
			entityManager.merge(meritoAlumno);
		}

		// The result is re-read by enrolment rather than returning the argument, so the caller
		// receives the instance found by the query.
		return findMeritosAlumno(meritoAlumno.getAlumnoCurso());
	}

	@Override
	public List<MeritoAlumnoDto> listadoMeritosAlumnos(final Merito merito, final ListadoMeritosAlumnos.Orden orden, final boolean soloAdmitidos, final boolean mostrarDesglose, final boolean ocultarDni) {
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<MeritoAlumnoDto> cq = cb.createQuery(MeritoAlumnoDto.class);
		Root<MeritoAlumno> rootMeritoAlumno = cq.from(MeritoAlumno.class);
		Join<MeritoAlumno, AlumnoCurso> joinAlumnoCurso = rootMeritoAlumno.join(MeritoAlumno_.alumnoCurso, JoinType.INNER);
		Join<AlumnoCurso, Curso> joinCurso = joinAlumnoCurso.join(AlumnoCurso_.curso, JoinType.INNER);
		Join<AlumnoCurso, Alumno> joinAlumno = joinAlumnoCurso.join(AlumnoCurso_.alumno, JoinType.INNER);
		
		cq.select(cb.construct(MeritoAlumnoDto.class,
				joinAlumno.get(Alumno_.id),
				joinAlumno.get(Alumno_.dni),
				joinAlumno.get(Alumno_.nombre),
				joinAlumno.get(Alumno_.apellidos),
				rootMeritoAlumno.get(MeritoAlumno_.puntuaciones)));
		
		// Lists every enrolment in the merit's course that has a score record; merito and its
		// course must not be null.
		cq.where(cb.equal(joinCurso.get(Curso_.id), merito.getCurso().getId()));
		
		// DNI order is the default, and the other orders re-sort this list below.
		cq.orderBy(cb.asc(joinAlumno.get(Alumno_.dni)));
				
		List<MeritoAlumnoDto> dtos = entityManager.createQuery(cq).getResultList();
		// The total is the sum of every value in puntuaciones, which is keyed by detail id as the
		// lookup further down shows; an empty map gives zero, and scores 2.5 and 1 give 3.5.
		dtos.stream().forEach(m -> m.setPuntuacionTotal(m.getPuntuaciones().values().stream().reduce(BigDecimal.ZERO, BigDecimal::add)));
		
		if(orden!=ListadoMeritosAlumnos.Orden.DNI) {
			// Primary strength makes the collator ignore accents and case. Any order other than
			// ALFABETICO sorts by total, highest first. Collections.sort is stable, so ties keep
			// the DNI order from the query.
			Collator collator = Collator.getInstance(UserData.getInstance().getLocale());
			collator.setStrength(Collator.PRIMARY);
			Comparator<MeritoAlumnoDto> comparator;
			if(orden==ListadoMeritosAlumnos.Orden.ALFABETICO)
				comparator = Comparator.comparing(MeritoAlumnoDto::getNombreCompleto, collator);
			else
				comparator = Comparator.comparing(MeritoAlumnoDto::getPuntuacionTotal, Comparator.reverseOrder());
			
			Collections.sort(dtos, comparator);
		}
		
		// Masking runs after sorting, so the DNI order comes from the real values.
		if(ocultarDni)
			dtos.stream().forEach(m -> m.setDni(TCapMisc.getDniOculto(m.getDni(), 
					UserData.getInstance().getSimbolo(), 
					UserData.getInstance().isInvertirCaracteres(), 
					UserData.getInstance().getCaracteresInicio(),
					UserData.getInstance().getCaracteresFinal())));
		
		if(mostrarDesglose || soloAdmitidos) {

			// Only CONCURSO and MERITO details become rows, in getDetallesOrdenados order; each
			// CONCURSO row heads the MERITO rows that follow it.
			List<MeritoDet> meritos = merito.getDetallesOrdenados().stream()
					.filter(x -> x.getTipo().equals(TipoMerito.CONCURSO) || x.getTipo().equals(TipoMerito.MERITO))
					.collect(Collectors.toList());

			ArrayList<MeritoAlumnoDto> lista = new ArrayList<>();
			BigDecimal puntuacionConcurso = BigDecimal.ZERO;
			HashMap<Long, BigDecimal> mapPuntuacionMinima = new HashMap<>();
			
			for(MeritoAlumnoDto eval : dtos) {
				for(MeritoDet det : meritos) {	
					
					// Each student gets one row per detail, all carrying the same student data and
					// total.
					final MeritoAlumnoDto dto = new MeritoAlumnoDto(eval.getIdAlumno(), eval.getDni(), eval.getNombre(), eval.getApellidos(), eval.getPuntuacionTotal());
					dto.setTipoMerito(det.getTipo());
					dto.setDescripcionMerito(det.getDescripcion());
					dto.setPuntuacionMaxima(det.getPuntuacionMaxima());
					
					if(det.getTipo().equals(TipoMerito.MERITO)) {
						dto.setPuntuacionObtenida(eval.getPuntuaciones().get(det.getId()));
						// Example: with details C1, M1, M2, C2, M3 and scores 2, 3 and 1, the
						// running sum reaches 5 at C2 and is written to C1's row; the final call
						// after the loops writes 1 to C2's row.
						puntuacionConcurso = puntuacionConcurso.add(dto.getPuntuacionObtenida());  
					} else {
						// A CONCURSO closes the previous group: the accumulated sum goes to the
						// earlier CONCURSO row still without a score, then the sum restarts and
						// this competition's minimum is stored for filtrarAdmitidos.
						dto.setIdConcurso(det.getId());
						setPuntuacionConcurso(lista, puntuacionConcurso);
						puntuacionConcurso = BigDecimal.ZERO;
						mapPuntuacionMinima.put(det.getId(), det.getPuntuacionMinima());
					}
					lista.add(dto);
					
				}
			}
			// Writes the sum of the last group, which no later CONCURSO closes.
			setPuntuacionConcurso(lista, puntuacionConcurso);
			
			// Without soloAdmitidos the full breakdown is returned.
			return soloAdmitidos ? filtrarAdmitidos(lista, mapPuntuacionMinima, mostrarDesglose) : lista;
		}
	
		return dtos;
	}
	
	private void setPuntuacionConcurso (final List<MeritoAlumnoDto> lista, final BigDecimal puntuacionConcurso) {
		// Walks back from the end and gives puntuacionConcurso to each CONCURSO row whose score is
		// still null. Rows filled by earlier calls are left alone, so each call sets only the rows
		// opened since the previous call.
		ListIterator<MeritoAlumnoDto> it = lista.listIterator(lista.size());
		while (it.hasPrevious()) {
			final MeritoAlumnoDto meritoAlumnoDto = it.previous();
			// The DTO's type is compared with the enum constant's name.
			if(meritoAlumnoDto.getTipoMerito().equals(TipoMerito.CONCURSO.name()) && meritoAlumnoDto.getPuntuacionObtenida()==null)
				meritoAlumnoDto.setPuntuacionObtenida(puntuacionConcurso);
		}
	}

	/**
	 * A student is admitted only when they reach the minimum in every competition. With two
	 * competitions, their student id must appear twice among the passing rows.
	 */
	private List<MeritoAlumnoDto> filtrarAdmitidos(final List<MeritoAlumnoDto> lista, HashMap<Long, BigDecimal> mapPuntuacionMinima, final boolean mostrarDesglose) {
		// A student's id is added once for each competition where their score is at or above the
		// minimum, so a score equal to the minimum passes. With no CONCURSO details the map is
		// empty, nobody is added, and the result is empty.
		ArrayList<Long> listaAdmitidos = new ArrayList<>();
		for(MeritoAlumnoDto l :lista) {
			if(l.getIdConcurso()!=null && l.getPuntuacionObtenida().compareTo(mapPuntuacionMinima.get(l.getIdConcurso()))>=0)
				listaAdmitidos.add(l.getIdAlumno());	
		}
		Map<Long, Long> contador = listaAdmitidos.stream()
				.collect(Collectors.groupingBy(l -> l, Collectors.counting()));
		
		// Rows are matched by student id, so a masked DNI does not affect the matching.
		listaAdmitidos.removeIf(l -> contador.get(l).longValue()!=mapPuntuacionMinima.size());
		// Students who are not admitted lose all their rows, both CONCURSO and MERITO.
		lista.removeIf(l -> !listaAdmitidos.contains(l.getIdAlumno()));
		
		if(mostrarDesglose)
			return lista;

		// Without the breakdown, only the first row of each student is kept. This relies on a
		// student's rows being consecutive, since the building loop adds them student by student,
		// and the first row carries the student's total.
		ArrayList<MeritoAlumnoDto> aux = new ArrayList<>();
		Long idAlumno = null;
		for(MeritoAlumnoDto l :lista) {
			if(idAlumno==null || !l.getIdAlumno().equals(idAlumno)) 
				aux.add(l);

			idAlumno = l.getIdAlumno();
		}
 
		return aux;
	}
	
}
