/*
 * Writes an exam's statistics workbook. It loads an optional template, computes each question's
 * facility and discrimination indices, fills the TCap sheet, runs five chart builders on the same
 * workbook, and runs the ingreso step when its flag is set. calcularIndices must run before the
 * IFA and IDI rows and the charts, which read the lists it stores in data.
 */
package com.midanix.tcap.excel;

import com.midanix.tcap.excel.beans.TCapIdi;
import com.midanix.tcap.excel.beans.TCapIfa;
import com.midanix.tcap.excel.beans.TCapNotaExamen;
import com.midanix.tcap.excel.beans.TCapNotaExamenData;
import com.midanix.tcap.excel.xlsx.TCapAuditFromXltx;
import com.midanix.tcap.excel.xlsx.TCapIdiFromXltx;
import com.midanix.tcap.excel.xlsx.TCapIfaFromXltx;
import com.midanix.tcap.excel.xlsx.TCapNotasFromXltx;
import com.midanix.tcap.excel.xlsx.TCapPreguntasFromXltx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/**
 * Libro de estadísticas de un examen: hoja "TCap" con los datos (filas 1-based, n alumnos, preguntas
 * desde la columna J) y las hojas de gráficos que leen de ella.
 * K1 nota máxima; J2 respuestas; fila 3 cabecera; filas 4..n+3 respuestas por alumno; fila n+4
 * respuesta correcta; filas n+7..2n+6 alumnos por nota descendente (nota en I); B(2n+10) alumnos;
 * fila 2n+11 IFA y fila 2n+12 IDI.
 */
public class TCapXls {

	private static final int COL_NOTA = 8, COL_PREGUNTAS = 9;

	@Getter
	private final TCapXlsParaguay data = new TCapXlsParaguay();

