/*
 * Builds an exam audit sheet in an Apache POI workbook. Most of its cells are formulas pointing at
 * a sheet named TCap, with one row per question starting at row index 8, and they are coloured
 * from per-question index lists and answer tallies. The five-argument constructor supplies the
 * workbook, the exam data and the two index lists that doChart reads. doChart clears and refills
 * the target sheet column by column and returns the same workbook without saving it.
 * doCellRespuesta fills one answer-value column per call, using the tallies and styles built by
 * doChart. A standalone main writes a swatch sheet of POI's indexed colours.
 */
package com.midanix.tcap.excel.xlsx;

import com.midanix.tcap.excel.TCapTools;
import com.midanix.tcap.excel.beans.TCapIdi;
import com.midanix.tcap.excel.beans.TCapIfa;
import com.midanix.tcap.excel.beans.TCapNotaExamen;
import com.midanix.tcap.excel.beans.TCapNotaExamenData;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.BuiltinFormats;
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

public class TCapAuditFromXltx {
	/**
	 * Workbook that doChart adds fonts, styles and the sheet to, then returns.
	 */
	private Workbook wb;
	private TCapNotaExamen tcapNotas;
	/**
	 * Name of the sheet doChart reuses when present or creates otherwise.
	 */
	private String titleSheet;
	/**
	 * Per-question indices read by position: entry q picks the fill of column B in row q+8, so at
	 * least getNumPreguntas entries are needed.
	 */
	private List<TCapIdi> idis;
	/**
	 * Per-question indices read by position for the column C fill, with the same size requirement
	 * as idis.
	 */
	private List<TCapIfa> ifas;
	
	/**
	 * Writes one row per IndexedColors constant to POI-Colours.xlsx in the working directory, with
	 * column A filled solidly in that colour and column B holding its name; any error is printed
	 * rather than thrown.
	 */
	public static void main(String [] args) throws Exception {
		
		
		try{
			XSSFWorkbook workbook = new XSSFWorkbook();
		
		
		    //Create sheet
		    XSSFSheet sheet = workbook.createSheet("Sheet1");  //sheet name Sheet1
		
		    XSSFCellStyle sampleStyle = null;
		    int colourCounter = 0;
		    IndexedColors [] colors = IndexedColors.values();
		    // colourCounter advances once per constant, so rows follow the enum order starting at
		    // row 0.
		    for (IndexedColors indexedColor : colors)
		    {
		        //Create the style
		        sampleStyle = workbook.createCellStyle();
		        sampleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		        sampleStyle.setFillForegroundColor(indexedColor.getIndex());
		
		        //Get the cell to insert in the document 
		        getCell(sheet, colourCounter, 0).setCellStyle(sampleStyle);
		        //Write the name of the color on the next cell
		        getCell(sheet, colourCounter, 1).setCellValue(indexedColor.toString());
		
		        colourCounter++;
		    }
		    
		    //Save it
		    FileOutputStream out = new FileOutputStream("POI-Colours.xlsx");  //create excel file POI-Colours.xlsx
		    workbook.write(out);
		    workbook.close();
		} catch (Throwable t) {
		    t.printStackTrace();
		}
	
	}
	/**
	 * Returns the cell at the zero-based row and column, creating the row and then the cell only
	 * when absent, so repeated calls reuse existing cells.
	 */
	private static Cell getCell(XSSFSheet sheet, int rowIndex, int cellIndex)
	{
	    Row row = null;
	    Cell cell = null;
	
	    row = sheet.getRow(rowIndex);
	    if (row == null)
	        row = sheet.createRow(rowIndex);
	
	    cell = row.getCell(cellIndex);
	    if (cell == null)
	        cell = row.createCell(cellIndex);
	
	    return cell;
	}


	/**
	 * Leaves the exam data and both index lists null, so doChart needs the five-argument
	 * constructor, since it reads all three.
	 */
	public TCapAuditFromXltx() { 
		this.wb = new XSSFWorkbook();
		this.titleSheet = "Resultados";
	}
	
