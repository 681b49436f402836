package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Configuración del programa de escritorio anterior (~/.gexCat/config.xml), solo lectura. TCap copia
 * cada campo en la propiedad de TCapBean del mismo nombre y tipo, así que los valores iniciales son
 * los de TCapBean.
 */
@XStreamAlias("GexCatBean")
@Getter
@Setter
public class GexCatBean implements Serializable {
	private static final long serialVersionUID = -2710846522904781163L;

	// Carpeta de la base de datos de escritorio
	private String baseDatos;

	private String email;

	private String profesor;

	/**
	 * These initial values apply only to a bean built with new. One read by XStream keeps the
	 * file's values, or zero, false or null for missing ones, which is why readResolve patches the
	 * two strings.
	 */
	private boolean vincularPreguntas = true;

	private boolean validarDni;

	private boolean modificarIdentificador;

	private String directorioImageMagick;

	private String directorioMiKTeX;

	private boolean preguntarIdioma = true;

	private boolean latex;

	private boolean omitirCabecera;

	private boolean omitirInfo;

	private boolean instruccionesAparte;

	private boolean dobleColumna;

	private boolean negrita;

	private boolean saltoLinea;

	private int resolucion;

	private boolean modelo;

	private boolean exportarDni;

	private boolean exportarRespuesta;

	private int decimalesNotas = 2;

	private String identificador;

	private String simbolo = "*";

	private boolean invertirCaracteres = true;

	private int caracteresInicio = 3;

	private int caracteresFinal = 2;

	private boolean comprobarHojaRespuestas = true;

	private boolean corregirSinAlumno;

	private boolean calcularIdentificador = true;

	private String servidor;

	private String puerto;

	private String usuario;

	private String remitente;

	private String idioma = TCapBean.IDIOMA;

	private String asunto;

	private String cuerpo;

	private String formatoFecha = TCapBean.FORMATO_FECHA;

	private int diasAviso = 30;

	private String directorio;

	/**
	 * XStream no llama al constructor: sin idioma o formato de fecha en el fichero, los iniciales
	 */
	private Object readResolve() {
		if (this.idioma == null) {
			this.idioma = TCapBean.IDIOMA;
		}
		if (this.formatoFecha == null) {
			this.formatoFecha = TCapBean.FORMATO_FECHA;
		}
		// Returning this makes XStream hand back this same, now patched, object.
		return this;
	}
}
