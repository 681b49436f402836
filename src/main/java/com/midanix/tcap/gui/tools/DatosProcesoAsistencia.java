/*
 * Holds the data of one attendance process run: a course id, a list of dates and a growing list of
 * error messages. cargar reads a semicolon-separated CSV named AsParams.FALLOS plus ".csv" and
 * turns each flagged row into a localized message, which other code reads back through the Lombok
 * getter for errores. getFechaInicio and getFechaFin read the first and last entries of fechas, so
 * setFechas must be called with a non-empty list before them.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.asistencia.AsParams;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FilenameUtils;

@Setter
@Getter
public class DatosProcesoAsistencia {
	
	public static final int FICHERO = 0;
	public static final int DESCRIPCION = 1;

	private final List<String> errores = new ArrayList<>();
	private Long idCurso;
	private List<LocalDate> fechas;
    
    public void cargar() {
        Path path = Paths.get(AsParams.FALLOS+".csv");
        // A missing file means there is nothing to report: the method returns without adding
        // errors or failing.
        if (!Files.exists(path)) {
        	return;
        }
        
        String[] aux;
        // The NUL escape character means backslashes, as found in Windows file paths, are read as
        // plain text rather than as escapes.
        CSVParser parser = new CSVParserBuilder().withSeparator(';').withEscapeChar((char)0).build();
        Charset charset = Charset.forName(FileMisc.getFileEncoding(path.toString()));
        try (BufferedReader br = Files.newBufferedReader(path, charset); 			
			CSVReader cr = new CSVReaderBuilder(br).withCSVParser(parser).withSkipLines(1).build()) {		
			
			for (String[] lineaData : cr) {
				aux = lineaData;
				// The length check skips rows with a single column, which have no description.
				// Example: a row "C:\scan\img01.tif;300x300" adds one message naming "img01.tif",
				// because FilenameUtils.getName drops the folder part; a row with only a file name
				// adds nothing.
				if (aux.length > 1 && aux[DESCRIPCION] != null && aux[DESCRIPCION].contains("300x300")) {
					addError(Misc.getBundle("DatosProceso.msg.ppp", new String[]{FilenameUtils.getName(aux[FICHERO])}));
				}
			}
        } catch (IOException e) {
            // I/O failures on an existing file are rethrown unchecked as InfrastructureException.
            throw new InfrastructureException(e);
        }        
    }
	
	public void addError(final String error) {
		errores.add(error);
	}
	
	public void setFechas(final ArrayList<LocalDate> fechas) {
		this.fechas = fechas;
	}
	
	public Date getFechaInicio() {
		// Throws if fechas is null or empty; getFechaFin has the same precondition.
		return TCapMisc.toDate(fechas.get(0));
	}
	
	public Date getFechaFin() {
		return TCapMisc.toDate(fechas.get(fechas.size()-1));
	}
}
