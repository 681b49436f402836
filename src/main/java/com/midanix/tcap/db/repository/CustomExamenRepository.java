package com.midanix.tcap.db.repository;

import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.ProcessListener;
import com.midanix.tcap.db.entity.AlumnoCursoId;
import com.midanix.tcap.db.entity.Correccion;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Formula;
import com.midanix.tcap.db.entity.ModeloExamen;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.repository.dto.ExamenEstadisticasDto;
import com.midanix.tcap.db.repository.dto.InterpretarDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.db.type.Rango;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.beans.CabeceraPlantillaBean;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.DatosProceso;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.exam.ExResultado;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface CustomExamenRepository {

	/**
	 * Validates that the chosen questions and ranges fit together. With examen every range must be
	 * filled exactly; otherwise only overfilled ranges are rejected.
	 */
	void comprobarConfiguracion(List<PreguntaFindValue> preguntasSeleccionadas, List<Rango> composicion, boolean examen);

	/**
	 * Random selection for one subject, type and set of topics. Questions already in
	 * preguntasSeleccionadas are passed in so the result can be checked against them. This is one
	 * of the few methods declared to throw ProcessException, so callers must handle it.
	 */
	List<PreguntaFindValue> seleccionAleatoria(Long idAsignatura, TipoPregunta tipo, List<PreguntaFindValue> preguntasSeleccionadas, Set<Tema> temas, List<Rango> rangos, int maxRespuesta, Date fechaOmitir, boolean dificultad) throws ProcessException;

	/**
	 * Unlike seleccionAleatoria, this variant declares no checked exception.
	 */
	List<PreguntaFindValue> seleccionManual(Long idAsignatura, TipoPregunta tipo, Set<Tema> temas, List<Rango> rangos, int maxRespuesta, Date fechaOmitir, boolean dificultad);

	/**
	 * Writes a new exam, so it needs a read-write transaction rather than the interface's
	 * read-only default.
	 */
	@Transactional
	Examen generarExamen(Long idCurso, String descripcion, Formula formula, Date fecha, List<PreguntaFindValue> preguntas, List<Rango> rangos, Integer modelos, boolean barajarTemas);

	/**
	 * The varargs estados filter the exams by state. The overloads below narrow the same search by
	 * course, and then by question type.
	 */
	List<ExamenDto> findExamenes(Long idAsignatura, EstadoExamen... estados);

	List<ExamenDto> findExamenes(Long idAsignatura, Long idCurso, EstadoExamen... estados);

	List<ExamenDto> findExamenes(Long idAsignatura, Long idCurso, TipoPregunta tipo, EstadoExamen... estados);

	/**
	 * Builds the question list of one exam model from the question map. rectificar keeps LaTeX and
	 * images unconverted, negrita puts the question text in bold, and dobleColumna sizes for the
	 * two-column layout.
	 */
	List<PreguntaFindValue> generarModelo(Map<Long, PreguntaFindValue> mapaIdPreguntas, ModeloExamen modeloExamen, boolean rectificar, boolean negrita, boolean dobleColumna);

	/**
	 * Returns the results as a plain string matrix. Its size can be obtained separately through
	 * getDimension.
	 */
	String[][] findTablaResultados(Examen examen);

	Integer[] getDimension(Long idExamen);

	Map<Long, PreguntaFindValue> findCopiarPreguntas(Long idAsignatura, Examen examen, TipoPregunta tipo, boolean duplicar);

	List<String[]> exportar(Map<Long, PreguntaFindValue> mapaExportar, ModeloExamen modeloExamen);

	/**
	 * prepararMatriz is applied to a raw matrix before calcularJavaScript evaluates a script over
	 * it.
	 */
	Object[][] prepararMatriz(Object[][] origen);

	BigDecimal[] calcularJavaScript(Object[][] matriz, String script);

	List<String> generarHojaRespuestas(TipoIdentificacion tipo, TCapMisc.TipoPlantilla tipoPlantilla, CabeceraPlantillaBean cabecera, String logo, FormatoPlantilla formato, TipoIdiomaHoja idioma, String ruta, Long idCurso, List<AlumnoCursoDto> dtos, List<String[]> datos, Integer preguntas, Integer respuestas, Integer columnas, Integer preguntasColumna);

	List<String> generarHojaIdentificacion(String instrucciones, CabeceraPlantillaBean cabecera, String logo, FormatoPlantilla formato, TipoIdiomaHoja idioma, String ruta, List<String[]> datos);

	/**
	 * Recalculates and stores one student's mark for a given exam model, so it runs in a write
	 * transaction.
	 */
	@Transactional
	Correccion recalcularNota(Examen examen, Long idNota, int modelo);

	/**
	 * Progress is reported through the listener while the exam is corrected again inside a write
	 * transaction.
	 */
	@Transactional
	void rectificar(ProcessListener<String, ?> listener, Examen examen);

	/**
	 * Scanned-sheet correction. preguntas, respuestas, columnas and preguntasColumna give the
	 * sheet's question, answer and column counts. Failures surface as ProcessException.
	 */
	@Transactional
	DatosProceso corregir(ProcessListener<String, ?> informador, CursoItemDto cursoDto, Examen examen, String directorio, TipoIdentificacion tipo, TCapMisc.TipoPlantilla tipoPlantilla, Integer preguntas, Integer respuestas, Integer columnas, Integer preguntasColumna, Formula formula, boolean renombrar, boolean borrarNotas, boolean cargarFallos, boolean crearAlumno) throws ProcessException;

	/**
	 * Same as corregir but without the sheet's question, answer and column counts.
	 */
	@Transactional
	DatosProceso corregirSecundario(ProcessListener<String, ?> informador, CursoItemDto cursoDto, Examen examen, String directorio, TipoIdentificacion tipo, TCapMisc.TipoPlantilla tipoPlantilla, Formula formula, boolean renombrar, boolean borrarNotas, boolean cargarFallos, boolean crearAlumno) throws ProcessException;

	/**
	 * Correction from results that have already been read, with no listener or template folder.
	 */
	@Transactional
	DatosProceso corregir(CursoItemDto cursoDto, Examen examen, Formula formula, boolean renombrar, boolean crearAlumno, List<ExResultado> resultados) throws ProcessException;

	@Transactional
	void borrarNotaAlumno(AlumnoCursoId id, Long idExamen);

	List<ExamenEstadisticasDto> findEstadisticas(Examen examen);

	List<ExamenEstadisticasDto> findEstadisticaTotal(Long idExamen);

	List<CustomExamenRepositoryImpl.Estadistica> findEstadisticaResumen(Formula formula);

	Correccion findCorreccion(Long idNota);

	File previsualizarHojaRespuesta(Long idCentro, Examen examen, Long idNota, BigDecimal nota, int modelo, boolean marcar);

	List<AlumnoNotaDto> enviarCorreo(ProcessListener<String, ?> informador, Long idCentro, Examen examen, List<AlumnoNotaDto> dtos, boolean marcar);

	List<File> getFicherosCorreccion(Examen examen, List<Long> idsNota, boolean marcar) throws IOException;

	/**
	 * Changes the exam state, so it needs a write transaction.
	 */
	@Transactional
	void finalizar(Examen examen, EstadoExamen estadoExamen);

	void exportarNotasXls(CursoItemDto cursoSeleccionado, Examen examen, String fichero, boolean mostrarCodigo);

	/**
	 * Imports marks from a spreadsheet and writes them, hence the read-write transaction.
	 */
	@Transactional
	void importarNotasXls(CursoItemDto cursoSeleccionado, Long idExamen, boolean isDesarrollo, String fichero, List<AlumnoNotaDto> dtos);

	List<InterpretarDto> interpretarEncuesta(int numDigitos, int numRespuestas, String carpetaEncuestas, boolean conPreguntas, boolean soloIdentificados);

	boolean interpretarFormulario(int numDigitos, int numRespuestas, String carpetaEncuestas, String archivoSalida, TipoIdentificacion tipoIdentificacion, boolean conPreguntas, boolean soloIdentificados);

	/**
	 * Declares a bare Exception, so callers must catch or propagate any failure.
	 */
	void generarEstadisticas(CursoItemDto cursoItemDto, Examen examen, Formula formula, String[][] resultados, String fichero, String plantilla) throws Exception;

	@Transactional
	void borrarPreguntasEnExamen(Long idExamen);

	@Transactional
	void borrarNotas(Long idExamen);

	/**
	 * Creates and stores an exam, so it runs in a write transaction.
	 */
	@Transactional
	Examen generarPruebaMatriz(Long idCurso, String descripcion, Date fecha, Integer respuestas, String fichero, Formula formula);

}
