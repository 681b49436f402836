/*
 * Immutable list entry for a centre, built from an id, code and name or from a Centro entity.
 * Equality uses only id, so every text-only prototype (id null) equals every other one.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.entity.Centro;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Elemento de la lista de centros
 */
@Getter
@EqualsAndHashCode(of = "id")
public final class CentroItemDto implements Serializable {

	private static final long serialVersionUID = 557935279695634283L;

	private final Long id;
	private final String codigo;
	private final String nombre;
	// Texto mostrado en lugar de código y nombre
	private final String texto;

	public CentroItemDto(final Long id, final String codigo, final String nombre) {
		this(id, codigo, nombre, null);
	}

	public CentroItemDto(final Centro centro) {
		this(centro.getId(), centro.getCodigo(), centro.getNombre(), null);
	}

	// Valor prototipo de la lista
	public CentroItemDto(final String texto) {
		// Leaves id, code and name null so that toString returns only the given text.
		this(null, null, null, texto);
	}

	private CentroItemDto(final Long id, final String codigo, final String nombre, final String texto) {
		this.id = id;
		this.codigo = codigo;
		this.nombre = nombre;
		this.texto = texto;
	}

	@Override
	public String toString() {
		// Set text always wins; otherwise a null name shows the code alone, e.g. code C1 with name
		// Norte gives "C1 - Norte".
		return null != texto ? texto : (null == nombre ? codigo : codigo + " - " + nombre);
	}

}
