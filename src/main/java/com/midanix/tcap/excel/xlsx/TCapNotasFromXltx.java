/*
 * Builds a block of grade statistics on a results sheet of a POI workbook, reading the scores from
 * a sheet named TCap through formulas. doChart gets or creates the results sheet, clears rows from
 * index 21 down, writes one column-A score formula per student, a 0–10 points column with COUNTIF
 * tallies beside it, and a block of summary statistics in columns F to I. The constructors only
 * set the workbook, the grade data and the sheet title, so all writing happens in doChart, which
 * also works on a sheet that already holds those rows. main runs the no-argument path and saves
 * the result to a file.
 */
package com.midanix.tcap.excel.xlsx;

import com.midanix.tcap.excel.beans.TCapNotaExamen;

import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TCapNotasFromXltx {
	private Workbook wb;

	private TCapNotaExamen tcapNotas;
	private String titleSheet;

	/**
	 * Labels "1" to "n", one per student, filled only by the no-argument constructor; the
	 * three-argument constructor leaves this array empty.
	 */
	private String[] alumnos = new String[0];
	/**
	 * The point values 0 to 10 written into column B of rows 21 to 31, where the COUNTIF formulas
	 * in column C read them back.
	 */
	private Integer[] notasCategory = new Integer[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	/**
	 * Per-bucket counts filled by makeNotasAcumuladas; they are never reset, so each doChart call
	 * adds every student again.
	 */
	private Integer[] notasAcumuladas = new Integer[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Writes the workbook built from default data to stacked-bar.xlsx in the working directory,
	 * and closes the stream even when the write throws.
	 */
	public static void main(String[] args) throws Exception {
		Workbook wb = new TCapNotasFromXltx().doChart();
		String filename = "stacked-bar.xlsx";

		try (FileOutputStream fileOut = new FileOutputStream(filename)) {
			wb.write(fileOut);
		}
	}

	public TCapNotasFromXltx() {
		wb = new XSSFWorkbook();
		// The formulas read the "TCap" sheet, so the empty workbook needs one.
		wb.createSheet("TCap");
		titleSheet = "Resultados";
		tcapNotas = new TCapNotaExamen();
		alumnos = new String[tcapNotas.getNumAlumnos()];

		for (int i = 0; i < tcapNotas.getNumAlumnos(); i++) {
			alumnos[i] = Integer.valueOf(i + 1).toString();
		}
	}

	/**
	 * Uses the caller's workbook and data as given; doChart adds its sheet and cells to that same
	 * workbook in place.
	 */
	public TCapNotasFromXltx(Workbook wb, TCapNotaExamen tcapNotas, String titleSheet) {
		super();
		this.wb = wb;
		this.tcapNotas = tcapNotas;
		this.titleSheet = titleSheet;
	}

	/**
	 * Buckets each grade by tens: the grade is floored, then integer-divided by 10, so 73.6 gives
	 * 73 and index 7, and 100 gives index 10. Only grades from 0 up to 109 map into the 11 slots.
	 */
	private void makeNotasAcumuladas() {
		for (int i = 0; i < tcapNotas.getNumAlumnos(); i++) {
			int nota = (int) Math.floor(tcapNotas.getTCapNotaExamenDatas().get(i).getNota());
			notasAcumuladas[nota / 10] += 1;
		}
	}

	public Workbook doChart() {

		Sheet sheet = null;

		XSSFFont font0 = (XSSFFont) wb.createFont();
		font0.setFontHeightInPoints((short) 11);
		font0.setFontName("Calibri");
		font0.setColor(IndexedColors.BLACK.getIndex());

		XSSFFont font1Bold = (XSSFFont) wb.createFont();
		font1Bold.setFontHeightInPoints((short) 11);
		font1Bold.setFontName("Calibri");
		font1Bold.setBold(true);

		font0.setColor(IndexedColors.BLACK.getIndex());

		CellStyle cstInt = wb.createCellStyle();
		cstInt.setFont(font0);
		DataFormat format1 = wb.createDataFormat();
		cstInt.setDataFormat(format1.getFormat("#,##0"));

		CellStyle cstPor3 = wb.createCellStyle();
		cstPor3.setFont(font0);
		DataFormat formatPor3 = wb.createDataFormat();
		cstPor3.setDataFormat(formatPor3.getFormat("#,##0.000"));

		CellStyle cstC = wb.createCellStyle();
		cstC.setAlignment(HorizontalAlignment.CENTER);
		cstC.setFont(font1Bold);

		CellStyle cstR = wb.createCellStyle();
		cstR.setAlignment(HorizontalAlignment.RIGHT);
		cstR.setFont(font0);

		CellStyle cstRB = wb.createCellStyle();
		cstRB.setAlignment(HorizontalAlignment.RIGHT);
		cstRB.setFont(font1Bold);

		// Reusing an existing sheet of this title lets the method rewrite its own block on a later
		// call.
		if (wb.getSheet(this.titleSheet) == null) {
			sheet = wb.createSheet(this.titleSheet);
		} else {
			sheet = wb.getSheet(this.titleSheet);
		}

		Cell cell = null;

		makeNotasAcumuladas();

		// Row index 20 (spreadsheet row 21) is the header row; removing and recreating it drops
		// any cells left from earlier content.
		if (sheet.getRow(20) != null) {
			sheet.removeRow(sheet.getRow(20));
		}

		Row row = sheet.createRow(20);

		cell = row.createCell(0);
		cell.setCellValue("Notas");
		cell.setCellStyle(cstC);

		cell = row.createCell(1);
		cell.setCellValue("Punto");
		cell.setCellStyle(cstC);

		cell = row.createCell(2);
		cell.setCellValue("Acumulados");
		cell.setCellStyle(cstC);

		cell = row.createCell(3);
		cell.setCellValue("Notas Enteras");
		cell.setCellStyle(cstC);

		// dltTo is the largest of 11, the student count and the last used row index; rows from 21
		// up to but not including dltTo are removed, so 30 students on a sheet whose last row is
		// 40 clear rows 21 to 39.
		int dltTo = 11;
		if (tcapNotas.getNumAlumnos() > 11) {
			dltTo = tcapNotas.getNumAlumnos();
		}
		if (sheet.getLastRowNum() > dltTo) {
			dltTo = sheet.getLastRowNum();
		}

		for (int i = 21; i < dltTo; i++) {
			if (sheet.getRow(i) != null) {
				sheet.removeRow(sheet.getRow(i));
			}
		}

		for (int i = 3; i < tcapNotas.getNumAlumnos() + 3; i++) {
			if (sheet.getRow(i + 18) == null) {
				row = sheet.createRow(i + 18);
			} else {
				row = sheet.getRow(i + 18);
			}
			cell = row.createCell(0);
			cell.setCellStyle(cstPor3);

			StringBuilder stb = new StringBuilder();
			stb.append("TCap!I");
			stb.append(tcapNotas.getNumAlumnos() + i + 4);
			stb.append("/TCap!K1");
			cell.setCellFormula(stb.toString());
		}

		// After this loop rows 21 to 31 exist, which the later getRow calls on rows 21 to 30
		// depend on to avoid a null row.
		for (int i = 21; i < 32; i++) {
			if (sheet.getRow(i) == null) {
				row = sheet.createRow(i);
			} else {
				row = sheet.getRow(i);
			}
			cell = row.createCell(1);
			cell.setCellValue(notasCategory[i - 21]);
		}

		// Column C counts, for the point value in the same row's column B, the matching cells in
		// column D of the sheet named Notas; the reference is B(i+1) because formula rows are
		// one-based, so row index 21 compares against B22.
		for (int i = 21; i < 32; i++) {
			if (sheet.getRow(i) == null) {
				row = sheet.createRow(i);
			} else {
				row = sheet.getRow(i);
			}
			cell = row.createCell(2);

			StringBuilder stb = new StringBuilder();
			stb.append("COUNTIF(Notas!D22:D");
			stb.append(tcapNotas.getNumAlumnos() + 21);
			stb.append(", B");
			stb.append(i + 1);
			stb.append(")");
			cell.setCellFormula(stb.toString());
		}

		// Every student row gets the same ROUNDDOWN formula over Notas!A22:A(n+21); only the end
		// of that range depends on the data.
		for (int i = 21; i < tcapNotas.getNumAlumnos() + 21; i++) {
			if (sheet.getRow(i) == null) {
				row = sheet.createRow(i);
			} else {
				row = sheet.getRow(i);
			}
			cell = row.createCell(3);
			StringBuilder stb = new StringBuilder();
			stb.append("ROUNDDOWN((Notas!A22:A");
			stb.append(tcapNotas.getNumAlumnos() + 21);
			stb.append("),0)");
			cell.setCellFormula(stb.toString());
		}

		// Cells passed to evaluateFormulaCell get a cached result stored with the file; the others
		// hold only their formula until the spreadsheet program recalculates.
		XSSFFormulaEvaluator formulaEvaluator = (XSSFFormulaEvaluator) wb.getCreationHelper().createFormulaEvaluator();

		row = sheet.getRow(20);
		cell = row.createCell(5);
		cell.setCellValue("Mínimo");
		cell.setCellStyle(cstRB);

		cell = row.createCell(6);
		// from and to bracket the students' rows in TCap column I: for 30 students, rows 37 to 66.
		// Each statistic over them is divided by TCap!K1, matching column A.
		int from = tcapNotas.getNumAlumnos() + 7;
		int to = from + tcapNotas.getNumAlumnos() - 1;

		cell.setCellFormula("MIN(TCap!I" + from + ":I" + to + ")/TCap!K1");
		formulaEvaluator.evaluateFormulaCell(cell);
		cell.setCellStyle(cstPor3);

		cell = row.createCell(7);
		cell.setCellValue("Nº Participantes");
		cell.setCellStyle(cstRB);

		cell = row.createCell(8);
		cell.setCellFormula("COUNT(TCap!I" + from + ":I" + to + ")");
		formulaEvaluator.evaluateFormulaCell(cell);
		cell.setCellStyle(cstR);

		row = sheet.getRow(21);

		cell = row.createCell(5);
		cell.setCellValue("Primer Cuartil");
		cell.setCellStyle(cstRB);

		cell = row.createCell(6);
		cell.setCellFormula("QUARTILE(TCap!I" + from + ":I" + to + ",1)/TCap!K1");
		cell.setCellStyle(cstPor3);

		cell = row.createCell(7);
		cell.setCellValue("Nº Preguntas");
		cell.setCellStyle(cstRB);

		cell = row.createCell(8);
		// Counts the cells in TCap row 3 whose text starts with Pregunta.
		cell.setCellFormula("COUNTIF(TCap!3:3, \"Pregunta*\")");
		formulaEvaluator.evaluateFormulaCell(cell);
		cell.setCellStyle(cstR);

		row = sheet.getRow(22);

		cell = row.createCell(5);
		cell.setCellValue("Mediana");
		cell.setCellStyle(cstRB);

		cell = row.createCell(6);
		cell.setCellFormula("MEDIAN(TCap!I" + from + ":I" + to + ")/TCap!K1");
		formulaEvaluator.evaluateFormulaCell(cell);
		cell.setCellStyle(cstPor3);

		cell = row.createCell(7);
		cell.setCellValue("Nº Respuestas");
		// Column widths are in units of 1/256 of a character, so these set column C to about 13
		// characters and column A to about 14.
		sheet.setColumnWidth(2, 256 * 13);
		cell.setCellStyle(cstRB);

		cell = row.createCell(8);
		cell.setCellFormula("TCap!J2");
		formulaEvaluator.evaluateFormulaCell(cell);
		cell.setCellStyle(cstR);

		row = sheet.getRow(23);

		cell = row.createCell(5);
		cell.setCellValue("Tercer Cuartil");
		sheet.setColumnWidth(0, 256 * 14);
		cell.setCellStyle(cstRB);

		cell = row.createCell(6);
		cell.setCellFormula("QUARTILE(TCap!I" + from + ":I" + to + ",3)/TCap!K1");
		cell.setCellStyle(cstPor3);

		row = sheet.getRow(24);

		cell = row.createCell(5);
		cell.setCellValue("Máximo");
		cell.setCellStyle(cstRB);

		cell = row.createCell(6);
		cell.setCellFormula("MAX(TCap!I" + from + ":I" + to + ")/TCap!K1");
		formulaEvaluator.evaluateFormulaCell(cell);
		cell.setCellStyle(cstPor3);

		row = sheet.getRow(25);

		cell = row.createCell(5);
		cell.setCellValue("Media");
		cell.setCellStyle(cstRB);

		cell = row.createCell(6);
		cell.setCellFormula("AVERAGE(TCap!I" + from + ":I" + to + ")/TCap!K1");
		formulaEvaluator.evaluateFormulaCell(cell);
		cell.setCellStyle(cstPor3);

		row = sheet.getRow(26);

		cell = row.createCell(5);
		cell.setCellValue("Moda Uno");
		cell.setCellStyle(cstRB);

		cell = row.createCell(6);
		// The _xlfn. prefix is the form in which the file format stores newer functions such as
		// MODE.SNGL and MODE.MULT.
		cell.setCellFormula("_xlfn.MODE.SNGL(TCap!I" + from + ":I" + to + ")/TCap!K1");
		cell.setCellStyle(cstPor3);

		row = sheet.getRow(27);

		cell = row.createCell(5);
		cell.setCellValue("Moda Múltiple");
		cell.setCellStyle(cstRB);

		cell = row.createCell(6);
		cell.setCellFormula("_xlfn.MODE.MULT(TCap!I" + from + ":I" + to + ")/TCap!K1");
		cell.setCellStyle(cstPor3);

		row = sheet.getRow(28);

		cell = row.createCell(5);
		cell.setCellValue("Varianza");
		cell.setCellStyle(cstRB);

		cell = row.createCell(6);
		// This and the next statistics take the whole of column A, that is the per-student scores
		// written above; these functions skip text cells such as the Notas header.
		cell.setCellFormula("_xlfn.VAR.P(A:A)");
		cell.setCellStyle(cstPor3);

		row = sheet.getRow(29);

		cell = row.createCell(5);
		cell.setCellValue("Desviación Típica");
		cell.setCellStyle(cstRB);

		cell = row.createCell(6);
		cell.setCellFormula("_xlfn.STDEV.P(A:A)");
		cell.setCellStyle(cstPor3);

		row = sheet.getRow(30);

		cell = row.createCell(5);
		cell.setCellValue("Desviación Media");
		cell.setCellStyle(cstRB);

		cell = row.createCell(6);
		cell.setCellFormula("AVEDEV(A:A)");
		cell.setCellStyle(cstPor3);

		// Rows 25 to 27 get a second label and value pair in columns H and I, beside Media, Moda
		// Uno and Moda Múltiple.
		row = sheet.getRow(25);

		cell = row.createCell(7);
		cell.setCellValue("Asimetría");
		cell.setCellStyle(cstRB);

		cell = row.createCell(8);
		cell.setCellFormula("_xlfn.SKEW.P(A:A)");
		cell.setCellStyle(cstPor3);

		row = sheet.getRow(26);

		cell = row.createCell(7);
		cell.setCellValue("Curtosis");
		cell.setCellStyle(cstRB);

		cell = row.createCell(8);
		cell.setCellFormula("KURT($A:$A)");
		cell.setCellStyle(cstPor3);

		if (sheet.getRow(27) == null) {
			row = sheet.createRow(27);
		} else {
			row = sheet.getRow(27);
		}

		cell = row.createCell(7);
		cell.setCellValue("Suma de Cuadrados");
		cell.setCellStyle(cstRB);

		cell = row.createCell(8);
		cell.setCellFormula("DEVSQ($A:$A)");
		cell.setCellStyle(cstPor3);

		return wb;
	}

}
