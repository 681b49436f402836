package com.midanix.tcap.excel.beans;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Índice de discriminación de una pregunta (0-based), ordenado por índice.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TCapIdi implements Comparable<TCapIdi> {

	private Integer pregunta;
	private BigDecimal indice;

	/**
	 * Ascending by indice only, ignoring pregunta; BigDecimal compareTo treats 0.50 and 0.500 as
	 * equal.
	 */
	@Override
	public int compareTo(TCapIdi o) {
		return indice.compareTo(o.indice);
	}

}
