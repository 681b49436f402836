/*
 * Item of the subject list whose equality depends only on the id. The three public constructors
 * all delegate to the private one. toString shows texto when it is set; otherwise it shows the
 * code and the name.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.entity.Asignatura;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Elemento de la lista de asignaturas
 */
@Getter
@EqualsAndHashCode(of = "id")
public final class AsignaturaItemDto implements Serializable {

	private static final long serialVersionUID = -2201683374192124853L;

	private final Long id;
	private final String codigo;
	private final String nombre;
	// Texto mostrado en lugar de código y nombre
	private final String texto;

	public AsignaturaItemDto(final Long id, final String codigo, final String nombre) {
		this(id, codigo, nombre, null);
	}

	public AsignaturaItemDto(final Asignatura asignatura) {
		this(asignatura.getId(), asignatura.getCodigo(), asignatura.getNombre(), null);
	}

	// Valor prototipo de la lista
	public AsignaturaItemDto(final String texto) {
		// Every text-only item has a null id, so any two of them are equal and share a hash code.
		this(null, null, null, texto);
	}

	private AsignaturaItemDto(final Long id, final String codigo, final String nombre, final String texto) {
		this.id = id;
		this.codigo = codigo;
		this.nombre = nombre;
		this.texto = texto;
	}

	@Override
	public String toString() {
		// codigo M1 with nombre Algebra prints M1 - Algebra; with a null nombre it prints just M1.
		return null != texto ? texto : (null == nombre ? codigo : codigo + " - " + nombre);
	}

}
