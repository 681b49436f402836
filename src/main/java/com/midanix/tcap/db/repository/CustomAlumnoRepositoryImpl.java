/*
 * Checks student rows before an import and looks up stored students with JPQL through the injected
 * EntityManager. comprobarAlumnos flags problems on the AlumnoImporter rows themselves. It first
 * compares the rows with each other in memory, then compares each distinct identifier with the
 * database through findByDni and findByIdentificador.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.AlumnoImporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class CustomAlumnoRepositoryImpl implements CustomAlumnoRepository {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public List<AlumnoImporter> comprobarAlumnos(final List<AlumnoImporter> alumnos) {
		// comprobar identificadores
		Map<Integer, AlumnoImporter> hAlumnos = new Hashtable<Integer, AlumnoImporter>();
		List<AlumnoImporter> vacios = new ArrayList<AlumnoImporter>();
		
		//checkings for duplicates
		Set<String> dniDuplicados=new HashSet<String>();
		Set<String> niuDuplicados=new HashSet<String>();
		Set<String> correosDuplicados=new HashSet<String>();
		
		// Empty rows are set aside for removal, a new identifier is validated and stored, and a
		// repeated identifier flags the row already stored; for example, identifiers 7, 7, 9 leave
		// two map entries with the first 7 flagged.
		for (AlumnoImporter alu : alumnos) {
			if (alu.isEmpty()) {
				vacios.add(alu);
			} else if (alu.getIdentificador() == null) {
				// Hashtable rejects null keys, so a null identifier is flagged here and continue
				// skips the checks below, which look rows up by identifier.
				alu.setIdentificadorIncorrecto(true);
				continue;
			} else if (hAlumnos.get(alu.getIdentificador()) == null) {
				// A missing DNI is flagged first; otherwise an identifier of 0, one longer than
				// eight characters counting any minus sign, or a non-digit auxiliary identifier is
				// flagged, and either way the row is still stored in the map.
				if (alu.getDni() == null || alu.getDni().isEmpty())
					alu.setDniIncorrecto(true);
				else if (alu.getIdentificador().equals(0) || alu.getIdentificador().toString().length() > 8
						|| (alu.getIdentificadorAuxiliar() != null
								&& !alu.getIdentificadorAuxiliar().chars().allMatch(Character::isDigit)))
					alu.setIdentificadorIncorrecto(true);
				hAlumnos.put(alu.getIdentificador(), alu);
			} else {
				hAlumnos.get(alu.getIdentificador()).setIdentificadorDuplicado(true);

			}
			// add returns false for a value already seen; the flag lands on the first row holding
			// this row's identifier, which is not necessarily this row.
			if(alu.getDni() != null && !dniDuplicados.add(alu.getDni())) {
				hAlumnos.get(alu.getIdentificador()).setDniDuplicado(true);
			}
			if(alu.getNiu() != null && !niuDuplicados.add(alu.getNiu())) {
				hAlumnos.get(alu.getIdentificador()).setNiuDuplicado(true);
			}
			if(alu.getCorreo() != null && !correosDuplicados.add(alu.getCorreo())) {
				hAlumnos.get(alu.getIdentificador()).setCorreoDuplicado(true);
			}
		}
		// comprobar si ya existen el dni o el idenficador para ver si es el mismo alumno
		if (hAlumnos.size() > 0) {
			for (AlumnoImporter alu : hAlumnos.values()) {

				// If the DNI is found, a generated identifier takes the stored one, and a supplied
				// identifier equal to the stored one is accepted; otherwise a stored student with
				// this identifier but a different name or surnames, ignoring case, marks it as
				// already taken.
				if (!alu.isIdentificadorDuplicado()) {
					// comprobar dni
					Alumno aluAux = this.findByDni(alu.getDni()).orElse(null);
					if (alu.isGenerado() && aluAux != null) {
						alu.setIdentificador(aluAux.getIdentificador());
					} else if (!alu.isGenerado() && aluAux != null && aluAux.getIdentificador().equals(alu.getIdentificador())) {
						// alumno correcto
					} else {
						//comprobar identificador
						Alumno alumno=this.findByIdentificador(alu.getIdentificador()).orElse(null);
						if(alumno!=null) {
							if(!alumno.getNombre().equalsIgnoreCase(alu.getNombre()) || !alumno.getApellidos().equalsIgnoreCase(alu.getApellidos())) {
								alu.setIdentificadorExiste(true);
							}
						}
					}
				}
			}
		}

		// The caller's list is changed in place and returned, so it must be modifiable.
		alumnos.removeAll(vacios);

		return alumnos;
	}

	@Override
	public boolean existsByIdAlumnoAndIdentificador(final Long idAlumno, final Integer identificador) {
		// Counts students with this identifier other than idAlumno, and a null idAlumno counts all
		// of them; with identifier 123 held only by id 5, (5, 123) gives false and (null, 123)
		// gives true.
		Long existe = entityManager
				.createQuery("          SELECT COUNT(l)\n"
						   + "            FROM Alumno l\n"
						   + "           WHERE (:idAlumno IS NULL OR  l.id <> :idAlumno)\n"
						   + "             AND l.identificador = :identificador\n",
						   	 Long.class)
				.setParameter("idAlumno", idAlumno)
				.setParameter("identificador", identificador)
				.getResultList()
				.get(0);
		if (existe > 0)
			return true;

		return false;
	}
	
	@Override
	public Optional<Alumno> findByDni(final String dni) {
		// Matches the DNI as given, the form returned by borrarLetra, that form without leading
		// zeros (one character is kept, so 00123 becomes 123 and 000 becomes 0), or that form
		// followed by a hyphen and any single character; the first match is returned in no set
		// order.
		String aux = TCapMisc.borrarLetra(dni);
		// comprobar dni
		return entityManager
				.createQuery("    SELECT l\n"
						   + "      FROM Alumno l\n"
						   + "     WHERE l.dni = :dni\n"
						   + "        OR l.dni = :dniSinLetra\n"
						   + "        OR l.dni = :dniSinCero\n"
						   + "        OR l.dni LIKE :dniGuion\n",
						   Alumno.class)
				.setParameter("dni", dni)
				.setParameter("dniSinLetra", aux)
				.setParameter("dniSinCero", aux.replaceFirst("^0+(?!$)", ""))
				.setParameter("dniGuion", aux + "-_")
				.getResultStream()
				.findFirst();
	}

	@Override
	public Optional<Alumno> findByDniAndIdentificador(final String dni, final Integer identificador) {
		return entityManager
				.createQuery("SELECT l\n"
						   + "  FROM Alumno l\n"
						   + " WHERE l.dni = :dni\n"
						   + "   AND l.identificador = :identificador\n",
						   Alumno.class)
				.setParameter("dni", dni)
				.setParameter("identificador", identificador)
				.getResultStream()
				.findFirst();
	}

	@Override
	public Optional<Alumno> findByIdentificador(final Integer identificador) {
		return entityManager
				.createQuery("    SELECT l\n"
						   + "      FROM Alumno l\n"
						   + "     WHERE l.identificador = :identificador\n",
						   Alumno.class)
				.setParameter("identificador", identificador)
				.getResultStream().findFirst();
	}

}
