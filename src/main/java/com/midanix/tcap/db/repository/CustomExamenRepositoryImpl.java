/*
 * Implements the custom part of the exam repository over JPA. It picks bank questions by chapter
 * or difficulty ranges, freezes them into an exam with per-model layouts, draws answer and
 * identification sheets, grades scanned sheets through external recognizers, and computes
 * statistics and grade exports and imports. Grading shares one pipeline: getDimension sizes the
 * exam, getPlantilla builds a per-model Boolean template, and calcularNota compares each sheet's
 * marks with it. Each ModeloExamen Configuracion stores ordered question and answer ids, which
 * several methods use to map other models back to model 1. The public methods that write to the
 * database are annotated @Transactional.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.annotation.AnnotationsUtil;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.exception.RestrictionException;
import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.tool.ProcessListener;
import com.midanix.components.AplDecimalField;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AlumnoCursoId;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Correccion;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.ModeloExamen;
import com.midanix.tcap.db.entity.Nota;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaEnExamen;
import com.midanix.tcap.db.entity.RespuestaEnExamen;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.image.CentroImagen;
import com.midanix.tcap.db.entity.image.CorreccionImagen;
import com.midanix.tcap.db.entity.image.PreguntaEnExamenImagen;
import com.midanix.tcap.db.entity.image.RespuestaEnExamenImagen;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.repository.dto.ExamenEstadisticasDto;
import com.midanix.tcap.db.repository.dto.InterpretarDto;
import com.midanix.tcap.db.repository.dto.NotaCorregirDto;
import com.midanix.tcap.db.repository.dto.NotaExportarDto;
import com.midanix.tcap.db.repository.dto.PreguntaCargarDto;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenCopiarDto;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenDto;
import com.midanix.tcap.db.type.AlumnoField;
import com.midanix.tcap.db.type.Configuracion;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoInvalidado;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.excel.TCapXls;
import com.midanix.tcap.excel.beans.TCapNotaExamen;
import com.midanix.tcap.excel.beans.TCapNotaExamenData;
import com.midanix.tcap.excel.beans.TCapNotaExamenHead;
import com.midanix.tcap.gui.beans.CabeceraPlantillaBean;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.AlumnoImporter;
import com.midanix.tcap.gui.tools.DatosProceso;
import com.midanix.tcap.gui.tools.ImportExport;
import com.midanix.tcap.gui.tools.MailUtilities;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.RespuestaFindValue;
import com.midanix.tcap.gui.tools.exam.ExParams;
import com.midanix.tcap.gui.tools.exam.ExResultado;
import com.midanix.tcap.gui.tools.exam.ExSheetParams;
import com.midanix.tcap.gui.tools.exam.ProcessExam;
import com.midanix.tcap.gui.tools.exam.RunTCapAs;
import com.midanix.tcap.gui.tools.exam.RunTCapCo;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.JEditorPane;
import javax.validation.constraints.DecimalMax;

import lombok.Getter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no mutable state beyond the injected collaborators and constant indexes. Each call builds
 * its own matrices from the database and from settings read through UserData.
 */
public class CustomExamenRepositoryImpl implements CustomExamenRepository {

  /**
   * Shared persistence context used by every query here. Bulk JPQL updates and deletes issued
   * through it bypass entity cascades and do not refresh entities that are already loaded.
   */
  @PersistenceContext
  private EntityManager entityManager;

  @Autowired
  private AlumnoRepository alumnoRepository;

  @Autowired
  private AlumnoCursoRepository alumnoCursoRepository;

  @Autowired
  private AsignarErrorRepository asignarErrorRepository;

  @Autowired
  private CentroRepository centroRepository;

  @Autowired
  private CursoRepository cursoRepository;

  // Perezoso: el repositorio incluye este fragmento
  @Autowired
  @Lazy
  private ExamenRepository examenRepository;

  @Autowired
  private NotaRepository notaRepository;

  /**
   * Row index where student rows begin in the grading and export matrices. The rows before it hold
   * the header and per-question counts, so the student count is the matrix length minus three.
   */
  private final int INI_ALUMNOS = 3;
  /**
   * First column holding per-question data in those matrices. Columns zero to six carry grade id,
   * identifier, name, hits, misses, blanks and grade, named by the constants below.
   */
  private final int INI_PREGUNTAS = 7;
  /**
   * Row indexes of the small matrices handed to prepararMatriz, also used for the two count
   * columns of getRespuestas. In prepararMatriz, row zero acts as the flag row that selects which
   * columns to keep.
   */
  private final int RESPUESTAS_TOTAL = 0;
  private final int RESPUESTAS_NUMERO = 1;
  /**
   * Column indexes of one export row. PREGUNTAS has the same value as INI_PREGUNTAS and marks
   * where the question columns start.
   */
  private final int NOTA_ID = 0;
  private final int ID = 1;
  private final int NOMBRE = 2;
  private final int ACIERTOS = 3;
  private final int FALLOS = 4;
  private final int BLANCOS = 5;
  private final int NOTA = 6;
  private final int PREGUNTAS = 7;

  /**
   * Starts from the user's hand-picked questions and tops up every range with random picks until
   * each holds its requested amount; the returned list mixes both. The ids set is shared across
   * ranges, so a question used for one range is never drawn for another. Candidates arrive from
   * findPreguntasExamen sorted by seleccion, and getIndice depends on that order to find each
   * range's contiguous slice.
   */
  @Override
  public List<PreguntaFindValue> seleccionAleatoria(final Long idAsignatura, final TipoPregunta tipo,
    final List<PreguntaFindValue> preguntasSeleccionadas, final Set<Tema> temas,
    final List<Rango> rangos, final int maxRespuesta, final Date fechaOmitir, final boolean dificultad) throws ProcessException {
    List<PreguntaFindValue> lista = new ArrayList<>(preguntasSeleccionadas);
    List<PreguntaFindValue> listaNoValidas = new ArrayList<>();
    Set<Long> ids = new HashSet<>();
    Random r = new Random();

    // Comprobar centinelas
    comprobarConfiguracion(preguntasSeleccionadas, rangos, false);

    // Buscar lista de preguntas en la asignatura, etiqueta o dificultad que traerán las cuestiones
    List<PreguntaFindValue> preguntas = findPreguntasExamen(idAsignatura, tipo, temas, rangos, maxRespuesta, fechaOmitir, dificultad, false);
    // A test question is usable only with exactly one correct answer, as counted by
    // marcarPreguntasTestInvalidas. A question with zero or two correct answers is removed here
    // and can never be drawn.
    if (tipo == TipoPregunta.TEST) {
      // Eliminar las que tengan 0 o mas de 1 respuesta correcta
      for (PreguntaFindValue pfv : preguntas) {
        if (pfv.getCorrectas() == 0 || pfv.getCorrectas() > 1) {
          listaNoValidas.add(pfv);
        }
      }
      preguntas.removeAll(listaNoValidas);
    }

    // Por cada conjunto de rangos, nos traeremos la composicion que nos haya indicado el usuario
    for (Rango cfg : rangos) {
      int numPreguntas = 0;
      // inicio is the first position whose seleccion reaches the range minimum, and fin is the
      // number of candidates in the range minus one. With seleccion values 0,0,1,2,2,3 and a range
      // of 1 to 2, inicio is 2 and the upper index is 4. That makes fin 2, so three candidates
      // exist.
      int inicio = getIndice(preguntas, cfg.getMinimo(), false);
      int fin = getIndice(preguntas, cfg.getMaximo(), true) - inicio;
      // Fails early when the range holds fewer candidates than requested. A cantidad of zero skips
      // this check, and the drawing loop below then adds nothing.
      if (cfg.getCantidad() > 0 && fin + 1 < cfg.getCantidad()) {
        throw new ProcessException(Misc.getBundle(dificultad ? "ExamenRepository.error.aleatorioDificultad" : "ExamenRepository.error.aleatorioTemas"));
      }
      // In difficulty mode, when the range holds exactly as many candidates as requested, all of
      // them are taken without random draws. Each one gets an order of the current time plus its
      // index, and the whole accumulated list is reshuffled after every addition.
      if (cfg.getCantidad() == fin + 1 && dificultad) {
        // Si hay justo las preguntas especificadas con la misma dificultad las cargamos todas
        for (int i = inicio; i < inicio + fin + 1; i++) {
          PreguntaFindValue preguntaAux = preguntas.get(i);
          preguntaAux.setOrden(new Date().getTime() + i );
          lista.add(preguntaAux);
          Collections.shuffle(lista); // Mezclamos las listas
        }
      } else {
        // Controlar las preguntas diferentes que se eligieron (ni centinelas, ni random)
        for (PreguntaFindValue pfv : preguntasSeleccionadas) {
          // A preselected question counts toward this range only when its seleccion lies inside
          // it. A null seleccion is never skipped, so such a question counts toward the first
          // range processed. The shared ids set also keeps any question from counting twice across
          // ranges.
          if ((pfv.getSeleccion() != null) &&
            (pfv.getSeleccion() != null && (pfv.getSeleccion() < cfg.getMinimo() || pfv.getSeleccion() > cfg.getMaximo())) ) {
            continue;
          }
          if (ids.add(pfv.getId())) {
            numPreguntas += 1;
          }
        }
        // The counter drops on every successful pick, not on collisions. Collisions are therefore
        // retried until a hundred questions have been added for this range, and only after that
        // does a collision start the in-order scan. The counter is reset for each range.
        int comprobar = 100; // Intentos aleatorios de elegir una pregunta
        while (numPreguntas < cfg.getCantidad()) {
          // Draws a position inside the range slice. r.nextInt(fin + 1) yields 0 to fin, so with
          // inicio 2 and fin 2 the pick is position 2, 3 or 4.
          int aux = inicio + r.nextInt(fin + 1);
          if (!ids.contains(preguntas.get(aux).getId())) {
            PreguntaFindValue preguntaAux = preguntas.get(aux);
            // The order value is the current time in milliseconds plus the list size.
            // cargarPreguntas later turns it into the question's comparable text, so the exam
            // keeps the order of selection.
            preguntaAux.setOrden(new Date().getTime() + lista.size());
            ids.add(preguntaAux.getId());
            lista.add(preguntaAux);
            comprobar--;
            numPreguntas += 1;
          } else {
            // El random no ha sido satisfactorio
            if (comprobar > 0 || dificultad) {
              // Collisions are retried while the counter is positive. In difficulty mode they are
              // always retried and never reach the scan.
              continue;
            }
            // Comprobar en orden si queda alguna pregunta disponible
            for (int i = inicio; i < inicio + fin + 1; i++) {
              PreguntaFindValue preguntaAux = preguntas.get(i);
              if (!ids.contains(preguntaAux.getId())) {
                comprobar = 100;
                break;
              }
            }
            // Still being zero here means the in-order scan found no unused question in the slice,
            // so the range cannot be filled. Finding one instead resets the counter to a hundred,
            // and drawing resumes.
            if (comprobar == 0) {
              throw new ProcessException(getErrorNoPreguntas(cfg));
            }
          }
        }
      }
    }
    return lista;
  }

  /**
   * Computes, for each range, how many requested slots remain after the preselected questions;
   * each question is charged only to the first range containing its seleccion. For random
   * selection (examen false), any negative remainder means too many were preselected and raises an
   * error. For a full exam the remainders must sum to exactly zero. Example: a range asking for 3
   * with 4 preselected inside it leaves -1 and fails in random mode. The remainders stay stored on
   * the caller's Rango objects.
   */
  @Override
  public void comprobarConfiguracion(final List<PreguntaFindValue> preguntasSeleccionadas, final List<Rango> composicion, final boolean examen) {
    for (Rango rango : composicion) {
      rango.setRestantes(rango.getCantidad());
    }
    for(PreguntaFindValue pfv : preguntasSeleccionadas) {
      for (Rango rango : composicion) {
        if ( (pfv.getSeleccion() >= rango.getMinimo()) && (pfv.getSeleccion() <= rango.getMaximo()) ) {
          rango.setRestantes(rango.getRestantes() - 1);
          // Una pregunta solo puede estar en un rango
          break;
        }
      }
    }
    int total = 0;
    for (Rango rango : composicion) {
      if (examen) {
        total += rango.getRestantes();
      } else if (rango.getRestantes() < 0) {
        throw new ProcessException(getErrorNoPreguntas(rango));
      }
    }
    if (examen && total != 0) {
      throw new ProcessException(Misc.getBundle("ExamenRepository.error.comprobarConfiguracion"));
    }
  }