	/**
	 * 
	 * @param wb workbook
	 * @param tcapNotas TCapNotasExamen
	 */
	public TCapAuditFromXltx(Workbook wb, TCapNotaExamen tcapNotas, String titleSheet, List<TCapIdi> idis, List<TCapIfa> ifas) {
		this.wb = wb;
		this.tcapNotas = tcapNotas;
		this.titleSheet = titleSheet;
		this.idis = idis;
		this.ifas = ifas;
	}
	
	
	/**
	 * Genera hoja de auditoria de exámen
	 * @return Workbook
	 */
	public Workbook doChart() {
		
		// Preconditions: tcapNotas, idis and ifas are set; each student's answer list covers every
		// question counted by getRespuestasOk; answers lie between -5 and 5, because they index a
		// six-slot tally.
		Sheet sheet = null;
		DataFormat format1;

		//fuentes
		XSSFFont fontNormal = (XSSFFont) wb.createFont();
		fontNormal.setFontHeightInPoints((short)11);
		fontNormal.setFontName("Calibri");
		fontNormal.setColor(IndexedColors.BLACK.getIndex());
		
		XSSFFont font1Bold = (XSSFFont) wb.createFont();
		font1Bold.setFontHeightInPoints((short)11);
		font1Bold.setFontName("Calibri");
		font1Bold.setBold(true);
		font1Bold.setColor(IndexedColors.BLACK.getIndex());
		
		//formatos
	
		CellStyle cstInt = wb.createCellStyle();
		cstInt.setFont(fontNormal);
		format1 = wb.createDataFormat();
		// #,##0 groups thousands, so 1234 shows as 1,234.
		cstInt.setDataFormat(format1.getFormat("#,##0")); 

		CellStyle cstIntC = wb.createCellStyle(); 
		cstIntC.setFont(fontNormal);
		cstIntC.setAlignment(HorizontalAlignment.CENTER);
		cstIntC.setDataFormat(format1.getFormat("#,##0"));
		
		CellStyle cstIntCYellow = wb.createCellStyle(); 
		cstIntCYellow.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cstIntCYellow.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		cstIntCYellow.setDataFormat(wb.createDataFormat().getFormat(BuiltinFormats.getBuiltinFormat(10)));

		CellStyle cstIntCS = wb.createCellStyle();
		cstIntCS.setFont(fontNormal);
		cstIntCS.setAlignment(HorizontalAlignment.CENTER);
		cstIntCS.setDataFormat(format1.getFormat("#"));

		CellStyle cstPor1CB = wb.createCellStyle(); 
		cstPor1CB.setAlignment(HorizontalAlignment.CENTER);
		cstPor1CB.setFont(font1Bold);
		DataFormat formatPor1 = wb.createDataFormat();
		cstPor1CB.setDataFormat(formatPor1.getFormat("#,##0.0"));
		
		CellStyle cstPor2C = wb.createCellStyle(); 
		cstPor2C.setAlignment(HorizontalAlignment.CENTER);
		cstPor2C.setDataFormat(wb.createDataFormat().getFormat("#0.00%"));	
		
		CellStyle cstPor3 = wb.createCellStyle();
		cstPor3.setFont(fontNormal);
		DataFormat formatPor3 = wb.createDataFormat();
		cstPor3.setDataFormat(formatPor3.getFormat("#,##0.000"));		

		CellStyle cstC = wb.createCellStyle(); 
		cstC.setAlignment(HorizontalAlignment.CENTER);
		cstC.setFont(font1Bold);

		CellStyle cstR = wb.createCellStyle(); 
		cstR.setAlignment(HorizontalAlignment.RIGHT);
		cstR.setFont(fontNormal);

		CellStyle cstRB = wb.createCellStyle(); 
		cstRB.setAlignment(HorizontalAlignment.RIGHT);
		cstRB.setFont(font1Bold);
		
		////.Title of Sheet
		
		if(wb.getSheet(this.titleSheet) == null) 
			sheet = wb.createSheet(this.titleSheet);
		else 
			sheet = wb.getSheet(this.titleSheet);
		
		
		// getRow returns null for rows that were never created, so only existing rows are removed.
		for(int i = 8 ;i<= sheet.getLastRowNum(); i++) {
			if(sheet.getRow(i)!=null) sheet.removeRow(sheet.getRow(i));
		}
        
		Row row = null;
		Cell cell = null;
		int rowFirst, cellFirst;

		///1....preguntas;respuestas;numero de respuestas;"%correctas";"%limpias";"# correctas";"# total";
		for(int i=8;i<tcapNotas.getNumPreguntas()+8;i++) {
			row = sheet.createRow(i);
			cell = row.createCell(0);
			cell.setCellValue(i-8+1);
			cell.setCellStyle(cstIntC);
		}
		
		////Discriminación

		byte[] rgb35 = new byte[3]; 
		rgb35[0] = (byte)(0);
		rgb35[1] = (byte)(0xff);
		rgb35[2] = (byte)(0); 

		byte[] rgb25 = new byte[3];
		rgb25[0] = (byte)(0x60);
		rgb25[1] = (byte)(0xc4);
		rgb25[2] = (byte)(26);

		byte[] rgb15 = new byte[3];
		rgb15[0] = (byte)(255);
		rgb15[1] = (byte)(153);
		rgb15[2] = (byte)(0); 

		
		
		
		XSSFFont fontRBold = (XSSFFont) wb.createFont();
		fontRBold.setBold(true);
		fontRBold.setFontHeightInPoints((short)11);
		fontRBold.setFontName("Calibri");
		
		DataFormat formatPorRBold = wb.createDataFormat();
		
		CellStyle cstFontRBoldWhite = wb.createCellStyle();
		cstFontRBoldWhite.setAlignment(HorizontalAlignment.CENTER);
		cstFontRBoldWhite.setFont(fontRBold);
		cstFontRBoldWhite.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cstFontRBoldWhite.setDataFormat(formatPorRBold.getFormat("#,##0.0"));						

        cstFontRBoldWhite.setFillForegroundColor(IndexedColors.WHITE.getIndex());
		
		CellStyle cstFontRBoldGreen = wb.createCellStyle();
		cstFontRBoldGreen.setAlignment(HorizontalAlignment.CENTER);
		cstFontRBoldGreen.setFont(fontRBold);
		cstFontRBoldGreen.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cstFontRBoldGreen.setDataFormat(formatPorRBold.getFormat("#,##0.0"));						
        cstFontRBoldGreen.setFillForegroundColor(new XSSFColor(rgb35, null));
        
		CellStyle cstFontRGreen = wb.createCellStyle();
		cstFontRGreen.setAlignment(HorizontalAlignment.CENTER);
		cstFontRGreen.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cstFontRGreen.setDataFormat(formatPorRBold.getFormat("#"));						
        cstFontRGreen.setFillForegroundColor(new XSSFColor(rgb35, null));

        CellStyle cstFontROrange = wb.createCellStyle();
		cstFontROrange.setAlignment(HorizontalAlignment.CENTER);
		cstFontROrange.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cstFontROrange.setDataFormat(formatPorRBold.getFormat("#"));						
        cstFontROrange.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());

        
        
