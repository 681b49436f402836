package com.midanix.tcap.excel.beans;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Índice de facilidad (porcentaje de aciertos) de una pregunta (0-based), ordenado por índice.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TCapIfa implements Comparable<TCapIfa> {

	private Integer pregunta;
	private BigDecimal indice;

	/**
	 * Ascending by indice only; equal indices compare as 0 whatever the question, and scale is
	 * ignored.
	 */
	@Override
	public int compareTo(TCapIfa o) {
		return indice.compareTo(o.indice);
	}

}