  /**
   * Builds the candidate list for selection. It picks which topics and difficulties to query,
   * fetches aggregated rows, drops questions used in an exam after fechaOmitir, adds labels and
   * chapters, and returns the list sorted by seleccion. manual decides whether chapter mode keeps
   * one entry per question or one copy per chapter.
   */
  private List<PreguntaFindValue> findPreguntasExamen(final Long idAsignatura, final TipoPregunta tipo,
    final Set<Tema> temas, final List<Rango> rangos, final int maxRespuesta, final Date fechaOmitir, final boolean dificultad,
    final boolean manual) throws ProcessException {

    Set<Integer> dificultades = new HashSet<>();
    Set<Long> idTemas = new HashSet<>();
    LinkedHashMap<Long, PreguntaFindValue> preguntas = new LinkedHashMap<>();

    // Difficulty mode uses every given topic and expands each range into its integer difficulties,
    // so a range of 2 to 4 queries 2, 3 and 4.
    if (dificultad) {
      for (Tema tem : temas) {
        idTemas.add(tem.getId());
      }
      for (Rango rango : rangos) {
        for (int i = rango.getMinimo(); i <= rango.getMaximo(); i++) {
          dificultades.add(i);
        }
      }
    } else {
      // Chapter mode treats range bounds as zero-based chapters. A topic qualifies when its
      // capitulo minus one lies in some range, so a range of 0 to 2 covers chapters 1 to 3, and
      // every difficulty from 0 to 9 is allowed.
      for (Tema tem : temas) {
        for (Rango rango : rangos) {
          if (tem.getCapitulo() >= rango.getMinimo() + 1 && tem.getCapitulo() <= rango.getMaximo() + 1) {
            idTemas.add(tem.getId());
          }
        }
      }
      Collections.addAll(dificultades, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
    }
    // Nothing can match without topics or difficulties, so the query is skipped and an empty list
    // is returned.
    if (idTemas.size() == 0 || dificultades.size() == 0) {
      return new ArrayList<>();
    }

    // The right join keeps questions never placed in an exam. The two distinct counts give the
    // number of uses and the number of answers, and MAX of the exam date gives the last use.
    // Grouping by chapter yields one row per chapter, and HAVING drops questions with more answers
    // than maxRespuesta.
    List<PreguntaEnExamenDto> dtos = entityManager
      .createQuery(
        "    SELECT new com.midanix.tcap.db.repository.dto.PreguntaEnExamenDto (\n" +
        "      p.id, p.cuestion, p.dificultad, t.capitulo, COUNT(DISTINCT x.id), COUNT(DISTINCT r.id), MAX(e.fecha))\n" +
        "      FROM PreguntaEnExamen x\n" +
        "RIGHT JOIN x.pregunta p\n" +
        " LEFT JOIN x.examen e\n" +
        "INNER JOIN p.temas s\n" +
        "INNER JOIN s.tema t\n" +
        " LEFT JOIN p.respuestas r\n" +
        "     WHERE p.dificultad IN :dificultades\n" +
        "       AND t.id IN :idTemas\n" +
        "       AND p.tipo = :tipo\n" +
        "  GROUP BY p.id, p.cuestion, p.dificultad, t.capitulo\n" +
        "    HAVING COUNT(DISTINCT r.id) <= :maxRespuestas\n"
      , PreguntaEnExamenDto.class)
      .setParameter("dificultades", dificultades)
      .setParameter("idTemas", idTemas)
      .setParameter("tipo", tipo)
      .setParameter("maxRespuestas", (long) maxRespuesta)
      .getResultList();
    // Keeps questions that were never used or whose last use compares at or before fechaOmitir.
    // Rows repeated for several chapters share an id, so the map keeps one entry per question at
    // its first insertion position, holding the values of the last row.
    for (PreguntaEnExamenDto dto : dtos) {
      if (dto.getFecha() == null || MiscBase.compare(TCapMisc.toDate(dto.getFecha()), fechaOmitir) <= 0) {
        preguntas.put(dto.getId(), new PreguntaFindValue().convert(dto));
      }
    }
    // When the query found questions but the date filter removed every one, the error names the
    // date filter instead of returning an empty pool.
    if (preguntas.size() == 0 && dtos.size() != 0) {
      throw new ProcessException(Misc.getBundle("ExamenRepository.error.fechaOmitir"));
    }
    cargarPreguntas(idAsignatura, preguntas, tipo);

    return ordenarPreguntas(new ArrayList<>(preguntas.values()), dificultad, manual);
  }

  /**
   * Relies on ascending seleccion order. Without max, it returns the first index whose seleccion
   * reaches valor. With max, it finds the first index past valor and returns the one before it,
   * which is the last index inside. When no element qualifies it returns the last index, so a
   * minimum above every candidate also yields the last position.
   */
  private int getIndice(final List<PreguntaFindValue> preguntas, int valor, final boolean max) {
    if (max) {
      valor++;
    }
    for (int i = 0; i < preguntas.size(); i++) {
      if (preguntas.get(i).getSeleccion() >= valor) {
        return max ? i - 1 : i;
      }
    }
    return preguntas.size() - 1;
  }

  /**
   * The error shows the amount and the range bounds as one-based values, so an internal range of 0
   * to 2 is reported as 1 to 3.
   */
  private String getErrorNoPreguntas(final Rango rango) {
    return Misc.getBundle("ExamenRepository.error.noPreguntas",
      rango.getCantidad().toString(), Integer.toString(rango.getMinimo() + 1), Integer.toString(rango.getMaximo() + 1));
  }

  /**
   * Adds labels and subject chapters to each candidate in place, keyed by question id; result rows
   * whose id is not in the map are ignored. For test questions it also stores the number of
   * correct answers.
   */
  private void cargarPreguntas(final Long idAsignatura, final Map<Long, PreguntaFindValue> preguntas, final TipoPregunta tipo) {
    if (preguntas.size() > 0) {
      // Labels are appended in result order, separated by single spaces, so two labels end up as
      // "first second".
      List<Tuple> tuples = entityManager
        .createQuery(
          "    SELECT p.id as id, e.nombre as nombre\n" +
          "      FROM Pregunta p\n" +
          "INNER JOIN p.etiquetas e\n" +
          "     WHERE p.id IN :ids\n"
        , Tuple.class)
        .setParameter("ids", preguntas.keySet())
        .getResultList();
      for (Tuple tuple: tuples) {
        PreguntaFindValue aux = preguntas.get(tuple.get("id"));
        if (aux == null) {
          continue;
        }
        if (aux.getEtiquetas() == null) {
          aux.setEtiquetas((String) tuple.get("nombre"));
        } else {
          aux.setEtiquetas(aux.getEtiquetas() + " " + (String) tuple.get("nombre"));
        }
      }
      // Chapters are limited to topics of courses in the given subject and collected into a
      // TreeSet, so capitulos is sorted ascending without repeats. ordenarPreguntas later expands
      // one copy per chapter from it.
      tuples = entityManager
        .createQuery(
          "    SELECT p.id as id, t.capitulo as capitulo\n" +
          "      FROM Pregunta p\n" +
          "INNER JOIN p.temas s\n" +
          "INNER JOIN s.tema t\n" +
          "INNER JOIN t.curso k\n" +
          "INNER JOIN k.asignatura a\n" +
          "     WHERE p.id IN :ids\n" +
          "       AND a.id = :idAsignatura\n"
        , Tuple.class)
        .setParameter("ids", preguntas.keySet())
        .setParameter("idAsignatura", idAsignatura)
        .getResultList();
      for (Tuple tuple: tuples) {
        PreguntaFindValue aux = preguntas.get(tuple.get("id"));
        if (aux == null) {
          continue;
        }
        Set<Integer> capitulos = aux.getCapitulos();
        if (capitulos == null) {
          capitulos = new TreeSet<>();
        }
        capitulos.add((Integer) tuple.get("capitulo"));
        aux.setCapitulos(capitulos);
      }
    }
    if (tipo == TipoPregunta.TEST) {
      marcarPreguntasTestInvalidas(preguntas.values());
    }
  }

  /**
   * Sets correctas on each question from a grouped count of answers flagged 'T'. Each question is
   * reset to zero first, so a question with no correct answer keeps zero, because it is absent
   * from the result. The labelled continue moves to the next question as soon as its count is
   * found.
   */
  private void marcarPreguntasTestInvalidas(final Collection<PreguntaFindValue> lista) {
      // Buscamos todas las respuestas correctas
      List<Tuple> tuples = entityManager
        .createQuery(
          "  SELECT r.pregunta.id as preguntaId, COUNT(r) as correctas\n" +
          "    FROM Respuesta r\n" +
          "   WHERE r.correcta = 'T'\n" +
          "     AND r.pregunta.id IN :ids\n" +
          "GROUP BY r.pregunta.id\n"
        , Tuple.class)
        .setParameter("ids", lista.stream().map(PreguntaFindValue::getId).collect(Collectors.toList()))
        .getResultList();
      siguiente:
      for (PreguntaFindValue pfv: lista) {
        pfv.setCorrectas(0);
        for (Tuple tuple: tuples) {
          if (pfv.getId().equals(tuple.get("preguntaId"))) {
            pfv.setCorrectas(((Long) tuple.get("correctas")).intValue());
            continue siguiente;
          }
        }
      }
  }

  /**
   * Assigns seleccion, the key that ranges are matched against, and sorts the list by it
   * ascending. Difficulty mode uses the difficulty, and manual chapter mode uses capitulo minus
   * one. Automatic chapter mode emits one copy per chapter in capitulos, so a question in chapters
   * 2 and 5 appears twice, with seleccion 1 and 4. A question with no chapter in the subject is
   * dropped.
   */
  private List<PreguntaFindValue> ordenarPreguntas(final List<PreguntaFindValue> preguntas, final boolean dificultad, final boolean manual) {
    List<PreguntaFindValue> lista = new ArrayList<>();

    if (dificultad) {
      for (PreguntaFindValue pfv : preguntas) {
        pfv.setSeleccion(pfv.getDificultad());
        lista.add(pfv);
      }
    } else {
      for (PreguntaFindValue pfv : preguntas) {
        if (manual) {
          pfv.setSeleccion(pfv.getCapitulo() - 1);
          lista.add(pfv);
        } else {
          if (pfv.getCapitulos() != null) {
            for (Integer capitulo : pfv.getCapitulos()) {
              // Copies keep the same id, so the ids set in seleccionAleatoria still treats all
              // copies of a question as one.
              PreguntaFindValue aux = new PreguntaFindValue();
              aux.setId(pfv.getId());
              aux.setCuestion(pfv.getCuestion());
              aux.setSeleccion(capitulo - 1);
              aux.setExamenes(pfv.getExamenes());
              aux.setCapitulo(capitulo);
              aux.setCorrectas(pfv.getCorrectas());
              aux.setDificultad(pfv.getDificultad());
              aux.setNumRespuestas(pfv.getNumRespuestas());
              aux.setEtiquetas(pfv.getEtiquetas());
              aux.setCapitulos(pfv.getCapitulos());
              lista.add(aux);
            }
          }
        }
      }
    }
    Collections.sort(lista, (p1, p2) -> MiscBase.compare(p1.getSeleccion(), p2.getSeleccion()));
    return lista;
  }

  /**
   * Returns the candidates a user can pick from by hand, filtered to the given ranges; with no
   * ranges, every candidate is returned. Otherwise a LinkedHashSet gathers matches range by range
   * and keeps first-seen order. A question matched by several ranges or chapters is added once,
   * because manual mode yields one object per question.
   */
  @Override
  public List<PreguntaFindValue> seleccionManual(final Long idAsignatura, final TipoPregunta tipo,
    final Set<Tema> temas, final List<Rango> rangos, final int maxRespuesta, final Date fechaOmitir, final boolean dificultad)
    throws ProcessException {
    List<PreguntaFindValue> preguntas = findPreguntasExamen(idAsignatura, tipo, temas, rangos, maxRespuesta, fechaOmitir, dificultad, true);
    LinkedHashSet<PreguntaFindValue> set = new LinkedHashSet<>();

    if (rangos.isEmpty()) {
      return preguntas;
    }

    for (Rango rango: rangos) {
      for (PreguntaFindValue pfv: preguntas) {
        if (dificultad) {
          if (pfv.getDificultad() >= rango.getMinimo() && pfv.getDificultad() <= rango.getMaximo()) {
            set.add(pfv);
          }
        } else {
          // In chapter mode every chapter of the question is tested, using the same zero-based
          // bound comparison as elsewhere.
          for (Integer capitulo: pfv.getCapitulos()) {
            if (capitulo - 1 >= rango.getMinimo() && capitulo - 1 <= rango.getMaximo()) {
              set.add(pfv);
            }
          }
        }
      }
    }
    return new ArrayList<>(set);
  }

  /**
   * Creates the exam and its frozen copy of the chosen questions in one transaction. The exam is
   * persisted first, then its question copies, and only then the models. That order matters
   * because distribuirPreguntas reads the ids of those copies and their answers into each model's
   * configuration.
   */
  @Override
  @Transactional
  public Examen generarExamen(final Long idCurso, final String descripcion, final Formula formula, final Date fecha,
    final List<PreguntaFindValue> preguntas, final List<Rango> rangos, final Integer modelos, final boolean barajarTemas) {
    Examen examen = Examen
      .builder()
      .descripcion(descripcion)
      .fecha(TCapMisc.toLocalDate(fecha))
      .curso(Curso.builder().id(idCurso).build())
      .build();
    examen.addFormula(formula);
    entityManager.persist(examen);
    List<PreguntaEnExamen> lista = cargarPreguntas(examen, preguntas);
    guardarPreguntas(examen, lista);
    distribuirPreguntas(examen, lista, rangos, modelos, barajarTemas);

    return examen;
  }

  /**
   * Copies bank questions into PreguntaEnExamen entities, with their answers and images. The query
   * returns one row per answer, so rows are grouped by question id and each question is built on
   * its first row. Fails when any requested id produced no question.
   */
  private List<PreguntaEnExamen> cargarPreguntas(final Examen examen, final List<PreguntaFindValue> preguntas)
    throws ProcessException {
    Set<Long> ids = new HashSet<>();
    Map<Long, PreguntaEnExamen> hPreguntas = new Hashtable<>();

    for (PreguntaFindValue pfv : preguntas) {
      ids.add(pfv.getId());
    }

    List<PreguntaCargarDto> dtos = entityManager
      .createQuery(
        "   SELECT new com.midanix.tcap.db.repository.dto.PreguntaCargarDto (\n" +
        "     p.id, p.cuestion, p.barajar, p.latex, p.tipo, i.imagen, i.original, r.orden, r.texto, r.correcta,\n" +
        "     r.latex, m.imagen, m.original)\n" +
        "     FROM Pregunta p\n" +
        "LEFT JOIN p.imagen i\n" +
        "LEFT JOIN p.respuestas r\n" +
        "LEFT JOIN r.imagen m\n" +
        "    WHERE p.id IN :ids\n"
      , PreguntaCargarDto.class)
      .setParameter("ids", ids)
      .getResultList();
    for (PreguntaCargarDto dto : dtos) {
      PreguntaEnExamen pre = hPreguntas.get(dto.getId());
      if (pre == null) {
        pre = PreguntaEnExamen
          .builder()
          .cuestion(dto.getCuestion())
          .barajar(dto.isBarajar())
          .latex(dto.isLatex())
          .tipo(dto.getTipo())
          .examen(examen)
          .pregunta(Pregunta.builder().id(dto.getId()).build())
          .build();
        if (dto.getImagen() != null) {
          pre.addImagen(new PreguntaEnExamenImagen(dto.getImagen()));
        }
        hPreguntas.put(dto.getId(), pre);
      }
      // Each answer's comparable is its bank order as text.
      RespuestaEnExamen res = RespuestaEnExamen
        .builder()
        .texto(dto.getTextoRespuesta())
        .correcta(dto.isCorrectaRespuesta())
        .latex(dto.isLatexRespuesta())
        .preguntaEnExamen(pre)
        .comparable(String.valueOf(dto.getOrdenRespuesta()))
        .build();
      if (dto.getImagenRespuesta() != null) {
        res.addImagen(new RespuestaEnExamenImagen(dto.getImagenRespuesta()));
      }
      pre.addRespuestaEnExamen(res);
    }
    // Ordenamos en el mismo orden de introduccion por el usuario
    for (PreguntaFindValue pfv : preguntas) {
      PreguntaEnExamen pre = hPreguntas.get(pfv.getId());
      if (pre != null) {
        // A question id listed twice maps to one entity, which takes the order of its last
        // occurrence.
        pre.setComparable(String.valueOf(100L + pfv.getOrden()));
      }
    }
    if (ids.size() != hPreguntas.size()) {
      throw new ProcessException(Misc.getBundle("ExamenRepository.error.configuracion"));
    }
    List<PreguntaEnExamen> lista = new ArrayList<>(hPreguntas.values());
    Collections.sort(lista);
    return lista;
  }

  /**
   * Persists every question copy against the exam and returns the same list. It is annotated to
   * require an existing transaction, which generarExamen and generarPruebaMatriz run inside.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  private List<PreguntaEnExamen> guardarPreguntas(final Examen examen, final List<PreguntaEnExamen> preguntas) {
    for (PreguntaEnExamen p : preguntas) {
      p.setExamen(examen);
      entityManager.persist(p);
    }
    return preguntas;
  }

  /**
   * Builds one ModeloExamen for each code from 1 to modelos. Each range takes the next consecutive
   * slice of the list, so ranges of 4 and 6 questions fill positions 0 to 3 and 4 to 9; the sum of
   * the range counts must not exceed the list size. Shuffling a subList reorders the shared list,
   * so each model starts from the order the previous model left.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  private void distribuirPreguntas(final Examen examen, final List<PreguntaEnExamen> preguntas,
    final List<Rango> rangos, final Integer modelos, final boolean barajarTemas) {
    if (barajarTemas) {
      Collections.shuffle(preguntas);
    } else { // Mantener orden de incorporacion a la lista
      Collections.sort(preguntas);
    }
    // Model codes start at 1. getPlantilla and the statistics arrays index by code, leaving slot
    // zero unused.
    Integer m = Integer.valueOf(1);
    while (m <= modelos) {
      int i;
      int cantidad;
      Configuracion cfg = new Configuracion(preguntas.size());
      i = 0;
      cantidad = 0;
      for (Rango rango : rangos) {
        // Primero mezcla preguntas
        List<PreguntaEnExamen> aux = preguntas.subList(cantidad, cantidad + rango.getCantidad());
        if (rango.isBarajarPreguntas()) {
          Collections.shuffle(aux);
        }
        for (i = 0; i < aux.size(); i += 1) {
          // Answers are copied before shuffling, so the collection returned by the question is
          // never reordered.
          List<RespuestaEnExamen> respuestas = new ArrayList<>(aux.get(i).getRespuestasOrdenadas());
          // Aplicamos barajado o mantenemos orden por insercion segun sea pregunta/rango
          if (rango.isBarajarRespuestas() && aux.get(i).isBarajar()) {
            Collections.shuffle(respuestas);
          } else {
            Collections.sort(respuestas);
          }
          // The configuration stores answer ids in display order. That order is what later maps a
          // mark in option position j back to a specific answer.
          Long[] ids = new Long[respuestas.size()];
          for (int j = 0; j < respuestas.size(); j += 1) {
            ids[j] = respuestas.get(j).getId();
          }
          cfg.setPregunta(cantidad + i, aux.get(i).getId(), ids);
        }
        cantidad += rango.getCantidad();
      }
      ModeloExamen modelo = ModeloExamen
        .builder()
        .examen(examen)
        .codigo(m)
        .configuracion(cfg)
        .build();
      entityManager.persist(modelo);
      m++;
    }
  }

  /**
   * Convenience overload with no course and no question-type filter.
   */
  @Override
  public List<ExamenDto> findExamenes(final Long idAsignatura, final EstadoExamen... estado) {
    return findExamenes(idAsignatura, null, null, estado);
  }

  /**
   * Convenience overload with no question-type filter.
   */
  @Override
  public List<ExamenDto> findExamenes(final Long idAsignatura, final Long idCurso, final EstadoExamen... estado) {
    return findExamenes(idAsignatura, idCurso, null, estado);
  }

  /**
   * Lists the exams of a subject, optionally limited to one course, in the given states or in all
   * states when none are passed, newest date first. When tipo is given, a second query finds the
   * exams that have at least one PreguntaEnExamen row. TEST keeps those exams and DESARROLLO keeps
   * the rest.
   */
  @Override
  public List<ExamenDto> findExamenes(final Long idAsignatura, final Long idCurso, final TipoPregunta tipo,
    final EstadoExamen... estado) {
    List<ExamenDto> dtos = entityManager
      .createQuery(
        "   SELECT new com.midanix.tcap.db.repository.dto.ExamenDto (\n" +
        "     e.id, e.descripcion, e.fecha, e.estado, k.id, k.codigo)\n" +
        "     FROM Examen e\n" +
        "RIGHT JOIN e.curso k\n" +
        "RIGHT JOIN k.asignatura a\n" +
        "    WHERE (:idCurso IS NULL OR k.id = :idCurso)\n" +
        "      AND (:idAsignatura IS NULL OR a.id = :idAsignatura)\n" +
        "      AND e.estado IN :estados\n" +
        " ORDER BY e.fecha DESC, e.id DESC\n"
      , ExamenDto.class)
      .setParameter("idCurso", idCurso)
      .setParameter("idAsignatura", idAsignatura)
      .setParameter("estados", List.of(estado.length > 0 ? estado : EstadoExamen.values()))
      .getResultList();
    if (tipo == null) {
      return dtos;
    }
    List<Tuple> tuples = entityManager
      .createQuery(
        "  SELECT x.examen.id as examenId\n" +
        "    FROM PreguntaEnExamen x\n" +
        "   WHERE x.examen.id IN :ids\n" +
        "GROUP BY x.examen.id, x.tipo\n"
      , Tuple.class)
      .setParameter("ids", dtos.stream().map(ExamenDto::getId).collect(Collectors.toList()))
      .getResultList();
    List<ExamenDto> lista = new ArrayList<>();
    for (ExamenDto dto : dtos) {
      boolean existe = false;
      for (Tuple t: tuples) {
        if (t.get("examenId").equals(dto.getId())) {
          existe = true;
          break;
        }
      }
      if (TipoPregunta.TEST.equals(tipo) && existe || TipoPregunta.DESARROLLO.equals(tipo) && !existe) {
        lista.add(dto);
      }
    }
    return lista;
  }

  /**
   * Flattens one test model into printable rows. For each question in model order there is one row
   * numbered from 1, followed by one row per answer lettered from a. Content marked #onlyImage
   * loses its text. Unless rectificar is set, LaTeX becomes SVG and images are resized to the band
   * width. hPreguntas must hold every question id of the configuration.
   */
  @Override
  public List<PreguntaFindValue> generarModelo(final Map<Long, PreguntaFindValue> hPreguntas, final ModeloExamen modelo,
    final boolean rectificar, final boolean negrita, final boolean dobleColumna) {
    if (!TCapMisc.isTipoTest(modelo.getExamen().getEstado())) {
      throw new InfrastructureException("El examen no es de tipo TEST");
    }
    List<PreguntaFindValue> lista = new ArrayList<>();
    Configuracion cfg = modelo.getConfiguracion();

    for (int i = 0; i < cfg.getPreguntas().length; i++) {
      PreguntaFindValue aux = new PreguntaFindValue();
      PreguntaFindValue pfv = hPreguntas.get(cfg.getPreguntas()[i]);
      aux.setId(pfv.getId());
      aux.setNumPregunta(i + 1);
      aux.setPregunta(pfv.getCuestion());
      aux.setInvalida(pfv.isInvalida());
      if ("#onlyImage".equals(pfv.getCuestion())) {
        aux.setCuestion(null);
      } else if (!rectificar && pfv.isLatex()) {
        try {
          // Primero probamos a convertir las formulas a SVG
          aux.setFormulaSvg(pfv.getCuestion(), dobleColumna ? TCapMisc.Banda.PREGUNTA_DOBLE : TCapMisc.Banda.PREGUNTA_NORMAL);
        } catch (Exception e) {
          // Interpreta como texto normal porque la formula esta mal escrita
          aux.setCuestion(TCapMisc.formatCuestion(pfv.getCuestion(), negrita, null));
        }
      } else {
        aux.setCuestion(TCapMisc.formatCuestion(pfv.getCuestion(), negrita, null));
      }
      if (pfv.getImagen() != null) {
        if (rectificar) {
          aux.setImagen(pfv.getImagen());
        } else {
          aux.setImagen(FileMisc.adapt(pfv.getImagen(), UserData.getInstance().getResolucion(), dobleColumna ? TCapMisc.Banda.PREGUNTA_DOBLE.ancho : TCapMisc.Banda.PREGUNTA_NORMAL.ancho, true));
        }
      }
      lista.add(aux);

      // Letters advance by character increment, so the fourth answer gets d and a sixth would get
      // f.
      Character letra = 'a';
      for (Long id : cfg.getRespuestas(i)) {
        aux = new PreguntaFindValue();
        aux.setId(pfv.getId());
        aux.setLetra(String.valueOf(letra++));
        RespuestaFindValue respuesta = pfv.getRespuestas().get(id);
        // An answer id in the configuration that the question does not hold stops generation with
        // an error naming the question text.
        if (respuesta == null) {
          throw new InfrastructureException(Misc.getBundle("ExamenRepository.error.textoRespuesta", pfv.getCuestion()));
        }
        if ("#onlyImage".equals(respuesta.getTexto())) {
          aux.setCuestion(null);
        } else if (!rectificar && respuesta.isLatex()) {
          // Si la conversion falla, la excepcion se propaga
          aux.setFormulaSvg(respuesta.getTexto(), dobleColumna ? TCapMisc.Banda.RESPUESTA_DOBLE : TCapMisc.Banda.RESPUESTA_NORMAL);
        } else {
          aux.setRespuesta(respuesta.getTexto());
        }
        if (respuesta.getImagen() != null) {
          if (rectificar) {
            aux.setImagen(respuesta.getImagen());
          } else {
            aux.setImagen(FileMisc.adapt(respuesta.getImagen(), UserData.getInstance().getResolucion(), dobleColumna ? TCapMisc.Banda.RESPUESTA_DOBLE.ancho : TCapMisc.Banda.RESPUESTA_NORMAL.ancho, false));
          }
        }
        lista.add(aux);
      }
    }
    return lista;
  }

  /**
   * Builds the answer key table, with one row per question and one column per model; column zero
   * is unused. It uses the template pre-filled with FALSE, where null marks only invalid options.
   * Each cell lists the correct letters, with invalid letters starred: options true, false, null
   * give "a, *c". A question whose options are all invalid shows the invalidated label.
   */
  @Override
  public String[][] findTablaResultados(final Examen examen) {
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] matriz = getPlantilla(examen, dim[0], dim[1], true);
    int modelos = 2;
    int anulada = 0;
    // Averiguar el numero de modelos reales
    do {
      // Model 1 is assumed to exist, so the check starts at model 2 and advances while that slot
      // holds any non-null cell; slots of missing models stay fully null. It stops with modelos
      // one past the last active code, so three models give 4.
      boolean activa = false;
      for (Boolean[] pregunta : matriz[modelos]) {
        for (Boolean res : pregunta) {
          if (res != null) {
            activa = true;
            break;
          }
        }
        if (activa) {
          break;
        }
      }
      if (!activa) {
        break;
      }
      modelos++;
    } while (modelos < matriz.length);

    // Columns are sized to modelos so that index m can be used directly as the model code.
    String[][] resultados = new String[dim[0]][modelos];
    for (int m = 1; m < modelos; m++) {
      for (int p = 0; p < dim[0]; p++) {
        String aux = "";
        anulada = 0;
        for (int r = 0; r < dim[1]; r++) {
          if (matriz[m][p][r] == null) {
            anulada++;
            if (aux.length() > 0) {
              aux += ", ";
            }
            aux += "*" + (char) ('a' + r);
          } else {
            if (matriz[m][p][r]) {
              if (aux.length() > 0) {
                aux += ", ";
              }
              aux += (char) ('a' + r);
            }
          }
        }
        // Counting nulls per question tells a fully invalidated question apart from one with a
        // single invalid option.
        if (anulada == dim[1]) {
          resultados[p][m] = Misc.getBundle("TablaResultados.invalidada");
        } else {
          resultados[p][m] = aux;
        }
      }
    }
    return resultados;
  }

