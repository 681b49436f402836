package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.dto.IdDto;
import com.midanix.tcap.db.repository.dto.PreguntaAuditDto;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.db.repository.dto.PreguntaDto;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.ImportExport;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.PreguntaImporter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only transactions by default; savePregunta overrides this to allow writes.
 */
@Transactional( readOnly = true )
public interface CustomPreguntaRepository {
    // Primera Pregunta del Tema
    Optional< IdDto > findFirstId( Long idTema );

    // Identificador de la Pregunta Anterior
    Optional< IdDto > findPreviousId( Long idTema, Long idPregunta, TipoPregunta tipo );

    // Identificador de la Pregunta Siguiente
    Optional< IdDto > findNextId( Long idTema, Long idPregunta, TipoPregunta tipo );

    // Ultima Pregunta del Tema
    Optional< IdDto > findLastId( Long idTema );

    // Obtiene la lista de preguntas de un curso, subtema y etiqueta determinada
    List< PreguntaDto > findPreguntasBusqueda( Long idTema, Long idSubtema, Long idCurso, Long idIdioma, TipoPregunta tipo, String textoPregunta, Integer tiempoMinimo, Integer tiempoMaximo, String identificadorPregunta, String etiquetas, String nombreImagen );

    // Previsualización de la pregunta o del examen (lista de preguntas)
    List< PreguntaFindValue > previsualizar( Pregunta pregunta );

    /**
     * Previews a whole exam from a map of its questions.
     */
    List< PreguntaFindValue > previsualizar( Map< Long, PreguntaFindValue > preguntas );

    // Importa/Exporta preguntas desde/a un fichero

    Pregunta importar( PreguntaImporter importar, TipoPregunta tipo, Tema tema, int orden, String idioma, boolean barajarRespuestas );

    /**
     * Writes the given question data for one language to the file at ruta in the given format.
     */
    void exportar( String idioma, List< PreguntaDatosDto > datos, ImportExport importExport, TipoPregunta tipoPregunta, TCapMisc.Formato formato, String ruta );

    List< PreguntaAuditDto > findAuditReaderByIdx4( Long id );

    List< PreguntaAuditDto > findAuditReaderById( Long id );

    /**
     * Needs a writable transaction, unlike the interface default.
     */
    @Transactional
    void savePregunta( Pregunta pregunta );
}