		CellStyle cstFontRBoldBrown = wb.createCellStyle();
		cstFontRBoldBrown.setAlignment(HorizontalAlignment.CENTER);
		cstFontRBoldBrown.setFont(fontRBold);
		cstFontRBoldBrown.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cstFontRBoldBrown.setDataFormat(formatPorRBold.getFormat("#,##0.0"));						
		cstFontRBoldBrown.setFillForegroundColor(new XSSFColor(rgb25, null));

		CellStyle cstFontRBoldRedDim = wb.createCellStyle();
		cstFontRBoldRedDim.setAlignment(HorizontalAlignment.CENTER);
		cstFontRBoldRedDim.setFont(fontRBold);
		cstFontRBoldRedDim.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cstFontRBoldRedDim.setDataFormat(formatPorRBold.getFormat("#,##0.0"));						
		cstFontRBoldRedDim.setFillForegroundColor(new XSSFColor(rgb15, null));

		CellStyle cstFontRBoldRed = wb.createCellStyle();
		cstFontRBoldRed.setAlignment(HorizontalAlignment.CENTER);
		cstFontRBoldRed.setFont(fontRBold);
		cstFontRBoldRed.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cstFontRBoldRed.setDataFormat(formatPorRBold.getFormat("#,##0.0"));						
		cstFontRBoldRed.setFillForegroundColor(IndexedColors.RED.getIndex());