  /**
   * Returns {question count, largest answer count} for an exam by counting answers per question.
   * Questions without answers are not counted, because of the inner join. These two numbers size
   * every template and result matrix.
   */
  @Override
  public Integer[] getDimension(final Long idExamen) {
    Integer max = 0;
    Integer contador = 0;
    List<Long> tuples = entityManager
      .createQuery(
        "    SELECT COUNT(x)\n" +
        "      FROM PreguntaEnExamen x\n" +
        "INNER JOIN x.respuestas r\n" +
        "     WHERE x.examen.id = :idExamen\n" +
        "  GROUP BY x.id\n"
      , Long.class)
      .setParameter("idExamen", idExamen)
      .getResultList();
    for (Long respuestas: tuples) {
      if (max < respuestas) {
        max = respuestas.intValue();
      }
      contador += 1;
    }
    return new Integer[] { contador, max };
  }

  private Boolean[][][] getPlantilla(final Examen examen, final int preguntas, final int respuestas) {
    return getPlantilla(examen, preguntas, respuestas, false);
  }

  /**
   * Builds a Boolean[10][preguntas][respuestas] indexed by model code, where true marks a correct
   * option and false a wrong one in that model's answer order. Invalid options are null. With
   * defaultFalse, each existing model's rows are first filled with FALSE, so null then means
   * invalid only. Without it, padding beyond a question's answer count is null as well. Codes with
   * no model stay fully null.
   */
  private Boolean[][][] getPlantilla(final Examen examen, final int preguntas, final int respuestas, final boolean defaultFalse) {
    List<Long> correctas = new ArrayList<>();
    List<Long> invalidas = new ArrayList<>();

    List<Tuple> tuples = entityManager
      .createQuery(
        "    SELECT r.id as id, r.correcta as correcta, r.invalida as invalida\n" +
        "      FROM PreguntaEnExamen x\n" +
        "INNER JOIN x.respuestas r\n" +
        "     WHERE x.examen.id = :idExamen\n"
      , Tuple.class)
      .setParameter("idExamen", examen.getId())
      .getResultList();
    // Invalid takes precedence over correct: an answer flagged as both goes only into invalidas.
    for (Tuple tuple : tuples) {
      if (MiscBase.equals(tuple.get("invalida"), Boolean.TRUE)) {
        invalidas.add(((Long) tuple.get("id")).longValue());
      } else if (MiscBase.equals(tuple.get("correcta"), Boolean.TRUE)) {
        correctas.add(((Long) tuple.get("id")).longValue());
      }
    }

    Boolean[][][] matriz = new Boolean[10][preguntas][respuestas];
    for(ModeloExamen modelo : examen.getModelos()) {
      if (defaultFalse) {
        for (int i = 0; i < matriz[modelo.getCodigo()].length; i++) {
          Arrays.fill(matriz[modelo.getCodigo()][i], Boolean.FALSE);
        }
      }
      for(int i = 0; i < preguntas; i++) {
        Long[] aux = modelo.getConfiguracion().getRespuestas(i);
        for(int j = 0; j < aux.length; j++) {
          // Row i follows the model's answer order, so column j is the j-th option printed for
          // that model.
          if (correctas.contains(aux[j])) {
            matriz[modelo.getCodigo()][i][j] = true;
          } else if (defaultFalse && invalidas.contains(aux[j])) {
            matriz[modelo.getCodigo()][i][j] = null;
          } else if (!invalidas.contains(aux[j])) {
            matriz[modelo.getCodigo()][i][j] = false;
          }
        }
      }
    }
    return matriz;
  }

  /**
   * Returns, per model code and question, whether the question itself is flagged invalid. The flag
   * is read through each answer row, and every answer of a question carries the same question
   * flag, so the last value written equals the first.
   */
  private Boolean[][] getInvalidada(final Examen examen, final int preguntas) {
    List<Long> invalidas = new ArrayList<>();

    List<Tuple> tuples = entityManager
      .createQuery(
        "    SELECT r.id as id, x.invalida as invalida\n" +
        "      FROM PreguntaEnExamen x\n" +
        "INNER JOIN x.respuestas r\n" +
        "     WHERE x.examen.id = :idExamen\n"
      , Tuple.class)
      .setParameter("idExamen", examen.getId())
      .getResultList();
    for (Tuple tuple : tuples) {
      if (MiscBase.equals(tuple.get("invalida"), Boolean.TRUE)) {
        invalidas.add(((Long) tuple.get("id")).longValue());
      }
    }

    Boolean[][] matriz = new Boolean[10][preguntas];
    for(ModeloExamen mod : examen.getModelos()) {
      for(int i = 0; i < preguntas; i++) {
        for(Long id : mod.getConfiguracion().getRespuestas(i)) {
          matriz[mod.getCodigo()][i] = invalidas.contains(id);
        }
      }
    }
    return matriz;
  }

  /**
   * Rebuilds the question list of an existing exam so it can seed a new one. Each row is joined
   * with every use of the same bank question, so the count gives its number of exams. Without
   * duplicar the current exam is not counted, turning a single use into null. Order comes from the
   * position in the first model, and the map is keyed by bank question id.
   */
  @Override
  public Map<Long, PreguntaFindValue> findCopiarPreguntas(final Long idAsignatura, final Examen examen,
    final TipoPregunta tipo, final boolean duplicar) {
    Configuracion cfg = examen.getModelos().iterator().next().getConfiguracion();
    Map<Long, PreguntaFindValue> preguntas = new Hashtable<>();
    List<PreguntaEnExamenCopiarDto> dtos = entityManager.createQuery(
        "    SELECT new com.midanix.tcap.db.repository.dto.PreguntaEnExamenCopiarDto (\n" +
        "      p.id, p.cuestion, p.dificultad, COUNT(DISTINCT xx.id), COUNT(DISTINCT r.id), x.id)\n" +
        "      FROM PreguntaEnExamen x\n" +
        "INNER JOIN x.pregunta p\n" +
        "INNER JOIN p.respuestas r\n" +
        "INNER JOIN x.examen e, PreguntaEnExamen xx\n" +
        "     WHERE e.id = :idExamen\n" +
        "       AND xx.pregunta = x.pregunta\n" +
        "  GROUP BY x.id, p.id, p.cuestion, p.dificultad\n" +
        "  ORDER BY x.id\n"
      , PreguntaEnExamenCopiarDto.class)
      .setParameter("idExamen", examen.getId())
      .getResultList();
    for (PreguntaEnExamenCopiarDto dto : dtos) {
      PreguntaFindValue pregunta = new PreguntaFindValue().convert(dto);
      if (!duplicar) {
        if (pregunta.getExamenes() == 1) {
          pregunta.setExamenes(null);
        } else {
          pregunta.setExamenes(pregunta.getExamenes() - 1);
        }
      }
      // Restaurar el orden original de las preguntas en el primer modelo
      for (int i = 0; i < cfg.getPreguntas().length; i += 1) {
        // Incluso pudiendo haber repetida una pregunta, basta con encontrar una
        if (pregunta.getIdAnterior().equals(cfg.getPreguntas()[i])) {
          pregunta.setOrden(Long.valueOf(i));
          break;
        }
      }
      preguntas.put(pregunta.getId(), pregunta);
    }
    cargarPreguntas(idAsignatura, preguntas, tipo);
    return preguntas;
  }

  /**
   * Writes one text row per question in model order: the statement, two empty fields, then each
   * answer prefixed with = when correct and ~ otherwise. LaTeX texts carry the ImportExport
   * marker. The shared linea buffer is copied to an array and cleared after each question.
   */
  @Override
  public List<String[]> exportar(final Map<Long, PreguntaFindValue> hPreguntas, final ModeloExamen modelo) {
    List<String[]> datosExportacion = new ArrayList<>();
    List<String> linea = new ArrayList<>();
    Configuracion cfg = modelo.getConfiguracion();

    for (int i = 0; i < cfg.getPreguntas().length; i += 1) {
      PreguntaFindValue preFv = hPreguntas.get(cfg.getPreguntas()[i]);
      linea.add(getTextoLatex(preFv.getCuestion(), preFv.isLatex()));
      linea.add("");
      linea.add("");
      for(Long id : cfg.getRespuestas(i)) {
        RespuestaFindValue resFv = preFv.getRespuestas().get(id);
        linea.add((resFv.isCorrecta() ? "=" : "~") + getTextoLatex(resFv.getTexto(), resFv.isLatex()));
      }
      datosExportacion.add(linea.toArray(new String[0]));
      linea.clear();
    }
    return datosExportacion;
  }

  private String getTextoLatex(final String texto, final Boolean latex) {
    return latex ? ImportExport.ES_LATEX + texto : texto;
  }

  /**
   * Compacts the four-row matrix from calcularNota for the formula engine. Row zero flags which
   * question columns to keep, and only kept columns are copied into rows one to three, shifted to
   * start at PREGUNTAS; row zero of the result stays null. Example: flags true, false, true keep
   * questions 1 and 3, in columns 7 and 8 of a nine-column result.
   */
  @Override
  public Object[][] prepararMatriz(final Object[][] valores) {
    int m = valores.length;
    int n;

    // n counts the kept columns. The Boolean cast needs every flag to be set, which calcularNota
    // does under the advanced criterion.
    for (int k = n = 0; k < valores[RESPUESTAS_TOTAL].length; k++) {
      if ((Boolean) valores[RESPUESTAS_TOTAL][k]) {
        n += 1;
      }
    }

    // Quitar columnas selectivas
    Object[][] datos = new Object[m][n + PREGUNTAS];
    for (int i = RESPUESTAS_NUMERO; i < m; i++) {
      for(int j = 0, k = PREGUNTAS; j < valores[RESPUESTAS_TOTAL].length; j++) {
        if ((Boolean) valores[RESPUESTAS_TOTAL][j]) {
          datos[i][k++] = valores[i][j];
        }
      }
    }
    return datos;
  }

  /**
   * Evaluates a user formula as the body of a JavaScript function over arrays built from the
   * matrix. RESPUESTAS comes from row one, CORRECTAS from row two and MATRIZ from the student
   * rows, with ALUMNOS and PREGUNTAS giving the sizes. The formula must fill NOTAS. Each entry is
   * read back: NaN becomes null, and other values are rounded half up to three decimals. Called
   * from calcularNota there is one student row, so one grade comes back.
   */
  @Override
  public BigDecimal[] calcularJavaScript(final Object[][] datos, final String formula) {
    BigDecimal[] notas = new BigDecimal[datos.length - INI_ALUMNOS];

    // Carga fichero js con las matrices y la formula
    String js = "";
    js += "function calcular() {";
    js += formula;
    js += "}";
    js += Misc.buildString("var ALUMNOS = ", datos.length - INI_ALUMNOS, ";");
    js += Misc.buildString("var PREGUNTAS = ", datos[RESPUESTAS_TOTAL].length - INI_PREGUNTAS, ";");
    js += "var RESPUESTAS = new Array (PREGUNTAS);";
    js += "var CORRECTAS = new Array (PREGUNTAS);";
    js += "var NOTAS = new Array (ALUMNOS);";
    js += "var MATRIZ = new Array (ALUMNOS);";
    js += "var i, j;";
    js += "for (i = 0; i < MATRIZ.length; ++i) MATRIZ [i] = new Array (PREGUNTAS);";
    // Values are written into the script by string concatenation. The MATRIZ index is the row
    // minus INI_ALUMNOS, so the first student row becomes MATRIZ[0].
    for (int i = 1; i < datos.length; i++) {
      for (int j = INI_PREGUNTAS; j < datos[RESPUESTAS_TOTAL].length; j++) {
        if (i == RESPUESTAS_NUMERO) {
          js += Misc.buildString("RESPUESTAS [", j - INI_PREGUNTAS, "] = ", datos[i][j], ";");
        } else if (i == 2) {
          js += Misc.buildString("CORRECTAS [", j - INI_PREGUNTAS, "] = ", datos[i][j], ";");
        } else {
          js += Misc.buildString("MATRIZ [", i - INI_ALUMNOS, "][", j - INI_PREGUNTAS, "] = ", datos[i][j], ";");
        }
      }
    }
    js += "calcular();";

    try {
      // The engine is looked up by name on every call, and getEngineByName returns null when no
      // engine is registered under that name.
      ScriptEngine engine = new ScriptEngineManager().getEngineByName("graal.js");
      engine.eval(js);
      for (int i = 0; i < notas.length; i++) {
        Object aux = engine.eval("NOTAS[" + i + "]");
        if (aux.equals(Double.NaN)) {
          notas[i] = null;
        } else {
          notas[i] = new BigDecimal(aux.toString()).setScale(3, RoundingMode.HALF_UP);
        }
      }
      return notas;
    } catch (ScriptException e) {
      e.printStackTrace();
      throw new InfrastructureException(e);
    }
  }

  /**
   * Produces answer sheet image files, converted to PDF when that format is asked. The base image
   * path is ruta with the PDF extension replaced by the JPEG one. The header is drawn into it,
   * plus a dynamic answer grid when preguntas is nonzero. Barcode identification yields one sheet
   * per row of datos or, without datos, one per student of the course. The base image is deleted
   * once those copies exist.
   */
  @Override
  public List<String> generarHojaRespuestas(final TipoIdentificacion tipo, final TCapMisc.TipoPlantilla tipoPlantilla,
    final CabeceraPlantillaBean cabecera, final String logo, final FormatoPlantilla formato, final TipoIdiomaHoja idioma,
    final String ruta, final Long idCurso, List<AlumnoCursoDto> dtos, final List<String[]> datos, final Integer preguntas,
    final Integer respuestas, final Integer columnas, final Integer preguntasColumna) {
    List<String> ficheros = new ArrayList<>();
    String hoja = ruta.replace(FormatoPlantilla.PDF.getExtension(), FormatoPlantilla.JPEG.getExtension());
    TCapMisc.generarCabecera(tipoPlantilla.getPlantilla(tipo, idioma.toValue()), cabecera, logo, hoja, formato, tipoPlantilla.isHojaAmpliada());
    if (preguntas != 0) {
      generarHojaDinamica(hoja, preguntas, respuestas, columnas, preguntasColumna);
    }
    if (tipo == TipoIdentificacion.CODIGO_BARRAS) {
      if (datos != null) {
        ficheros = TCapMisc.generarHojaCodigoBarras(ruta, hoja, datos, true);
        (new File(hoja)).delete();
      } else if (idCurso != null) {
        List<String[]> aux = new ArrayList<>();
        // Students are fetched only when the caller passed none, and each becomes a pair of
        // identifier and full name.
        if (dtos == null) {
          dtos = alumnoCursoRepository.findAlumnos(idCurso);
        }
        for (AlumnoCursoDto dto : dtos) {
          aux.add(new String[] { dto.getIdentificador().toString(), dto.getNombreCompleto() });
        }
        ficheros = TCapMisc.generarHojaCodigoBarras(ruta, hoja, aux, true);
        (new File(hoja)).delete();
      } else {
        ficheros.add(hoja);
      }
    } else {
      ficheros.add(hoja);
    }
    // Convertir si es PDF
    if (formato == FormatoPlantilla.PDF && ficheros.size() > 0) {
      return TCapMisc.convertirPdf(ficheros, ruta);
    } else {
      return ficheros;
    }
  }

