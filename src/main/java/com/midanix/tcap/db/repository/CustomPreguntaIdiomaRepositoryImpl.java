/*
 * Attaches translations in one language to the questions of a theme that still lack one. importar
 * pairs the imported items, in order, with those untranslated questions. importarPregunta turns
 * each item into a PreguntaIdioma with its image and, for test questions, its answers, and
 * importar then persists it. The first question translated is returned.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.exception.ProcessException;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.image.PreguntaImagenIdioma;
import com.midanix.tcap.db.entity.image.RespuestaImagenIdioma;
import com.midanix.tcap.db.repository.dto.IdDto;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.tools.PreguntaImporter;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class CustomPreguntaIdiomaRepositoryImpl implements CustomPreguntaIdiomaRepository {
    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private PreguntaRepository preguntaRepository;

    /**
     * The query right-joins translations in the given language onto the theme's questions and
     * keeps only the questions where no translation matched. Results are ordered by type
     * descending and then by id, and that order decides which question each imported item lands
     * on.
     */
    @Override
    @Transactional
    public Pregunta importar( final List< PreguntaImporter > importar, final TipoPregunta tipo, final Tema tema, final String idioma ) {
        // Obtenemos la lista preguntas
        final List< IdDto > ids = entityManager.createQuery(
            "    SELECT new com.midanix.tcap.db.repository.dto.IdDto (p.id)\n"
            + "      FROM PreguntaIdioma d\n"
            + "RIGHT JOIN d.pregunta p WITH d.idioma = :idioma\n"
            + "INNER JOIN p.temas t\n"
            + "     WHERE t.tema.id = :idTema\n"
            + "       AND d.id IS NULL\n"
            + "  ORDER BY p.tipo DESC, p.id\n", IdDto.class )
                                 .setParameter( "idioma", idioma )
                                 .setParameter( "idTema", tema.getId() )
                                 .getResultList();

        Pregunta pregunta = null;
        Pregunta primera = null;
        int i = 0;

        if( ids.size() == 0 ) {
            throw new ProcessException( Misc.getBundle( "PreguntaIdiomaRepository.error.noPreguntas" ) );
        }
        // Fewer items than untranslated questions is allowed; the leftover questions stay
        // untranslated.
        if( importar.size() > ids.size() ) {
            throw new ProcessException( Misc.getBundle( "PreguntaIdiomaRepository.error.totalPreguntas" ) );
        }

        for( final var item : importar ) {
            // The i-th item goes to the i-th untranslated question: with ids 12, 15 and 20 and two
            // items, questions 12 and 15 get translations.
            pregunta = preguntaRepository.findById( ids.get( i ).getId() ).orElse( null );
            // The answer count must match the question's; the error message reports the item's
            // 1-based position.
            if( pregunta.getRespuestas().size() != item.getRespuestas().size() ) {
                throw new ProcessException( Misc.getBundle( "PreguntaIdiomaRepository.error.totalRespuestas", String.valueOf( i + 1 ) ) );
            }

            entityManager.persist( importarPregunta( item, tipo, idioma, pregunta ) );
            if( primera == null ) {
                primera = pregunta;
            }
            i++;
        }

        // This is null only when importar is empty, because the checks above already require at
        // least one untranslated question.
        return primera;
    }

    private PreguntaIdioma importarPregunta( final PreguntaImporter data, final TipoPregunta tipo, final String idioma, final Pregunta pre ) {
        // These are indices into each answer's string array: position 0 holds the correctness
        // marker and position 1 holds the text.
        final int CORRECTA = 0;
        final int RES_TEXTO = 1;

        final HTMLEditorPane htmlEditorPane = new HTMLEditorPane();

        final PreguntaIdioma pid = PreguntaIdioma.builder().pregunta( pre ).cuestion( data.getPregunta() ).idioma( idioma ).build();

        if( data.getImagen() != null ) {
            pid.addImagen( new PreguntaImagenIdioma( data.getImagen().getLeft() ) );
            pid.getImagen().guardarCopia();
        }

        // Only test questions get answer rows. Essay questions keep just the statement and the
        // image, and any other type throws.
        if( tipo == TipoPregunta.TEST ) {
            if( data.getRespuestas() != null && data.getRespuestas().size() > 0 ) {
                for( final var item : data.getRespuestas().keySet() ) {
                    final RespuestaIdioma rid = new RespuestaIdioma();
                    rid.setPreguntaIdioma( pid );
                    rid.setOrden( item );
                    rid.setTexto( htmlEditorPane.convertText( data.getRespuestas().get( item )[RES_TEXTO] ) );
                    // An answer counts as correct only when its marker is exactly "A+".
                    rid.setCorrecta( "A+".equals( data.getRespuestas().get( item )[CORRECTA] ) );
                    // The image map is looked up with the same key as the answer, and that key is
                    // stored as the answer's order.
                    if( data.getRespuestaImagen().get( item ) != null && data.getRespuestaImagen().get( item ).getLeft() != null ) {
                        rid.addImagen( new RespuestaImagenIdioma( data.getRespuestaImagen().get( item ).getLeft() ) );
                        rid.getImagen().guardarCopia();
                        // Respuesta formada solo por la imagen
                        if( rid.getTexto().trim().length() == 0 ) {
                            rid.setTexto( "#onlyImage" );
                        }
                    }
                    pid.addRespuesta( rid );
                }
                return pid;
            } else {
                return pid;
            }
        } else if( tipo == TipoPregunta.DESARROLLO ) {
            return pid;
        } else {
            throw new NotImplementedException( "tipo", tipo );
        }
    }
}
