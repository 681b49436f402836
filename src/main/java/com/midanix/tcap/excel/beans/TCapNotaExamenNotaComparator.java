/*
 * Treats every pair of exam records as equal, so any comparison yields 0.
 */
package com.midanix.tcap.excel.beans;

import java.util.Comparator;

public class TCapNotaExamenNotaComparator implements Comparator<TCapNotaExamenData> {

	@Override
	public int compare(TCapNotaExamenData o1, TCapNotaExamenData o2) {
		return 0;
	}

}
