package com.midanix.base.type;

/**
 * Nivel de acceso a un formulario: CONSULTA lo deja en solo lectura.
 */
public enum Permiso {
	CONSULTA, CONTROL_TOTAL
}
