package com.midanix.tcap.excel;

import java.util.Iterator;

import lombok.NoArgsConstructor;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

@NoArgsConstructor
public class TCapTools {

	/**
	 * Each row found is passed to deleteRow, which shifts the rows below it up by one, so the
	 * sheet's last row number falls as the loop runs.
	 */
	public static void removeSheet(XSSFSheet hssfSheet) {
		for (int i = 0; i <= hssfSheet.getLastRowNum(); i++) {
			Row row = hssfSheet.getRow(i);
			if (row != null) {
				deleteRow(hssfSheet, row);
				i--;
			}
		}
	}
	
	/**
	 * Empties the sheet through its row iterator; the sheet object itself stays in the workbook.
	 */
	public static void removeSheetAll(XSSFSheet hssfSheet) {

		Iterator<Row> rowIte = hssfSheet.iterator();
		while (rowIte.hasNext()) {

			rowIte.next();
			rowIte.remove();
		}
		// Only clears the local parameter; the caller's reference is unchanged.
		hssfSheet = null;
	}

	/**
	 * A row above the last is overwritten by shifting every later row up one; only the last row is
	 * removed outright.
	 */
	private static void deleteRow(XSSFSheet sheet, Row row) {

		int lastRowNum = sheet.getLastRowNum();
		int rowIndex = row.getRowNum();

		if (rowIndex >= 0 && rowIndex < lastRowNum)
			sheet.shiftRows(rowIndex + 1, lastRowNum, -1);
		if (rowIndex == lastRowNum) {
			Row removingRow = sheet.getRow(rowIndex);
			if (removingRow != null)
				sheet.removeRow(removingRow);
		}
	}

	/**
	 * Devuelve la siguiente letra, considerando que serian como los indices de las columnas de excel
	 * <p>
	 * AA -> AB ...
	 * SY -> SZ -> TA -> TB ...
	 * Z -> AA -> AB ...
	 * <p></>
	 * Solo contempla letras hasta un maximo de 2 caracteres [ZZ]
	 * 
	 * @param letters Letra o palabra de dos caracteres
	 * @return AA o BB
	 */
	public static String getNextLetter(String letters) {
    		
    		String letras   = letters;
    		// Only the final character decides whether a carry into the first letter is needed.
    		String letra    = letters.substring(letters.length()-1);
    		
    		if ( "Z".equals(letra) ) {
    			
    			// Carry case: "AZ" becomes "BA" by raising the first letter and restarting the
    			// second at "A".
    			if ( letters.length() == 2 ) {
    				
    				letras      = letras.substring(0,1);
    				int ascii   = letras.charAt(0);
        			ascii++;
        			letra   = Character.toString((char) ascii);
        			letras  = letra + "A";
    				
    			} else {
    				
    				// A single "Z" rolls over to the first two-letter column.
    				letras      = "AA";
           	}
    			
    		} else {
    			
    			// No carry: the last letter is raised by one character code, so "SY" becomes "SZ"
    			// and "C" becomes "D".
    			int ascii   = letra.charAt(0);
    			ascii++;
    			letra   = Character.toString((char) ascii);
    			
    			if ( letras.length() == 2 ) {
    				letras  = letters.substring(0,1) + letra;
    			} else {
	    			letras  = letra;
    			}
    			
    			
    		}
    		
    		return letras;
    }
	
	/**
	 * Retorna cadena mas increment de posiciones como lo haria excel.
	 * 
	 * @param start	Cadena inicial
	 * @param inc	Numero de posiciones, contando la inicial
	 * @return		Retorna la cadena nueva
	 */
	public static String getLetterPlusInc(String start, int inc) {
		
		String retorno = start;
		// The start counts as the first position, so inc of 1 or less returns start unchanged;
		// ("A", 28) takes 27 steps to "AB".
		for (int i=1; i<inc; i++) {
				retorno = getNextLetter(retorno);
		}
		return retorno;
	}
	
	public static void main(String... args) {
		
		System.out.println( getLetterPlusInc("A", 3));		// C
		System.out.println( getLetterPlusInc("A", 26));		// Z
		System.out.println( getLetterPlusInc("S", 8));		// Z
		System.out.println( getLetterPlusInc("A", 28));		// AB
		

	}
}
