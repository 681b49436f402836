/*
 * Imports a course's students from a CSV or XLSX file, or exports them to one. On import, choosing
 * a file or pressing Aceptar calls leer(). It parses the rows, maps each header column onto an
 * AlumnoImporter through poner, and has alumnoRepository.comprobarAlumnos check the list. The
 * table then shows every row with its errors. importar() refuses any list with errors, checks the
 * enrolment limit and saves each row. Export builds a header row plus one row per enrolled student
 * and writes it as XLSX or as a ';' CSV. The alumnos field carries the last read rows from leer to
 * importar.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AlumnoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.AlumnoField;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.AlumnoImporter;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Importa los alumnos de un fichero CSV (separado por ';' o ',') o XLSX al curso, o exporta los del curso. La primera
 * fila lleva los nombres de las columnas de AlumnoField (dni, identificador, niu, nombre, apellidos...).
 */
@SuppressWarnings("serial")
@Component
@Scope("prototype")
public class ImportarExportarAlumnos extends AbstractAplDialog {
	/**
	 * Fixes the column order shared by the preview table, the exported header and the rows. The
	 * row arrays in leer and exportar follow it by hand, so any change here must be made there
	 * too.
	 */
	private static final AlumnoField[] EXPORTADOS = { AlumnoField.DNI, AlumnoField.IDENTIFICADOR, AlumnoField.NIU, AlumnoField.NOMBRE,
			AlumnoField.APELLIDOS, AlumnoField.CORREO, AlumnoField.MOVIL, AlumnoField.OBSERVACIONES };
	@Autowired private AlumnoRepository alumnoRepository;
	@Autowired private AlumnoCursoRepository alumnoCursoRepository;
	private final CursoItemDto curso;
	private final boolean importar;
	/**
	 * Rows from the last read. A non-empty list lets Aceptar import without reading the file
	 * again. Each leer call replaces it, and a failed read leaves it empty.
	 */
	private List<AlumnoImporter> alumnos = new ArrayList<>();
	private final AplTextField texFichero;
	private final AplTable tblAlumnos;
	private final AplTableModel modelo;
	private final JButton btnExaminar;
	private final JButton btnAceptar;

	public ImportarExportarAlumnos(final Window padre, final CentroItemDto centro, final AsignaturaItemDto asignatura, final CursoItemDto curso,
			final boolean importar) {
		super(padre, "jfd/ImportarExportarAlumnos.jfd", "ImportarExportarAlumnos");
		this.curso = curso;
		this.importar = importar;
		// The title is built with String.valueOf, so a null course reaches init, which closes the
		// dialog.
		setTitle(Misc.getBundle(importar ? "ImportarExportarAlumnos.title.importar" : "ImportarExportarAlumnos.title.exportar", String.valueOf(curso)));
		getLabel("lblFichero", "ImportarExportarAlumnos.lblFichero.text");
		texFichero = getTextField("texFichero", "ImportarExportarAlumnos.lblFichero.text");
		btnExaminar = getButton("btnExaminar", "ImportarExportarAlumnos.btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
		btnAceptar = getButton("btnAceptar", importar ? "ImportarExportarAlumnos.btnImportar.toolTipText" : "ImportarExportarAlumnos.btnExportar.toolTipText",
				importar ? "importar22" : "exportar22", AbstractKeyHandler.getText(importar ? 27 : 28));
		tblAlumnos = getTable("tblAlumnos");
		// One column more than EXPORTADOS; the last one holds each row's error text.
		final ColumnConfig[] columnas = new ColumnConfig[EXPORTADOS.length + 1];
		for (int i = 0; i < EXPORTADOS.length; i++) {
			columnas[i] = new ColumnConfig(Misc.getBundle("AlumnoField." + EXPORTADOS[i].name()), String.class);
		}
		columnas[EXPORTADOS.length] = new ColumnConfig(Misc.getBundle("ImportarExportarAlumnos.errores"), String.class);
		modelo = new AplTableModel(columnas);
		// Nine widths, one per column: the eight fields plus the errors column.
		MiscComponent.initTable(modelo, tblAlumnos, new TCapTableCellRenderer(), new int[] { 10, 8, 8, 12, 16, 14, 8, 8, 16 }, new int[0]);
		// Export shows no preview, so the table is hidden.
		tblAlumnos.getScrollPane().setVisible(importar);
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnExaminar) {
			final JFileChooser dialogo = new JFileChooser();
			// LinkedHashMap keeps CSV listed before Excel in the chooser, and CSV is the filter
			// selected at first.
			final LinkedHashMap<String, String[]> filtros = new LinkedHashMap<>();
			filtros.put("CSV", new String[] { "csv" });
			filtros.put("Excel", new String[] { "xlsx" });
			setFileFilters(dialogo, filtros, "CSV");
			// Starts the chooser at whatever path is already typed in the text field.
			setSelectedFile(dialogo, texFichero.getText());
			// Import opens an existing file, and export asks for a file to save.
			if ((importar ? dialogo.showOpenDialog(this) : dialogo.showSaveDialog(this)) == JFileChooser.APPROVE_OPTION) {
				String fichero = dialogo.getSelectedFile().getPath();
				if (!importar && !dialogo.getSelectedFile().getName().contains(".")) {
					// On export, a name without a dot takes its extension from the chosen filter.
					// For example, "alumnos" with the Excel filter becomes "alumnos.xlsx", and
					// with CSV it becomes "alumnos.csv".
					fichero += "." + dialogo.getFileFilter().getDescription().replace("Excel", "xlsx").toLowerCase(Misc.getLocale());
				}
				texFichero.setText(fichero);
				if (importar) {
					// Reading at once fills the preview, so errors show before Aceptar is pressed.
					leer();
				}
			}
		} else if (e.getSource() == btnAceptar) {
			// Un fichero escrito a mano se lee antes de importarlo
			if (importar && (!alumnos.isEmpty() || leer())) {
				// When alumnos was already filled, leer is skipped, so importar checks the rows'
				// errors again itself.
				importar();
			} else if (importar) {
				// The rows that failed, or the read error, are already on screen, so nothing is
				// imported.
				return;
			} else {
				exportar();
			}
		}
		// Runs after every event, including a cancelled chooser, so the enabled controls match the
		// current state.
		ajustarControles();
	}

