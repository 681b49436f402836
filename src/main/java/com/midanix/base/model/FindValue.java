package com.midanix.base.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Base de las filas de resultado de una búsqueda.
 */
@Getter
@Setter
public class FindValue implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Long, so a row that has no id yet holds null.
	 */
	private Long id;
}
