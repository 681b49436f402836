/*
 * Orders exam records by their mathematics score, lowest first.
 */
package com.midanix.tcap.excel.beans;

import java.util.Comparator;

public class TCapNotaExamenMatematicasComparator implements Comparator<TCapNotaExamenData> {

	@Override
	public int compare(TCapNotaExamenData o1, TCapNotaExamenData o2) {
		// Unboxing a null score here throws NullPointerException.
		return Integer.compare(o1.getMatematicas(), o2.getMatematicas());
	}

}
