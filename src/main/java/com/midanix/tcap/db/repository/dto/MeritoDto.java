/*
 * Immutable merit scale entry with id, code and name; Lombok's constructor takes them in field
 * order.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Baremo de méritos
 */
@Data
@AllArgsConstructor
public final class MeritoDto implements Serializable {

	private static final long serialVersionUID = 1378976228199463452L;
	private final Long id;
	private final String codigo;
	private final String nombre;

}
