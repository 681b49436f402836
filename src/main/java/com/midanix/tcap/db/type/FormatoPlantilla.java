/*
 * Lists the template file formats with their accepted extensions, finds a format from an
 * extension, and builds a map from display text to extensions for file-chooser filters.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public enum FormatoPlantilla {

	JPEG("jpg", "jpeg"), PDF("pdf");
	
	private final String[] extensiones;
	
	private FormatoPlantilla(final String... extensiones) {
		this.extensiones = extensiones;
	}
	
	public String getExtension() {
		// The first extension declared is the default, so JPEG gives "jpg".
		return extensiones[0];
	}
	
	public String[] getExtensiones() {
		return extensiones;
	}
	
	public String getText() {
		return Misc.getBundle("FormatoPlantilla." + name());
	}
	
	/**
	 * The lookup is exact and case-sensitive: "jpeg" gives JPEG, while "JPG" or null gives null.
	 */
	public static FormatoPlantilla get(final String extension) {
		return Arrays.stream(FormatoPlantilla.values()).filter(p -> {
			return Arrays.stream(p.extensiones).filter(ext -> ext.equals(extension)).findFirst().orElse(null) != null;
		}).findFirst().orElse(null);
	}
	
	/**
	 * With null or no arguments every format is included; otherwise only those listed.
	 * LinkedHashMap keeps declaration order, so JPEG comes before PDF.
	 */
	public static LinkedHashMap<String, String[]> getFiltersMap(final FormatoPlantilla... formatos) {
		final var map = new LinkedHashMap<String, String[]>();
		
		Arrays.stream(FormatoPlantilla.values()).forEach(aux -> {
			if(formatos == null || formatos.length == 0 || List.of(formatos).contains(aux)) {
				map.put(aux.getText(), aux.extensiones);
			}
		});
		
		return map;
	}
	
}
