/*
 * Orders exam records by chemistry score, lowest first.
 */
package com.midanix.tcap.excel.beans;

import java.util.Comparator;

public class TCapNotaExamenQuimicaComparator implements Comparator<TCapNotaExamenData> {

	@Override
	public int compare(TCapNotaExamenData o1, TCapNotaExamenData o2) {
		// A null chemistry score throws NullPointerException when unboxed.
		return Integer.compare(o1.getQuimica(), o2.getQuimica());
	}

}
