package com.midanix.tcap.db.type;

/**
 * Forma de identificar al alumno en una hoja
 */
public enum TipoIdentificacion {

	/**
	 * Has no code mapping, unlike the other types in this package.
	 */
	CODIGO_BARRAS, DI, NINGUNA;

}
