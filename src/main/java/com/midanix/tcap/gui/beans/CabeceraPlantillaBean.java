package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.awt.Font;
import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Cabecera de las hojas de respuestas e identificación: dos líneas de texto (con el logo del centro) o
 * una imagen elegida por el usuario
 */
@XStreamAlias("CabeceraPlantillaBean")
@Getter
@Setter
public class CabeceraPlantillaBean implements Serializable {
	private static final long serialVersionUID = -6461325402127043327L;

	private String texto1;
	private String texto2;
	private boolean seleccionar;
	private String imagenSeleccionar;
	private boolean centrado1 = true;
	private boolean centrado2 = true;
	// Fuentes de las dos líneas (java.awt.Font no se guarda con XStream)
	private String nombreFuente1 = Font.SANS_SERIF;
	private int estiloFuente1 = Font.BOLD;
	private int tamanoFuente1 = 60;
	private String nombreFuente2 = Font.SANS_SERIF;
	private int estiloFuente2 = Font.PLAIN;
	private int tamanoFuente2 = 48;

	/**
	 * A new Font is built on each call from the three stored fields, since only these are saved.
	 * The default is 60-point bold sans-serif.
	 */
	public Font getFuente1() {
		return new Font(this.nombreFuente1, this.estiloFuente1, this.tamanoFuente1);
	}

	/**
	 * The second line defaults to 48-point plain sans-serif.
	 */
	public Font getFuente2() {
		return new Font(this.nombreFuente2, this.estiloFuente2, this.tamanoFuente2);
	}
}
