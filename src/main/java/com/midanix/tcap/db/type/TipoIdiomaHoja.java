/*
 * Links answer-sheet languages to their codes, which name the subfolder under
 * ProcessExam.TMC_FOLDER holding that language's sheet bitmaps. It builds the list of bitmap paths
 * for a sheet and lists the languages whose codes appear in TCapMisc.getIdiomas().
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.exam.ProcessExam;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum TipoIdiomaHoja {

	NINGUNO(null), CATALAN("ca"), ESPANOL("es"), EUSKERA("eu"), FRANCES("fr"), GALLEGO("gl"), INGLES("en"), ITALIANO("it");

	private static final String ALUMNO = "name.bmp";
	private static final String BARRAS = "barCode.bmp";
	
	private static final String ID = "id.bmp";
	private static final String PIE = "foot.bmp";
	
	private static final String ID_ANON = "idAnon.bmp";
	private static final String PIE_ANON_ID = "footAnonId.bmp";
	private static final String PIE_ANON = "footAnon.bmp";
	
	private String tipo;
	
	public String toValue() {
		return tipo;
	}
	
	/**
	 * The barras argument has three states: null adds the barcode and id images, true adds only
	 * the barcode, and false adds the id image (anonymous if anonimo). The name and footer images
	 * always follow. For example, ESPANOL with false, true, false gives es/idAnon.bmp,
	 * es/name.bmp, es/footAnonId.bmp.
	 */
	public List<String> getRutas(final Boolean barras, final boolean anonimo, final boolean hojaRespuestas) {
		final String folder = Paths.get(ProcessExam.TMC_FOLDER, tipo).toString();
		
		final List<String> lista = new ArrayList<>();
		
		if(barras == null) {
			lista.add(Paths.get(folder, BARRAS).toString());
			lista.add(Paths.get(folder, ID).toString());
		} else if(barras) {
			lista.add(Paths.get(folder, BARRAS).toString());
		} else {
			lista.add(Paths.get(folder, anonimo ? ID_ANON : ID).toString());
		}
		
		lista.add(Paths.get(folder, ALUMNO).toString());
		// For anonymous sheets the footer is footAnon for answer sheets and footAnonId otherwise;
		// non-anonymous sheets always use foot.
		lista.add(Paths.get(folder, anonimo ? (hojaRespuestas ? PIE_ANON : PIE_ANON_ID) : PIE).toString());
		
		return lista;
	}
	
	public String getText() {
		return Misc.getBundle("TipoIdiomaHoja." + name());
	}
	
	/**
	 * Keeps declaration order and filters each constant by whether its code is in
	 * TCapMisc.getIdiomas().
	 */
	public static TipoIdiomaHoja[] valuesIdiomas() {
		final List<TipoIdiomaHoja> lista = new ArrayList<>();
		
		for(var tih : values()) {
			if(TCapMisc.getIdiomas().contains(tih.tipo)) {
				lista.add(tih);
			}
		}
		
		return lista.toArray(new TipoIdiomaHoja[0]);
	}
	
	public static TipoIdiomaHoja[] valuesIdiomasNinguno() {
		final List<TipoIdiomaHoja> lista = new ArrayList<>(Arrays.asList(valuesIdiomas()));
		
		// NINGUNO is put first so that "none" heads the list.
		lista.add(0, NINGUNO);
		
		return lista.toArray(new TipoIdiomaHoja[0]);
	}
	
	public static TipoIdiomaHoja getValue(final String tipo) {
		for(final var aux : values()) {
			// NINGUNO is skipped before calling equals because its code is null. An unmatched or
			// null argument returns null.
			if(aux != NINGUNO && aux.toValue().equals(tipo)) {
				return aux;
			}
		}
		
		return null;
	}
	
}
