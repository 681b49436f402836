package com.midanix.components.type;

import lombok.AllArgsConstructor;

/**
 * Represents the types of Data Manipulations Language (DML)
 *
 */
@AllArgsConstructor
public enum DmlType {

	/**
	 * Kinds of DML statements.
	 */
	DELETE,
	INSERT,
	UPDATE;
}
