/*
 * Writes per-question index values into one sheet of an Excel workbook. doChart sorts the TCapIdi
 * list, builds fonts and cell styles, and writes an AVERAGE formula that points into the TCap
 * sheet. It then lays the questions out by index band: zero-based rows 19 to 26 hold four
 * label/value row pairs, each with its own fill colour, and rows 53 to 57 list every question with
 * its value placed in one of four rows by band. The workbook, counts, sheet title and list all
 * come from the four-argument constructor. main and getCell are a separate standalone colour
 * sample.
 */
package com.midanix.tcap.excel.xlsx;

import com.midanix.tcap.excel.TCapTools;
import com.midanix.tcap.excel.beans.TCapIdi;
import com.midanix.tcap.excel.beans.TCapNotaExamen;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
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

public class TCapIdiFromXltx {

	/**
	 * Workbook that doChart adds to and returns; the default constructor starts a new empty XSSF
	 * one.
	 */
	private Workbook wb;
	/**
	 * Supplies the question and student counts that locate the averaged row in the TCap sheet.
	 */
	private TCapNotaExamen tcapNotas;
	/**
	 * Name of the sheet doChart writes; an existing sheet of that name is reused, not replaced.
	 */
	private String titleSheet;
	/**
	 * doChart sorts this list in place, so the caller's list order changes too.
	 */
	private List<TCapIdi> idis;