	public void doXls() throws Exception {
		TCapNotaExamen tn = data.getTn();
		// A readable template file replaces the workbook in data; otherwise the workbook data
		// already holds is used.
		if (data.getInfile() != null && new File(data.getInfile()).isFile()) {
			try (InputStream is = new FileInputStream(data.getInfile())) {
				XSSFWorkbook plantilla = new XSSFWorkbook(is);
				plantilla.setWorkbookType(XSSFWorkbookType.XLSX);
				data.setWb1(plantilla);
			}
		}
		Workbook wb = data.getWb1();
		calcularIndices(tn);

		int n = tn.getNumAlumnos();
		// Reuses a TCap sheet the template already has, so its cells are overwritten in place.
		Sheet sheet = wb.getSheet("TCap") == null ? wb.createSheet("TCap") : wb.getSheet("TCap");
		row(sheet, 1).createCell(COL_PREGUNTAS).setCellValue("Nota máxima");
		row(sheet, 1).createCell(COL_PREGUNTAS + 1).setCellValue(tn.getMaxNotaValue().doubleValue());
		row(sheet, 2).createCell(COL_PREGUNTAS).setCellValue(tn.getNumRespuestas());
		row(sheet, 1).createCell(0).setCellValue(tn.getNombreExamen());
		String[] cabecera = { tn.getTcapNotaExamenHead().getId(), tn.getTcapNotaExamenHead().getDi(),
				tn.getTcapNotaExamenHead().getNombre(), tn.getTcapNotaExamenHead().getCorreo(),
				tn.getTcapNotaExamenHead().getNiu(), tn.getTcapNotaExamenHead().getAciertos(),
				tn.getTcapNotaExamenHead().getFallos(), tn.getTcapNotaExamenHead().getBlancos(),
				tn.getTcapNotaExamenHead().getNota() };
		for (int i = 0; i < cabecera.length; i++) {
			row(sheet, 3).createCell(i).setCellValue(cabecera[i]);
		}
		for (int i = 0; i < tn.getNumPreguntas(); i++) {
			row(sheet, 3).createCell(COL_PREGUNTAS + i).setCellValue(tn.getTcapNotaExamenHead().getPreguntas().get(i));
		}
		// A sorted copy leaves the input list, and so rows 4 onward, in their original order.
		List<TCapNotaExamenData> ordenados = new ArrayList<>(tn.getTCapNotaExamenDatas());
		ordenados.sort(Comparator.comparing(TCapNotaExamenData::getNota, Comparator.nullsLast(Comparator.reverseOrder())));
		for (int j = 0; j < n; j++) {
			// Each student is written twice, in input order from row 4 and by grade from row n+7;
			// for n=3 those are rows 4-6 and 10-12.
			alumno(row(sheet, 4 + j), tn.getTCapNotaExamenDatas().get(j), tn.getNumPreguntas());
			alumno(row(sheet, n + 7 + j), ordenados.get(j), tn.getNumPreguntas());
		}
		// Row n+4 (row 7 for n=3) holds the correct answers just below the last student.
		row(sheet, n + 4).createCell(COL_NOTA).setCellValue("Correctas");
		for (int i = 0; i < tn.getRespuestasOk().size(); i++) {
			row(sheet, n + 4).createCell(COL_PREGUNTAS + i).setCellValue(tn.getRespuestasOk().get(i));
		}
		row(sheet, 2 * n + 10).createCell(0).setCellValue("Alumnos");
		// The student count goes in B(2n+10), which is row 16 for n=3.
		row(sheet, 2 * n + 10).createCell(1).setCellValue(n);
		row(sheet, 2 * n + 11).createCell(COL_NOTA).setCellValue("IFA");
		row(sheet, 2 * n + 12).createCell(COL_NOTA).setCellValue("IDI");
		for (int i = 0; i < tn.getNumPreguntas(); i++) {
			// ifas and idis are still in question order here, so entry i belongs in column J+i.
			row(sheet, 2 * n + 11).createCell(COL_PREGUNTAS + i).setCellValue(data.ifas.get(i).getIndice().doubleValue());
			row(sheet, 2 * n + 12).createCell(COL_PREGUNTAS + i).setCellValue(data.idis.get(i).getIndice().doubleValue());
		}

		// Auditoría antes que IDI/IFA: estas ordenan su lista y la auditoría la lee por pregunta
		new TCapAuditFromXltx(wb, tn, "Auditoría", data.idis, data.ifas).doChart();
		new TCapNotasFromXltx(wb, tn, "Notas").doChart();
		new TCapPreguntasFromXltx(wb, tn, "Preguntas").doChart();
		// The IDI and IFA builders get copies, so data.idis and data.ifas stay in question order.
		new TCapIdiFromXltx(wb, tn, "Discriminación", new ArrayList<>(data.idis)).doChart();
		new TCapIfaFromXltx(wb, tn, "Facilidad", new ArrayList<>(data.ifas)).doChart();

		if (data.isParaGuayIngreso()) {
			data.file1 = new File(data.getOutfile());
			data.cstLB = estilo(wb, HorizontalAlignment.LEFT, true);
			data.cstC = estilo(wb, HorizontalAlignment.CENTER, true);
			data.cstR = estilo(wb, HorizontalAlignment.RIGHT, false);
			data.cstL = estilo(wb, HorizontalAlignment.LEFT, false);
			data.cst3dR = estilo(wb, HorizontalAlignment.RIGHT, false);
			data.cst3dR.setDataFormat(wb.createDataFormat().getFormat("#,##0"));
			data.doParaGuayIngreso();
		}
		try (OutputStream os = new FileOutputStream(data.getOutfile())) {
			wb.write(os);
		}
	}

