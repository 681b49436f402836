/*
 * Carries a single option for closing tests, whether to recalculate, which the constructor turns
 * off.
 */
package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("CerrarPruebasBean")
public class CerrarPruebasBean implements Serializable {
	private static final long serialVersionUID = 7538424335129997462L;

	@Getter
	@Setter
	private boolean recalcular;

	public CerrarPruebasBean() {
		super();
		setRecalcular(false);
	}
}
