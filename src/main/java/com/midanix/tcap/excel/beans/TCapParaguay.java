/*
 * Lombok bean holding two nullable Integer values with accessors, builder and both constructors,
 * and no logic of its own.
 */
package com.midanix.tcap.excel.beans;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class TCapParaguay {

	private Integer yaOk;
	private Integer xDesempatar;

}