	@Override
	public void setFoco() {
		btnExaminar.requestFocus();
	}

	/** Lee el fichero, comprueba las filas y las muestra con sus errores; devuelve si todas son correctas */
	public boolean leer() {
		// The table is cleared first, so a failed read leaves it empty.
		modelo.removeAll();
		try {
			// comprobarAlumnos returns the list that is kept. getErrores later reads the flags it
			// and the parser set on each row.
			alumnos = alumnoRepository.comprobarAlumnos(leer(new File(texFichero.getText())));
		} catch (final Exception ex) {
			// Clearing the list makes the next Aceptar read the file again rather than import
			// stale rows.
			alumnos = new ArrayList<>();
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ImportarExportarAlumnos.msg.leer", ex.getLocalizedMessage()), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		boolean correctos = true;
		for (final AlumnoImporter a : alumnos) {
			final String errores = getErrores(a);
			// The result is true only if every row is error-free. An empty file yields true with
			// zero rows.
			correctos &= errores.isEmpty();
			// A numeric identifier is shown as a number. Otherwise the raw text is shown, so a
			// value such as "12a" stays visible next to its error.
			modelo.addRow(new Object[] { a.getDni(), a.getIdentificador() == null ? a.getIdentificadorAuxiliar() : String.valueOf(a.getIdentificador()), a.getNiu(),
					a.getNombre(), a.getApellidos(), a.getCorreo(), a.getMovil(), a.getObservaciones(), errores });
		}
		// The total counts every row read, including rows with errors.
		lblEstado.setText(Misc.getBundle("totalAlumnos", String.valueOf(alumnos.size())));
		ajustarControles();
		return correctos;
	}

	/** Textos de los errores de una fila leída, separados por comas; vacío si no tiene */
	public static String getErrores(final AlumnoImporter a) {
		// Validation violations become "property message" strings. Sorting them gives each row a
		// stable text.
		final List<String> errores = a.validate().stream().map(v -> v.getPropertyPath() + " " + v.getMessage()).sorted().collect(Collectors.toList());
		// Parallel to claves: index i of marcas turns on message key i, and both arrays hold eight
		// entries. The last flag is worked out here: an e-mail is present but not a valid address.
		final boolean[] marcas = { a.isDniIncorrecto(), a.isIdentificadorIncorrecto(), a.isIdentificadorDuplicado(), a.isIdentificadorExiste(),
				a.isDniDuplicado(), a.isNiuDuplicado(), a.isCorreoDuplicado(), a.getCorreo() != null && !MiscBase.isEmail(a.getCorreo()) };
		final String[] claves = { "dniIncorrecto", "identificadorIncorrecto", "identificadorDuplicado", "identificadorExiste", "dniDuplicado",
				"niuDuplicado", "correoDuplicado", "correoIncorrecto" };
		for (int i = 0; i < marcas.length; i++) {
			if (marcas[i]) {
				errores.add(Misc.getBundle("ImportarExportarAlumnos.error." + claves[i]));
			}
		}
		// An empty list gives "", which leer and importar take to mean the row is correct. Two
		// errors give "X, Y".
		return String.join(", ", errores);
	}

	private void importar() {
		// The rows may come from an earlier read, so the check is repeated before anything is
		// saved.
		if (alumnos.stream().anyMatch(a -> !getErrores(a).isEmpty())) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ImportarExportarAlumnos.msg.errores"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Sólo cuentan para el límite los alumnos que aún no están en el curso
		final List<AlumnoImporter> nuevos = alumnos.stream().filter(a -> alumnoCursoRepository.findByIdCursoAndDni(curso.getId(), a.getDni()).isEmpty())
				.collect(Collectors.toList());
		// For example, 30 rows with 25 students already enrolled count as 5 against the limit for
		// this course.
		if (nuevos.size() > UserData.getInstance().getLimiteAlumnos(curso.getId())) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Alumnos.msg.limite"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Every row is saved, including students already enrolled. An Alumno found by DNI has its
		// fields overwritten, and otherwise a new one is built with that DNI.
		for (final AlumnoImporter a : alumnos) {
			final Alumno alumno = alumnoRepository.findByDni(a.getDni()).orElse(Alumno.builder().dni(a.getDni()).build());
			alumno.setIdentificador(a.getIdentificador());
			alumno.setNiu(a.getNiu());
			alumno.setNombre(a.getNombre());
			alumno.setApellidos(a.getApellidos());
			alumno.setCorreo(a.getCorreo());
			alumno.setMovil(a.getMovil());
			// The Curso is built with only its id, as a reference to the existing course.
			final AlumnoCurso alumnoCurso = new AlumnoCurso(alumno, Curso.builder().id(curso.getId()).build());
			// Observations belong to the enrolment, not to the student.
			alumnoCurso.setObservaciones(a.getObservaciones());
			alumnoCursoRepository.update(alumnoCurso);
		}
		// The message reports only the newly enrolled students, not every row saved.
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ImportarExportarAlumnos.msg.importados", String.valueOf(nuevos.size())), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
		dispose();
		// La ficha de alumnos muestra el primero del curso
		if (TCap.getInstance().getAlumnos() != null) {
			TCap.getInstance().getAlumnos().setCursoImportado(curso.getId());
			TCap.getInstance().mostrarFicha(TCap.getInstance().getAlumnos());
		}
	}

	private void exportar() {
		final List<String[]> filas = new ArrayList<>();
		// The header uses AlumnoField names, the same names poner matches when reading, so an
		// exported file can be imported again.
		filas.add(List.of(EXPORTADOS).stream().map(AlumnoField::getNombre).toArray(String[]::new));
		for (final AlumnoCursoDto dto : alumnoCursoRepository.findAlumnos(curso.getId())) {
			// findAlumnos gives only DTOs, so each enrolment is loaded by DNI for its full data.
			// orElseThrow raises if one is not found.
			final AlumnoCurso ac = alumnoCursoRepository.findByIdCursoAndDni(curso.getId(), dto.getDni()).orElseThrow();
			final Alumno a = ac.getAlumno();
			// Values follow EXPORTADOS order, and observations come from the enrolment.
			filas.add(new String[] { a.getDni(), String.valueOf(a.getIdentificador()), a.getNiu(), a.getNombre(), a.getApellidos(), a.getCorreo(), a.getMovil(),
					ac.getObservaciones() });
		}
		final File fichero = new File(texFichero.getText());
		try {
			// The extension check ignores case, and any name that does not end in .xlsx is written
			// as CSV.
			if (fichero.getName().toLowerCase(Misc.getLocale()).endsWith(".xlsx")) {
				try (Workbook libro = new XSSFWorkbook(); OutputStream out = new FileOutputStream(fichero)) {
					// The sheet takes its name from the course code, and each cell is written as
					// text.
					final Sheet hoja = libro.createSheet(String.valueOf(curso.getCodigo()));
					for (int i = 0; i < filas.size(); i++) {
						final Row fila = hoja.createRow(i);
						for (int j = 0; j < filas.get(i).length; j++) {
							fila.createCell(j).setCellValue(filas.get(i)[j]);
						}
					}
					libro.write(out);
				}
			} else {
				// UTF-8 with ';' as separator. leer picks ';' whenever the first line contains
				// one, so the file reads back.
				try (Writer out = Files.newBufferedWriter(fichero.toPath(), StandardCharsets.UTF_8);
						ICSVWriter csv = new CSVWriterBuilder(out).withSeparator(';').build()) {
					csv.writeAll(filas);
				}
			}
		} catch (final Exception ex) {
			// On failure the dialog stays open, so another path can be tried.
			AplOptionPane.showDialog(getContentPane(), ex.getLocalizedMessage(), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// One is subtracted for the header row.
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ImportarExportarAlumnos.msg.exportados", String.valueOf(filas.size() - 1), fichero.getPath()), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
		dispose();
	}

	/** Filas del fichero; la primera da los nombres de las columnas */
	private static List<AlumnoImporter> leer(final File fichero) throws Exception {
		final List<String[]> filas = new ArrayList<>();
		if (fichero.getName().toLowerCase(Misc.getLocale()).endsWith(".xlsx")) {
			// Opens the workbook with no password and read-only.
			try (Workbook libro = WorkbookFactory.create(fichero, null, true)) {
				final DataFormatter formato = new DataFormatter();
				// Only the first sheet is read.
				for (final Row fila : libro.getSheetAt(0)) {
					// getLastCellNum is one past the last cell, or -1 for a row with no cells;
					// Math.max turns -1 into an empty array.
					final String[] celdas = new String[Math.max(fila.getLastCellNum(), 0)];
					for (int j = 0; j < celdas.length; j++) {
						// Missing cells stay null. DataFormatter gives the text as displayed, so a
						// number reads as written in the sheet.
						celdas[j] = fila.getCell(j) == null ? null : formato.formatCellValue(fila.getCell(j));
					}
					filas.add(celdas);
				}
			}
		} else {
			final String texto = Files.readString(fichero.toPath(), StandardCharsets.UTF_8);
			// The separator comes from the first line only. "dni;nombre" gives ';', "dni,nombre"
			// gives ',', and an empty file gives ','.
			final char separador = texto.lines().findFirst().orElse("").contains(";") ? ';' : ',';
			try (Reader in = new java.io.StringReader(texto)) {
				filas.addAll(new CSVReaderBuilder(in).withCSVParser(new CSVParserBuilder().withSeparator(separador).build()).build().readAll());
			}
		}
		final List<AlumnoImporter> alumnos = new ArrayList<>();
		// An empty file gives no students rather than failing on the missing header.
		if (filas.isEmpty()) {
			return alumnos;
		}
		final String[] cabecera = filas.get(0);
		for (final String[] fila : filas.subList(1, filas.size())) {
			final AlumnoImporter a = new AlumnoImporter();
			// Stops at the shorter of header and row, so extra cells are ignored and missing ones
			// leave fields unset.
			for (int j = 0; j < cabecera.length && j < fila.length; j++) {
				// Blank cells become null, and header names are trimmed so stray spaces still
				// match.
				poner(a, StringUtils.trimToEmpty(cabecera[j]), StringUtils.trimToNull(fila[j]));
			}
			// Sin identificador, se calcula del DNI
			if (a.getIdentificador() == null && a.getIdentificadorAuxiliar() == null && a.getDni() != null) {
				// Only when the identifier column was empty. Non-numeric text keeps a null
				// identifier and is not replaced.
				a.setIdentificador(TCapMisc.getIdentificador(a.getDni()));
				a.setGenerado(true);
			}
			// The DNI is checked only when the user setting asks for it.
			if (a.getDni() != null && UserData.getInstance().isValidarDni() && !Misc.nifValidation(a.getDni())) {
				a.setDniIncorrecto(true);
			}
			alumnos.add(a);
		}
		return alumnos;
	}

	private static void poner(final AlumnoImporter a, final String columna, final String valor) {
		// Checks every field name against the column, ignoring case. A column matching no name is
		// ignored.
		for (final AlumnoField campo : AlumnoField.values()) {
			if (campo.getNombre().equalsIgnoreCase(columna)) {
				switch (campo) {
				// The DNI is stored upper-case.
				case DNI: a.setDni(valor == null ? null : valor.toUpperCase(Misc.getLocale())); break;
				case IDENTIFICADOR:
					a.setIdentificadorAuxiliar(valor);
					// The raw text is kept. Only 1 to 9 digits become a number, so the value
					// always fits an int. "0012" gives 12, while "12a" and "1234567890" give null.
					a.setIdentificador(valor != null && valor.matches("\\d{1,9}") ? Integer.valueOf(valor) : null);
					break;
				case NIU: a.setNiu(valor); break;
				case NOMBRE: a.setNombre(valor); break;
				case APELLIDOS: a.setApellidos(valor); break;
				case APELLIDO_1: a.setApellido1(valor); break;
				case APELLIDO_2: a.setApellido2(valor); break;
				case NOMBRE_COMPLETO: a.setNombreCompleto(valor); break;
				case CORREO: a.setCorreo(valor); break;
				case SEXO: a.setSexo(valor); break;
				case MOVIL: a.setMovil(valor); break;
				// Any field without its own case, observations among them, lands in observaciones.
				default: a.setObservaciones(valor); break;
				}
			}
		}
	}

	/**
	 * Runs after Spring has injected the repositories. The prototype scope gives each request its
	 * own dialog.
	 */
	@PostConstruct
	private void init() {
		// Sin curso elegido no hay alumnos que tratar
		if (curso == null) {
			// The dialog is disposed before it is ever shown.
			AplOptionPane.showDialog(getOwner(), Misc.getBundle("msg.elegirCurso"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			dispose();
			return;
		}
		// Sized and centred on the owner before being shown.
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