	/**
	 * IFA: porcentaje de aciertos por pregunta. IDI: aciertos del grupo superior menos los del inferior
	 * (p27 % de los alumnos por nota) entre el tamaño del grupo.
	 */
	private void calcularIndices(final TCapNotaExamen tn) {
		List<TCapNotaExamenData> datos = tn.getTCapNotaExamenDatas();
		List<Integer> orden = new ArrayList<>();
		for (int j = 0; j < datos.size(); j++) {
			orden.add(j);
		}
		orden.sort(Comparator.comparing((Integer j) -> datos.get(j).getNota(), Comparator.nullsLast(Comparator.reverseOrder())));
		// The group is p27 percent of the students, rounded, and at least 1: 30 students at 27
		// give round(8.1)=8.
		int grupo = Math.max(1, Math.round(datos.size() * tn.getP27() / 100f));
		data.p27 = tn.getP27();
		// The top group is the first grupo positions and the bottom group the last grupo, clipped
		// to the list size; with one student both hold that student, giving IDI 0.
		data.gfs = new ArrayList<>(orden.subList(0, Math.min(grupo, orden.size())));
		data.gds = new ArrayList<>(orden.subList(Math.max(0, orden.size() - grupo), orden.size()));
		data.ifas = new ArrayList<>();
		data.idis = new ArrayList<>();
		for (int i = 0; i < tn.getNumPreguntas(); i++) {
			int aciertos = aciertos(datos, orden, i);
			// IFA counts every student: 12 right out of 30 gives 40.00, and no students gives 0.
			data.ifas.add(new TCapIfa(i, datos.isEmpty() ? BigDecimal.ZERO
					: BigDecimal.valueOf(100.0 * aciertos / datos.size()).setScale(2, RoundingMode.HALF_UP)));
			int superior = aciertos(datos, data.gfs, i), inferior = aciertos(datos, data.gds, i);
			// Divides by grupo: 6 right in the top group and 2 in the bottom group, with grupo 8,
			// give 0.500.
			data.idis.add(new TCapIdi(i, BigDecimal.valueOf((double) (superior - inferior) / grupo).setScale(3, RoundingMode.HALF_UP)));
		}
	}

	private static int aciertos(final List<TCapNotaExamenData> datos, final List<Integer> alumnos, final int pregunta) {
		int aciertos = 0;
		for (Integer j : alumnos) {
			Integer r = datos.get(j).getRespuestas().get(pregunta);
			// Only values above zero count as right; null, zero and negative values do not.
			aciertos += r != null && r > 0 ? 1 : 0;
		}
		return aciertos;
	}

	private static void alumno(final Row row, final TCapNotaExamenData d, final int preguntas) {
		row.createCell(1).setCellValue(d.getDi());
		row.createCell(2).setCellValue(d.getNombre());
		row.createCell(3).setCellValue(d.getCorreo());
		row.createCell(4).setCellValue(d.getNiu());
		List<Number> valores = new ArrayList<>(Arrays.asList(d.getId(), d.getAciertos(), d.getFallos(), d.getBlancos()));
		valores.add(d.getNota());
		// Keeps only the first preguntas answers; the list must hold at least that many, or
		// subList throws.
		valores.addAll(d.getRespuestas().subList(0, preguntas));
		for (int i = 0; i < valores.size(); i++) {
			// Columnas A, F-H, I (nota) y J.. (respuestas); un nulo deja la celda vacía
			if (valores.get(i) != null) {
				// Index 0 goes to column A and every later value to its index plus 4, so the grade
				// at index 4 lands in I.
				row.createCell(i == 0 ? 0 : i + 4).setCellValue(valores.get(i).doubleValue());
			}
		}
	}

	/** Fila por número 1-based, creándola si falta. */
	private static Row row(final Sheet sheet, final int fila) {
		// Converts the 1-based row number of the layout to POI's 0-based index.
		return sheet.getRow(fila - 1) == null ? sheet.createRow(fila - 1) : sheet.getRow(fila - 1);
	}

	private static CellStyle estilo(final Workbook wb, final HorizontalAlignment alineacion, final boolean negrita) {
		// The cast requires an XSSF workbook; each call creates a new Calibri 11 font and style.
		XSSFFont fuente = (XSSFFont) wb.createFont();
		fuente.setFontName("Calibri");
		fuente.setFontHeightInPoints((short) 11);
		fuente.setBold(negrita);
		CellStyle estilo = wb.createCellStyle();
		estilo.setFont(fuente);
		estilo.setAlignment(alineacion);
		return estilo;
	}

}