  /**
   * Runs the external sheet generator in place, with the same file as input and output. It draws
   * preguntas questions of respuestas options over columnas columns of preguntasColumna each, and
   * any failure is wrapped as an infrastructure error.
   */
  private void generarHojaDinamica(final String hoja, final Integer preguntas, final Integer respuestas,
    final Integer columnas, final Integer preguntasColumna) {
    RunTCapAs tcapAs = new RunTCapAs();
    ExSheetParams exSheetParams = new ExSheetParams();
    exSheetParams.setInfile(hoja);
    exSheetParams.setOutfile(hoja);
    exSheetParams.setQuestions(preguntas);
    exSheetParams.setAnswers(respuestas);
    exSheetParams.setContainers(columnas);
    exSheetParams.setQuestionsPerCol(preguntasColumna);
    try {
      tcapAs.run(exSheetParams);
    } catch (Exception e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Builds identification sheets from a temporary JPEG header, overlaying the instructions HTML
   * when it is not empty. Sheets are produced only when datos is given, one per row through the
   * barcode generator. Without datos the result is an empty list, and an IOException returns null
   * after printing the trace.
   */
  @Override
  public List<String> generarHojaIdentificacion(final String instrucciones, final CabeceraPlantillaBean cabecera,
    final String logo, final FormatoPlantilla formato, final TipoIdiomaHoja idioma, final String ruta, List<String[]> datos) {
    List<String> ficheros = new ArrayList<>();

    try {
      File hoja = File.createTempFile("aux", "." + FormatoPlantilla.JPEG.getExtension());
      TCapMisc.generarCabecera(TCapMisc.TipoPlantilla.HI.getPlantilla(TipoIdentificacion.NINGUNA, idioma.toValue()), cabecera, logo, hoja.getAbsolutePath(), formato, false);
      // An empty instruction text leaves the plain header image in use.
      if (instrucciones.length() > 0) {
        hoja = generarInstrucciones(hoja, instrucciones, false);
      }
      if (datos != null) {
        ficheros = TCapMisc.generarHojaCodigoBarras(ruta, hoja.getAbsolutePath(), datos, false);
        hoja.delete();
      }
      if (formato == FormatoPlantilla.PDF && ficheros.size() > 0) {
        return TCapMisc.convertirPdf(ficheros, ruta);
      } else {
        return ficheros;
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Renders HTML instructions onto the template image. The markup is normalized first: whitespace
   * after tags is collapsed, empty divs become double breaks, and a Verdana face and a large font
   * size are wrapped into each div when the text sets none. A JEditorPane paints the HTML into a
   * box 500 pixels narrower and 1510 shorter than the template. The box is pasted at x 250, lower
   * on normal sheets than on extended ones.
   */
  private File generarInstrucciones(final File plantilla, final String instrucciones, final boolean isHojaAmpliada) {
    String aux = instrucciones;
    aux = aux.replaceAll("[>]\\s+", ">")
      .replaceAll("<div></div>", "<br><br>")
      .replaceAll("<div><b></b></div>", "<br><br>")
      .replaceAll("<div align=\"left\"></div>", "<br><br>")
      .replaceAll("<div align=\"center\"></div>", "<br><br>")
      .replaceAll("<div align=\"right\"></div>", "<br><br>")
      .replaceAll("<div align=\"justify\"></div>", "<br><br>");
    if (aux.indexOf("font face") == -1) {
      aux = aux.replaceAll("<div>", "<div><font face=\"Verdana\">")
        .replaceAll("<div align=\"left\">", "<div align=\"left\"><font face= \"Verdana\">")
        .replaceAll("<div align=\"center\">", "<div align=\"center\"><font face= \"Verdana\">")
        .replaceAll("<div align=\"right\">", "<div align=\"right\"><font face= \"Verdana\">")
        .replaceAll("<div align=\"justify\">", "<div align=\"justify\"><font face= \"Verdana\">")
        .replaceAll("</div>", "</font></div>");
    }
    if (aux.indexOf("font size") == -1) {
      aux = aux.replaceAll("<div>", "<div><font size=\"7\">")
        .replaceAll("<div align=\"left\">", "<div align=\"left\"><font size= \"7\">")
        .replaceAll("<div align=\"center\">", "<div align=\"center\"><font size= \"7\">")
        .replaceAll("<div align=\"right\">", "<div align=\"right\"><font size= \"7\">")
        .replaceAll("<div align=\"justify\">", "<div align=\"justify\"><font size= \"7\">")
        .replaceAll("</div>", "</font></div>");
    }

    try {
      BufferedImage imageIn = ImageIO.read(plantilla);
      int width = imageIn.getWidth();
      int height = imageIn.getHeight();
      // Example: a template 2480 by 3508 pixels gives a text box of 1980 by 1998.
      int widthSquare = width - 500;
      int heightSquare = height - 1510;

      BufferedImage image2 = new BufferedImage(widthSquare, heightSquare, BufferedImage.TYPE_INT_RGB);
      Graphics g = image2.getGraphics();

      // The size tags written with a space after the equals sign, which are the ones on aligned
      // divs, are replaced by a 37-pixel font style before rendering.
      aux = aux.replaceAll("<font size= \"7\">", "<font style=\"font-size:37px;>\"");
      JEditorPane jep = new JEditorPane("text/html", aux);
      // The pane is given the full template height but paints into the smaller box, so text that
      // runs past the box is clipped.
      jep.setSize(widthSquare, height);
      jep.print(g);

      BufferedImage combined = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics gc = combined.getGraphics();
      gc.drawImage(imageIn, 0, 0, null);
      gc.drawImage(image2, 250, isHojaAmpliada ? 1240 : 1350, null);
      g.dispose();
      gc.dispose();

      // Returns a new temporary file and leaves the input template file as it was.
      File hoja = File.createTempFile("aux", "." + "jpg");
      ImageIO.write(combined, FormatoPlantilla.JPEG.getExtension(), hoja);
      return hoja;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Grades a folder of scanned answer sheets. It optionally deletes the exam's grades first, then
   * runs the optical recognizer, which writes a CSV of results, and reads that file. When
   * cargarFallos is set, sheets sharing an identifier are reported as failures. The shared grading
   * loop then builds and persists the corrections. Finally the exam is marked CORREGIDO and the
   * formula is attached.
   */
  @Override
  @Transactional
  public DatosProceso corregir(final ProcessListener<String, ?> informador, final CursoItemDto cursoDto,
    final Examen examen, final String directorio, final TipoIdentificacion tipo,
    final TCapMisc.TipoPlantilla tipoPlantilla, final Integer preguntas, final Integer respuestas,
    final Integer columnas, final Integer preguntasColumna, final Formula formula, final boolean renombrar,
    final boolean borrarNotas, final boolean cargarFallos, final boolean crearAlumno) throws ProcessException {

    Integer[] dim = getDimension(examen.getId());
    Map<String, List<String>> hDuplicados = new Hashtable<>();

    if (borrarNotas) {
      borrarNotas(examen.getId());
    }

    iniciarCorreccion(tipo, tipoPlantilla, preguntas, respuestas, columnas, preguntasColumna, directorio, dim);
    File ficheroCsv = new File(ExParams.EXAM_CORR_ALL);
    DatosProceso datos = new DatosProceso(true);

    // With cargarFallos set, a missing CSV means the recognizer produced nothing, and the loaded
    // process data is returned without results.
    if (!ficheroCsv.exists() && cargarFallos) {
      // No se ha generado el fichero de resultados
      datos.cargar();
      return datos;
    }

    List<ExResultado> resultados = RunTCapCo.getResultFrom1Csv(ficheroCsv.toString(), directorio, false);
    if (cargarFallos) {
      hDuplicados = TCapMisc.getDuplicados(tipoPlantilla, resultados);
      datos.cargar();
      // A duplicate message joins every file name but the last with commas and appends the last
      // one separately, so f1, f2, f3 reads as "f1, f2" and "f3". Those identifiers are later
      // skipped without grading.
      for (String key : hDuplicados.keySet()) {
        List<String> aux = hDuplicados.get(key);
        datos.addFallo(null, false, null, Misc.getBundle("msg.duplicados", key, String.join(", ", aux.subList(0, aux.size() - 1)), aux.get(aux.size() - 1)));
      }
    }
    Curso curso = cursoRepository.findById(cursoDto.getId()).orElse(null);
    // Templates are built without the FALSE pre-fill, the form calcularNota compares marks
    // against.
    Boolean[][][] plantillas = getPlantilla(examen, dim[0], dim[1]);
    datos = corregir(informador, curso, examen, formula, renombrar, crearAlumno, dim, plantillas, resultados, hDuplicados, datos);
    examen.setEstado(EstadoExamen.CORREGIDO);
    examen.addFormula(formula);
    entityManager.merge(examen);

    return datos;
  }

  /**
   * Grades sheets read by the alternative reader, which uses a fixed layout and takes the
   * identifier from the name field. Validation, model fallback, grading, renaming, evaluation-mode
   * trimming and persistence follow the private corregir. The correction image is instead decoded
   * from the sheet file and resized to 992 by 1404, and the sheet is kept without an image when
   * that fails.
   */
  @Override
  @Transactional
  public DatosProceso corregirSecundario(final ProcessListener<String, ?> informador, final CursoItemDto cursoDto,
    final Examen examen, final String directorio, final TipoIdentificacion tipo, final TCapMisc.TipoPlantilla tipoPlantilla,
    final Formula formula, final boolean renombrar, final boolean borrarNotas, final boolean cargarFallos, final boolean crearAlumno)
    throws ProcessException {
    Integer[] dim = getDimension(examen.getId());
    Map<String, List<String>> hDuplicados = new Hashtable<>();

    if (borrarNotas) {
      borrarNotas(examen.getId());
    }

    List<ExResultado> resultados = iniciarCorreccionSecundaria(tipo, directorio);
    DatosProceso datos = new DatosProceso(true);

    if (cargarFallos) {
      hDuplicados = TCapMisc.getDuplicados(tipoPlantilla, resultados);
      datos.cargarSecundario();
      for (String key : hDuplicados.keySet()) {
        List<String> aux = hDuplicados.get(key);
        datos.addFallo(null, false, null, Misc.getBundle("msg.duplicados", key, String.join(", ", aux.subList(0, aux.size() - 1)), aux.get(aux.size() - 1)));
      }
    }
    Curso curso = cursoRepository.findById(cursoDto.getId()).orElse(null);
    Boolean[][][] plantillas = getPlantilla(examen, dim[0], dim[1]);
    Nota nota;
    Map<String, Correccion> correcciones = new Hashtable<>();
    String ruta = null;
    for (ExResultado resultado : resultados) {
      String identificador = resultado.getExamen().getNombre().getNombre();
      int modelo = resultado.getExamen().getTipo();
      if (identificador == null || identificador.length() == 0) {
        datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle("ExamenRepository.error.identificadorNulo"));
        continue;
      } else if (hDuplicados != null && hDuplicados.containsKey(identificador)) {
        continue;
      } else if (!Character.isDigit(identificador.charAt(0))) {
        String aux = Misc.getBundle("ExamenRepository.error.identificadorDigitos");
        datos.addFallo(resultado, true, resultado.getFileName(), aux);
        continue;
      } else if(identificador.length() > MiscComponent.getIntegerLength(Alumno.class, "identificador")) {
        datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle("ExamenRepository.error.identificadorDigitos"));
        continue;
      }
      if (modelo == 0 || modelo > examen.getModelos().size()) {
        if (examen.getModelos().size() == 1) {
          // Aunque no tenga un tipo, si el examen tiene un modelo admitimos la correccion
          modelo = 1;
          resultado.getExamen().setTipo(modelo);
        } else {
          datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle("ExamenRepository.error.modelo", identificador));
          continue;
        }
      }
      if (informador != null) {
        informador.notifyChunck(identificador);
      }
      Boolean[][] respuestas = Correccion.getRespuestas(resultado.getExamen().getTest(), dim);
      nota = new Nota();
      try {
        // The image is attached only after the student has been resolved. An IOException there is
        // printed, and the sheet is still graded.
        nota.setAlumnoCurso(getAlumnoCurso(curso, Integer.valueOf(identificador), crearAlumno));
        resultado.setImagen(resultado.getFileName());
      } catch(NumberFormatException e) {
        datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle("ExamenRepository.error.identificadorNoValido"));
        continue;
      } catch (RestrictionException e) {
        datos.addFallo(resultado, true, resultado.getFileName(), e.getMessage());
        continue;
      } catch (IOException e) {
        e.printStackTrace();
      }

      Correccion correccion = Correccion
        .builder()
        .modelo(resultado.getExamen().getTipo())
        .resultados(respuestas)
        .nota(nota)
        .build();
      try {
        correccion.addImagen(new CorreccionImagen(MiscBase.image2Array(resultado.getImagen().getImage(), "", 992, 1404)));
      } catch (IOException e) {
        // Se continua sin imagen
      }
      nota.setExamen(examen);
      nota.setNota(calcularNota(plantillas[modelo], respuestas, correccion, formula));
      // Se protege porque podria existir un error en el calculo
      BigDecimal aux = new BigDecimal(AnnotationsUtil
          .getInstance().getAnnotation(DecimalMax.class, Nota.class, "nota").value());
      if (nota.getNota().compareTo(aux) == 1) {
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.notaMaxima", MiscBase.formatNumber(UserData.getInstance().getDecimalesNotas(), aux)));
      }
      correcciones.put(identificador, correccion);
      if (renombrar && identificador != null) {
        File fichero = new File(resultado.getFileName());
        if (ruta == null) {
          ruta = Paths.get(fichero.getParent(), "DI-{0}" + fichero.getName().substring(fichero.getName().lastIndexOf("."))).toString();
        }
        File ficheroRenombrado = new File(ruta.replace("{0}", identificador.toString()));
        if (fichero.renameTo(ficheroRenombrado)) {
          resultado.setFileName(ficheroRenombrado.getPath());
        }
      }
    }
    if (informador != null) {
      informador.notifyChunck("");
    }
    if (UserData.getInstance().isModoEvaluacion() && correcciones.size() > 7) {
      List<String> lista = new ArrayList<>(correcciones.keySet());
      Collections.shuffle(lista);
      for (String key : lista.subList(7, lista.size())) {
        correcciones.remove(key);
      }
    }
    for (String key : correcciones.keySet()) {
      Correccion aux = correcciones.get(key);
      // Antes de persistir, borrar nota actual si existiera
      borrarNotaAlumno(aux.getNota().getAlumnoCurso().getId(), examen.getId());
      entityManager.persist(aux);
    }
    examen.setEstado(EstadoExamen.CORREGIDO);
    examen.addFormula(formula);
    entityManager.merge(examen);

    return datos;
  }

  /**
   * Grades results the caller has already read, with no duplicate map and a DatosProceso created
   * with false. Unlike the folder variant, it does not change the exam state.
   */
  @Override
  @Transactional
  public DatosProceso corregir(final CursoItemDto cursoDto, final Examen examen, final Formula formula,
    final boolean renombrar, final boolean crearAlumno, final List<ExResultado> resultados) throws ProcessException {
    Curso curso = cursoRepository.findById(cursoDto.getId()).orElse(null);
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantillas = getPlantilla(examen, dim[0], dim[1]);

    return corregir(null, curso, examen, formula, renombrar, crearAlumno, dim, plantillas, resultados, null, new DatosProceso(false));
  }

  /**
   * Shared grading loop. For each recognized sheet it validates the identifier, settles the model,
   * and finds or creates the student's enrolment. It then builds a Correccion with the marks and
   * image and grades it against that model's template. Corrections are kept in a map by
   * identifier, so a later sheet with the same identifier replaces an earlier one. They are
   * persisted only after the whole loop.
   */
  @Transactional
  private DatosProceso corregir(final ProcessListener<String, ?> informador, final Curso curso, final Examen examen,
    final Formula formula, final boolean renombrar, final boolean crearAlumno, final Integer[] dim,
    final Boolean[][][] plantillas, final List<ExResultado> resultados, Map<String, List<String>> hDuplicados,
    DatosProceso datos) throws ProcessException {

    Nota nota;
    Map<String, Correccion> correcciones = new Hashtable<>();
    String ruta = null;
    for (ExResultado resultado : resultados) {
      String identificador = resultado.getExamen().getDni().getDni();
      int modelo = resultado.getExamen().getTipo();
      if (identificador != null && identificador.length() == 10) {
        identificador = identificador.replaceFirst("2025", "25");
      }
      // Each rejected sheet is recorded in datos and skipped: empty identifiers, ones that do not
      // start with a digit, and ones longer than the digit length allowed for
      // Alumno.identificador. Identifiers already reported as duplicates are skipped without a new
      // record.
      if (identificador == null || identificador.length() == 0) {
        datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle("ExamenRepository.error.identificadorNulo"));
        continue;
      } else if (hDuplicados != null && hDuplicados.containsKey(identificador)) {
        continue;
      } else if (!Character.isDigit(identificador.charAt(0))) {
        String aux = Misc.getBundle("ExamenRepository.error.identificadorDigitos");
        datos.addFallo(resultado, true, resultado.getFileName(), aux);
        continue;
      } else if(identificador.length() > MiscComponent.getIntegerLength(Alumno.class, "identificador")) {
        datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle("ExamenRepository.error.identificadorDigitos"));
        continue;
      }
      // A model code of zero, or above the number of models, is accepted only for single-model
      // exams. There it is rewritten to 1 on the result as well, so the stored correction records
      // model 1.
      if (modelo == 0 || modelo > examen.getModelos().size()) {
        if (examen.getModelos().size() == 1) {
          // Aunque no tenga un tipo, si el examen tiene un modelo admitimos la correccion
          modelo = 1;
          resultado.getExamen().setTipo(modelo);
        } else {
          datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle("ExamenRepository.error.modelo", identificador));
          continue;
        }
      }
      if (informador != null) {
        informador.notifyChunck(identificador);
      }
      // The marks are decoded into a Boolean matrix shaped by the exam dimensions, the same shape
      // that calcularNota walks.
      Boolean[][] respuestas = Correccion.getRespuestas(resultado.getExamen().getTest(), dim);
      nota = new Nota();
      try {
        // Integer.valueOf rejects identifiers with a non-digit after the first character or a
        // value beyond int range, which are reported as invalid. A RestrictionException reports a
        // student who is missing or not enrolled when creation is off.
        nota.setAlumnoCurso(getAlumnoCurso(curso, Integer.valueOf(identificador), crearAlumno));
      } catch(NumberFormatException e) {
        datos.addFallo(resultado, true, resultado.getFileName(), Misc.getBundle("ExamenRepository.error.identificadorNoValido"));
        continue;
      } catch (RestrictionException e) {
        datos.addFallo(resultado, true, resultado.getFileName(), e.getMessage());
        continue;
      }

      Correccion correccion = Correccion
        .builder()
        .modelo(resultado.getExamen().getTipo())
        .resultados(respuestas)
        .nota(nota)
        .build();
      correccion.addImagen(new CorreccionImagen(resultado.getImagen()));
      nota.setExamen(examen);
      nota.setNota(calcularNota(plantillas[modelo], respuestas, correccion, formula));
      // Se protege porque podria existir un error en el calculo
      BigDecimal aux = new BigDecimal(AnnotationsUtil
          .getInstance().getAnnotation(DecimalMax.class, Nota.class, "nota").value());
      // Checks the grade against the maximum in the DecimalMax annotation on Nota.nota. Exceeding
      // it aborts the whole run with an exception instead of recording a single failure.
      if (nota.getNota().compareTo(aux) == 1) {
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.notaMaxima", MiscBase.formatNumber(UserData.getInstance().getDecimalesNotas(), aux)));
      }
      correcciones.put(identificador, correccion);
      if (renombrar && identificador != null) {
        File fichero = new File(resultado.getFileName());
        // The rename pattern is built once from the first renamed file, as DI- plus the identifier
        // plus that file's extension, in that file's directory; later files reuse the same
        // directory and extension. Example: scan001.jpg with identifier 123 becomes DI-123.jpg. A
        // failed rename keeps the old name on the result.
        if (ruta == null) {
          ruta = Paths.get(fichero.getParent(), "DI-{0}" + fichero.getName().substring(fichero.getName().lastIndexOf("."))).toString();
        }
        File ficheroRenombrado = new File(ruta.replace("{0}", identificador.toString()));
        if (fichero.renameTo(ficheroRenombrado)) {
          resultado.setFileName(ficheroRenombrado.getPath());
        }
      }
    }
    if (informador != null) {
      informador.notifyChunck("");
    }
    // Evaluation mode keeps at most seven corrections, chosen at random by shuffling the
    // identifiers. The others are dropped and never persisted.
    if (UserData.getInstance().isModoEvaluacion() && correcciones.size() > 7) {
      List<String> lista = new ArrayList<>(correcciones.keySet());
      Collections.shuffle(lista);
      for (String key : lista.subList(7, lista.size())) {
        correcciones.remove(key);
      }
    }
    // borrarNotaAlumno removes and flushes any existing grade of the student on this exam before
    // the new correction is persisted.
    for (String key : correcciones.keySet()) {
      Correccion aux = correcciones.get(key);
      // Antes de persistir, borrar nota actual si existiera
      borrarNotaAlumno(aux.getNota().getAlumnoCurso().getId(), examen.getId());
      entityManager.persist(aux);
    }

    return datos;
  }

