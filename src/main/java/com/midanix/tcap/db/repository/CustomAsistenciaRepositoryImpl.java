/*
 * Imports, reads and exports course attendance. procesar runs RunAsistencia on a directory, reads
 * the CSV it leaves at AsParams.RESULTADOS and hands the rows to guardar, which matches each
 * student to a course enrolment and inserts or updates one Asistencia per student and date.
 * findAsistencias turns the stored rows into one record per student with a date-ordered map of
 * states. exportarAsistencia writes a table model to an XLSX sheet with Apache POI.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.ProcessListener;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTableModel;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Asistencia;
import com.midanix.tcap.db.repository.dto.AsistenciaDto;
import com.midanix.tcap.db.type.EstadoAsistencia;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.DatosProcesoAsistencia;
import com.midanix.tcap.gui.tools.asistencia.AsAlumno;
import com.midanix.tcap.gui.tools.asistencia.AsParams;
import com.midanix.tcap.gui.tools.asistencia.AsResultado;
import com.midanix.tcap.gui.tools.asistencia.RunAsistencia;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.Collator;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class CustomAsistenciaRepositoryImpl implements CustomAsistenciaRepository {

	@PersistenceContext
	private EntityManager entityManager;

	@Autowired
	private AlumnoCursoRepository alumnoCursoRepository;

	@Autowired
	private AsistenciaRepository asistenciaRepository;

	/**
	 * Parses the date half of each result key: day, month and four-digit year with no separators.
	 */
	private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy");

	@Override
	@Transactional
	public DatosProcesoAsistencia procesar(final ProcessListener<String, ?> informador, final String directorio) {

		RunAsistencia proceso = new RunAsistencia();
		AsParams params = new AsParams();

		params.setClassListDir(directorio);
		// Any failure of the process, checked or not, becomes an InfrastructureException, so
		// nothing after it runs.
		try {
			proceso.run(params);
		} catch (Exception e) {
			throw new InfrastructureException(e);
		}

		File ficheroCsv = new File(AsParams.RESULTADOS);
		DatosProcesoAsistencia datos = new DatosProcesoAsistencia();
		// A missing or zero-length results file skips saving, and only this path calls cargar on
		// the returned data.
		if (ficheroCsv.exists() && ficheroCsv.length() != 0) {
			List<AsResultado> resultados = RunAsistencia.getResultFromCsv(ficheroCsv.toString());

			return this.guardar(informador, datos, resultados);
		}

		datos.cargar();
		return datos;
	}

	@Transactional
	private DatosProcesoAsistencia guardar(final ProcessListener<String, ?> informador, DatosProcesoAsistencia datos,
			List<AsResultado> resultados) {
		List<Asistencia> lista = new ArrayList<>();

		for (AsResultado resultado : resultados) {
			// Each key is the course id and the date joined by a hyphen, such as 42 followed by an
			// eight-digit ddMMyyyy string; a key with no hyphen or with a non-numeric id throws.
			String[] aux = resultado.getCursoIdFecha().split("-");
			Long cursoId = Long.valueOf(aux[0]);
			LocalDate fecha = LocalDate.parse(aux[1], dtf);

			for (AsAlumno alumno : resultado.getAlumnos()) {

				// The student identifier must be numeric; otherwise Integer.valueOf throws and
				// aborts the batch before anything is saved.
				AlumnoCurso alumnoCurso = alumnoCursoRepository
						.findByIdCursoAndIdentificador(cursoId, Integer.valueOf(alumno.getIdentificador()))
						.orElse(null);

				// A student not enrolled in that course is reported through datos and skipped, and
				// the rest of the batch still goes on.
				if (alumnoCurso == null) {
					datos.addError(Misc.getBundle("AsistenciaRepository.error.alumno", new String[] { alumno.getIdentificador() }));
				} else {
					Asistencia asistencia = asistenciaRepository.findByAlumnoCursoAndFecha(alumnoCurso, fecha)
							.orElse(null);
					// Existing attendance for the same enrolment and date has its state
					// overwritten, so rerunning the same results updates rows instead of
					// duplicating them.
					if (asistencia == null) {
						lista.add(Asistencia.builder().alumnoCurso(alumnoCurso).fecha(fecha).estado(alumno.getEstado())
								.build());
					} else {
						asistencia.setEstado(alumno.getEstado());
						lista.add(asistencia);
					}
				}
			}
		}

		// All changes are saved in one call. The reported dates are distinct and ascending through
		// the TreeSet, and the course id comes from the last row in the list, so when results span
		// several courses only the last one's id is kept.
		if (!lista.isEmpty()) {
			asistenciaRepository.saveAll(lista);
			TreeSet<LocalDate> fechas = lista.stream().map(Asistencia::getFecha)
					.collect(Collectors.toCollection(TreeSet::new));
			datos.setFechas(new ArrayList<>(fechas));
			datos.setIdCurso(lista.getLast().getAlumnoCurso().getCurso().getId());
		}

		return datos;
	}

	@Override
	public List<AsistenciaDto> findAsistencias(final Long idCurso, final Date fechaInicio, final Date fechaFin) {
		ArrayList<AsistenciaDto> lista = new ArrayList<>();

		// A null start or end date leaves that side of the range open; DISTINCT drops identical
		// projected rows.
		List<AsistenciaDto> dtos = entityManager.createQuery(
				"SELECT DISTINCT new com.midanix.tcap.db.repository.dto.AsistenciaDto (\n"
				+ "  l, a.dni, a.nombre, a.apellidos, s.fecha, s.estado)\n"
				+ "           FROM Asistencia s\n"
				+ "     INNER JOIN s.alumnoCurso l\n"
				+ "     INNER JOIN l.alumno a\n"
				+ "          WHERE l.curso.id = :idCurso\n"
				+ "            AND (:fechaInicio IS NULL OR s.fecha >= :fechaInicio)\n"
				+ "            AND (:fechaFin IS NULL OR s.fecha <= :fechaFin)\n",
				AsistenciaDto.class).setParameter("idCurso", idCurso)
				.setParameter("fechaInicio", TCapMisc.toLocalDate(fechaInicio))
				.setParameter("fechaFin", TCapMisc.toLocalDate(fechaFin)).getResultList();

		// PRIMARY strength ignores case and accents, so names that differ only in those compare
		// equal and keep their query order, because List sort is stable.
		Collator collator = Collator.getInstance(UserData.getInstance().getLocale());
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(dtos, Comparator.comparing(AsistenciaDto::getNombreCompleto, collator));

		// The LinkedHashMap keeps students in the name order just sorted; a null DNI would make
		// groupingBy throw.
		Map<String, List<AsistenciaDto>> mapDni = dtos.stream()
				.collect(Collectors.groupingBy(AsistenciaDto::getDni, LinkedHashMap::new, Collectors.toList()));

		AsistenciaDto aux;
		for (List<AsistenciaDto> dto : mapDni.values()) {
			aux = dto.get(0);

			// For each student, dates map to states in ascending date order; if a date appears
			// twice the first state wins, and toMap does not throw.
			Map<LocalDate, EstadoAsistencia> mapAsistencias = dto.stream().collect(Collectors.toMap(
					AsistenciaDto::getFecha, AsistenciaDto::getEstado, (e1, e2) -> e1, TreeMap::new));

			lista.add(AsistenciaDto.builder().alumnoCurso(aux.getAlumnoCurso()).dni(aux.getDni()).nombre(aux.getNombre())
					.apellidos(aux.getApellidos()).asistencias(mapAsistencias).build());
		}

		return lista;
	}

	@Override
	public void exportarAsistencia(final File fichero, final AplTableModel modeloAsistencia, final String nombreHoja) {
		try (Workbook workbook = new XSSFWorkbook()) {

			Sheet hoja = workbook.createSheet(nombreHoja);

			// The model's last column is left out of both the header and the data.
			int numColumnas = modeloAsistencia.getColumnCount() - 1;

			// Crear estilo para las celdas de cabecera
			CellStyle estiloCabecera = workbook.createCellStyle();
			Font fuente = workbook.createFont();
			fuente.setBold(true);
			estiloCabecera.setFont(fuente);

			// Crear estilo para los números decimales
			CellStyle estiloDecimal = workbook.createCellStyle();
			DataFormat formato = workbook.createDataFormat();
			estiloDecimal.setDataFormat(formato.getFormat("0.00")); // Establecer 2 decimales

			// Escribir la cabecera (solo nombres de columna)
			Row cabecera = hoja.createRow(0);
			for (int i = 0; i < numColumnas; i++) {
				Cell celda = cabecera.createCell(i);
				celda.setCellValue(modeloAsistencia.getColumnName(i));
				celda.setCellStyle(estiloCabecera);
			}

			// Escribir los datos
			for (int indiceFila = 0; indiceFila < modeloAsistencia.getRowCount(); indiceFila++) {
				Row fila = hoja.createRow(indiceFila + 1); // Empezar desde la segunda fila

				for (int indiceColumna = 0; indiceColumna < numColumnas; indiceColumna++) {
					Cell celda = fila.createCell(indiceColumna);
					Object valor = modeloAsistencia.getValueAt(indiceFila, indiceColumna); // Obtener valor de la celda
					// A null value leaves the cell empty. A BigDecimal gets the two-decimal style,
					// other numbers are written plain, and states are written through toValue.
					if (valor != null) {
						if (valor instanceof BigDecimal) {
							celda.setCellValue(((BigDecimal) valor).doubleValue());
							celda.setCellStyle(estiloDecimal); // Aplicar estilo de decimales
						} else if (valor instanceof Number) {
							celda.setCellValue(((Number) valor).doubleValue());
						} else if (valor instanceof EstadoAsistencia) {
							celda.setCellValue(((EstadoAsistencia) valor).toValue());
						} else {
							celda.setCellValue(valor.toString());
						}
					}
				}
			}

			// Ajustar el ancho de las columnas
			for (int i = 0; i < numColumnas; i++) {
				// Autosizing runs after all rows are written because it measures the existing cell
				// contents.
				hoja.autoSizeColumn(i);
			}

			// Guardar el archivo Excel
			try (FileOutputStream out = new FileOutputStream(fichero)) {
				workbook.write(out);
			}

		} catch (Exception e) {
			// Every failure becomes a ProcessException, including an invalid sheet name or a file
			// that cannot be written. Its message is the localized file error plus the cause's
			// message on a new line.
			throw new ProcessException(Misc.buildString(Misc.getBundle("msg.errorFichero"), "\n" + e.getLocalizedMessage()),
					e);
		}
	}

}
