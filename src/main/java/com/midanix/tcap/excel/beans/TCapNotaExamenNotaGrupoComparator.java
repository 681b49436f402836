/*
 * Orders exam records by subject scores in a fixed priority, each ascending, with later subjects
 * only breaking ties.
 */
package com.midanix.tcap.excel.beans;

import java.util.Comparator;

public class TCapNotaExamenNotaGrupoComparator implements Comparator<TCapNotaExamenData> {

	@Override
	public int compare(TCapNotaExamenData o1, TCapNotaExamenData o2) {
		int result;
		// Example: biology 7 vs 7 ties, then chemistry 5 vs 8 returns negative, so o1 sorts first.
		if ((result = o1.getBiologia().compareTo(o2.getBiologia())) != 0) {
			return result;
		}
		if ((result = o1.getQuimica().compareTo(o2.getQuimica())) != 0) {
			return result;
		}
		if ((result = o1.getFisica().compareTo(o2.getFisica())) != 0) {
			return result;
		}
		if ((result = o1.getMatematicas().compareTo(o2.getMatematicas())) != 0) {
			return result;
		}
		if ((result = o1.getEstudiosParaguayos().compareTo(o2.getEstudiosParaguayos())) != 0) {
			return result;
		}
		if ((result = o1.getGuarani().compareTo(o2.getGuarani())) != 0) {
			return result;
		}
		if ((result = o1.getEspaniol().compareTo(o2.getEspaniol())) != 0) {
			return result;
		}
		// Reached only when all seven scores tie, so result is 0 here.
		return result;
	}

}
