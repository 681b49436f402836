/*
 * Orders exam records by subject marks in a fixed priority: biology, then chemistry, physics,
 * mathematics, Paraguayan studies, Guarani and Spanish.
 */
package com.midanix.tcap.excel.beans;

import java.util.Comparator;

public class TCapNotaExamenBiologiaComparator implements Comparator<TCapNotaExamenData> {

	@Override
	public int compare(TCapNotaExamenData o1, TCapNotaExamenData o2) {
		
		
		
		// The first nonzero result decides, so two records tied on biology and chemistry are
		// ordered by physics; zero comes back only when all seven subjects tie.
		int result = o1.getBiologia().compareTo( o2.getBiologia() );
		if ( result != 0 ) { return result;}
		result = o1.getQuimica().compareTo( o2.getQuimica() );
		if ( result != 0 ) { return result;}
		result = o1.getFisica().compareTo( o2.getFisica() );
		if ( result != 0 ) { return result;}
		result = o1.getMatematicas().compareTo( o2.getMatematicas() );
		if ( result != 0 ) { return result;}
		result = o1.getEstudiosParaguayos().compareTo( o2.getEstudiosParaguayos() );
		if ( result != 0 ) { return result;}
		result = o1.getGuarani().compareTo( o2.getGuarani() );
		if ( result != 0 ) { return result;}
		result = o1.getEspaniol().compareTo( o2.getEspaniol() );
		return result;
	}

}
