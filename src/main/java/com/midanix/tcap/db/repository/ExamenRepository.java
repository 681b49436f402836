/*
 * Loads Examen entities with their formula and models through fetch-join queries, and turns
 * id-based calls into calls on the Examen-based overloads by loading the exam first. Each id
 * overload calls findById and passes on the entity, or null when no row matches. Reads run in the
 * interface-wide read-only transaction, while correction, finalisation and deletion declare their
 * own read-write transaction. Deletion clears the rows linked to the exam in a fixed order before
 * removing the exam row itself.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.ProcessListener;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.repository.dto.ExamenEstadisticasDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.DatosProceso;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.exam.ExResultado;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface ExamenRepository extends JpaRepository<Examen, Long>, CustomExamenRepository {

    /**
     * Replaces the inherited lookup so the formula and the modelos collection arrive with the exam
     * in one query; LEFT joins keep exams that have neither.
     */
    @Override
    @Query("        SELECT e\n" +
           "          FROM Examen e\n" +
           "     LEFT JOIN FETCH e.formula f\n" +
           "     LEFT JOIN FETCH e.modelos m\n" +
           "         WHERE e.id = :idExamen\n")
    Optional<Examen> findById(final Long idExamen);

    /**
     * The INNER join means a formula with no exam is never returned; the Optional result expects
     * at most one formula per exam, and more than one match makes the call fail.
     */
    @Query("        SELECT f\n" +
           "          FROM Formula f\n" +
           "    INNER JOIN FETCH f.examen e\n" +
           "         WHERE e.id = :idExamen\n")
    Optional<Formula> findFormulaByExamenId(final Long idExamen);

    /**
     * Unwraps the lookup for callers that test for null rather than an Optional.
     */
    default Formula findFormula(final Long idExamen) {
        return findFormulaByExamenId(idExamen).orElse(null);
    }

    default String[][] findTablaResultados(final Long idExamen) {
        return findTablaResultados(findById(idExamen).orElse(null));
    }

    default Map<Long, PreguntaFindValue> findCopiarPreguntas(final Long idAsignatura, final Long idExamen, final TipoPregunta tipo,
                                                             final boolean duplicar) {
        return findCopiarPreguntas(idAsignatura, findById(idExamen).orElse(null), tipo, duplicar);
    }

    /**
     * Overrides the read-only default with a read-write transaction that covers the whole
     * correction.
     */
    @Transactional
    default DatosProceso corregirTest(final ProcessListener<String, ?> informador, final CursoItemDto cursoDto, final ExamenDto examenDto, final String directorio,
                                      final TipoIdentificacion tipo, final TCapMisc.TipoPlantilla tipoPlantilla, final Integer preguntas, final Integer respuestas,
                                      final Integer columnas, final Integer preguntasColumna, final Formula formula, final boolean renombrar,
                                      final boolean borrarNotas) throws ProcessException {
        var examen = findById(examenDto.getId()).orElse(null);
        // Secundaria templates take their own path and do not pass on the question, answer and
        // column counts; the last two arguments are fixed to true.
        if (tipoPlantilla == TCapMisc.TipoPlantilla.SECUNDARIA) {
            return corregirSecundario(informador, cursoDto, examen, directorio, tipo, tipoPlantilla, formula, renombrar, borrarNotas, true, true);
        } else {
            // Other templates pass the layout counts on; the final flag is true when students are
            // identified by barcode or the user setting to correct without a student is on, so a
            // barcode exam with that setting off still gets true.
            return corregir(informador, cursoDto, examen, directorio, tipo, tipoPlantilla, preguntas, respuestas,
                            columnas, preguntasColumna, formula, renombrar, borrarNotas, true,
                            tipo == TipoIdentificacion.CODIGO_BARRAS || UserData.getInstance().isCorregirSinAlumno());
        }
    }

    /**
     * Works from a list of ExResultado results instead of a directory, and also runs read-write.
     */
    @Transactional
    default DatosProceso corregirTest(final List<ExResultado> resultados, final CursoItemDto cursoDto, final Long idExamen, final TipoIdentificacion tipo,
                                      final TCapMisc.TipoPlantilla tipoPlantilla, final Formula formula, final boolean renombrar) throws ProcessException {
        var examen = findById(idExamen).orElse(null);
        // Barcode identification sets the final flag here only while a project is loaded in the
        // running application; the user setting sets it either way.
        final var proyecto = TCap.getInstance().getProyecto() != null;
        return corregir(cursoDto, examen, formula, renombrar,
                        (proyecto && tipo == TipoIdentificacion.CODIGO_BARRAS) || UserData.getInstance().isCorregirSinAlumno(), resultados);
    }

    @Transactional
    default DatosProceso corregirOposicion(final List<ExResultado> resultados, final CursoItemDto cursoDto, final Long idExamen, final TipoIdentificacion tipo,
                                           final TCapMisc.TipoPlantilla tipoPlantilla, final Formula formula, final boolean renombrar) throws ProcessException {
        // Same call as the list-based test variant except that barcode identification alone, with
        // no project check, sets the flag.
        var examen = findById(idExamen).orElse(null);
        return corregir(cursoDto, examen, formula, renombrar,
                        tipo == TipoIdentificacion.CODIGO_BARRAS || UserData.getInstance().isCorregirSinAlumno(), resultados);
    }

    default List<ExamenEstadisticasDto> findEstadisticas(final Long idExamen) {
        return findEstadisticas(findById(idExamen).orElse(null));
    }

    default File previsualizarHojaRespuesta(final Long idCentro, final Long idExamen, final Long idNota, final BigDecimal nota, final int modelo, final boolean marcar) {
        return previsualizarHojaRespuesta(idCentro, findById(idExamen).orElse(null), idNota, nota, modelo, marcar);
    }

    default List<AlumnoNotaDto> enviarCorreo(final ProcessListener<String, ?> informador, final Long idCentro, final Long idExamen,
                                             final List<AlumnoNotaDto> dtos, final boolean marcar) {
        return enviarCorreo(informador, idCentro, findById(idExamen).orElse(null), dtos, marcar);
    }

    default List<File> getFicherosCorreccion(final Long idExamen, final List<Long> idsNota, final boolean marcar) throws IOException {
        return getFicherosCorreccion(findById(idExamen).orElse(null), idsNota, marcar);
    }

    /**
     * Runs in a read-write transaction, unlike the read-only default.
     */
    @Transactional
    default void finalizar(final Long idExamen, final EstadoExamen estado) {
        finalizar(findById(idExamen).orElse(null), estado);
    }

    default void exportarNotasXls(final CursoItemDto cursoDto, final Long idExamen, final String fichero, final boolean mostrarCodigo) {
        exportarNotasXls(cursoDto, findById(idExamen).orElse(null), fichero, mostrarCodigo);
    }

    /**
     * Bulk JPQL delete: it runs directly in the database, skips entity cascades and does not
     * update entities already loaded in the persistence context.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM ModeloExamen m\n" +
           "      WHERE m.examen.id = :idExamen\n")
    void deleteModeloExamen(final Long idExamen);

    @Modifying
    @Transactional
    @Query("DELETE FROM Formula f\n" +
           "      WHERE f.id = :idExamen\n")
    void deleteFormula(final Long idExamen);

    @Modifying
    @Transactional
    @Query("DELETE FROM CodigoBarras b\n" +
           "      WHERE b.examen.id = :idExamen\n")
    void deleteCodigoBarras(final Long idExamen);

    @Modifying
    @Transactional
    @Query("DELETE FROM Examen e\n" +
           "      WHERE e.id = :idExamen\n")
    void deleteExamen(final Long idExamen);

    /**
     * Dependent rows go first (questions, notes, models, formula and barcodes) and the Examen row
     * last, so no linked row is left pointing at a removed exam; all six steps share one
     * transaction, so a runtime failure rolls them all back.
     */
    @Transactional
    default void delete(final Long idExamen) {
        borrarPreguntasEnExamen(idExamen);
        borrarNotas(idExamen);
        deleteModeloExamen(idExamen);
        deleteFormula(idExamen);
        deleteCodigoBarras(idExamen);
        deleteExamen(idExamen);
    }

}
