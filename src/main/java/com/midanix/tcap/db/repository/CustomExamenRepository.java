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
	 * Validates that the chosen questions and ranges fit together before an exam is built;
	 * sinRepetir asks for the check without repeated questions.
	 */
	void comprobarConfiguracion(List<PreguntaFindValue> preguntas, List<Rango> rangos, boolean sinRepetir);

	/**
	 * Random selection for one centre, type and set of topics. Questions already in
	 * preguntasSeleccionadas are passed in so the result can be checked against them. This is one
	 * of the few methods declared to throw ProcessException, so callers must handle it.
	 */
	List<PreguntaFindValue> seleccionAleatoria(Long idCentro, TipoPregunta tipo, List<PreguntaFindValue> preguntasSeleccionadas, Set<Tema> temas, List<Rango> rangos, int cantidad, Date fecha, boolean limitarVecesPregunta) throws ProcessException;

	/**
	 * Unlike seleccionAleatoria, this variant declares no checked exception.
	 */
	List<PreguntaFindValue> seleccionManual(Long idCentro, TipoPregunta tipo, Set<Tema> temas, List<Rango> rangos, int cantidad, Date fecha, boolean limitarVecesPregunta);

	/**
	 * Writes a new exam, so it needs a read-write transaction rather than the interface's
	 * read-only default.
	 */
	@Transactional
	Examen generarExamen(Long idCentro, String nombre, Formula formula, Date fecha, List<PreguntaFindValue> preguntas, List<Rango> rangos, Integer modeloRespuestas, boolean soloEnCurso);

	/**
	 * The varargs estados filter the exams by state. The overloads below narrow the same search by
	 * course, and then by question type.
	 */
	List<ExamenDto> findExamenes(Long idCentro, EstadoExamen... estados);

	List<ExamenDto> findExamenes(Long idCentro, Long idCurso, EstadoExamen... estados);

	List<ExamenDto> findExamenes(Long idCentro, Long idCurso, TipoPregunta tipo, EstadoExamen... estados);

	/**
	 * Builds the question list of one exam model from the question map. The three flags control
	 * whether answers, scores and options are included.
	 */
	List<PreguntaFindValue> generarModelo(Map<Long, PreguntaFindValue> mapaIdPreguntas, ModeloExamen modeloExamen, boolean conRespuestas, boolean conPuntuacion, boolean conOpciones);

	/**
	 * Returns the results as a plain string matrix. Its size can be obtained separately through
	 * getDimension.
	 */
	String[][] findTablaResultados(Examen examen);

	Integer[] getDimension(Long idExamen);

	Map<Long, PreguntaFindValue> findCopiarPreguntas(Long idCentro, Examen examen, TipoPregunta tipo, boolean soloSeleccionadas);

	List<String[]> exportar(Map<Long, PreguntaFindValue> mapaExportar, ModeloExamen modeloExamen);

	/**
	 * prepararMatriz is applied to a raw matrix before calcularJavaScript evaluates a script over
	 * it.
	 */
	Object[][] prepararMatriz(Object[][] origen);

	BigDecimal[] calcularJavaScript(Object[][] matriz, String script);

	List<String> generarHojaRespuestas(TipoIdentificacion tipo, TCapMisc.TipoPlantilla tipoPlantilla, CabeceraPlantillaBean cabecera, String descripcion, FormatoPlantilla formato, TipoIdiomaHoja idioma, String pathSalida, Long idCurso, List<AlumnoCursoDto> listado, List<String[]> pendientes, Integer marginTop, Integer marginBottom, Integer marginLeft, Integer marginRight);

	List<String> generarHojaIdentificacion(String descripcion, CabeceraPlantillaBean cabecera, String pathSalida, FormatoPlantilla formato, TipoIdiomaHoja idioma, String metodo, List<String[]> orden);

	/**
	 * Recalculates and stores one student's mark for a given attempt, so it runs in a write
	 * transaction.
	 */
	@Transactional
	Correccion recalcularNota(Examen examen, Long idAlumno, int intento);

	/**
	 * Progress is reported through the listener while the exam is corrected again inside a write
	 * transaction.
	 */
	@Transactional
	void rectificar(ProcessListener<String, ?> listener, Examen examen);

	/**
	 * Scanned-sheet correction. posDni and longitudDni locate the identifier on the sheet, and
	 * posX and posY give an offset. Failures surface as ProcessException.
	 */
	@Transactional
	DatosProceso corregir(ProcessListener<String, ?> listener, CursoItemDto cursoSeleccionado, Examen examen, String carpetaPlantillas, TipoIdentificacion tipoIdentificacion, TCapMisc.TipoPlantilla tipoPlantilla, Integer posDni, Integer longitudDni, Integer posX, Integer posY, Formula formula, boolean automatica, boolean enviar, boolean conPlantilla, boolean biletes) throws ProcessException;

	/**
	 * Same as corregir but without the identifier position and offset arguments.
	 */
	@Transactional
	DatosProceso corregirSecundario(ProcessListener<String, ?> listener, CursoItemDto cursoSeleccionado, Examen examen, String carpetaPlantillas, TipoIdentificacion tipoIdentificacion, TCapMisc.TipoPlantilla tipoPlantilla, Formula formula, boolean automatica, boolean enviar, boolean conPlantilla, boolean biletes) throws ProcessException;

	/**
	 * Correction from results that have already been read, with no listener or template folder.
	 */
	@Transactional
	DatosProceso corregir(CursoItemDto cursoSeleccionado, Examen examen, Formula formula, boolean enviar, boolean conPlantilla, List<ExResultado> resultados) throws ProcessException;

	@Transactional
	void borrarNotaAlumno(AlumnoCursoId id, Long idExamen);

	List<ExamenEstadisticasDto> findEstadisticas(Examen examen);

	List<ExamenEstadisticasDto> findEstadisticaTotal(Long idCentro);

	List<CustomExamenRepositoryImpl.Estadistica> findEstadisticaResumen(Formula formula);

	Correccion findCorreccion(Long idCorreccion);

	File previsualizarHojaRespuesta(Long idCurso, Examen examen, Long idAlumno, BigDecimal notaProvisional, int puntosParcial, boolean secundario);

	List<AlumnoNotaDto> enviarCorreo(ProcessListener<String, ?> listener, Long idCurso, Examen examen, List<AlumnoNotaDto> alumnos, boolean admitidosPorNota);

	List<File> getFicherosCorreccion(Examen examen, List<Long> seleccionados, boolean soloUltimos) throws IOException;

	/**
	 * Changes the exam state, so it needs a write transaction.
	 */
	@Transactional
	void finalizar(Examen examen, EstadoExamen estadoExamen);

	void exportarNotasXls(CursoItemDto cursoSeleccionado, Examen examen, String filename, boolean mostrarNotaFinal);

	/**
	 * Imports marks from a spreadsheet and writes them, hence the read-write transaction.
	 */
	@Transactional
	void importarNotasXls(CursoItemDto cursoSeleccionado, Long idExamen, boolean clasificatorio, String archivoOrigen, List<AlumnoNotaDto> alumnoNotaDto);

	List<InterpretarDto> interpretarEncuesta(int numDigitos, int numRespuestas, String carpetaEncuestas, boolean conPreguntas, boolean soloIdentificados);

	boolean interpretarFormulario(int numDigitos, int numRespuestas, String carpetaEncuestas, String archivoSalida, TipoIdentificacion tipoIdentificacion, boolean conPreguntas, boolean soloIdentificados);

	/**
	 * Declares a bare Exception, so callers must catch or propagate any failure.
	 */
	void generarEstadisticas(CursoItemDto cursoItemDto, Examen examen, Formula formula, String[][] tablaEstadistica, String carpetaSalida, String tituloEstadistica) throws Exception;

	@Transactional
	void borrarPreguntasEnExamen(Long idExamen);

	@Transactional
	void borrarNotas(Long idExamen);

	/**
	 * Creates and stores an exam, so it runs in a write transaction.
	 */
	@Transactional
	Examen generarPruebaMatriz(Long idCentro, String nombre, Date fecha, Integer maximo, String metodo, Formula formula);

}