	// Writes a sample sheet with one row per POI indexed colour.
	public static void main(String[] args) throws Exception {
		XSSFWorkbook workbook = null;
		XSSFSheet sheet = null;
		FileOutputStream outputStream = null;

		try {
			workbook = new XSSFWorkbook();

			sheet = workbook.createSheet("Sheet1");

			XSSFCellStyle sampleStyle = null;
			int colourCounter = 0;

			// Each constant gets its own style because a fill colour belongs to a style; row n
			// shows colour n's fill in column A and its name in column B.
			for (IndexedColors indexedColor : IndexedColors.values()) {
				sampleStyle = workbook.createCellStyle();
                sampleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                sampleStyle.setFillForegroundColor(indexedColor.getIndex());
                getCell(sheet, colourCounter, 0).setCellStyle(sampleStyle);
                getCell(sheet, colourCounter, 1).setCellValue(indexedColor.toString());
                colourCounter++;
			}

			outputStream = new FileOutputStream("POI-Colours.xlsx");

			workbook.write(outputStream);

			workbook.close();

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the cell at the zero-based row and column, creating the row and then the cell only
	 * when absent, so existing content and styles are kept.
	 */
	private static Cell getCell(XSSFSheet sheet, int rowIndex, int cellIndex) {

		Row row = null;
		Cell cell = null;

		if ((row = sheet.getRow(rowIndex)) == null) {
			row = sheet.createRow(rowIndex);
		}

		if ((cell = row.getCell(cellIndex)) == null) {
			cell = row.createCell(cellIndex);
		}

		return cell;

	}

	/**
	 * Leaves tcapNotas and idis null, so doChart, which reads both, needs the four-argument
	 * constructor.
	 */
	public TCapIdiFromXltx() {
		this.wb = new XSSFWorkbook();
		this.titleSheet = "Discriminación";
	}

	/**
	 * Stores the references as given, so the workbook and list are shared with the caller.
	 */
	public TCapIdiFromXltx(Workbook wb, TCapNotaExamen tcapNotas, String titleSheet, List<TCapIdi> idis) {
		this.wb = wb;
		this.tcapNotas = tcapNotas;
		this.titleSheet = titleSheet;
		this.idis = idis;
	}

	/**
	 * Each call creates a fresh set of fonts and styles in the workbook, writes the formula and
	 * band rows, and returns the same workbook.
	 */
	public Workbook doChart() {

		// Sorts in place by the reverse of TCapIdi's own ordering; every row written below follows
		// this order.
		Collections.sort(idis, Comparator.reverseOrder());

		Sheet sheet = null;

		// Fill colours for the four band styles, from the highest band (rgb3, Green) down to the
		// lowest (rgb0, Red).
		byte[] rgb3 = new byte[3];
		rgb3[1] = (byte) 255;
		byte[] rgb2 = new byte[] { (byte) 96, (byte) 196, (byte) 26 }; // green
		byte[] rgb1 = new byte[3];
		rgb1[0] = (byte) 255;
		rgb1[1] = (byte) 128;
		byte[] rgb0 = new byte[] { (byte) 231, (byte) 37, (byte) 18 }; // red

		// Fuente normal en negro.
		XSSFFont fuenteS0 = (XSSFFont) wb.createFont();
		fuenteS0.setFontHeightInPoints((short) 11);
		fuenteS0.setFontName("Calibri");
		fuenteS0.setColor(IndexedColors.BLACK.getIndex());

		XSSFFont fuenteS0B = (XSSFFont) wb.createFont();
		fuenteS0B.setFontHeightInPoints((short) 11);
		fuenteS0B.setFontName("Calibri");
		fuenteS0B.setBold(true);
		fuenteS0B.setColor(IndexedColors.BLACK.getIndex());

		// Bold white font, used only by the lowest band's style.
		XSSFFont fuenteS0BW = (XSSFFont) wb.createFont();
		fuenteS0BW.setFontHeightInPoints((short) 11);
		fuenteS0BW.setFontName("Calibri");
		fuenteS0BW.setBold(true);
		fuenteS0BW.setColor(IndexedColors.WHITE.getIndex());

		// cell style for integers
		CellStyle cstInt = wb.createCellStyle();
		cstInt.setFont(fuenteS0);
		DataFormat format1 = wb.createDataFormat();
		cstInt.setDataFormat(format1.getFormat("#,##0"));

		CellStyle cstIntC = wb.createCellStyle();
		cstIntC.setFont(fuenteS0);
		cstIntC.setAlignment(HorizontalAlignment.CENTER);
		cstIntC.setDataFormat(format1.getFormat("#,##0"));

		CellStyle cstIntCYellow = wb.createCellStyle();
		cstIntCYellow.setFont(fuenteS0);
		cstIntCYellow.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cstIntCYellow.setFillForegroundColor(IndexedColors.YELLOW.getIndex());

		CellStyle cstIntCS = wb.createCellStyle();
		cstIntCS.setFont(fuenteS0);
		cstIntCS.setAlignment(HorizontalAlignment.CENTER);
		cstIntCS.setDataFormat(format1.getFormat("#"));

		CellStyle cstPor1CB = wb.createCellStyle();
		cstPor1CB.setAlignment(HorizontalAlignment.CENTER);

		cstPor1CB.setFont(fuenteS0B);
		DataFormat formatPor1 = wb.createDataFormat();
		cstPor1CB.setDataFormat(formatPor1.getFormat("#,##0.0"));

		CellStyle cstPor2C = wb.createCellStyle();
		cstPor2C.setAlignment(HorizontalAlignment.CENTER);
		DataFormat format2 = wb.createDataFormat();
		cstPor2C.setDataFormat(format2.getFormat("#0.00%"));

		CellStyle cstPor2CGreen = wb.createCellStyle();
		cstPor2CGreen.setAlignment(HorizontalAlignment.CENTER);
		DataFormat format2Green = wb.createDataFormat();
		cstPor2CGreen.setDataFormat(format2Green.getFormat("#0.00"));
		cstPor2CGreen.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		// The null second argument means no indexed colour map is passed; the colour comes from
		// the RGB bytes alone.
		cstPor2CGreen.setFillForegroundColor(new XSSFColor(rgb3, null));

		CellStyle cstPor2CGreen2 = wb.createCellStyle();
		cstPor2CGreen2.setAlignment(HorizontalAlignment.CENTER);
		DataFormat format2Green2 = wb.createDataFormat();
		cstPor2CGreen2.setDataFormat(format2Green2.getFormat("#0.00"));
		cstPor2CGreen2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cstPor2CGreen2.setFillForegroundColor(new XSSFColor(rgb2, null));

		CellStyle cstPor2CBrown = wb.createCellStyle();
		cstPor2CBrown.setAlignment(HorizontalAlignment.CENTER);
		DataFormat format2Brown = wb.createDataFormat();
		cstPor2CBrown.setDataFormat(format2Brown.getFormat("#0.00"));
		cstPor2CBrown.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cstPor2CBrown.setFillForegroundColor(new XSSFColor(rgb1, null));

		CellStyle cstPor2CRed = wb.createCellStyle();
		cstPor2CRed.setFont(fuenteS0BW);
		cstPor2CRed.setAlignment(HorizontalAlignment.CENTER);
		DataFormat format2Red = wb.createDataFormat();
		cstPor2CRed.setDataFormat(format2Red.getFormat("#0.00"));
		cstPor2CRed.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cstPor2CRed.setFillForegroundColor(new XSSFColor(rgb0, null));

		CellStyle cstPor3 = wb.createCellStyle();
		cstPor3.setFont(fuenteS0);
		DataFormat format3 = wb.createDataFormat();
		cstPor3.setDataFormat(format3.getFormat("#,##0.000"));

		// cell style for strings
		CellStyle cstC = wb.createCellStyle();
		cstC.setAlignment(HorizontalAlignment.CENTER);
		cstC.setFont(fuenteS0B);

		CellStyle cstR = wb.createCellStyle();
		cstR.setAlignment(HorizontalAlignment.RIGHT);
		cstR.setFont(fuenteS0);

		CellStyle cstRB = wb.createCellStyle();
		cstRB.setAlignment(HorizontalAlignment.RIGHT);
		cstRB.setFont(fuenteS0B);


		// Reusing an existing sheet keeps its other cells; the cells created below replace any at
		// the same positions.
		if (wb.getSheet(titleSheet) == null) {
			sheet = wb.createSheet(titleSheet);
		} else {
			sheet = wb.getSheet(titleSheet);
		}

		StringBuilder stb = new StringBuilder();

		Row row = null;
		Row row2 = null;
		Cell cell = null;
		String letraFirst = "J";
		// Last column letter comes from TCapTools, counted from J by the number of questions.
		String letraLast = TCapTools.getLetterPlusInc(letraFirst, tcapNotas.getNumPreguntas());

		// Row of the TCap sheet to average: 10 students give 6 + 20 + 6 = 32, so the formula reads
		// row 32 from column J to the last letter.
		int im = 6 + tcapNotas.getNumAlumnos() * 2 + 6;
		// Zero-based row 18 is sheet row 19; the formula goes into column B of it.
		if ((row = sheet.getRow(18)) == null)
			row = sheet.createRow(18);
		cell = row.createCell(1);
		stb.append("AVERAGE(TCap!" + letraFirst + im + ":" + letraLast + im + ")");
		cell.setCellFormula(stb.toString());
		
		// Rows 19-26: questions grouped by index band (>=0.35, 0.25-0.35, 0.15-0.25, <0.15)
		if ((row = sheet.getRow(19)) == null) 		// P R E G U N T A
			row = sheet.createRow(19);
		
		if ((row2 = sheet.getRow(20)) == null) 		// % IDI EN LA PRUEBA
			row2 = sheet.createRow(20);
		else
			row2 = sheet.getRow(20);
		
		// Columns use i + 3, the entry's position in the sorted list, so these cells start at
		// column D only if the highest indices sort first; the later bands use the counter j to
		// pack from D.
		for (int i=0; i<idis.size(); i++) {
			// new BigDecimal(0.35) holds the exact binary double, slightly below 0.35, so an index
			// equal to 0.35 falls in this band.
			if (idis.get(i).getIndice().compareTo(new BigDecimal(0.35)) >= 0) {
				cell = row.createCell(i+3);
				// Label is P plus the one-based question number, zero-padded below 10: pregunta 4
				// gives P05, 8 gives P09, 9 gives P10.
				cell.setCellValue("P"+(idis.get(i).getPregunta()<9?"0":"")+(idis.get(i).getPregunta()+1));
				cell.setCellStyle(cstC);
				
				cell = row2.createCell(i+3);
				cell.setCellValue(idis.get(i).getIndice().doubleValue());
				cell.setCellStyle(cstPor2CGreen);
			}
		}	
		
		if ((row = sheet.getRow(21)) == null) 		// P R E G U N T A
			row = sheet.createRow(21);
		
		if ((row2 = sheet.getRow(22)) == null) 		// % IDI EN LA PRUEBA
			row2 = sheet.createRow(22);
		// j counts the entries placed in this band so its cells fill columns D onward without
		// gaps.
		int j=0;
		for (int i=0; i<idis.size(); i++) {
			if ((idis.get(i).getIndice().compareTo(new BigDecimal(0.25)) >= 0) &&
					(idis.get(i).getIndice().compareTo(new BigDecimal(0.35)) < 0))	{
				cell = row.createCell(j+3);
				cell.setCellValue("P"+(idis.get(i).getPregunta()<9?"0":"")+(idis.get(i).getPregunta()+1));
				cell.setCellStyle(cstC);
				
				cell = row2.createCell(j+3);
				cell.setCellValue(idis.get(i).getIndice().doubleValue());
				cell.setCellStyle(cstPor2CGreen2);
				j++;
			}
		}
		
		if ((row = sheet.getRow(23)) == null) 		// P R E G U N T A
			row = sheet.createRow(23);
		
		if ((row2 = sheet.getRow(24)) == null) 		// % IDI EN LA PRUEBA
			row2 = sheet.createRow(24);
		j=0;
		for (int i=0; i<idis.size(); i++) {
			// new BigDecimal(0.15) is slightly below 0.15, so an index equal to 0.15 lands here
			// and not in the lowest band.
			if ((idis.get(i).getIndice().compareTo(new BigDecimal(0.15)) >= 0) &&
					(idis.get(i).getIndice().compareTo(new BigDecimal(0.25)) < 0))	{
				cell = row.createCell(j+3);
				cell.setCellValue("P"+(idis.get(i).getPregunta()<9?"0":"")+(idis.get(i).getPregunta()+1));
				cell.setCellStyle(cstC);
				
				cell = row2.createCell(j+3);
				cell.setCellValue(idis.get(i).getIndice().doubleValue());
				cell.setCellStyle(cstPor2CBrown);
				j++;
			}
		}

		if ((row = sheet.getRow(25)) == null) 		// P R E G U N T A
			row = sheet.createRow(25);
		
		if ((row2 = sheet.getRow(26)) == null) 		// % IDI EN LA PRUEBA
			row2 = sheet.createRow(26);
		j=0;
		for (int i=0; i<idis.size(); i++) {
			// Everything under 0.15 lands here, so the four bands together take every entry
			// exactly once.
			if ((idis.get(i).getIndice().compareTo(new BigDecimal(0.15)) < 0))	{
				cell = row.createCell(j+3);
				cell.setCellValue("P"+(idis.get(i).getPregunta()<9?"0":"")+(idis.get(i).getPregunta()+1));
				cell.setCellStyle(cstC);
				
				cell = row2.createCell(j+3);
				cell.setCellValue(idis.get(i).getIndice().doubleValue());
				cell.setCellStyle(cstPor2CRed);
				j++;
			}
		}

		

		// P R E G U N T A S P A R A A N Á L I S I S : one row of labels, one value row per band
		if ((row = sheet.getRow(53)) == null)
			row = sheet.createRow(53);
		
		if ((row2 = sheet.getRow(54)) == null)
			row2 = sheet.createRow(54);	
		
		// Labels every question in row 53, one column per list position, with no band filter.
		for (int i=0; i<idis.size(); i++) {
			cell = row.createCell(i+3);
			cell.setCellValue("P"+(idis.get(i).getPregunta()<9?"0":"")+(idis.get(i).getPregunta()+1));
			cell.setCellStyle(cstC);
		}	
		
		// Rows 54 to 57 each fill only the columns whose question is in that row's band, under the
		// same i + 3 column as its label, so each column gets a value in exactly one of the four
		// rows and the others stay empty.
		for (int i=0; i<idis.size(); i++) {
			if ((idis.get(i).getIndice().compareTo(new BigDecimal(0.35)) >= 0)) {
				cell = row2.createCell(i+3);
				cell.setCellValue(idis.get(i).getIndice().doubleValue());					
			}
		}

		if ((row2 = sheet.getRow(55)) == null)
			row2 = sheet.createRow(55);	
		
		for (int i=0; i<idis.size(); i++) {
			if ((idis.get(i).getIndice().compareTo(new BigDecimal(0.25)) >= 0) &&
					(idis.get(i).getIndice().compareTo(new BigDecimal(0.35)) < 0))	{
				
				cell = row2.createCell(i+3);
				cell.setCellValue(idis.get(i).getIndice().doubleValue());	
			}
		}

		if ((row2 = sheet.getRow(56)) == null)
			row2 = sheet.createRow(56);	
		
		for (int i=0; i<idis.size(); i++) {
			if ((idis.get(i).getIndice().compareTo(new BigDecimal(0.15)) >= 0) &&
					(idis.get(i).getIndice().compareTo(new BigDecimal(0.25)) < 0))	{
					
				cell = row2.createCell(i+3);
				cell.setCellValue(idis.get(i).getIndice().doubleValue());	
			}

		}
		
		if ((row2 = sheet.getRow(57)) == null)
			row2 = sheet.createRow(57);	
		
		for (int i=0; i<idis.size(); i++) {
			if (idis.get(i).getIndice().compareTo(new BigDecimal(0.15)) < 0)	{
					
				cell = row2.createCell(i+3);
				cell.setCellValue(idis.get(i).getIndice().doubleValue());	
				j++;
			}
		}

		// Returns the same workbook object; writing it to a file is left to the caller.
		return wb;

	}
}