		StringBuilder stb = new StringBuilder();
		String letra = "I";
		// TCap row holding the values for column B, 2*numAlumnos + 12, so 30 students give row 72;
		// the next loop reads the row just above it.
		int rowDisFa = 3 + tcapNotas.getNumAlumnos()*2 + 3 + 6;
		
		for(int i=8;i<tcapNotas.getNumPreguntas()+8;i++) { 
			row = sheet.getRow(i);
			cell = row.createCell(1);
			//Formula
			stb.setLength(0); 
			// =TCap!I107
			letra = TCapTools.getNextLetter(letra);
			stb.append("TCap!").append(letra).append(rowDisFa);
			cell.setCellFormula(stb.toString());
			// compareTo ignores scale, so 1.00 equals 1. The chain is first-match: 0.30 fails the
			// 1 and 0.35 tests and lands on the 0.25 branch, which uses the same green style as
			// 0.35. The last test always holds once it is reached.
			if(idis.get(i-8).getIndice().compareTo(new BigDecimal(1)) == 0 )	
				cell.setCellStyle(cstFontRBoldWhite);
			else 
			if(idis.get(i-8).getIndice().compareTo(new BigDecimal(0.35)) >= 0 )	
				cell.setCellStyle(cstFontRBoldGreen);
			else 
			if(idis.get(i-8).getIndice().compareTo(new BigDecimal(0.25)) >= 0 )	
				cell.setCellStyle(cstFontRBoldGreen);
			else 
			if(idis.get(i-8).getIndice().compareTo(new BigDecimal(0.15)) >=0 )	
				cell.setCellStyle(cstFontRBoldRedDim);
			else
			if(idis.get(i-8).getIndice().compareTo(new BigDecimal(0.15)) < 0 )	
				cell.setCellStyle(cstFontRBoldRed);
				
		}

		///Dificultad

		rowDisFa--;
		letra = "I";
		for(int i=8 ;i<tcapNotas.getNumPreguntas()+8;i++) { 
			row = sheet.getRow(i);
			cell = row.createCell(2);
			
			//Formula
			stb.setLength(0); 
			// =TCap!I107
			letra = TCapTools.getNextLetter(letra);
			stb.append("TCap!").append(letra).append(rowDisFa);
			cell.setCellFormula(stb.toString());
			
			// Thresholds are tested from the top. An index of 60 fails the 100 and 70 tests and
			// takes the 50 branch; exactly 100 gets the white style, and anything below 35 is
			// green.
			if(ifas.get(i-8).getIndice().compareTo(new BigDecimal(100)) == 0 )	
				cell.setCellStyle(cstFontRBoldWhite);
			else 
			if(ifas.get(i-8).getIndice().compareTo(new BigDecimal(70)) >= 0 )	
				cell.setCellStyle(cstFontRBoldRed);
			else 
			if(ifas.get(i-8).getIndice().compareTo(new BigDecimal(50)) >= 0 )	
				cell.setCellStyle(cstFontRBoldRedDim);
			else
			if(ifas.get(i-8).getIndice().compareTo(new BigDecimal(35)) >=0 )	
				cell.setCellStyle(cstFontRBoldBrown);
			else
			if(ifas.get(i-8).getIndice().compareTo(new BigDecimal(35)) < 0 )	
				cell.setCellStyle(cstFontRBoldGreen);
		}		

		rowFirst = 15;
		letra = "I";
		
