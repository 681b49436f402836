/*
 * Immutable list entry for a course, built from an id, code and name or from a Curso entity.
 * Equality compares only id, so text-only prototypes, whose id is null, are all equal.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.entity.Curso;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Elemento de la lista de cursos
 */
@Getter
@EqualsAndHashCode(of = "id")
public final class CursoItemDto implements Serializable {

	private static final long serialVersionUID = -828204083965649721L;

	private final Long id;
	private final String codigo;
	private final String nombre;
	// Texto mostrado en lugar de código y nombre
	private final String texto;

	public CursoItemDto(final Long id, final String codigo, final String nombre) {
		this(id, codigo, nombre, null);
	}

	public CursoItemDto(final Curso curso) {
		this(curso.getId(), curso.getCodigo(), curso.getNombre(), null);
	}

	// Valor prototipo de la lista
	public CursoItemDto(final String texto) {
		// Prototype form: only the text is kept, and toString returns it unchanged.
		this(null, null, null, texto);
	}

	private CursoItemDto(final Long id, final String codigo, final String nombre, final String texto) {
		this.id = id;
		this.codigo = codigo;
		this.nombre = nombre;
		this.texto = texto;
	}

	@Override
	public String toString() {
		// Without text, the label is the code alone when name is null, else "code - name", e.g.
		// "M1 - Algebra".
		return null != texto ? texto : (null == nombre ? codigo : codigo + " - " + nombre);
	}

}
