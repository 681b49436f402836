package com.midanix.tcap.gui.misc;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.db.type.TipoIdiomaHoja;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

/**
 * Ajustes del programa (copiados de TCapBean al arrancar) y datos de la sesión; un único objeto
 * por proceso, legible antes de que exista el contexto de Spring
 */
@Getter
@Setter
public final class UserData {

	/** Máximo de alumnos por curso con una licencia de evaluación */
	public static final int MAXIMO_ALUMNOS_EVALUACION = 25;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no Spring
	 * context.
	 */
	private static final UserData INSTANCE = new UserData();

	// Carpeta por defecto de los selectores de ficheros
	@Getter
	@Setter
	private static String directorio;

	// Ajustes (TCapBean)
	private String correo;
	private String profesor;
	private boolean vincularPreguntas;
	private TCapMisc.FormatoAlumno formatoAlumno;
	private boolean validarDni;
	private boolean modificarIdentificador;
	private String directorioImageMagick;
	private String directorioMiKTeX;
	private TipoIdiomaHoja idiomaTraducir;
	private boolean preguntarIdioma;
	private String claveGoogle;
	private int ancho;
	private int alto;
	private FormatoPlantilla formatoPlantilla;
	private TipoIdiomaHoja idiomaHoja;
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
	private int decimalesNotas;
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
	private String usuarioCorreo;
	private String clave;
	private String remitente;
	private Locale locale;
	private String asunto;
	private String cuerpo;
	private String formatoFecha;
	private TipoIdiomaHoja idiomaBase;
	private int diasAviso = 30;
	private boolean gestionarUsuarios;
	private boolean correctorOrtografico;
	private String idiomaDiccionario;
	private boolean tCap;
	private boolean esquema;
	private String baseDatos;
	private Set<String> equipos;
	private Long idCentro;
	private Long idAsignatura;
	private Long idCurso;
	private Long idExamen;

	// Sesión
	private Usuario usuario;
	private Grupo grupo;
	private String version;
	private boolean actualizarDb;
	// Licencia leída al validar (SocketValidator): [1] es el texto "... (módulos dd/mm/aaaa)"
	private String[] licencia;

	private UserData() {
		super();
	}

	public static UserData getInstance() {
		return INSTANCE;
	}

	/**
	 * El idioma configurado es también el de los textos del programa
	 */
	public void setLocale(final Locale locale) {
		this.locale = locale;
		Misc.setLocale(locale);
	}

	public boolean isAdminOrCoordinador() {
		// False while no user is logged in.
		return this.usuario != null && (this.usuario.isAdmin() || this.usuario.isCoordinador());
	}

	/** Idioma base de las preguntas; NINGUNO si no está configurado */
	public TipoIdiomaHoja getIdiomaBase() {
		// Callers never receive null from this getter.
		return idiomaBase == null ? TipoIdiomaHoja.NINGUNO : idiomaBase;
	}

	/** Idioma al que se traducen las preguntas importadas; NINGUNO si no está configurado */
	public TipoIdiomaHoja getIdiomaTraducir() {
		return idiomaTraducir == null ? TipoIdiomaHoja.NINGUNO : idiomaTraducir;
	}

	/**
	 * Licencia de evaluación: sin licencia o sin fecha de caducidad (dd/mm/aaaa) entre los
	 * paréntesis del texto, la misma regla que TCap.EstadoLicencia
	 */
	public boolean isModoEvaluacion() {
		// Missing licence data counts as evaluation mode, so an absent or failed validation still
		// applies the 25 student limit.
		if (this.licencia == null || this.licencia.length < 2 || this.licencia[1] == null) {
			return true;
		}
		String texto = this.licencia[1];
		// Only the text between the first "(" and the last ")" is searched. Without such a pair,
		// or with ")" before "(", the whole text is searched. Any dd/mm/aaaa shaped date found
		// there means a full licence, and its value is never checked.
		int inicio = texto.indexOf("(");
		int fin = texto.lastIndexOf(")");
		if (inicio >= 0 && fin > inicio) {
			texto = texto.substring(inicio + 1, fin);
		}
		return !Pattern.compile("[0-9]{2}/[0-9]{2}/[0-9]{4}").matcher(texto).find();
	}

	/**
	 * Máximo de alumnos por curso que permite la licencia
	 */
	public int getMaximoAlumnosCurso() {
		return isModoEvaluacion() ? MAXIMO_ALUMNOS_EVALUACION : Integer.MAX_VALUE;
	}

	/**
	 * Plazas libres en el curso; sin curso o sin límite, el máximo
	 */
	public int getLimiteAlumnos(final Long idCurso) {
		int maximo = getMaximoAlumnosCurso();
		// With a full licence this returns Integer.MAX_VALUE without touching the database.
		if (idCurso == null || maximo == Integer.MAX_VALUE) {
			return maximo;
		}
		// Opens its own JDBC connection on every call, using the MariaDbTools host, schema and
		// credentials instead of a repository.
		String url = "jdbc:mariadb://" + MariaDbTools.getHost() + ":" + MariaDbTools.getPort() + "/" + MariaDbTools.getSchema();
		try (Connection con = DriverManager.getConnection(url, MariaDbTools.username, MariaDbTools.password);
				PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM alumno_curso WHERE curso_id = ?")) {
			ps.setLong(1, idCurso);
			try (ResultSet rs = ps.executeQuery()) {
				// COUNT(*) always yields exactly one row, so the result of next() needs no check.
				rs.next();
				// Example: 25 allowed and 20 enrolled leaves 5. With more than 25 already enrolled
				// the result is negative.
				return maximo - rs.getInt(1);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