		///Resolución qué resolvieron bien
		for(int i=8 ;i<tcapNotas.getNumPreguntas()+8;i++) { 
			row = sheet.getRow(i);
			cell = row.createCell(3);
			
			//Formula
			stb.setLength(0); 
			letra = TCapTools.getNextLetter(letra);
			
			// Counts students with a positive value in the question's TCap column over rows 4 to
			// numAlumnos+3, then divides by TCap!B at row 2*numAlumnos+10. For 30 students this is
			// COUNTIF over rows 4 to 33 divided by TCap!B70.
			stb.append("COUNTIF(TCap!").append(letra).append(4).append(":TCap!").append(letra).append(tcapNotas.getNumAlumnos()-1+4).append(",\">0\"").append(")");
			
			stb.append("/TCap!B").append(3+tcapNotas.getNumAlumnos()*2+7);
			cell.setCellFormula(stb.toString());
		}
		
		List<Integer> maxOk = new ArrayList<Integer>();
		List<Integer> maxOkPos = new ArrayList<Integer>();

		List<Integer> list = new ArrayList<Integer>();
		int r,valor;
		// For each question, tallies how many students gave each positive answer value, with slot
		// r counting value r. Null answers are skipped; Arrays.asList gives a fixed-size list that
		// still allows set.
		for(int i=0;i<tcapNotas.getRespuestasOk().size();i++) {
			
			list = Arrays.asList(0,0,0,0,0,0);
			valor = 0;
			for(int j=0;j<tcapNotas.getNumAlumnos();j++) {
				if(tcapNotas.getTCapNotaExamenDatas().get(j).getRespuestas().get(i) != null) {
					r = tcapNotas.getTCapNotaExamenDatas().get(j).getRespuestas().get(i);
					if(  r>0) {
						valor = list.get(r)+1;
						list.set (r, valor);
					}
				}
			}
			//Encontra la respuesta con máximo valor
			int max = 0,maxPos = 0;;
			// Strict > keeps the lowest slot on ties; when a question has no positive answers, max
			// and maxPos both stay 0.
			for(int k=0;k<list.size();k++) {
				if(  list.get(k) > max ) {
					max = list.get(k);
					maxPos = k;
				}	
			}	
			maxOk.add(max);
			maxOkPos.add(maxPos);
		}

		List<Integer> maxNoOk = new ArrayList<Integer>();
		List<Integer> maxNoOkPos = new ArrayList<Integer>();
		// Same tally for negative answers, stored under their absolute value, so -3 counts in slot
		// 3; maxNoOk and maxNoOkPos hold the largest such count and its value per question.
		for(int i=0;i<tcapNotas.getRespuestasOk().size();i++) {
			
			list = Arrays.asList(0,0,0,0,0,0);
			valor = 0;
			for(int j=0;j<tcapNotas.getNumAlumnos();j++) {
				if(tcapNotas.getTCapNotaExamenDatas().get(j).getRespuestas().get(i) != null) {
					r = tcapNotas.getTCapNotaExamenDatas().get(j).getRespuestas().get(i);
					if(  r<0) {
						valor = list.get(-r)+1;
						list.set (-r, valor);
					}
				}
			}
			//Encontra la respuesta con máximo valor
			int max = 0,maxPos = 0;;
			for(int k=0;k<list.size();k++) {
				if(  list.get(k) > max ) {
					max = list.get(k);
					maxPos = k;
				}	
			}	
			maxNoOk.add(max);
			maxNoOkPos.add(maxPos);
		}
		
		/// % resolución respuesta correcta
		for(int i=8 ;i<tcapNotas.getNumPreguntas()+8;i++) { 
			row = sheet.getRow(i);
			
			cell = row.createCell(4);
			//Formula
			stb.setLength(0); 
			// 2*numAlumnos + 10, the same TCap!B row used as the divisor in column D.
			int suma = 3 + tcapNotas.getNumAlumnos()*2 + 7;
			
			// Excel rows are 1-based, hence i+1. Divides the larger of column O (the top count of
			// blank or negative answers) and column N (matches of the correct answer) by TCap!B;
			// N=12 with O=15 gives O over TCap!B.
			stb.append("IF(O"+(i+1)+">N"+(i+1)+",O"+(i+1)+"/TCap!B"+(suma)+",N"+(i+1)+"/TCap!B"+(suma) + ")");
			
			cell.setCellFormula(stb.toString());
			
			// Yellow marks questions where the most common negative value outnumbers the most
			// common positive one, for example 9 against 7.
			if(maxNoOk.get(i-8) >  maxOk.get(i-8) ) {
				cell.setCellStyle(cstIntCYellow);
			}
			
		}		
		
