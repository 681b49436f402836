/*
 * Builds a discrimination sheet in an Excel workbook from per-question index values. doChart sorts
 * the question list and creates fonts and fill styles. It then writes an AVERAGE formula over a
 * row of a sheet named TCap, and four two-row tables that group questions by index band. Lower
 * down it writes one label row and four value rows laid out as chart data. The caller's workbook
 * is modified in place and returned, and doChart reads tcapNotas and ifas, which only the
 * four-argument constructor sets. A separate main uses getCell to write a sample workbook of
 * indexed colours.
 */
package com.midanix.tcap.excel.xlsx;

import com.midanix.tcap.excel.TCapTools;
import com.midanix.tcap.excel.beans.TCapIfa;
import com.midanix.tcap.excel.beans.TCapNotaExamen;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TCapIfaFromXltx {

	/**
	 * Workbook the sheet is added to; doChart returns this same instance to the caller.
	 */
	private Workbook wb;
	private TCapNotaExamen tcapNotas;
	private String titleSheet;
	/**
	 * One entry per question; doChart sorts this list in place, so the caller's list is reordered
	 * too.
	 */
	private List<TCapIfa> ifas;

	// Writes a sample workbook listing every indexed colour next to a cell filled with it
	public static void main(final String[] args) throws Exception {

		try {

			final XSSFWorkbook workbook = new XSSFWorkbook();
			final XSSFSheet sheet = workbook.createSheet("Sheet1");

			XSSFCellStyle sampleStyle = null;
			int colourCounter = 0;

			for (final IndexedColors indexedColor : IndexedColors.values()) {

				// A new style per colour, because cells sharing one style object would all show
				// the last fill set on it.
				sampleStyle = workbook.createCellStyle();
				sampleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				sampleStyle.setFillForegroundColor(indexedColor.getIndex());

				// The row number is the colour's position in IndexedColors.values(); column 0 gets
				// the fill and column 1 gets the enum name.
				getCell(sheet, colourCounter, 0).setCellStyle(sampleStyle);
				getCell(sheet, colourCounter, 1).setCellValue(indexedColor.toString());

				colourCounter++;

			}

			// Written relative to the process working directory.
			final FileOutputStream outputStream = new FileOutputStream("POI-Colours.xlsx");
			workbook.write(outputStream);
			workbook.close();

		}

		catch (final Throwable throwable) {

			throwable.printStackTrace();

		}

	}

	/**
	 * Returns the cell at a zero-based row and column, creating the row or cell only when it is
	 * absent, so existing content is kept.
	 */
	private static Cell getCell(final XSSFSheet sheet, final int rowIndex, final int cellIndex) {

		Row row;
		Cell cell;

		if ((row = sheet.getRow(rowIndex)) == null) {

			row = sheet.createRow(rowIndex);

		}

		if ((cell = row.getCell(cellIndex)) == null) {

			cell = row.createCell(cellIndex);

		}

		return cell;

	}

	/**
	 * Leaves tcapNotas and ifas null, and doChart dereferences both, so charts need the other
	 * constructor.
	 */
	public TCapIfaFromXltx() {
		wb = new XSSFWorkbook();
		titleSheet = "Discriminación";
	}

	public TCapIfaFromXltx(Workbook wb, TCapNotaExamen tcapNotas, String titleSheet, List<TCapIfa> ifas) {
		this.wb = wb;
		this.tcapNotas = tcapNotas;
		this.titleSheet = titleSheet;
		this.ifas = ifas;
	}

	public Workbook doChart() {
		// The order comes from TCapIfa's natural ordering, reversed; the tables and chart columns
		// follow this order.
		Collections.sort(ifas, Comparator.reverseOrder());
		Sheet target = null;
		// RGB bytes given to XSSFColor as the fills of the four band styles.
		byte[] rgb35 = new byte[] { (byte) 0x00, (byte) 0xFF, (byte) 0x00 };
		byte[] rgb25 = new byte[] { (byte) 0x60, (byte) 0xC4, (byte) 0x1A };
		byte[] rgb15 = new byte[] { (byte) 0xFF, (byte) 0x80, (byte) 0x00 };
		byte[] rgb05 = new byte[] { (byte) 0xE7, (byte) 0x25, (byte) 0x12 };
		/**
		 * Create Font
		 */
		XSSFFont font1Bold = (XSSFFont) wb.createFont();
		font1Bold.setFontHeightInPoints((short) 11);
		font1Bold.setFontName("Calibri");
		font1Bold.setBold(true);
		font1Bold.setColor(IndexedColors.BLACK.getIndex());

		XSSFFont font2Bold = (XSSFFont) wb.createFont();
		font2Bold.setFontHeightInPoints((short) 11);
		font2Bold.setFontName("Calibri");
		font2Bold.setBold(true);
		font2Bold.setColor(IndexedColors.WHITE.getIndex());

		/**
		 * Create cell Style
		 */

		CellStyle cstPor2CGreen = wb.createCellStyle();
		cstPor2CGreen.setAlignment(HorizontalAlignment.CENTER);
		cstPor2CGreen.setDataFormat(wb.createDataFormat().getFormat("#0"));
		cstPor2CGreen.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cstPor2CGreen.setFillForegroundColor(new XSSFColor(rgb35, null));

		CellStyle cstPor2CGreen2 = wb.createCellStyle();
		cstPor2CGreen2.setAlignment(HorizontalAlignment.CENTER);
		cstPor2CGreen2.setDataFormat(wb.createDataFormat().getFormat("#0"));
		cstPor2CGreen2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cstPor2CGreen2.setFillForegroundColor(new XSSFColor(rgb25, null));

		CellStyle cstPor2CBrown = wb.createCellStyle();
		cstPor2CBrown.setAlignment(HorizontalAlignment.CENTER);
		cstPor2CBrown.setDataFormat(wb.createDataFormat().getFormat("#0"));
		cstPor2CBrown.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cstPor2CBrown.setFillForegroundColor(new XSSFColor(rgb15, null));

		CellStyle cstPor2CRed = wb.createCellStyle();
		cstPor2CRed.setFont(font2Bold);
		cstPor2CRed.setAlignment(HorizontalAlignment.CENTER);
		cstPor2CRed.setDataFormat(wb.createDataFormat().getFormat("#0"));
		cstPor2CRed.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cstPor2CRed.setFillForegroundColor(new XSSFColor(rgb05, null));

		CellStyle cstC = wb.createCellStyle();
		cstC.setAlignment(HorizontalAlignment.CENTER);
		cstC.setFont(font1Bold);

		// An existing sheet with this title is reused, so a second call writes into the same
		// sheet, and createCell replaces cells at the same positions.
		if (wb.getSheet(titleSheet) == null) {

			target = wb.createSheet(titleSheet);

		} else {

			target = wb.getSheet(titleSheet);

		}
		StringBuilder stb = new StringBuilder();
		String letraFirst = "J";
		String letraLast = TCapTools.getLetterPlusInc(letraFirst, tcapNotas.getNumPreguntas());
		int if1 = 6;
		int if2 = 5;
		// Row of the TCap sheet to average; for example, 20 students gives 6 + 40 + 5 = 51.
		int ia = if1 + tcapNotas.getNumAlumnos() * 2 + if2;
		Row row = target.getRow(18);
		if (row == null)
			row = target.createRow(18);

		Cell cell = row.createCell(1);
		// Gives e.g. AVERAGE(TCap!J51:X51), where the last letter comes from
		// TCapTools.getLetterPlusInc applied to J and numPreguntas. Row index 18 is zero-based, so
		// the formula sits in spreadsheet row 19, column B.
		stb.append("AVERAGE(TCap!" + letraFirst + ia + ":" + letraLast + ia + ")");
		cell.setCellFormula(stb.toString());
		// ---------------------------Tabla de discriminación
		row = target.getRow(19);
		if (row == null)
			row = target.createRow(19);
		Row row2 = target.getRow(20);
		if (row2 == null)
			row2 = target.createRow(20);
		// Band of index 70 or more: labels go in spreadsheet row 20 and values in row 21, styled
		// cstC and cstPor2CRed. The column is i + 3, the position in the sorted list, starting at
		// column D.
		for (int i = 0; i < ifas.size(); i++) {
			if (ifas.get(i).getIndice().compareTo(new BigDecimal(70)) >= 0) {
				cell = row.createCell(i + 3);
				// The label adds one to pregunta and zero-pads below 9: pregunta 8 gives P09 and
				// pregunta 9 gives P10.
				cell.setCellValue("P" + (ifas.get(i).getPregunta().intValue() < 9 ? "0" : "") + (ifas.get(i).getPregunta().intValue() + 1));
				cell.setCellStyle(cstC);
				cell = row2.createCell(i + 3);
				cell.setCellValue(ifas.get(i).getIndice().doubleValue());
				cell.setCellStyle(cstPor2CRed);
			}
		}
		row = target.getRow(21);
		if (row == null)
			row = target.createRow(21);
		row2 = target.getRow(22);
		if (row2 == null)
			row2 = target.createRow(22);
		// j counts only the matches in this band, so its cells fill columns D, E, F and so on with
		// no gaps, whatever their position in the sorted list.
		int j = 0;
		for (int i = 0; i < ifas.size(); i++) {
			// Band from 50 up to but not including 70, in spreadsheet rows 22 and 23 with
			// cstPor2CBrown.
			if (ifas.get(i).getIndice().compareTo(new BigDecimal(50)) >= 0
					&& ifas.get(i).getIndice().compareTo(new BigDecimal(70)) < 0) {
				cell = row.createCell(j + 3);
				cell.setCellValue("P" + (ifas.get(i).getPregunta().intValue() < 9 ? "0" : "") + (ifas.get(i).getPregunta().intValue() + 1));
				cell.setCellStyle(cstC);
				cell = row2.createCell(j + 3);
				cell.setCellValue(ifas.get(i).getIndice().doubleValue());
				cell.setCellStyle(cstPor2CBrown);
				j++;
			}
		}
		row = target.getRow(23);
		if (row == null)
			row = target.createRow(23);
		row2 = target.getRow(24);
		if (row2 == null)
			row2 = target.createRow(24);
		j = 0;
		for (int i = 0; i < ifas.size(); i++) {
			// Band from 35 up to but not including 50, in spreadsheet rows 24 and 25 with
			// cstPor2CGreen2.
			if (ifas.get(i).getIndice().compareTo(new BigDecimal(35)) >= 0
					&& ifas.get(i).getIndice().compareTo(new BigDecimal(50)) < 0) {
				cell = row.createCell(j + 3);
				cell.setCellValue("P" + (ifas.get(i).getPregunta().intValue() < 9 ? "0" : "") + (ifas.get(i).getPregunta().intValue() + 1));
				cell.setCellStyle(cstC);
				cell = row2.createCell(j + 3);
				cell.setCellValue(ifas.get(i).getIndice().doubleValue());
				cell.setCellStyle(cstPor2CGreen2);
				j++;
			}
		}
		row = target.getRow(25);
		if (row == null)
			row = target.createRow(25);
		row2 = target.getRow(26);
		if (row2 == null)
			row2 = target.createRow(26);
		j = 0;
		for (int i = 0; i < ifas.size(); i++) {
			// Everything below 35, in spreadsheet rows 26 and 27 with cstPor2CGreen. BigDecimal
			// compareTo ignores scale, so 35.00 falls in the band above.
			if (ifas.get(i).getIndice().compareTo(new BigDecimal(35)) < 0) {
				cell = row.createCell(j + 3);
				cell.setCellValue("P" + (ifas.get(i).getPregunta().intValue() < 9 ? "0" : "") + (ifas.get(i).getPregunta().intValue() + 1));
				cell.setCellStyle(cstC);
				cell = row2.createCell(j + 3);
				cell.setCellValue(ifas.get(i).getIndice().doubleValue());
				cell.setCellStyle(cstPor2CGreen);
				j++;
			}
		}
		// ---------------------------Data para la grafica
		row = target.getRow(53);
		if (row == null)
			row = target.createRow(53);
		row2 = target.getRow(54);
		if (row2 == null)
			row2 = target.createRow(54);
		// Unlike the tables, every question gets a label here, in column i + 3.
		for (int i = 0; i < ifas.size(); i++) {
			cell = row.createCell(i + 3);
			cell.setCellValue("P" + (ifas.get(i).getPregunta().intValue() < 9 ? "0" : "") + (ifas.get(i).getPregunta().intValue() + 1));
			cell.setCellStyle(cstC);
		}
		// Each value sits in the same column as its label, but only in the one row of 54 to 57
		// that matches its band, so the other three rows stay blank in that column.
		for (int i = 0; i < ifas.size(); i++) {
			if (ifas.get(i).getIndice().compareTo(new BigDecimal(70)) >= 0) {
				cell = row2.createCell(i + 3);
				cell.setCellValue(ifas.get(i).getIndice().doubleValue());
			}
		}
		row2 = target.getRow(55);
		if (row2 == null)
			row2 = target.createRow(55);
		for (int i = 0; i < ifas.size(); i++) {
			if (ifas.get(i).getIndice().compareTo(new BigDecimal(50)) >= 0
					&& ifas.get(i).getIndice().compareTo(new BigDecimal(70)) < 0) {
				cell = row2.createCell(i + 3);
				cell.setCellValue(ifas.get(i).getIndice().doubleValue());
			}
		}
		row2 = target.getRow(56);
		if (row2 == null)
			row2 = target.createRow(56);
		for (int i = 0; i < ifas.size(); i++) {
			if (ifas.get(i).getIndice().compareTo(new BigDecimal(35)) >= 0
					&& ifas.get(i).getIndice().compareTo(new BigDecimal(50)) < 0) {
				cell = row2.createCell(i + 3);
				cell.setCellValue(ifas.get(i).getIndice().doubleValue());
			}
		}
		row2 = target.getRow(57);
		if (row2 == null)
			row2 = target.createRow(57);
		// Last band row: values below 35, again at column i + 3.
		for (int i = 0; i < ifas.size(); i++) {
			if (ifas.get(i).getIndice().compareTo(new BigDecimal(35)) < 0) {
				cell = row2.createCell(i + 3);
				cell.setCellValue(ifas.get(i).getIndice().doubleValue());
				j++;
			}
		}
		// The same workbook given to the constructor, now holding the filled sheet.
		return wb;
	}

}
