package com.midanix.tcap.excel.xlsx;

import com.midanix.tcap.excel.TCapTools;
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
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TCapPreguntasFromXltx {
	private Workbook wb;

	private TCapNotaExamen tcapNotas;
	private String titleSheet;

	/**
	 * Labels "1" to "n", filled only by the no-argument constructor; the three-argument
	 * constructor leaves the array empty.
	 */
	private String[] alumnos = new String[0];

	public static void main(String[] args) throws Exception {
		Workbook wb = new TCapPreguntasFromXltx().doChart();
		String filename = "stacked-bar.xlsx";

		try (FileOutputStream fileOut = new FileOutputStream(filename)) {
			wb.write(fileOut);
		}
	}

	/**
	 * Unlike the grade builder, this constructor adds no TCap sheet, although every count formula
	 * doChart writes refers to one.
	 */
	public TCapPreguntasFromXltx() {
		wb = new XSSFWorkbook();
		titleSheet = "Resultados";
		tcapNotas = new TCapNotaExamen();
		alumnos = new String[tcapNotas.getNumAlumnos()];

		for (int i = 0; i < tcapNotas.getNumAlumnos(); i++) {
			alumnos[i] = Integer.valueOf(i + 1).toString();
		}
	}

	public TCapPreguntasFromXltx(Workbook wb, TCapNotaExamen tcapNotas, String titleSheet) {
		super();
		this.wb = wb;
		this.tcapNotas = tcapNotas;
		this.titleSheet = titleSheet;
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
		// Whole-number format without a thousands separator, used for question numbers and counts.
		cstInt.setDataFormat(format1.getFormat("##0"));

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

		if (wb.getSheet(this.titleSheet) == null) {
			sheet = wb.createSheet(this.titleSheet);
		} else {
			sheet = wb.getSheet(this.titleSheet);
		}

		if (sheet.getRow(24) != null) {
			sheet.removeRow(sheet.getRow(24));
		}

		Row row = sheet.createRow(24);
		Cell cell = row.createCell(0);

		cell.setCellValue("Nº Pregunta");
		cell.setCellStyle(cstRB);

		// Question numbers 1 to numPreguntas go into columns B onward of row index 24, one column
		// per question.
		for (int i = 1; i < tcapNotas.getNumPreguntas() + 1; i++) {
			cell = row.createCell(i);
			cell.setCellValue(i);
			cell.setCellStyle(cstInt);
		}

		if (sheet.getRow(25) != null) {
			sheet.removeRow(sheet.getRow(25));
		}

		row = sheet.createRow(25);
		cell = row.createCell(0);

		cell.setCellValue("Aciertos");
		cell.setCellStyle(cstRB);

		String letra = "I";

		for (int i = 0; i < tcapNotas.getNumPreguntas(); i++) {
			cell = row.createCell(i + 1);
			letra = TCapTools.getNextLetter(letra);
			StringBuilder stb = new StringBuilder();
			stb.append("COUNTIF(TCap!");
			stb.append(letra);
			stb.append(4);
			stb.append(":TCap!");
			stb.append(letra);
			// The range covers TCap rows 4 to numAlumnos+3, one per student: 30 students give rows
			// 4 to 33.
			stb.append(tcapNotas.getNumAlumnos() - 1 + 4);
			stb.append(",\">0\")");
			cell.setCellFormula(stb.toString());
			cell.setCellStyle(cstInt);
		}

		if (sheet.getRow(26) != null) {
			sheet.removeRow(sheet.getRow(26));
		}

		row = sheet.createRow(26);
		cell = row.createCell(0);

		cell.setCellValue("Fallos");
		cell.setCellStyle(cstRB);

		letra = "I";

		// Fallos counts numeric cells that are neither above zero nor zero: with 30 numbers, 20
		// above zero and 4 zeros, it gives 30 - 20 - 4 = 6.
		for (int i = 0; i < tcapNotas.getNumPreguntas(); i++) {
			cell = row.createCell(i + 1);
			letra = TCapTools.getNextLetter(letra);
			StringBuilder stb = new StringBuilder();
			stb.append("COUNT(TCap!");
			stb.append(letra);
			stb.append(4);
			stb.append(":TCap!");
			stb.append(letra);
			stb.append(tcapNotas.getNumAlumnos() - 1 + 4);
			stb.append(")-COUNTIF(TCap!");
			stb.append(letra);
			stb.append(4);
			stb.append(":TCap!");
			stb.append(letra);
			stb.append(tcapNotas.getNumAlumnos() - 1 + 4);
			stb.append(",\">0\")");
			stb.append("-COUNTIF(TCap!");
			stb.append(letra);
			stb.append(4);
			stb.append(":TCap!");
			stb.append(letra);
			stb.append(tcapNotas.getNumAlumnos() - 1 + 4);
			stb.append(",\"=0\")");
			cell.setCellFormula(stb.toString());
			cell.setCellStyle(cstInt);
		}

		if (sheet.getRow(27) != null) {
			sheet.removeRow(sheet.getRow(27));
		}

		row = sheet.createRow(27);
		cell = row.createCell(0);

		cell.setCellValue("En blanco");
		cell.setCellStyle(cstRB);

		letra = "I";

		// En blanco counts the cells equal to zero, the same term that Fallos subtracts.
		for (int i = 0; i < tcapNotas.getNumPreguntas(); i++) {
			cell = row.createCell(i + 1);
			letra = TCapTools.getNextLetter(letra);
			StringBuilder stb = new StringBuilder();
			stb.append("COUNTIF(TCap!");
			stb.append(letra);
			stb.append(4);
			stb.append(":TCap!");
			stb.append(letra);
			stb.append(tcapNotas.getNumAlumnos() - 1 + 4);
			stb.append(",\"=0\")");
			cell.setCellFormula(stb.toString());
			cell.setCellStyle(cstInt);
		}

		// Sizing runs after all rows are written so column A fits its longest label.
		sheet.autoSizeColumn(0);

		return wb;
	}
}