  /**
   * Configures and runs the optical recognizer over directorio, taking thresholds from the user
   * settings. A dynamic template uses the given grid sizes. A fixed template takes the question
   * count from the exam, and the answer count from either the exam's widest question or the
   * template's letters. Failures are wrapped, and the results are left in the CSV that the caller
   * reads.
   */
  private void iniciarCorreccion(final TipoIdentificacion tipo, final TCapMisc.TipoPlantilla tipoPlantilla,
    final Integer preguntas, final Integer respuestas, final Integer columnas, final Integer preguntasColumna,
    final String directorio, final Integer[] dim) {
    RunTCapCo tcap = new RunTCapCo();
    ExParams exParams = new ExParams();
    exParams.setAnswerMeans(UserData.getInstance().getUmbralInferiorCorrectas());
    exParams.setBottomFromTop(UserData.getInstance().getUmbralInferiorAnuladas());
    exParams.setBottomFromBottomFromTop(UserData.getInstance().getUmbralInferiorIdentificador());
    exParams.setSolidity(UserData.getInstance().getSolidez().setScale(2, RoundingMode.HALF_UP).toString());
    exParams.setAreaColMin(UserData.getInstance().getAreaMinimaColumnas());
    exParams.setYTop(UserData.getInstance().getPosicionY());
    exParams.setDIResult2(UserData.getInstance().isCalcularIdentificador());
    exParams.setExamDir(directorio);
    if (tipoPlantilla == TCapMisc.TipoPlantilla.DINAMICA) {
      exParams.setMaxQuestions(preguntas);
      exParams.setNumAnswers(respuestas);
      exParams.setMaxCols(columnas);
      // Answer letters are the first respuestas letters of ABCDE, so 4 gives ABCD and respuestas
      // must be between 0 and 5.
      exParams.setAnswerLetters("ABCDE".substring(0, respuestas));
      exParams.setNumAnswersPerCol(preguntasColumna);
      exParams.setDyn(true);
    } else {
      exParams.setMaxQuestions(dim[0]);
      exParams.setNumAnswers(UserData.getInstance().isComprobarHojaRespuestas() ? dim[1] : tipoPlantilla.getLetras().length());
      exParams.setMaxCols(tipoPlantilla.getColumnas());
      exParams.setAnswerLetters(tipoPlantilla.getLetras());
      // These four fixed layouts use 22 questions per column.
      if (tipoPlantilla == TCapMisc.TipoPlantilla.HR_176x2 || tipoPlantilla == TCapMisc.TipoPlantilla.HR_154x3
        || tipoPlantilla == TCapMisc.TipoPlantilla.HR_132x4 || tipoPlantilla == TCapMisc.TipoPlantilla.HR_110x5) {
        exParams.setNumAnswersPerCol(22);
      }
    }
    exParams.setPs(tipo == TipoIdentificacion.CODIGO_BARRAS);
    exParams.setPosNew(true);
    if (tipoPlantilla == TCapMisc.TipoPlantilla.HR_80x5) {
      exParams.setAreaThresholdBottom(900000);
    }
    try {
      tcap.run(exParams);
    } catch(Exception e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Runs the alternative reader in its fixed mode of 135 questions with four answers over the
   * scanned folder, and returns its parsed results. A missing file becomes a ProcessException, and
   * any other failure an InfrastructureException.
   */
  private List<ExResultado> iniciarCorreccionSecundaria(final TipoIdentificacion tipo, final String directorio) {
    ProcessExam processor = new ProcessExam();
    processor.setModoTCapTmc();
    processor.setOkNombre(false);
    processor.setOkDni(true);
    processor.setOkUsarDniFile(true);
    processor.setTotalPreguntas(135);
    processor.setTotalRespuestas(4);
    processor.setOpcion(1);
    processor.setTipoIdentificador(tipo);
    processor.setScannedFolder(directorio);
    try {
      processor.runTCapTmc();
      return processor.runFileReader();
    } catch (FileNotFoundException e) {
      throw new ProcessException(e.getMessage());
    } catch (Exception e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Removes an exam's question copies with bulk JPQL deletes, dependent rows first: answer images,
   * answers, question images, then the questions themselves. Answer images are matched by answer
   * ids, and question images by question ids. Being bulk statements, they skip cascades and leave
   * loaded entities stale.
   */
  @Override
  @Transactional
  public void borrarPreguntasEnExamen(final Long idExamen) {
    List<Long> idsPreguntas = entityManager
      .createQuery(
        "SELECT p.id\n" +
        "  FROM PreguntaEnExamen p\n" +
        " WHERE p.examen.id = :idExamen\n"
      , Long.class)
      .setParameter("idExamen", idExamen)
      .getResultList();

    Query query = entityManager
      .createQuery(
        "DELETE FROM RespuestaEnExamenImagen i\n" +
        "      WHERE i.id IN (SELECT id\n" +
        "                       FROM RespuestaEnExamen r\n" +
        "                      WHERE r.preguntaEnExamen.id IN :ids)\n")
      .setParameter("ids", idsPreguntas);
    query.executeUpdate();

    query = entityManager
      .createQuery(
        "DELETE FROM RespuestaEnExamen r\n" +
        "      WHERE r.preguntaEnExamen.id IN :ids\n")
      .setParameter("ids", idsPreguntas);
    query.executeUpdate();

    query = entityManager
      .createQuery(
        "DELETE FROM PreguntaEnExamenImagen i\n" +
        "      WHERE i.id IN :ids\n")
        .setParameter("ids", idsPreguntas);
    query.executeUpdate();

    query = entityManager
      .createQuery(
        "DELETE FROM PreguntaEnExamen p\n" +
        "      WHERE p.examen.id = :idExamen\n")
      .setParameter("idExamen", idExamen);
    query.executeUpdate();
  }

  /**
   * Loads the exam's grades and passes their ids to notaRepository.delete, which performs the
   * removal.
   */
  @Override
  @Transactional
  public void borrarNotas(final Long idExamen) {
    List<Nota> notas = entityManager
      .createQuery(
        "SELECT n\n" +
        "  FROM Nota n\n" +
        " WHERE n.examen.id = :idExamen\n"
      , Nota.class)
      .setParameter("idExamen", idExamen)
      .getResultList();
    notaRepository.delete(notas.stream().map(Nota::getId).collect(Collectors.toList()));
  }

  /**
   * Resolves by identifier only, with no DNI and no names for a created student.
   */
  private AlumnoCurso getAlumnoCurso(final Curso curso, final Integer identificador, final boolean crear) {
    return getAlumnoCurso(curso, null, identificador, crear, null, null);
  }

  /**
   * Finds the student by identifier, falling back to DNI plus identifier when a DNI is given.
   * Without crear, the student must exist and be enrolled in the course, or a RestrictionException
   * names the identifier. With crear, a missing student is created, using the DNI or else the
   * identifier as DNI, with names from labels plus the identifier, and then enrolled. An existing
   * student who is not enrolled gets enrolled.
   */
  private AlumnoCurso getAlumnoCurso(final Curso curso, final String dni, final Integer identificador,
    final boolean crear, final String nombre, final String apellidos) {
      Alumno alumno = alumnoRepository.findByIdentificador(identificador).orElse(null);
     if (alumno == null && dni != null) {
      alumno = alumnoRepository.findByDniAndIdentificador(dni, identificador).orElse(null);
    }
    if (!crear) {
      if (alumno == null || alumnoCursoRepository.findByIdCursoAndDni(curso.getId(), alumno.getDni()).isEmpty()) {
        throw new RestrictionException(Misc.getBundle("ExamenRepository.error.asignatura", identificador.toString()));
      }
      return alumnoCursoRepository
        .findByIdCursoAndDni(curso.getId(), alumno.getDni())
        .orElse(null);
    }
    if (alumno == null) {
      alumno = Alumno
        .builder()
        .dni(dni == null ? String.valueOf(identificador) : dni)
        .identificador(identificador)
        .nombre(nombre == null ? Misc.getBundle("lblNombre.text") + identificador : nombre)
        .apellidos(apellidos == null ? Misc.getBundle("lblApellidos.text") + identificador : apellidos)
        .build();
      alumno.addCurso(curso);
      alumnoRepository.save(alumno);
      return alumnoCursoRepository.findByIdCursoAndDni(curso.getId(), alumno.getDni()).orElse(null);
    }
    AlumnoCurso alumnoCurso = alumnoCursoRepository
      .findByIdCursoAndDni(curso.getId(), alumno.getDni()).orElse(null);
    if (alumnoCurso == null) {
      alumno.addCurso(curso);
      alumnoRepository.save(alumno);
      return alumnoCursoRepository
        .findByIdCursoAndDni(curso.getId(), alumno.getDni()).orElse(null);
    }
    return alumnoCurso;
  }

  /**
   * Grades one sheet. A question is correct only when every option passes MiscBase.equals against
   * the template, answered when any option is marked, and invalidated when every template cell is
   * null. The policy sets the counting: ELIMINA drops invalid questions, SUMA_A_TODOS counts them
   * correct, and SI_CONTESTA_SUMA treats them like the rest. The grade then comes from the
   * JavaScript formula under the advanced criterion, or from Formula.calcular otherwise.
   */
  private BigDecimal calcularNota(final Boolean[][] plantilla, final Boolean[][] respuestas,
    final Correccion correccion, final Formula formula) {

    final int VALIDA = 0;
    final int TOTAL = 1;
    final int CORRECTAS = 2;
    final int RESPUESTAS = 3;

    BigDecimal nota;
    int correctas = 0;
    int noContestadas = 0;
    int eliminadas = 0;

    // Four rows per question feed the advanced formula: the include flag, the option count, the
    // count of correct or invalid options, and the result as 1, 0 or -1.
    Object [][] matriz = new Object[4][respuestas.length];

    for (int i = 0; i < respuestas.length; i++) {
      boolean correcta = true;
      boolean contestada = false;
      boolean invalidada = true;
      if (formula.getCriterio() == TipoCriterio.AVANZADO) {
        matriz[VALIDA][i] = true;
        matriz[TOTAL][i] = 0;
        matriz[CORRECTAS][i] = 0;
        for (int j = 0; j < respuestas[i].length; j++) {
          if (!MiscBase.equals(plantilla[i][j], true, null, respuestas[i][j])) {
            correcta = false;
          }
          if (respuestas[i][j]) {
            contestada = true;
          }
          if (plantilla[i][j] != null) {
            invalidada = false;
          }
          // Invalid options count in the CORRECTAS row, so a question with one correct and one
          // invalid option records 2.
          if (plantilla[i][j] == null || plantilla[i][j]) {
            matriz[CORRECTAS][i] = ((Integer) matriz[CORRECTAS][i]) + 1;
          }
          matriz[TOTAL][i] = ((Integer) matriz[TOTAL][i]) + 1;
        }
      } else {
        for (int j = 0; j < respuestas[i].length; j++) {
          if (!MiscBase.equals(plantilla[i][j], true, null, respuestas[i][j])) {
            correcta = false;
          }
          if (respuestas[i][j]) {
            contestada = true;
          }
          if (plantilla[i][j] != null) {
            invalidada = false;
          }
        }
      }
      switch (formula.getInvalidado()) {
        case ELIMINA:
          if (invalidada) {
            eliminadas += 1;
            matriz[VALIDA][i] = false;
          } else if (!contestada) {
            noContestadas += 1;
            matriz[RESPUESTAS][i] = 0;
          } else if (correcta) {
            correctas += 1;
            matriz[RESPUESTAS][i] = 1;
          } else {
            matriz[RESPUESTAS][i] = -1;
          }
          break;
        case SI_CONTESTA_SUMA:
          if (!contestada) {
            noContestadas += 1;
            matriz[RESPUESTAS][i] = 0;
          } else if (correcta) {
            correctas += 1;
            matriz[RESPUESTAS][i] = 1;
          } else {
            matriz[RESPUESTAS][i] = -1;
          }
          break;
        case SUMA_A_TODOS:
          if (invalidada) {
            correctas += 1;
            matriz[RESPUESTAS][i] = 1;
          } else if (!contestada) {
            noContestadas += 1;
            matriz[RESPUESTAS][i] = 0;
          } else if (correcta) {
            correctas += 1;
            matriz[RESPUESTAS][i] = 1;
          } else {
            matriz[RESPUESTAS][i] = -1;
          }
          break;
        default:
          throw new NotImplementedException("Invalidada", formula.getInvalidado());
      }
    }

    correccion.setAciertos(correctas);
    correccion.setBlancos(noContestadas);
    // Misses are the remainder: 10 questions with 6 hits, 2 blanks and 1 eliminated give 1 miss.
    correccion.setFallos(respuestas.length - correctas - noContestadas - eliminadas);

    if (formula.getCriterio() == TipoCriterio.AVANZADO) {
      nota = calcularJavaScript(prepararMatriz(matriz), formula.getFormula())[0];
    } else {
      // Non-advanced criteria receive the correction counts together with the number of eliminated
      // questions.
      nota = formula.calcular(correccion, eliminadas);
    }
    return nota;
  }

  /**
   * Deletes a student's grade on one exam, if one exists: the dependent error assignments first,
   * then the grade. The flush sends the delete immediately, so a replacement persisted right after
   * in the same transaction does not meet the old row.
   */
  @Override
  @Transactional
  public void borrarNotaAlumno(final AlumnoCursoId alumnoCursoId, final Long idExamen) {
    Optional<Nota> nota = entityManager
      .createQuery(
        "SELECT n\n" +
        " FROM Nota n\n" +
        "WHERE n.alumnoCurso.id = :alumnoCursoId\n" +
        "  AND n.examen.id = :idExamen\n"
      , Nota.class)
      .setParameter("alumnoCursoId", alumnoCursoId)
      .setParameter("idExamen", idExamen)
      .getResultStream()
      .findFirst();
    nota.ifPresent(n -> {
      asignarErrorRepository.deleteByNotaId(n.getId());
      entityManager.remove(n);
      entityManager.flush();
    });
  }

  /**
   * Regrades a stored correction with a chosen model and persists nothing. The stored marks are
   * graded against the current template and formula and returned in a new Correccion, whose Nota
   * carries only the id, the grade and the exam. getSingleResult throws when the grade has no
   * correction.
   */
  @Override
  @Transactional
  public Correccion recalcularNota(final Examen examen, final Long idNota, final int modelo) {
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1]);

    NotaCorregirDto dto = entityManager
      .createQuery(
        "     SELECT new com.midanix.tcap.db.repository.dto.NotaCorregirDto (\n" +
        "       n.id, n.nota, c.id, c.modelo, c.resultados)\n" +
        "      FROM Nota n\n" +
        "INNER JOIN n.correccion c\n" +
        "     WHERE n.id = :idNota\n"
      , NotaCorregirDto.class)
      .setParameter("idNota", idNota)
      .getSingleResult();
    Correccion cor = new Correccion();
    cor.setResultados(dto.getResultadosCorreccion());

    BigDecimal nota = calcularNota(plantilla[modelo], cor.getResultados(), cor, examen.getFormula());
    cor.setNota(Nota.builder().id(dto.getId()).nota(nota).examen(examen).build());
    cor.setModelo(modelo);

    return cor;
  }

  /**
   * Regrades every stored correction of an exam, each with its recorded model. The exam is merged
   * before the templates are rebuilt. A grade is written only when it differs from the stored one.
   * The hit, miss and blank counts are always rewritten, through one bulk update query that is
   * reused for every row.
   */
  @Override
  @Transactional
  public void rectificar(final ProcessListener<String, ?> informador, final Examen examen) {
    entityManager.merge(examen);
    Integer[] dim = getDimension(examen.getId());

    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1]);
    List<NotaCorregirDto> dtos = entityManager
      .createQuery(
        "     SELECT new com.midanix.tcap.db.repository.dto.NotaCorregirDto (\n" +
        "       n.id, n.nota, c.id, c.modelo, c.resultados, a.dni)\n" +
        "      FROM Nota n\n" +
        "INNER JOIN n.correccion c\n" +
        "INNER JOIN n.alumnoCurso l\n" +
        "INNER JOIN l.alumno a\n" +
        "     WHERE n.examen.id = :idExamen\n"
      , NotaCorregirDto.class)
      .setParameter("idExamen", examen.getId())
      .getResultList();
    Query queryCorreccion = entityManager.createQuery(
      "   UPDATE Correccion\n" +
      "      SET aciertos = :aciertos, fallos = :fallos, blancos = :blancos\n" +
      "    WHERE id = :id\n");

    if (dtos.isEmpty()) {
      return;
    }

    for (NotaCorregirDto dto : dtos) {
      if (informador != null) {
        informador.notifyChunck(dto.getDniAlumno());
      }
      Correccion cor = new Correccion();
      cor.setResultados(dto.getResultadosCorreccion());
      BigDecimal nota = calcularNota(plantilla[dto.getModeloCorreccion()], cor.getResultados(), cor, examen.getFormula());
      if (nota.compareTo(dto.getNota()) != 0) {
        // Solo se actualiza la nota si ha cambiado
        notaRepository.updateNotaById(dto.getId(), nota);
      }
      queryCorreccion.setParameter("aciertos", cor.getAciertos());
      queryCorreccion.setParameter("fallos", cor.getFallos());
      queryCorreccion.setParameter("blancos", cor.getBlancos());
      queryCorreccion.setParameter("id", dto.getIdCorreccion());
      queryCorreccion.executeUpdate();
    }
    if (informador != null) {
      informador.notifyChunck("");
    }
  }

