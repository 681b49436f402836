/*
 * Stores the barcode ranges assigned to each exam and checks them for overlap, using JPQL through
 * the injected EntityManager and using ExamenRepository to load the exam for new rows. Codes are
 * compared as strings throughout, so ordering is lexicographic: "10" sorts before "9".
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.CodigoBarras;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.Tuple;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class CustomCodigoBarrasRepositoryImpl implements CustomCodigoBarrasRepository {	

	@PersistenceContext
	private EntityManager entityManager;

	@Autowired
	private ExamenRepository examenRepository;

	@Override
	public ExamenDto exists(Long idExamen, String codigoInicial, String codigoFinal) {
		// Finds other exams with a stored range whose start or end lies inside the given bounds; a
		// stored range that strictly encloses them has neither, so it is not found. estados lists
		// every EstadoExamen value, so only a null state is excluded. The most recent exam is
		// returned, or null if there is none.
		List<ExamenDto> dtos = entityManager
				.createQuery("    SELECT new com.midanix.tcap.db.repository.dto.ExamenDto "
										+ "(e.id, e.fecha, e.descripcion)\n"
						   + "      FROM CodigoBarras b\n"
						   + "INNER JOIN b.examen e\n"
						   + "     WHERE e.id <> :idExamen\n"
						   + "       AND (b.codigoInicial BETWEEN :codigoInicial AND :codigoFinal\n"
						   + "            OR b.codigoFinal BETWEEN :codigoInicial AND :codigoFinal)\n"
						   + "       AND e.estado IN :estados\n"
						   + "  ORDER BY e.fecha DESC\n",
						     ExamenDto.class)
				.setParameter("idExamen", idExamen)
				.setParameter("codigoInicial", codigoInicial)
				.setParameter("codigoFinal", codigoFinal)
				.setParameter("estados", List.of(EstadoExamen.values()))
				.getResultList();
		
		return dtos.isEmpty() ? null : dtos.get(0);
	}

	@Override
	public Map<Long, List<String[]>> getAll() {
		List<Tuple> tuples = entityManager
				.createQuery("  SELECT b.examen.id, b.codigoInicial, b.codigoFinal\n"
						   + "    FROM CodigoBarras b\n"
						   + "ORDER BY b.codigoInicial\n",
						     Tuple.class)
				.getResultList();
		// When there are no ranges at all the result is null, not an empty map.
		if (tuples.isEmpty())
			return null;

		Map<Long, List<String[]>> map = new HashMap<>();
		List<String[]> lista = null;
		// Ranges are grouped by exam id, and each list keeps the query's ascending start order.
		for (Tuple tuple : tuples) {
			Long idExamen = (Long) tuple.get(0);
			lista = map.get(idExamen);
			if (lista == null)
				lista = new ArrayList<>();
			lista.add(new String[] { (String) tuple.get(1), (String) tuple.get(2) });
			map.put(idExamen, lista);
		}

		return map;
	}


	@Override
	@Transactional
	public void save(final Long idExamen, final String codigoInicial, final String codigoFinal) {
		// Sorted by start descending, so the first row holds this exam's highest start.
		List<Tuple> tuples = entityManager
				.createQuery("  SELECT b.id, b.codigoInicial, b.codigoFinal\n"
						   + "    FROM CodigoBarras b\n"
						   + "   WHERE b.examen.id = :idExamen\n"
						   + "ORDER BY b.codigoInicial DESC\n",
						Tuple.class)
				.setParameter("idExamen", idExamen)
				.getResultList();

		// si el último código tiene el mismo inicial se actualiza 
		if (!tuples.isEmpty()) {
			String inicio = (String) tuples.get(0).get(1);
			String fin = (String) tuples.get(0).get(2);

			// If the start equals that highest range's start but the end differs, the range's end
			// is changed in place and the method returns, skipping the insert and the cleanup
			// below. For example, a highest range of A100-A150 and a save of A100-A200 changes its
			// end to A200.
			if (codigoInicial.equals(inicio) && !codigoFinal.equals(fin)) {
				CodigoBarras codigoBarras = entityManager.find(CodigoBarras.class, (Long) tuples.get(0).get(0));
				codigoBarras.setCodigoFinal(codigoFinal);
				entityManager.merge(codigoBarras);
				return;
			}
		}

		// comprobar si ya existe el código para no grabarlo
		tuples = entityManager
				.createQuery("SELECT b.id\n"
						   + "  FROM CodigoBarras b\n"
						   + " WHERE b.examen.id = :idExamen\n"
						   + "   AND b.codigoInicial = :codigoInicial\n"
						   + "   AND b.codigoFinal = :codigoFinal\n",
						   Tuple.class)
				.setParameter("idExamen", idExamen)
				.setParameter("codigoInicial", codigoInicial)
				.setParameter("codigoFinal", codigoFinal)
				.getResultList();

		// crear y grabar el código de barras
		if (tuples.isEmpty()) {
			// An identical range is never inserted twice; if the exam id is unknown, the new row
			// gets a null exam.
			Examen examen = examenRepository.findById(idExamen).orElse(null);
			CodigoBarras codigoBarras = CodigoBarras.builder()
					.examen(examen)
					.codigoInicial(codigoInicial)
					.codigoFinal(codigoFinal)
					.build();
			entityManager.persist(codigoBarras);
		}

		// si el código de barras estaba contenido en uno de los creados se borra de la base de datos
		Query query = entityManager.createQuery("DELETE FROM CodigoBarras\n"			
								+ "      WHERE examen.id = :idExamen\n"
								+ "        AND codigoInicial >= :codigoInicial\n"
								+ "        AND codigoFinal < :codigoFinal\n")
				.setParameter("idExamen", idExamen)
				.setParameter("codigoInicial", codigoInicial)
				.setParameter("codigoFinal", codigoFinal);
		// Deletes this exam's ranges that start at or after the new start and end strictly before
		// the new end, and the strict bound keeps the row just saved. Saving A100-A200 over an
		// existing A120-A150 persists the new range and removes A120-A150.
		query.executeUpdate();
	}
}
