/*
 * Serializable result type that declares no fields beyond its serial version id, so instances
 * carry no data.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Resultado de interpretar una encuesta
 */
@Data
public final class InterpretarDto implements Serializable {

	private static final long serialVersionUID = 244497604911576417L;


}