		// ================
		// metodo de colocar respuestas y respuestas correctas
		cellFirst = 5;
		letra = "I";
		// The TCap row holding the correct answers is numAlumnos+4, 34 for 30 students; the column
		// F values it fills are the criteria for column N.
		rowFirst = 4 + tcapNotas.getNumAlumnos() ;
		
		//Respuesta correcta
		for(int i=8;i<tcapNotas.getNumPreguntas()+8;i++) {
			row = sheet.getRow(i);
			
			
			letra = TCapTools.getNextLetter(letra);			
			cell = row.createCell(cellFirst);
			stb.setLength(0);
			stb.append("TCap!" + letra);
			stb.append(rowFirst);
			cell.setCellFormula(stb.toString());
			cell.setCellStyle(cstIntC);
		}

		// ================
		
		///.01..% Correctas	
		letra = "R";
		String letraFirst = "S";
		// Student answers sit in columns S onward, one column per student, up to the letter
		// getLetterPlusInc gives for S and numAlumnos. The final loop fills that range; formula
		// order does not matter because Excel evaluates them together.
		String letraLast = TCapTools.getLetterPlusInc(letraFirst,tcapNotas.getNumAlumnos()); 
		
		for(int i=8 ;i<tcapNotas.getNumPreguntas()+8;i++) { 
			row = sheet.getRow(i);
			cell = row.createCell(13);
			//Formula
			stb.setLength(0); 
			// Counts the students in this row whose answer equals the value in column F.
			stb.append("COUNTIF("+letraFirst+(i+1)+":"+letraLast+(i+1)+",F"+(i+1)+")");
			cell.setCellFormula(stb.toString());
		}

		// máximo de respuestas incorrectas o en blanco
		letra = "R";
		letraFirst = "S";
		letraLast = TCapTools.getLetterPlusInc(letraFirst,tcapNotas.getNumAlumnos()); 
		for(int i=8 ;i<tcapNotas.getNumPreguntas()+8;i++) { 
			row = sheet.getRow(i);
			cell = row.createCell(14);
			//Formula
			stb.setLength(0); 
			// Takes the largest of the blank count ("0") and the counts of -1 through
			// -numRespuestas, so with 4 answers it is the MAX of five COUNTIFs.
			stb.append("MAX(COUNTIF("+letraFirst+(i+1)+":"+letraLast+(i+1)+",\"0\")");
			for(int j=1;j<tcapNotas.getNumRespuestas()+1;j++) { 
				stb.append(",COUNTIF("+letraFirst+(i+1));
				stb.append(":"+letraLast+(i+1)+",\"-"+j+"\")");
			}
			stb.append(")");
			
			cell.setCellFormula(stb.toString());
		}
		
        // Columns G to L (indices 6 to 11) count answer values 0 to 5. rowFirst 9 is the Excel row
        // of the first question, row index 8. The row and cell arguments are replaced inside each
        // call.
        this.doCellRespuesta(sheet,row,cell,cstIntCS,9,6,stb,0,maxOk,maxOkPos,cstFontRGreen,maxNoOk,maxNoOkPos,cstFontROrange);
        this.doCellRespuesta(sheet,row,cell,cstIntCS,9,7,stb,1,maxOk,maxOkPos,cstFontRGreen,maxNoOk,maxNoOkPos,cstFontROrange);
        this.doCellRespuesta(sheet,row,cell,cstIntCS,9,8,stb,2,maxOk,maxOkPos,cstFontRGreen,maxNoOk,maxNoOkPos,cstFontROrange);
        this.doCellRespuesta(sheet,row,cell,cstIntCS,9,9,stb,3,maxOk,maxOkPos,cstFontRGreen,maxNoOk,maxNoOkPos,cstFontROrange);
        this.doCellRespuesta(sheet,row,cell,cstIntCS,9,10,stb,4,maxOk,maxOkPos,cstFontRGreen,maxNoOk,maxNoOkPos,cstFontROrange);
        this.doCellRespuesta(sheet,row,cell,cstIntCS, 9,11,stb,5,maxOk,maxOkPos,cstFontRGreen,maxNoOk,maxNoOkPos,cstFontROrange);
		
