/*
 * Serializable value holding a single entity id, with Lombok giving the constructor, getter,
 * equals and hashCode.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Identificador de una entidad
 */
@Data
@AllArgsConstructor
public final class IdDto implements Serializable {

	private static final long serialVersionUID = -3140408523752425709L;

	private final Long id;

}
