/*
 * Reads and deletes exam grades (Nota) through JPA. findNotas returns one row per enrolment for a
 * single exam, with its correction counts, optionally re-sorted by full name and with the DNI
 * masked. findFechas and listadoNotas feed a course grade sheet: findFechas lists the exam
 * columns, and listadoNotas folds each student's grades into one row indexed by those columns.
 * Both use getEstados, so they accept the same exam states. delete removes notes together with
 * their dependent rows in one transaction.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AlumnoCurso_;
import com.midanix.tcap.db.entity.Alumno_;
import com.midanix.tcap.db.entity.Correccion;
import com.midanix.tcap.db.entity.Correccion_;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Curso_;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Examen_;
import com.midanix.tcap.db.entity.Nota;
import com.midanix.tcap.db.entity.Nota_;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.springframework.transaction.annotation.Transactional;

public class CustomNotaRepositoryImpl implements CustomNotaRepository {
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Starts from enrolment rows (AlumnoCurso), so a student appears once per enrolment. The exam
     * filter sits in the ON clause of the note join rather than in WHERE. With a LEFT join,
     * enrolled students without a note for this exam still come back, with null note and
     * correction fields; with an INNER join they are dropped. The correction join is always LEFT,
     * so a note without a correction keeps its row with a null model and null counts.
     */
    @Override
    public List< AlumnoNotaDto > findNotas( final CursoItemDto cursoDto, final ExamenDto examenDto, final boolean ordenar, final boolean anonimo, final boolean incluirNoExaminados ) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery< AlumnoNotaDto > q = cb.createQuery( AlumnoNotaDto.class );
        Root< AlumnoCurso > l = q.from( AlumnoCurso.class );

        Join< AlumnoCurso, Alumno > a = l.join( AlumnoCurso_.alumno, JoinType.INNER );
        Join< AlumnoCurso, Curso > c = l.join( AlumnoCurso_.curso, JoinType.INNER );
        Join< AlumnoCurso, Nota > n = l.join( AlumnoCurso_.notas, incluirNoExaminados ? JoinType.LEFT : JoinType.INNER );
        n.on( cb.equal( n.get( Nota_.examen ).get( Examen_.id ), examenDto.getId() ) );
        Join< Nota, Correccion > co = n.join( Nota_.correccion, JoinType.LEFT );

        q.select( cb.construct( AlumnoNotaDto.class, a.get( Alumno_.dni ), a.get( Alumno_.identificador ),  a.get( Alumno_.nombre ),  a.get( Alumno_.apellidos ),  a.get( Alumno_.enviarCorreo ),  a.get( Alumno_.correo ),
                                                                                       n.get( Nota_.id ), n.get( Nota_.nota ), n.get( Nota_.codigoBarras ),
                                                                                       co.get( Correccion_.modelo ), co.get( Correccion_.aciertos ), co.get( Correccion_.blancos ), co.get( Correccion_.fallos ) ) );

        final List< Predicate > predicates = new ArrayList<>();
        // With a course, only its enrolments are listed. Without one, the subquery collects the id
        // of every course that has at least one note for this exam, so the result spans all those
        // courses.
        if( cursoDto != null ) {
            predicates.add( cb.equal( c.get( Curso_.id ), cursoDto.getId() ) );
        } else {
            Subquery< Long > sb = q.subquery( Long.class );
            Root< Nota > subN = sb.from( Nota.class );
            sb.select( subN.get( Nota_.alumnoCurso ).get( AlumnoCurso_.curso ).get( Curso_.id ) );
            sb.where( cb.equal( subN.get( Nota_.examen ).get( Examen_.id ), examenDto.getId() ) );
            predicates.add( c.get( Curso_.id ).in( sb ) );
        }
        q.where( predicates.stream().toArray( Predicate[]::new ) );
        // Callers get this DNI order when ordenar is false. When it is true, the DNI order still
        // decides among equal names, because Collections.sort is stable.
        q.orderBy( cb.asc( a.get( Alumno_.dni ) ) );

        final List< AlumnoNotaDto > lista = entityManager.createQuery( q ).getResultList();

        if( ordenar ) {
            ordenar( lista );
        }

        // Masking runs after sorting, so it never changes the order. It rewrites the DNI in the
        // returned objects using the symbol, the inversion flag and the start and end character
        // counts from the user settings.
        if( anonimo ) {
            for( final var item : lista ) {
                item.setDni( TCapMisc.getDniOculto( item.getDni(), UserData.getInstance().getSimbolo(), UserData.getInstance().isInvertirCaracteres(), UserData.getInstance().getCaracteresInicio(), UserData.getInstance().getCaracteresFinal() ) );
            }
        }

        return lista;
    }

    /**
     * Sorts in place by full name with a collator for the user's locale at PRIMARY strength, which
     * ignores case and accents. For example, "Álvarez" and "alvarez" compare equal and keep their
     * earlier relative order.
     */
    private void ordenar( final List< AlumnoNotaDto > lista ) {
        final Collator collator = Collator.getInstance( UserData.getInstance().getLocale() );
        collator.setStrength( Collator.PRIMARY );

        Collections.sort( lista, Comparator.comparing( AlumnoNotaDto::getNombreCompleto, collator ) );
    }

    /**
     * Returns, as id/date pairs, the exams of a course that have at least one note and a state
     * accepted by getEstados for the given type. DISTINCT collapses the one row per note into one
     * row per exam. Ordering by date and then id keeps exams on the same day in a fixed order.
     * Each date condition is skipped when its converted parameter is null.
     */
    @Override
    public List< ExamenDto > findFechas( final Long idCurso, final TipoPregunta tipo, final Date fechaInicio, final Date fechaFin ) {
        return entityManager.createQuery( "SELECT DISTINCT new com.midanix.tcap.db.repository.dto.ExamenDto (e.id, e.fecha)\n"
                                          + "          FROM Nota n\n"
                                          + "    INNER JOIN n.examen e\n"
                                          + "    INNER JOIN n.alumnoCurso l\n"
                                          + "         WHERE l.curso.id = :idCurso\n"
                                          + "           AND (:fechaInicio IS NULL OR e.fecha >= :fechaInicio)\n"
                                          + "           AND (:fechaFin IS NULL OR e.fecha <= :fechaFin)\n"
                                          + "           AND e.estado IN :estados\n"
                                          + "      ORDER BY e.fecha, e.id\n",
                                          ExamenDto.class )
                            .setParameter( "idCurso", idCurso )
                            .setParameter( "fechaInicio", TCapMisc.toLocalDate( fechaInicio ) )
                            .setParameter( "fechaFin", TCapMisc.toLocalDate( fechaFin ) )
                            .setParameter( "estados", getEstados( tipo ) )
                            .getResultList();
    }

    /**
     * Builds a grade sheet for a course: one AlumnoNotaDto per student, with each grade placed at
     * its exam's index in examenes. Unlike findFechas, the date bounds are added to the criteria
     * only when they are given.
     */
    @Override
    public List< AlumnoNotaDto > listadoNotas( final Long idCurso, final TipoPregunta tipo, final Date fechaInicio, final Date fechaFin, boolean anonimo, final List< ExamenDto > examenes ) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery< AlumnoNotaDto > q = cb.createQuery( AlumnoNotaDto.class );
        Root< Nota > n = q.from( Nota.class );

        Join< Nota, Examen > e = n.join( Nota_.examen, JoinType.INNER );
        Join< Nota, AlumnoCurso > l = n.join( Nota_.alumnoCurso, JoinType.INNER );
        Join< AlumnoCurso, Curso > c = l.join( AlumnoCurso_.curso, JoinType.INNER );
        Join< AlumnoCurso, Alumno > a = l.join( AlumnoCurso_.alumno, JoinType.INNER );

        q.select( cb.construct( AlumnoNotaDto.class, a.get( Alumno_.id ), a.get( Alumno_.dni ), a.get( Alumno_.nombre ), a.get( Alumno_.apellidos ), n.get( Nota_.nota ), e.get( Examen_.id ) ) );

        final List< Predicate > predicates = new ArrayList<>();
        predicates.add( cb.equal( c.get( Curso_.id ), idCurso ) );
        if( fechaInicio != null ) {
            predicates.add( cb.greaterThanOrEqualTo( e.get( Examen_.fecha ), TCapMisc.toLocalDate( fechaInicio ) ) );
        }
        if( fechaFin != null ) {
            predicates.add( cb.lessThanOrEqualTo( e.get( Examen_.fecha ), TCapMisc.toLocalDate( fechaFin ) ) );
        }
        predicates.add( e.get( Examen_.estado ).in( getEstados( tipo ) ) );

        q.where( predicates.stream().toArray( Predicate[]::new ) );
        // Ordering by surname, name and id keeps each student's rows adjacent, which the grouping
        // loop below relies on; two students with the same full name still stay apart because the
        // id breaks the tie and grouping compares ids.
        q.orderBy( cb.asc( a.get( Alumno_.apellidos ) ), cb.asc( a.get( Alumno_.nombre ) ), cb.asc( a.get( Alumno_.id ) ) );

        // Posición de cada examen en la lista de columnas
        final Map< Long, Integer > lista = new Hashtable<>();
        // Maps each exam id to its column index in the order of examenes; exams with ids 7, 3 and
        // 9 give 7→0, 3→1 and 9→2.
        int i = 0;
        for( final var item : examenes ) {
            lista.put( item.getId(), i++ );
        }

        // Agrupa las notas de cada alumno en una sola fila
        final List< AlumnoNotaDto > notas = entityManager.createQuery( q ).getResultList();
        final ArrayList< AlumnoNotaDto > alumnos = new ArrayList<>();
        // Each query row is one grade. A student's first row becomes that student's sheet row, and
        // every row, the first included, writes its grade into that sheet row at its exam's
        // column. With the map above, the rows (student 5, exam 3, 8.0) and (student 5, exam 9,
        // 6.5) become one row with 8.0 in column 1 and 6.5 in column 2.
        for( final var item : notas ) {
            if( alumnos.isEmpty() || !item.getIdAlumno().equals( alumnos.getLast().getIdAlumno() ) ) {
                alumnos.add( item );
            }
            if( item.getIdExamen() != null ) {
                alumnos.getLast().setNota( lista.get( item.getIdExamen() ), item.getNota() );
            }
        }

        // Re-sorts the merged rows by full name with the locale collator, after the database order
        // has already served the grouping.
        ordenar( alumnos );

        // The sheet rows in alumnos are the same objects as the first rows in notas, so masking
        // the DNI over notas also masks every returned row.
        if( anonimo ) {
            for( final var item : notas ) {
                item.setDni( TCapMisc.getDniOculto( item.getDni(), UserData.getInstance().getSimbolo(), UserData.getInstance().isInvertirCaracteres(), UserData.getInstance().getCaracteresInicio(), UserData.getInstance().getCaracteresFinal() ) );
            }
            return alumnos;
        } else {
            return alumnos;
        }
    }

    /**
     * Chooses which exam states count as graded. TEST gives the three test states, DESARROLLO
     * gives the two essay states, and any other value, null included, gives all five.
     */
    private List< EstadoExamen > getEstados( final TipoPregunta tipo ) {
        if( tipo == TipoPregunta.TEST ) {
            return List.of( EstadoExamen.CORREGIDO, EstadoExamen.CERRADO, EstadoExamen.CERRADO_SIN_CALCULAR );
        } else {
            if( tipo == TipoPregunta.DESARROLLO ) {
                return List.of( EstadoExamen.DESARROLLO_CORREGIDO, EstadoExamen.DESARROLLO_CERRADO );
            } else {
                return List.of( EstadoExamen.CORREGIDO, EstadoExamen.CERRADO, EstadoExamen.CERRADO_SIN_CALCULAR, EstadoExamen.DESARROLLO_CORREGIDO, EstadoExamen.DESARROLLO_CERRADO );
            }
        }
    }

    /**
     * Runs bulk JPQL deletes in one transaction, dependents first. Correction images and
     * corrections are matched by the same ids as the notes, assigned errors by their note, and the
     * notes go last. Bulk statements bypass the persistence context, so Nota entities that are
     * already loaded stay in memory after their rows are gone.
     */
    @Override
    @Transactional
    public void delete( final List< Long > ids ) {
        Query query;

        query = entityManager.createQuery( "DELETE FROM CorreccionImagen c\n"
                                           + "      WHERE c.id IN :ids\n" )
                              .setParameter( "ids", ids );
        query.executeUpdate();

        query = entityManager.createQuery( "DELETE FROM Correccion c\n"
                                           + "      WHERE c.id IN :ids\n" )
                              .setParameter( "ids", ids );
        query.executeUpdate();

        query = entityManager.createQuery( "DELETE FROM AsignarError e\n"
                                           + "      WHERE e.nota.id IN :ids\n" )
                              .setParameter( "ids", ids );
        query.executeUpdate();

        query = entityManager.createQuery( "DELETE FROM Nota n\n"
                                           + "      WHERE n.id IN :ids\n" )
                              .setParameter( "ids", ids );
        query.executeUpdate();
    }
}
