/*
 * Holds every program setting as a serializable bean, and XStream writes it under the TCapBean
 * alias. Lombok generates a getter and a setter for each field. The field initializers are the
 * first-run values. IDIOMA takes the system language when TCapMisc.getIdiomas() lists it and "es"
 * otherwise, idiomaHoja and idioma start from it, and FORMATO_FECHA gives the date pattern. Both
 * constants are package-private, so GexCatBean reuses them as its own defaults; many of its fields
 * match these by name and type.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Configuración del programa (~/.tcap/config.xml). Los valores iniciales son los de un primer arranque,
 * sin fichero; TCap.cargarConfiguracion los copia en UserData.
 */
@XStreamAlias("TCapBean")
@Getter
@Setter
public class TCapBean implements Serializable {
	/**
	 * A fixed version number lets Java serialization keep reading stored instances after
	 * compatible fields are added or removed.
	 */
	private static final long serialVersionUID = 4120945583146384125L;

	/** Idioma inicial: el del sistema si el programa lo ofrece, si no español */
	static final String IDIOMA = TCapMisc.getIdiomas().contains(Locale.getDefault().getLanguage()) ? Locale.getDefault().getLanguage() : "es";
	/** Formato de fecha inicial (el de las fechas de la licencia) */
	static final String FORMATO_FECHA = "dd/MM/yyyy";

	private String email;

	private String profesor;

	private boolean vincularPreguntas = true;

	private TCapMisc.FormatoAlumno formatoAlumno = TCapMisc.FormatoAlumno.APELLIDOS_NOMBRE;

	private boolean validarDni;

	private boolean modificarIdentificador;

	private String directorioImageMagick;

	private String directorioMiKTeX;

	private TipoIdiomaHoja idiomaTraducir;

	private boolean preguntarIdioma = true;

	private String claveGoogle;

	private int ancho;

	private int alto;

	/**
	 * This is computed once from IDIOMA when the bean is built, so later changes to idioma do not
	 * update it.
	 */
	private TipoIdiomaHoja idiomaHoja = TipoIdiomaHoja.getValue(IDIOMA);

	private boolean latex;

	private boolean omitirCabecera;

	private boolean omitirInfo;

	private boolean instruccionesAparte;

	private boolean dobleColumna;

	private boolean negrita;

	private boolean ajustarAncho;

	private boolean interlineado;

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

	private String ejemplo;

	private int valorEstadisticas;

	private boolean estadisticasEspeciales;

	private int alumnosEstadisticas;

	private String imagen;

	private String instrucciones;

	private boolean comprobarHojaRespuestas = true;

	private boolean corregirSinAlumno;

	private boolean dinamica;

	private boolean comprobarDudas;

	private boolean calcularIdentificador = true;

	private int umbralInferiorCorrectas;

	private int umbralInferiorAnuladas;

	private int umbralInferiorIdentificador;

	/**
	 * This is null until set, unlike the int settings, which start at 0 unless given another
	 * initializer.
	 */
	private BigDecimal solidez;

	private int areaMinimaColumnas;

	private int posicionY;

	private String tipoConexion;

	private boolean correoFiable;

	private boolean acuseRecibo;

	private String servidor;

	private String puerto;

	private String servidorApoderado;

	private String puertoApoderado;

	private String usuario;

	private String clave;

	private String remitente;

	private String idioma = IDIOMA;

	private String asunto;

	private String cuerpo;

	private String formatoFecha = FORMATO_FECHA;

	private TipoIdiomaHoja idiomaBase;

	private int diasAviso = 30;

	private boolean gestionarUsuarios;

	private boolean correctorOrtografico;

	private String idiomaDiccionario;

	private boolean esquema;

	private String baseDatos;

	/**
	 * equipos here and fechaCopia below start null, and this class never creates them, so readers
	 * must allow for null.
	 */
	private Set<String> equipos;

	private Long idCentro;

	private Long idAsignatura;

	private Long idCurso;

	private Long idExamen;

	private String directorio;

	private Long idGrupo;

	/**
	 * The window size starts at 1280 by 768 unless another size is stored.
	 */
	private int anchoPantalla = 1280;

	private int altoPantalla = 768;

	private Map<String, Date> fechaCopia;
}
