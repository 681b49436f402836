/*
 * Orders TCapNotaExamenData rows ascending by getEstudiosParaguayos() through Integer.compare, so
 * both values must be non-null for unboxing.
 */
package com.midanix.tcap.excel.beans;

import java.util.Comparator;

public class TCapNotaExamenEstudiosParaguayosComparator implements Comparator<TCapNotaExamenData> {

	@Override
	public int compare(TCapNotaExamenData o1, TCapNotaExamenData o2) {
		return Integer.compare(o1.getEstudiosParaguayos(), o2.getEstudiosParaguayos());
	}

}