  /**
   * Counts, for each question of model 1, how many stored corrections got it right, left it blank
   * or got it wrong. Other models are mapped back through getEquivalencias: position i of model m
   * counts under the model 1 position k that holds the same question id. A question with no
   * counterpart gives index -1, which surfaces as a RestrictionException.
   */
  @Override
  public List<ExamenEstadisticasDto> findEstadisticas(final Examen examen) {
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1]);
    Long[][] equivalencias = getEquivalencias(examen, dim[0]);
    int[] acertadas = new int[dim[0]];
    int[] blancas = new int[dim[0]];
    int[] fallidas = new int[dim[0]];
    boolean contestada = false;
    List<ExamenEstadisticasDto> lista = new ArrayList<>();

    List<Tuple> tuples = entityManager
      .createQuery(
        "          SELECT c.resultados as resultados, c.modelo as modelo\n" +
        "            FROM Nota n\n" +
        "      INNER JOIN n.correccion c\n" +
        "           WHERE n.examen.id = :idExamen\n"
      , Tuple.class)
      .setParameter("idExamen", examen.getId())
      .getResultList();
    for (Tuple tuple : tuples) {
      Boolean[][] respuestas = (Boolean[][]) tuple.get("resultados");
      Integer modelo = (Integer) tuple.get("modelo");
      for (int i = 0; i < respuestas.length; i++) {
        boolean correcta = true;
        contestada = false;
        for (int j = 0; j < respuestas[i].length; j++) {
          if (!MiscBase.equals(plantilla[modelo][i][j], true, null, respuestas[i][j])) {
            correcta = false;
          }
          if (respuestas[i][j]) {
            contestada = true;
          }
        }
        // Example: if model 2 shows at position 0 the question that model 1 puts at position 3, a
        // blank there increments blancas[3].
        Integer indice;
        if (modelo != 1) {
          indice = -1;
          for(int k = 0; k < respuestas.length; k++) {
            if (equivalencias[1][k].equals(equivalencias[modelo][i])) {
              indice = k;
              break;
            }
          }
        } else {
          indice = i;
        }
        try {
          if (!contestada) {
            blancas[indice]++;
          } else if (correcta) {
            acertadas[indice]++;
          } else {
            fallidas[indice]++;
          }
        } catch(IndexOutOfBoundsException e) {
          throw new RestrictionException(Misc.getBundle("ExamenRepository.error.calcular"), e);
        }
      }
    }

    for(int i = 0; i < acertadas.length; i++) {
      lista.add(new ExamenEstadisticasDto(Long.valueOf(i + 1), acertadas[i], blancas[i], fallidas[i]));
    }

    return lista;
  }

  /**
   * Returns, per model code, the question ids in that model's order. Each row is assigned the
   * configuration's own array.
   */
  private Long[][] getEquivalencias(final Examen examen, final int preguntas) {
    Long[][] matriz = new Long[10][preguntas];
    for(ModeloExamen modelo : examen.getModelos()) {
      for(int i = 0; i < preguntas; i++) {
        matriz[modelo.getCodigo()] = modelo.getConfiguracion().getPreguntas();
      }
    }
    return matriz;
  }

  /**
   * Builds an eleven-bucket histogram of grades. The bucket width rango is the maximum grade,
   * rounded to one decimal and truncated, divided by ten: a maximum of 10 gives width 1, and 100
   * gives 10. Each grade is truncated, with negatives counted as zero, and placed in bucket grade
   * / rango, so 57.8 out of 100 lands in bucket 5. A grade above the maximum raises an error.
   */
  @Override
  public List<Estadistica> findEstadisticaResumen(final Formula formula) {
    BigDecimal notaMaxima;
    switch (formula.getCriterio()) {
      case ESTANDAR:
      case ESPECIFICO:
        notaMaxima = BigDecimal.TEN;
        break;
      case PARAMETROS:
      case FORMULA:
        notaMaxima = formula.getNotaMaxima();
        break;
      default:
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.estadisticasFormula"));
    }
    int rango = notaMaxima.setScale(1, RoundingMode.HALF_UP).setScale(0, RoundingMode.DOWN).intValue()  / 10;
    List<Estadistica> lista = new ArrayList<>();
    Integer[] valores =  {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    List<Tuple> tuples = this.getNotasByExamenId(formula.getExamen().getId());
    for (Tuple tuple : tuples) {
      BigDecimal nota = ((BigDecimal) tuple.get("nota")).setScale(0, RoundingMode.DOWN);
      if (nota.signum() != 1) {
        nota = BigDecimal.ZERO;
      }
      if (nota.compareTo(notaMaxima) > 0) {
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.estadisticas", AplDecimalField.format(notaMaxima, 3)));
      }
      int i = nota.intValue() / rango;
      valores[i] = valores[i] + 1;
    }
    for (Integer i = 0; i < valores.length; i += 1) {
      lista.add(new Estadistica(rango, i, valores[i]));
    }

    return lista;
  }

  /**
   * Splits grades into two counts, index 0 for grades of 5 or more and index 1 for the rest,
   * returned in a single DTO.
   */
  @Override
  public List<ExamenEstadisticasDto> findEstadisticaTotal(final Long idExamen) {
    Integer[] valores = {0, 0};
    for (Tuple tuple : this.getNotasByExamenId(idExamen)) {
      int i = (((BigDecimal) tuple.get("nota")).compareTo(BigDecimal.valueOf(5)) >= 0) ? 0 : 1;
      valores[i] = valores[i] + 1;
    }

    List<ExamenEstadisticasDto> lista = new ArrayList<>();
    lista.add(new ExamenEstadisticasDto(valores));
    return lista;
  }

  private List<Tuple> getNotasByExamenId(final Long idExamen) {
    return entityManager
      .createQuery(
        " SELECT n.nota as nota\n" +
        "  FROM Nota n\n" +
        " WHERE n.examen.id = :idExamen\n"
      , Tuple.class)
      .setParameter("idExamen", idExamen)
      .getResultList();
  }

  /**
   * Loads a correction together with its grade and, when present, its image in one query.
   * getSingleResult throws when the grade has no correction.
   */
  @Override
  public Correccion findCorreccion(final Long idNota) {
    return entityManager
      .createQuery(
        "         SELECT c\n" +
        "           FROM Correccion c\n" +
        "INNER JOIN FETCH c.nota n\n" +
        "LEFT JOIN FETCH c.imagen i\n" +
        "          WHERE n.id = :idNota\n"
      , Correccion.class)
      .setParameter("idNota", idNota)
      .getSingleResult();
  }

  /**
   * Builds a preview of the correction mail for one grade. It combines the center logo scaled by
   * getLogo, the scanned image, the marks, the recorded model's FALSE-prefilled template and
   * invalid flags, and the formatted grade and counts. Any failure is wrapped as an infrastructure
   * error.
   */
  @Override
  public File previsualizarHojaRespuesta(final Long idCentro, final Examen examen, final Long idNota,
    final BigDecimal nota, final int modelo, final boolean marcar) {
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1], true);
    Boolean[][] invalidada = getInvalidada(examen, dim[0]);
    Centro centro = centroRepository.findById(idCentro).orElse(null);
    try {
      byte[] logo = getLogo(centro.getImagen());
      Correccion correccion = findCorreccion(idNota);
      MailUtilities mu = new MailUtilities();
      mu.setBody(UserData.getInstance().getCuerpo());
      return mu.previewEmail(logo, correccion.getImagen().getImagen(), correccion.getResultados(), plantilla[correccion.getModelo()],
        invalidada[correccion.getModelo()], examen.getDescripcion(), MiscBase.formatNumber(UserData.getInstance().getDecimalesNotas(), nota), String.valueOf(correccion.getAciertos()),
        String.valueOf(correccion.getFallos()), String.valueOf(correccion.getBlancos()), modelo, marcar);
    } catch (Exception e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Scales the logo to fit within 125 by 90 pixels, keeping its aspect ratio, width first and then
   * height. A 250 by 100 logo becomes 125 by 50, and a 100 by 200 logo becomes 45 by 90. The
   * original bytes come back when no scaling was needed, and null when there is no image.
   */
  private byte[] getLogo(final CentroImagen imagen) throws IOException {
    if (imagen == null) {
      return null;
    }

    int anchoLogo = imagen.getImagenIcon().getIconWidth();
    int altoLogo = imagen.getImagenIcon().getIconHeight();
    int ancho = anchoLogo;
    int alto = altoLogo;
    if (anchoLogo > 125) {
      ancho = 125;
      alto = (ancho * altoLogo) / anchoLogo;
    }
    if (alto > 90) {
      alto = 90;
      ancho = (alto * anchoLogo) / altoLogo;
    }
    if (ancho == anchoLogo && alto == altoLogo) {
      return imagen.getImagen();
    } else {
      return FileMisc.resizeImagen(imagen.getImagen(), ancho, alto);
    }
  }

  /**
   * Mails each student their corrected sheet and returns the entries that failed, each carrying
   * its error text. Students without an address or without a correction are recorded and skipped.
   * Any exception while building or sending is caught per student, so the remaining students are
   * still processed.
   */
  @Override
  public List<AlumnoNotaDto> enviarCorreo(final ProcessListener<String, ?> informador, final Long idCentro,
    final Examen examen, final List<AlumnoNotaDto> dtos, final boolean marcar) {
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1], true);
    Boolean[][] invalidada = getInvalidada(examen, dim[0]);
    Centro centro = centroRepository.findById(idCentro).orElse(null);
    // Unlike the preview, the logo is sent at its stored size.
    byte[] logo = centro.getImagen() != null ? centro.getImagen().getImagen() : null;
    List<AlumnoNotaDto> fallos = new ArrayList<>();

    for (AlumnoNotaDto dto: dtos) {
      try {
        if (dto.getCorreo() == null) {
          dto.setError(Misc.getBundle("ExamenRepository.error.noCorreo"));
          fallos.add(dto);
          continue;
        }
        Correccion correccion = findCorreccion(dto.getIdNota());
        if (correccion == null) {
          dto.setError(Misc.getBundle("ExamenRepository.error.noCorreccion"));
          fallos.add(dto);
          continue;
        }
        if (informador != null) {
          informador.notifyChunck(dto.getCorreo());
        }
        // The first argument to enviarEmail joins the exam description with its formatted date in
        // parentheses.
        String texto = examen.getDescripcion() + " (" + MiscBase.formatDate(TCapMisc.toDate(examen.getFecha())) + ")";
        MailUtilities mu = TCapMisc.getMailConfiguration();
        // Si ocurre un error, se informara despues con la lista de fallos
        mu.enviarEmail(texto, dto.getCorreo(), logo, correccion.getImagen().getImagen(), correccion.getResultados(), plantilla[correccion.getModelo()],
          invalidada[correccion.getModelo()], MiscBase.formatNumber(UserData.getInstance().getDecimalesNotas(), dto.getNota()), String.valueOf(correccion.getAciertos()),
          String.valueOf(correccion.getFallos()), String.valueOf(correccion.getBlancos()), dto.getModelo(), marcar);
      } catch (Exception e) {
        dto.setError(e.getMessage());
        fallos.add(dto);
      }
    }

    return fallos;
  }

  /**
   * Generates one attachment file per grade from the scanned image, the marks, and the recorded
   * model's template and invalid flags. The template here is built without the FALSE pre-fill,
   * unlike the preview and mail paths.
   */
  @Override
  public List<File> getFicherosCorreccion(final Examen examen, final List<Long> idsNota, final boolean marcar)
    throws IOException {
      List<File> ficheros = new ArrayList<>();
      Integer[] dim = getDimension(examen.getId());
      Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1]);
      Boolean[][] invalidada = getInvalidada(examen, dim[0]);
      for (Long idNota: idsNota) {
        Correccion correccion = findCorreccion(idNota);
        MailUtilities mu = new MailUtilities();
        ficheros.add(mu.generateAttached(mu.getImagen(correccion.getImagen().getImagen()), correccion.getResultados(),
          plantilla[correccion.getModelo()], invalidada[correccion.getModelo()], marcar));
      }
      return ficheros;
  }

  /**
   * Sets the exam state and, when the MiscBase.equals test on CERRADO, the new state and the
   * current state passes, folds the exam's per-question results into the bank questions. Hit and
   * total counters are added, or subtracted when returning to CORREGIDO, and the difficulty is
   * recomputed. Positions follow model 1, matching the order of the findEstadisticas results.
   */
  @Override
  @Transactional
  public void finalizar(final Examen examen, final EstadoExamen estado) {
    if (MiscBase.equals(EstadoExamen.CERRADO, true, estado, examen.getEstado())) {
      // Marcar estadisticas de Pregunta en ese examen
      ModeloExamen modelo = examen
        .getModelos()
        .stream()
        .filter(m -> m.getCodigo() == 1)
        .findFirst()
        .orElse(null);
      if (modelo == null) {
        throw new InfrastructureException("No existe el modelo 1");
      }
      List<ExamenEstadisticasDto> preguntas = findEstadisticas(examen);
      int signo = estado == EstadoExamen.CORREGIDO ? -1 : 1; // Se restan las estadisticas al volver a CORREGIDO

      TypedQuery<Tuple> query = entityManager
        .createQuery(
          "SELECT p.id as id, p.estadisticaAcierto as aciertos, p.estadisticaTotal as total\n" +
          "  FROM Pregunta p\n" +
          " WHERE p.id = (SELECT x.pregunta.id\n" +
          "                 FROM PreguntaEnExamen x\n" +
          "                WHERE x.id = :idPreguntaEnExamen)\n"
        , Tuple.class);
      Query queryUpdate = entityManager.createQuery(
        "UPDATE Pregunta\n" +
        "   SET estadisticaAcierto = estadisticaAcierto + :aciertos,\n" +
        "       estadisticaTotal = estadisticaTotal + :total,\n" +
        "       dificultad = :dificultad\n" +
        " WHERE id = :idPregunta\n");
      // Positions with no bank question return no row and are skipped; generarPruebaMatriz creates
      // questions of that kind, since it sets no bank question.
      for (int i = 0; i < modelo.getConfiguracion().getPreguntas().length; i += 1) {
        query.setParameter("idPreguntaEnExamen", modelo.getConfiguracion().getPreguntas()[i]);
        Tuple tuple;
        try {
          tuple = query.getSingleResult();
        } catch (NoResultException e) {
          continue;
        }
        Integer dificultad = calcularDificultad(
          (Integer) tuple.get("aciertos"), (Integer) tuple.get("total"),
          preguntas.get(i).getAciertos(), preguntas.get(i).getTotal(), signo);
        queryUpdate.setParameter("aciertos", signo * preguntas.get(i).getAciertos());
        queryUpdate.setParameter("total", signo * preguntas.get(i).getTotal());
        queryUpdate.setParameter("dificultad", dificultad);
        queryUpdate.setParameter("idPregunta", tuple.get("id"));
        queryUpdate.executeUpdate();
      }
    }
    examen.setEstado(estado);
    entityManager.merge(examen);
  }

  /**
   * Maps the new hit ratio to a 0 to 9 difficulty as floor(10 - 10 * ratio), with 10 capped to 9.
   * Example: 30 hits out of 40 gives 0.75 and difficulty 2. A zero total uses 0.51, giving 4. No
   * hits either before or in this exam uses 0.01, giving 9. signo decides whether the exam's
   * counts are added or subtracted.
   */
  private int calcularDificultad(final int aciertos, final int total,
    final int aciertosExamen, final int totalExamen, final int signo) {
    double porcentaje;
    if (total + signo * totalExamen == 0) {
      // En caso de una division por 0, suponemos que es una pregunta media (no 0.5)
      porcentaje = 0.51;
    } else if (aciertos == 0 && aciertosExamen == 0) {
      // Pregunta muy dificil, pero no imposible
      porcentaje = 0.01;
    } else {
      // Calculo habitual de dificultad
      porcentaje = (double) (aciertos + signo * aciertosExamen) / (double) (total + signo * totalExamen);
    }
    int dificultad = BigDecimal.valueOf(10 - (10 * porcentaje))
        .setScale(0, RoundingMode.FLOOR).intValue();
    return dificultad == 10 ? 9 : dificultad;
  }

  /**
   * Writes the grade table from exportarNotas to an xlsx file, preceded by a row holding the exam
   * id and the course code.
   */
  @Override
  public void exportarNotasXls(final CursoItemDto cursoDto, final Examen examen, final String fichero,
    final boolean mostrarCodigo) {
    toExcel(cursoDto, examen.getId(), fichero, exportarNotas(cursoDto, examen, mostrarCodigo));
  }

  /**
   * Builds the grade table: a header row, then two rows with each question's option count and its
   * number of correct options in model 1, then one row per student. Question cells are aligned to
   * model 1 for every model. They hold 1, 0 or -1 for right, blank or wrong, or, with the
   * export-answer setting, the chosen option's model 1 position, negative when wrong.
   */
  private Object[][] exportarNotas(final CursoItemDto cursoDto, final Examen examen, final boolean mostrarCodigo) {
    Integer[] dim = getDimension(examen.getId());
    Boolean[][][] plantilla = getPlantilla(examen, dim[0], dim[1]);
    Long[][] equivalencias = getEquivalencias(examen, dim[0]);
    Long[][][] equivalenciasRespuestas = getEquivalenciasRespuestas(examen, dim[0]);
    Integer[][] numRespuestas = getRespuestas(examen, dim[0], plantilla[1]);
    TipoInvalidado invalidado = examen.getFormula().getInvalidado();
    boolean exportar = UserData.getInstance().isExportarRespuesta();
    // The trailing columns follow the question columns: with 20 questions, e-mail is at 27, NIU at
    // 28 and the barcode at 29.
    final int CORREO = dim[0] + PREGUNTAS;
    final int NIU = dim[0] + PREGUNTAS + 1;
    final int CODIGO_BARRAS = dim[0] + PREGUNTAS + 2;
    List<Object[]> resultado = new ArrayList<>();

    Object[] fila = new Object[mostrarCodigo ? CODIGO_BARRAS + 1 : NIU + 1];
    fila[ID] = UserData.getInstance().getIdentificador();
    fila[NOMBRE] = TCapMisc.getReportBundle("alumno");
    fila[ACIERTOS] = TCapMisc.getReportBundle("aciertos");
    fila[FALLOS] = TCapMisc.getReportBundle("fallos");
    fila[BLANCOS] = TCapMisc.getReportBundle("blancos");
    fila[NOTA] = TCapMisc.getReportBundle("nota");
    for (int i = 0; i < dim[0]; i++) {
      fila[INI_PREGUNTAS + i] = TCapMisc.getReportBundle("pregunta") + " " + (i+1);
    }
    fila[CORREO] = TCapMisc.getReportBundle("correo");
    fila[NIU] = TCapMisc.getReportBundle("niu");
    if (mostrarCodigo) {
      fila[CODIGO_BARRAS] = TCapMisc.getReportBundle("Notas.codigoBarras");
    }
    resultado.add(fila);
    // h 0 writes the option counts and h 1 the correct counts, matching RESPUESTAS_TOTAL and
    // RESPUESTAS_NUMERO of getRespuestas.
    for(int h = 0; h < 2; h++) {
      fila = new Object[mostrarCodigo ? CODIGO_BARRAS + 1 : NIU + 1];
      for (int i = 0; i < dim[0]; i++) {
        fila[INI_PREGUNTAS + i] = numRespuestas[i][h];
      }
      resultado.add(fila);
    }
    boolean isNombreApellidos = UserData.getInstance().getFormatoAlumno() == TCapMisc.FormatoAlumno.NOMBRE_APELLIDOS;
    List<NotaExportarDto> dtos = entityManager
        .createQuery(
          "     SELECT new com.midanix.tcap.db.repository.dto.NotaExportarDto (\n" +
          "       a.dni, a.identificador, a.niu, a.nombre, a.apellidos, a.correo, n.id, n.nota, n.codigoBarras,\n" +
          "       c.modelo, c.resultados)\n" +
          "      FROM Nota n\n" +
          "INNER JOIN n.correccion c\n" +
          "INNER JOIN n.alumnoCurso l\n" +
          "INNER JOIN l.alumno a\n" +
          "     WHERE n.examen.id = :idExamen\n" +
          "       AND (:idCurso IS NULL OR l.curso.id = :idCurso)\n" +
          "  ORDER BY :columna1, :columna2\n"
        , NotaExportarDto.class)
        .setParameter("idExamen", examen.getId())
        .setParameter("idCurso", cursoDto == null ? null : cursoDto.getId())
        .setParameter("columna1", isNombreApellidos ? 4 : 5)
        .setParameter("columna2", isNombreApellidos ? 5 : 4)
        .getResultList();
    for (NotaExportarDto dto : dtos) {
      int acertadas = 0;
      int blancas = 0;
      int fallidas = 0;
      Boolean[][] respuestas = dto.getResultadosCorreccion();
      Integer modelo = dto.getModeloCorreccion();
      fila = new Object[mostrarCodigo ? CODIGO_BARRAS + 1 : NIU + 1];
      fila[ID] = UserData.getInstance().isExportarDni() ? dto.getDni() : String.valueOf(dto.getIdentificador());
      fila[NOMBRE] = dto.getNombreCompleto();
      for (int i = 0; i < respuestas.length; i++) {
        boolean correcta = true;
        boolean contestada = false;
        boolean anulada = true;
        int respuesta = -1;
        // respuesta ends as the last marked option, so with several marks only the highest
        // position is exported.
        for (int j = 0; j < respuestas[i].length; j++) {
          if (plantilla[modelo][i][j] != null) {
            anulada = false;
          }
          if (!MiscBase.equals(plantilla[modelo][i][j], true, null, respuestas[i][j])) {
            correcta = false;
          }
          if (respuestas[i][j]) {
            contestada = true;
            respuesta = j;
          }
        }
        Integer indice; // Columna de la pregunta equivalente en el modelo 1
        Integer equivalente;
        // For other models, the question is located in model 1 by its id, and the marked option is
        // translated by answer id into its position in model 1's order. The position is one-based,
        // with 0 kept for no answer. Example: option b in model 2, printed third in model 1, is
        // exported as 3.
        if (modelo != 1) {
          indice = -1;
          equivalente = -1;
          for (int k = 0; k < respuestas.length; k++) {
            if (equivalencias[1][k].equals(equivalencias[modelo][i])) {
              indice = INI_PREGUNTAS + k;
              if (contestada && respuesta < equivalenciasRespuestas[modelo][i].length) {
                // A partir de la pregunta k de la plantilla para el modelo 1,
                // recorre las respuestas
                for (int l = 0; l < numRespuestas[k][RESPUESTAS_TOTAL]; l++) {
                  if (equivalenciasRespuestas[1][k][l].equals(equivalenciasRespuestas[modelo][i][respuesta])) {
                    equivalente = l + 1; // 0 se reserva para la ausencia de respuesta
                  }
                }
              }
              break;
            }
          }
        } else {
          indice = INI_PREGUNTAS + i;
          equivalente = contestada ? respuesta + 1 : -1; // 0 se reserva para la ausencia de respuesta
        }
        try {
          // Invalid questions under SUMA_A_TODOS always count as hits. Under ELIMINA they are
          // neither counted nor written, leaving the cell null, and under the remaining policy
          // they are graded like any other. With exportar, a blank here yields respuesta + 1,
          // which is 0.
          if (anulada && invalidado == TipoInvalidado.SUMA_A_TODOS) {
            acertadas += 1;
            fila[indice] = exportar ? (equivalente == -1 ? (respuesta + 1) : 1 * equivalente) : 1;
          } else if (!anulada || (anulada && invalidado != TipoInvalidado.ELIMINA)) {
            if (!contestada) {
              blancas += 1;
              fila[indice] = 0;
            } else if (correcta) {
              acertadas += 1;
              fila[indice] = exportar ? (equivalente == -1 ? 0 : 1 * equivalente) : 1;
            } else {
              fallidas += 1;
              // A wrong mark with no translation exports the negative one-based option, so a wrong
              // c is -3.
              fila[indice] = exportar ? (equivalente == -1 ? -1 * (respuesta + 1) : -1 * equivalente) : -1;
            }
          }
        } catch(IndexOutOfBoundsException e) {
          throw new RestrictionException(Misc.getBundle("ExamenRepository.error.calcular"), e);
        }
      }
      fila[ACIERTOS] = acertadas;
      fila[FALLOS] = fallidas;
      fila[BLANCOS] = blancas;
      fila[NOTA] = dto.getNota();
      fila[NOTA_ID] = dto.getIdNota();
      fila[CORREO] = dto.getCorreo();
      fila[NIU] = dto.getNiu();
      if (mostrarCodigo) {
        fila[CODIGO_BARRAS] = dto.getCodigoBarras();
      }
      resultado.add(fila);
    }

    return resultado.toArray(new Object[0][0]);
  }

  /**
   * Returns, per model code and question, the answer ids in that model's display order. Each row
   * is replaced by the configuration array, so its length is the question's real option count.
   */
  private Long[][][] getEquivalenciasRespuestas(final Examen examen, final int preguntas) {
    Long[][][] matriz = new Long[10][preguntas][10];
    for (ModeloExamen modelo : examen.getModelos()) {
      for (int i = 0; i < preguntas; i++) {
        matriz[modelo.getCodigo()][i] = modelo.getConfiguracion().getRespuestas(i);
      }
    }
    return matriz;
  }

  /**
   * For each question, column 0 holds the option count from the first model's configuration, and
   * column 1 the number of true cells in the given template row.
   */
  private Integer[][] getRespuestas(final Examen examen, final int preguntas, final Boolean[][] plantillaModelo) {
    Integer[][] matriz = new Integer[preguntas][2];
    // El numero de respuestas totales es el mismo para todos los modelos
    ModeloExamen modelo = examen.getModelos().iterator().next();
    for (int i = 0; i < preguntas; i++) {
      int c = 0;
      for (Boolean b : plantillaModelo[i]) {
        if (b != null && b) {
          c += 1;
        }
      }
      matriz[i][RESPUESTAS_TOTAL] = modelo.getConfiguracion().getRespuestas(i).length;
      matriz[i][RESPUESTAS_NUMERO] = c;
    }
    return matriz;
  }

  /**
   * Writes the table to a single sheet. When idExamen is given, a first row holds ID and the id in
   * columns 1 and 2 and the course code in column 4; fromExcel later reads the id back from column
   * 2. Integers and longs become numbers, BigDecimals become numbers with the decimal style, and
   * everything else becomes text, with null leaving the cell blank.
   */
  private void toExcel(final CursoItemDto cursoDto, final Long idExamen, final String fichero, final Object[][] datos) {
    Workbook workbook = new XSSFWorkbook();
    Sheet sheet = workbook.createSheet("TCap");
    CellStyle decimalStyle = getEstilo(workbook);

    int rownum = 0, cellnum = 0;

    if (idExamen != null) {
      Row row = sheet.createRow(rownum++);
      Cell cell = row.createCell(1);
      cell.setCellValue("ID");
      cell = row.createCell(2);
      cell.setCellValue(idExamen);
      if (cursoDto != null) {
        cell = row.createCell(4);
        cell.setCellValue(cursoDto.getCodigo());
      }
    }
    for (Object[] fila : datos) {
      Row row = sheet.createRow(rownum++);
      cellnum = 0;
      for (Object obj : fila) {
        Cell cell = row.createCell(cellnum++);
        if (obj instanceof Integer || obj instanceof Long) {
          cell.setCellValue(((Number) obj).doubleValue());
        } else if (obj instanceof BigDecimal) {
          cell.setCellStyle(decimalStyle);
          cell.setCellValue(((BigDecimal) obj).doubleValue());
        } else {
          cell.setCellValue(obj == null ? null : obj.toString());
        }
      }
    }
    // Ajustar el tamano de las columnas antes de volcar el fichero
    for (int i = 0; i < cellnum; i++){
      // Only as many columns as the last row had are auto-sized, because cellnum holds that row's
      // length.
      sheet.autoSizeColumn(i);
    }
    try {
      FileOutputStream out = new FileOutputStream(fichero);
      workbook.write(out);
      out.flush();
      out.close();
      workbook.close();
    } catch(Exception e) {
      throw new ProcessException(Misc.buildString(Misc.getBundle("msg.errorFichero"), "\n" + e.getLocalizedMessage()), e);
    }
  }

  /**
   * Builds the grade number format as ##0. followed by one zero per configured decimal, so two
   * decimals give ##0.00.
   */
  private CellStyle getEstilo(Workbook workbook) {
    CellStyle style = workbook.createCellStyle();
    DataFormat format = workbook.createDataFormat();
    String aux = "##0.";
    for (int i = 0; i < UserData.getInstance().getDecimalesNotas(); i++) {
      aux += "0";
    }
    style.setDataFormat(format.getFormat(aux));
    return style;
  }

  /**
   * Imports grades from a spreadsheet. Essay exams match rows by DNI, create missing students and
   * grades, and move the exam to DESARROLLO_CORREGIDO. Other exams match rows by grade id and only
   * update existing grades. An empty or unusable sheet raises a data error.
   */
  @Override
  @Transactional
  public void importarNotasXls(final CursoItemDto cursoDto, final Long idExamen, final boolean isDesarrollo,
    final String fichero, final List<AlumnoNotaDto> dtos) {
    try {
      List<Object[]> lista = isDesarrollo ? fromExcelDesarrollo(fichero) : fromExcel(idExamen, fichero);
      if (lista == null || lista.isEmpty()) {
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.datos"));
      } else {
        if (isDesarrollo) {
          Curso curso = cursoRepository.findById(cursoDto.getId()).orElse(null);
          Examen examen = examenRepository.findById(idExamen).orElse(null);
          importarNotas(curso, examen, lista, dtos, AlumnoNotaDto::getDni, id -> id instanceof String ? (String) id : null);
          examen.setEstado(EstadoExamen.DESARROLLO_CORREGIDO);
          examenRepository.save(examen);
        } else {
          // Por Nota.id
          importarNotas(null, null, lista, dtos, AlumnoNotaDto::getIdNota, id -> id instanceof Number ? ((Number) id).longValue() : null);
        }
      }
    } catch (IOException e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Reads pairs of grade id and grade from a file written by exportarNotasXls. The exam id in
   * column 2 of the first row must equal idExamen, or the file is rejected. Data starts at row 4,
   * after the id row, the header and the two count rows. Only rows with a numeric grade id and a
   * numeric grade are kept.
   */
  private List<Object[]> fromExcel(final Long idExamen, final String fichero) throws IOException {
    InputStream fileToRead = new FileInputStream(fichero);
    Workbook workbook = new XSSFWorkbook(fileToRead);
    Sheet sheet = workbook.getSheetAt(0);
    if (isFicheroVacio(sheet)) {
      workbook.close();
      return null;
    }
    
    List<Object[]> lista = new ArrayList<>();
    Number idXls = sheet.getRow(0).getCell(2).getNumericCellValue();
    if (!idExamen.equals(idXls.longValue())) {
      workbook.close();
      throw new ProcessException(Misc.getBundle("ExamenRepository.error.fichero"));
    }

    sheet.rowIterator();
    for (int i = 4; i <= sheet.getLastRowNum(); i++) {
      Object[] dato = new Object[2];
      Row row = sheet.getRow(i);
      if (row.getCell(NOTA_ID) != null && row.getCell(NOTA_ID).getCellType() == CellType.NUMERIC) {
        dato[0] = Double.valueOf(row.getCell(NOTA_ID).getNumericCellValue()).longValue();
        if (row.getCell(NOTA).getCellType() == CellType.NUMERIC) {
          dato[1] = BigDecimal.valueOf(row.getCell(NOTA).getNumericCellValue());
          lista.add(dato);
        }
      }
    }
    workbook.close();
    return lista;
  }

  /**
   * Reads DNI, grade and student details from a free-form sheet whose first row names the columns.
   * Headers are normalized and matched against the known student fields or the grade label, and
   * any unrecognized non-empty header aborts with a list of them. The DI and grade columns are
   * required. Rows missing either value are skipped, and string grades are parsed as BigDecimal.
   */
  private List<Object[]> fromExcelDesarrollo(final String fichero) throws IOException {
    List<Object[]> lista = new ArrayList<>();
    DataFormatter formatter = new DataFormatter();
    String textoDI = TCapMisc.normalizar(Misc.getBundle("lblDni.text"));
    String textoNota = TCapMisc.normalizar(Misc.getBundle("lblNota.text"));
    
    try (FileInputStream fis = new FileInputStream(fichero);
         Workbook workbook = new XSSFWorkbook(fis)) {
            
      Sheet sheet = workbook.getSheetAt(0);
      if (isFicheroVacio(sheet)) {
        return null;
      }

      Row cabecera = sheet.getRow(0);
      Map<Integer, AlumnoField> mapColumnas = new HashMap<>();
      StringBuilder aux = new StringBuilder();
      Map<String, Integer> indices = new HashMap<>();
            
      // Normalizar las columnas de la cabecera y generar el mapeo de indices
      for (int i = 0; i < cabecera.getLastCellNum(); i++) {
        final String valor = TCapMisc.normalizar(formatter.formatCellValue(cabecera.getCell(i)).trim());
        boolean error = true;
        if (!valor.equals(textoNota)) {
          for(AlumnoField af : AlumnoField.values()) {
            if (valor.equalsIgnoreCase(af.getTexto()) || valor.equalsIgnoreCase(af.getNombre())) {
              mapColumnas.put(i, af);
              indices.put(valor.toUpperCase(), i);
              error = false;
              break;
            }
          }
          if (error) {
            if (!valor.isEmpty()) {
              aux.append("- ").append(valor).append("\n");
            }
          }
        } else {
          indices.put(valor.toUpperCase(), i);
          error = false;
        }
      }
      
      // Verificar columnas invalidas
      if (aux.length() != 0) {
        throw new ProcessException(aux.toString(), new Throwable("columnas"));
      }
      
      // Verificar columnas obligatorias
      if (!indices.containsKey(textoDI) || !indices.containsKey(textoNota)) {
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.columnas"));
      }
      
      int indexDi = indices.get(textoDI);
      int indexNota = indices.get(textoNota);
      
      // Procesar filas de datos
      for (int i = 1; i <= sheet.getLastRowNum(); i++) {
        Row fila = sheet.getRow(i);
        if (fila == null) {
          continue;
        }
        
        Cell di = fila.getCell(indexDi);
        Cell nota = fila.getCell(indexNota);
        
        if (di == null || di.getCellType() == CellType.BLANK || nota == null || nota.getCellType() == CellType.BLANK) {
          continue;
        }
        
        Object[] dato = new Object[3];
        // A numeric DI such as 12345678.0 becomes the text 12345678, so it can be compared with
        // the DNI strings of the dtos.
        dato[0] = di.getCellType() == CellType.STRING ? di.getStringCellValue() : String.valueOf((long) di.getNumericCellValue());
        dato[1] = nota.getCellType() == CellType.STRING ? new BigDecimal(nota.getStringCellValue()) : BigDecimal.valueOf(nota.getNumericCellValue());
        dato[2] = getAlumnoImporter(formatter, mapColumnas, fila);
        lista.add(dato);
      }
    }
    
    return lista;
  }

  /**
   * Copies the recognized student columns of a row into an AlumnoImporter, each as its displayed
   * text. Cells that are absent leave their field unset.
   */
  private AlumnoImporter getAlumnoImporter(final DataFormatter formatter, final Map<Integer, AlumnoField> mapColumnas,
      final Row fila) {
    AlumnoImporter alumno = new AlumnoImporter();
    mapColumnas.forEach((indice, campo) -> {
      Cell celda = fila.getCell(indice);
      if (celda != null) {
        String valor = formatter.formatCellValue(celda);
        switch (campo) {
          case DNI:
            alumno.setDni(valor);
            break;
          case NOMBRE:
            alumno.setNombre(valor);
            break;
          case APELLIDOS:
            alumno.setApellidos(valor);
            break;
          case APELLIDO_1:
            alumno.setApellido1(valor);
            break;
          case APELLIDO_2:
            alumno.setApellido2(valor);
            break;
          case NOMBRE_COMPLETO:
            alumno.setNombreCompleto(valor);
            break;
          case CORREO:
            alumno.setCorreo(valor);
            break;
          default:
            // El resto de campos no se importan
            break;
        }
      }
    });
    return alumno;
  }

  /**
   * Treats a sheet as empty when it is missing, has no rows, or has no non-blank text or numeric
   * cell in its first ten rows. Formula and boolean cells do not count as content.
   */
  private boolean isFicheroVacio(final Sheet sheet) {
    if (sheet == null || sheet.getPhysicalNumberOfRows() == 0) {
      return true;
    }
    
    // Buscar en las primeras 10 filas si hay datos
    int limiteFilas = Math.min(10, sheet.getLastRowNum() + 1);
    
    for (int i = 0; i < limiteFilas; i++) {
      Row fila = sheet.getRow(i);
      if (fila == null) {
        continue;
      }
      
      for (Cell celda : fila) {
        if (celda == null) {
          continue;
        }
        
        if (celda.getCellType() == CellType.STRING && !celda.getStringCellValue().trim().isEmpty()) {
          return false; // Hay contenido
        } else if (celda.getCellType() == CellType.NUMERIC) {
          return false; // Hay contenido
        }
      }
    }
    
    return true; // Solo tiene formatos pero sin datos
  }

  /**
   * Applies imported grade rows to the known grades in dtos. Rows are matched through the key
   * function and, for string keys, also by integer identificador. Grades are rounded to the scale
   * of Nota.nota and must lie between -150 and 150. Matches are updated in memory, marked, and
   * then written by a bulk update. Unmatched DNI rows create an enrolment and a new grade when
   * course and exam are given.
   */
  @Transactional
  private <K> void importarNotas(final Curso curso,
      final Examen examen,
      final List<Object[]> datos,
      final List<AlumnoNotaDto> dtos,
      final Function<AlumnoNotaDto, K> keyDto,
      final Function<Object, K> keyId) {
    
    // Crear mapa de DTOs indexado por la clave correspondiente
    Map<K, AlumnoNotaDto> map = dtos.stream()
        .collect(Collectors.toMap(keyDto, d -> d));
    
    // Para la clave String, también crear un mapa por identificador
    Map<Integer, AlumnoNotaDto> mapIdentificador = new HashMap<>();
    // The key type is taken from the first key. For DNI keys, a second map by identificador lets
    // the sheet list identifiers instead. Collectors.toMap throws on duplicate keys or
    // identifiers.
    if (!map.isEmpty()) {
      K clave = map.keySet().iterator().next();
      if (clave instanceof String) {
        mapIdentificador = dtos.stream()
            .collect(Collectors.toMap(AlumnoNotaDto::getIdentificador, d -> d));
      }
    }
    
    for (Object[] fila : datos) {
      if (fila == null || fila.length < 2) {
        continue;
      }
      
      Object id = fila[0];
      Object nota = fila[1];
      
      // Validar tipos
      if (!(nota instanceof BigDecimal)) {
        continue;
      }
      
      // Convertir el id a la clave K usando el mapper
      K key = keyId.apply(id);
      if (key == null) {
        continue;
      }
      
      AlumnoNotaDto dto = map.get(key);
      
      // Si no encontramos por la clave principal y tenemos mapIdentificador,
      // intentar buscar por identificador
      if (dto == null && !mapIdentificador.isEmpty() && key instanceof String) {
        String identificador = (String) key;
        dto = mapIdentificador.get(Integer.valueOf(identificador));
      }
      
      // Example: with two fraction digits, 7.456 becomes 7.46.
      BigDecimal auxNota = ((BigDecimal) nota)
          .setScale(MiscComponent.getFractionLength(Nota.class, "nota"), RoundingMode.HALF_UP);
      
      // Validar rango de nota
      if (auxNota.compareTo(new BigDecimal("-150.00")) < 0 || 
          auxNota.compareTo(new BigDecimal("150.00")) > 0) {
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.nota"));
      }
      
      if (dto != null) {
        // Ya existe
        dto.setNota(auxNota);
        dto.setComparable("actualizar");
      } else if (curso != null && examen != null && id instanceof String) {
        // No existe
        String dni = (String) id;
        // The importer in the third cell supplies names for a created student, and the identifier
        // is derived from the DNI by TCapMisc.getIdentificador.
        Nota nuevaNota = new Nota();
        AlumnoImporter alumno = (AlumnoImporter) fila[2];
        nuevaNota.setAlumnoCurso(getAlumnoCurso(curso, dni, TCapMisc.getIdentificador(dni), true, 
            alumno.getNombre(), alumno.getApellidos()));
        nuevaNota.setExamen(examen);
        nuevaNota.setNota(auxNota);
        entityManager.persist(nuevaNota);
      }
    }
    
    // Actualizar solo las que lo necesitan
    Query query = entityManager.createQuery(
        "   UPDATE Nota\n" +
        "      SET nota = :nota\n" +
        "    WHERE id = :id\n");
    for (AlumnoNotaDto dto : dtos) {
      // Evitar comparable nulo en los dtos que no se han actualizado
      if (dto.getComparable() == null) {
        dto.setComparable("");
      }
      // Only marked dtos are written, each through the same prepared query.
      if ("actualizar".equals(dto.getComparable())) {
        query.setParameter("nota", dto.getNota());
        query.setParameter("id", dto.getIdNota());
        query.executeUpdate();
      }
    }
  }

  @Override
  public List<InterpretarDto> interpretarEncuesta(final int preguntas, final int respuestas, final String directorio,
    final boolean multirespuesta, final boolean matricial) {
    return null;
  }

  @Override
  public boolean interpretarFormulario(final int preguntas, final int respuestas, final String directorio,
    final String ficheroResultados,  final TipoIdentificacion tipo, final boolean doble, final boolean renombrar) {
    return true;
  }

  /**
   * Feeds the statistics workbook generator with the export table and the answer key. Column 1 of
   * resultados holds model 1's key: letters a to e become 1 to 5, while the invalidated marker and
   * comma lists become 0 and are recorded as invalid or multi-answer questions. Only rows with a
   * grade id become student data, and their question cells are passed as exported.
   */
  @Override
  public void generarEstadisticas(final CursoItemDto cursoDto, final Examen examen, final Formula formula,
    final String[][] resultados, final String fichero, final String plantilla) throws Exception {
    Object[][] datos = exportarNotas(cursoDto, examen, false);
    // Leer matriz de respuestas para obtener datos generales del examen
    Configuracion configuracion = examen.getModelos().iterator().next().getConfiguracion();
    TCapNotaExamen tn = new TCapNotaExamen();
    tn.setP27(UserData.getInstance().getValorEstadisticas());
    tn.setIdExamen(examen.getId().intValue());
    tn.setNombreExamen(examen.getDescripcion());
    tn.setNumPreguntas(configuracion.getPreguntas().length);
    tn.setNumRespuestas(configuracion.getRespuestas(0).length);
    tn.setNumAlumnos(datos.length - INI_ALUMNOS);
    List<Integer> respuestasOk = tn.getRespuestasOk();
    List<Integer> invalidadas = new ArrayList<>();
    List<Integer> posibles = new ArrayList<>();

    // Obtener respuestas correctas desde plantilla TCap
    int numPregunta = 1;
    for (Object[] resultado : resultados) {
      if (resultado[1].equals("a")) {
        respuestasOk.add(1);
      } else if (resultado[1].equals("b")) {
        respuestasOk.add(2);
      } else if (resultado[1].equals("c")) {
        respuestasOk.add(3);
      } else if (resultado[1].equals("d")) {
        respuestasOk.add(4);
      } else if (resultado[1].equals("e")) {
        respuestasOk.add(5);
      } else if (resultado[1].equals("INVALIDADA")) {
        respuestasOk.add(0);
        invalidadas.add(numPregunta);
      } else if (resultado[1].toString().contains(",")) {
        respuestasOk.add(0);
        posibles.add(numPregunta);
      }
      numPregunta += 1;
    }

    // Generar cabecera
    TCapNotaExamenHead nh = tn.getTcapNotaExamenHead();
    for (int i = 0; i < tn.getNumPreguntas(); i++) {
      nh.getPreguntas().add("Pregunta " + (i + 1));
    }
    // Invalid and multi-answer questions get 0; every other question takes the value in row 1 of
    // the export table for its column.
    for (int i = 0; i < tn.getNumPreguntas(); i++) {
      tn.getRespuestasCorrectas().add(invalidadas.contains(i + 1) || posibles.contains(i + 1) ?
        0 : (Integer) datos[RESPUESTAS_NUMERO][INI_PREGUNTAS + i]);
    }

    // Generar datos
    List<TCapNotaExamenData> notas = tn.getTCapNotaExamenDatas();
    // Header and count rows have no grade id, so only student rows become data.
    for (Object[] dato : datos) {
      if (dato[NOTA_ID] != null) {
        TCapNotaExamenData alumno = new TCapNotaExamenData();
        alumno.setId(((Long) dato[NOTA_ID]).intValue());
        alumno.setDi((String) dato[ID]);
        alumno.setNombre((String) dato[NOMBRE]);
        alumno.setAciertos((Integer) dato[ACIERTOS]);
        alumno.setFallos((Integer) dato[FALLOS]);
        alumno.setBlancos((Integer) dato[BLANCOS]);
        alumno.setNota((BigDecimal) dato[NOTA]);
        alumno.setCorreo((String) dato[tn.getNumPreguntas() + PREGUNTAS]);
        alumno.setNiu((String) dato[tn.getNumPreguntas() + PREGUNTAS + 1]);

        List<Integer> respuestas = alumno.getRespuestas();
        int columna = 0;
        for (Object aux : dato) {
          if (columna < INI_PREGUNTAS) {
            columna += 1;
          } else {
            // columna minus 6 is the one-based question number, since column 7 holds question 1.
            // Invalid questions export their absolute value.
            respuestas.add(aux == null ? null : (invalidadas.contains(columna - 6) ? Math.abs((Integer) aux) : (Integer) aux));
            columna += 1;
            if (columna == INI_PREGUNTAS + tn.getNumPreguntas()) {
              break;
            }
          }
        }
        notas.add(alumno);
      }
    }

    // Nota maxima para los criterios de formula o parametros
    if ((formula.getCriterio() == TipoCriterio.FORMULA || formula.getCriterio() == TipoCriterio.PARAMETROS)) {
      tn.setMaxNotaValue(formula.getNotaMaxima());
    }
    TCapXls xls = new TCapXls();
    xls.getData().setInfile(plantilla);
    xls.getData().setOutfile(fichero);
    xls.getData().setTn(tn);
    xls.getData().setWb1(new XSSFWorkbook());
    xls.getData().setParaGuayIngreso(UserData.getInstance().isEstadisticasEspeciales() && tn.getNumPreguntas() == 100);
    xls.getData().setInxParaguay(UserData.getInstance().getAlumnosEstadisticas());
    xls.doXls();
  }

  /**
   * Creates an exam from a spreadsheet of correct letters instead of bank questions; each column
   * is a model and each row a question. Model 1 defines placeholder questions with respuestas
   * options, and the option matching each letter is correct. A formula without a question total
   * takes the number of questions. The exam, questions and models are persisted in that order.
   */
  @Override
  @Transactional
  public Examen generarPruebaMatriz(final Long idCurso, final String descripcion, final Date fecha, final Integer respuestas,
    final String fichero, final Formula formula) {
    Map<Integer, List<String>> modelos = getModelosFromXlsx(fichero);
    List<PreguntaEnExamen> lista = cargarPreguntas(modelos.get(1), respuestas);
    Examen examen = Examen
      .builder()
      .descripcion(descripcion)
      .fecha(TCapMisc.toLocalDate(fecha))
      .curso(Curso.builder().id(idCurso).build())
      .build();
    if (formula.getTotalPreguntas() == 0) {
      formula.setTotalPreguntas(lista.size());
    }
    examen.addFormula(formula);
    entityManager.persist(examen);
    guardarPreguntas(examen, lista);
    guardarModelos(examen, lista, modelos);

    return examen;
  }

  /**
   * Reads the letter matrix into a map from column index, which serves as the model code, to that
   * column's letters in row order. Rows whose first cell is empty text are ignored. Numeric cells
   * in the first column, and cells whose text is not one character long, are skipped. Every column
   * must end with the same letter count, or a matrix error is raised.
   */
  private Map<Integer, List<String>> getModelosFromXlsx(final String fichero) {
    try {
      Map<Integer, List<String>> modelos = new HashMap<>();
      XSSFWorkbook libro = new XSSFWorkbook(new FileInputStream(fichero));
      XSSFSheet hoja = libro.getSheetAt(0);

      Iterator<Row> rit = hoja.rowIterator();
      while (rit.hasNext()) {
        Row fila = rit.next();
        if (fila.getCell(0) != null && (fila.getCell(0).getCellType() != CellType.STRING || fila.getCell(0).getStringCellValue().length() != 0)) {
          Iterator<Cell> cit = fila.cellIterator();
          while (cit.hasNext()) {
            Cell celda = cit.next();
            if (celda.getColumnIndex() == 0 && celda.getCellType() == CellType.NUMERIC || celda.getStringCellValue().length() != 1) {
              continue; // Puede ser identificador de fila
            }
            List<String> respuestas;
            if (modelos.containsKey(celda.getColumnIndex())) {
              respuestas = modelos.get(celda.getColumnIndex());
            } else {
              respuestas = new ArrayList<>();
            }
            respuestas.add(celda.getStringCellValue());
            modelos.put(celda.getColumnIndex(), respuestas);
          }
        }
      }
      libro.close();
      long numRespuestas = 0;
      for (Integer codigo : modelos.keySet()) {
        // Chequea que todas las columnas tengan el mismo numero de respuestas para todos los modelos
        if (numRespuestas == 0) {
          numRespuestas = modelos.get(codigo).stream().count();
        } else if (numRespuestas != modelos.get(codigo).stream().count()) {
          throw new ProcessException(Misc.getBundle("ExamenRepository.error.matriz"));
        }
      }
      return modelos;
    } catch (IOException e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Builds placeholder questions named by position, each with respuestas options numbered from 1.
   * The option matching the letter, a for 1 through e for 5, is marked correct, and letters past e
   * mark no option.
   */
  private List<PreguntaEnExamen> cargarPreguntas(final List<String> letrasModelo, final Integer respuestas) {
    List<PreguntaEnExamen> lista = new ArrayList<>();
    int i = 1;

    for (String correcta: letrasModelo) {
      PreguntaEnExamen pre = PreguntaEnExamen
        .builder()
        .cuestion("Pregunta " + i)
        .build();
      for (int j = 1; j <= respuestas; j++) {
        RespuestaEnExamen res = RespuestaEnExamen
          .builder()
          .texto("Respuesta " + j)
          .correcta(isCorrecta(correcta, j))
          .preguntaEnExamen(pre)
          .comparable(String.valueOf(j))
          .build();
        pre.addRespuestaEnExamen(res);
      }
      lista.add(pre);
      i += 1;
    }
    return lista;
  }

  private boolean isCorrecta(final String correcta, final int indice) {
    if (    (correcta.equals("a") && indice == 1)
        ||  (correcta.equals("b") && indice == 2)
        ||  (correcta.equals("c") && indice == 3)
        ||  (correcta.equals("d") && indice == 4)
        ||  (correcta.equals("e") && indice == 5)) {
      return true;
    }
    return false;
  }

  /**
   * Creates the models of a letter-matrix exam, with model 1 keeping the question order of the
   * first column. For every other code, distribuirPreguntas fills each position with a model 1
   * question whose correct letter is the one that column asks for there. Questions come from
   * shuffled per-letter pools, so only the question order changes and answers keep their order.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  private void guardarModelos(final Examen examen, final List<PreguntaEnExamen> lista, final Map<Integer, List<String>> modelos) {
    int numPregunta = 0;
    // Genera mapa con Id pregunta segun letra y lo baraja
    Map<String, List<Long>> hCorrectas = new HashMap<>();
    // Groups model 1 question ids by correct letter and reshuffles each pool after every addition.
    // With letters a, b, a, the pool for a holds the first and third questions in random order.
    for (String letra: modelos.get(1)) {
      List<Long> idsPreguntas;
      if (hCorrectas.containsKey(letra)) {
        idsPreguntas = hCorrectas.get(letra);
      } else {
        idsPreguntas = new ArrayList<>();
      }
      idsPreguntas.add(lista.get(numPregunta++).getId());
      Collections.shuffle(idsPreguntas);
      hCorrectas.put(letra, idsPreguntas);
    }

    // Mantiene siempre el orden original para el modelo 1
    for (Integer codigo : modelos.keySet()) {
      Configuracion cfg = new Configuracion(lista.size());
      numPregunta = 0;
      List<PreguntaEnExamen> preguntas = codigo == 1 ? new ArrayList<>(lista) : distribuirPreguntas(lista, hCorrectas, modelos.get(codigo), codigo);
      for(PreguntaEnExamen pre : preguntas) {
        List<RespuestaEnExamen> respuestas = pre.getRespuestasOrdenadas();
        Long[] idsRespuestas = new Long[respuestas.size()];
        for (int j = 0; j < respuestas.size(); j++) {
          idsRespuestas[j] = respuestas.get(j).getId();
        }
        cfg.setPregunta(numPregunta++, pre.getId(), idsRespuestas);
      }
      ModeloExamen modelo = ModeloExamen
        .builder()
        .examen(examen)
        .codigo(codigo)
        .configuracion(cfg)
        .build();
      entityManager.persist(modelo);
    }
  }

  /**
   * Fills one model's positions by letter. The pools are copied so that each model draws from the
   * full set, and each position pops the next id for its letter. Example: model 1 letters a, b, a
   * and model 2 letters a, a, b give model 2 both a questions, then the b one. Asking for more of
   * a letter than model 1 holds empties its pool and raises an error naming the letter and the
   * model.
   */
  private List<PreguntaEnExamen> distribuirPreguntas(final List<PreguntaEnExamen> lista, final Map<String, List<Long>> hCorrectas,
    final List<String> modelo, final Integer codigo) {
    ArrayList<PreguntaEnExamen> preguntas = new ArrayList<>();
    String letra = null;

    // La copia evita cambios en el mapa base
    Map<String, List<Long>> copia = hCorrectas
      .entrySet()
      .stream()
      .collect(Collectors.toMap(h -> h.getKey(), h -> new ArrayList<Long>(h.getValue())));
    try {
      for (int i = 0; i < modelo.size(); i++) {
        letra = modelo.get(i);
        List<Long> idsPreguntas = copia.get(letra);
        Long idPregunta = idsPreguntas.removeFirst(); // Como esta mezclado desde el principio, se hace pop
        for(PreguntaEnExamen pre : lista) {
          if (pre.getId().equals(idPregunta)) {
            preguntas.add(pre);
            break;
          }
        }
      }
      return preguntas;
    } catch (NoSuchElementException e) {
      throw new ProcessException(Misc.getBundle("ExamenRepository.error.matrizLetra", letra, String.valueOf(codigo)));
    }
  }

  /**
   * One histogram bar for findEstadisticaResumen, holding a category label and a count. Width 1
   * and the first bucket use the bucket number alone, and the last bucket shows rango times ten.
   * The others show a span, such as 30 - 39 for width 10 and bucket 3.
   */
  public class Estadistica {
    @Getter String categoria;
    @Getter Integer valor;

    public Estadistica(final int rango, final int columna, final Integer valor) {
      if (rango == 1 || columna == 0) {
        this.categoria = String.valueOf(columna);
      } else if (columna == 10) {
        this.categoria = String.valueOf(rango * columna);
      } else {
        this.categoria = rango * columna + " - " + ((rango * columna) + rango - 1);
      }
      this.valor = valor;
    }
  }
}