        cellFirst = 18;
		letra = "I";
		for(int i=8;i<tcapNotas.getNumPreguntas()+8;i++) {
			row = sheet.getRow(i);
			
			letra = TCapTools.getNextLetter(letra);			
			// Transposes the TCap block. Student j's value for this question is read from row
			// numAlumnos+7+j of the question's column and placed in column 18+j, where S is the
			// first student; 30 students read rows 37 to 66.
			rowFirst = 3 + tcapNotas.getNumAlumnos() + 4;
			
			for(int j=0; j<tcapNotas.getNumAlumnos();j++) {
				cell = row.createCell(cellFirst+j);
				stb.setLength(0);
				stb.append("TCap!" + letra);
				stb.append(rowFirst+j);
				cell.setCellFormula(stb.toString());
				cell.setCellStyle(cstIntC);

			}			
		}
		// Returns the same workbook it was given; nothing is written to disk here.
		return wb;
	}

	/**
	 * Información de celdas y valores calculados de Examen de auditoria
	 * @param sheet
	 * @param row
	 * @param cell
	 * @param style
	 * @param rowFirst fila inicial de la formula
	 * @param cellFirst posición de celda inicial
	 * @param stb StringBuilder con inf. de formula
	 * @param valor respuesta a ubicar 
	 * @param maxOk array de numeros correctos mas altos por pregunta
	 * @param maxOkPos array con posizion de correctos  mas altos por pregunta
	 * @param styleGreen formato correcto
	 * @param maxNoOk array de numeros no correctos mas altos por pregunta
	 * @param maxNoOkPos array con posizion de no correctos  mas altos por pregunta
	 * @param styleOrange formato para no correcto
	 */
	private void doCellRespuesta(Sheet sheet, Row row, Cell cell, CellStyle style, int rowFirst, int cellFirst, StringBuilder stb,int valor, List<Integer> maxOk,List<Integer> maxOkPos, CellStyle styleGreen , List<Integer> maxNoOk,List<Integer> maxNoOkPos, CellStyle styleOrange) {
		// For each question row, the cell counts the value valor when valor is the correct answer,
		// styled green, and counts -valor otherwise. With correct answer 2, the column for 2
		// counts "2" and the column for 3 counts "-3". Valor 0 becomes 0 either way, so its column
		// counts blanks.
		String letraFirst;
		String letraLast;
		int valorLocal;
		
		letraFirst = "S";
		letraLast = TCapTools.getLetterPlusInc(letraFirst,tcapNotas.getNumAlumnos()); 
		valorLocal = valor;
		for(int i=8 ;i<tcapNotas.getNumPreguntas()+8;i++) { 
			row = sheet.getRow(i);
			cell = row.createCell(cellFirst);
			cell.setCellStyle(style);
			
			// The Integer from getRespuestasOk is unboxed for ==, so values are compared, not
			// references.
			if(tcapNotas.getRespuestasOk().get(i-8) == valor) {
				cell.setCellStyle(styleGreen);
				valorLocal = valor;
			} else {
				// Orange applies only when this value is the most frequent negative answer and
				// that count beats the top positive tally; otherwise the default style set above
				// stays.
				if( maxNoOkPos.get(i-8) == valor &&
					maxNoOk.get(i-8) >  maxOk.get(i-8) ) 
					cell.setCellStyle(styleOrange);
				
				valorLocal = -valor;
			}
			

			//Formula
			stb.setLength(0); 
			// The postfix rowFirst++ advances the Excel row once per question, keeping it at i+1.
			// The criterion is quoted, and COUNTIF matches numeric cells against it.
			stb.append("COUNTIF("+letraFirst+rowFirst+":"+letraLast+rowFirst+++",\"")
			.append(valorLocal).
		     append("\")");
			cell.setCellFormula(stb.toString());
		}
	}
}
