package com.midanix.tcap.db.entity;

import com.midanix.components.type.DmlType;

import io.hypersistence.utils.hibernate.type.json.JsonType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

/**
 * Entidad de auditoría de preguntas
 */
@Table(name = "pregunta_audit_log")
@org.hibernate.annotations.Table(appliesTo = "pregunta_audit_log", comment = "Versionado de preguntas")
@Check(constraints =
	"dml_type IN ('DELETE', 'INSERT', 'UPDATE')"
)
@TypeDef(name = "json", typeClass = JsonType.class)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Getter
@ToString
public class PreguntaAuditLog implements Serializable, Cloneable {

	private static final long serialVersionUID = -1207501773306855560L;

	// El identificador
	@EmbeddedId
	private PreguntaAuditLogId id;

	// Los datos antiguos y nuevos de la fila se guardan en mapas (JSON)
	@Type(type = "json")
	@Column(name = "old_row_data", columnDefinition = "json", updatable = false, insertable = false)
	private final Map<String, String> oldRowData = new HashMap<> ();

	/**
	 * These columns are read-only for Hibernate; the maps are filled only when a row written by
	 * the database is loaded.
	 */
	@Type(type = "json")
	@Column(name = "new_row_data", columnDefinition = "json", updatable = false, insertable = false)
	private final Map<String, String> newRowData = new HashMap<> ();

	// El usuario que realiza el cambio
	@Column(name = "dml_created_by", nullable = false, updatable = false, insertable = false, length = 128)
	@NotNull
	@Size(max = 128)
	private String dmlCreatedBy;


	// Constructor a partir de la pregunta, el tipo de operación y su momento
	public PreguntaAuditLog(final Pregunta pregunta, final DmlType dmlType, final LocalDateTime dmlTimestamp) {
		// Only the key is built from the question id, the operation type and the timestamp. The
		// other fields are not filled here.
		id = new PreguntaAuditLogId(pregunta.getId(), dmlType, dmlTimestamp);
	}

	// Recupera el campo "cuestion" del mapa oldRowData y lo devuelve como un String
	public String getOldRowDataCuestion() {
		return oldRowData.get("cuestion");
	}

	// Recupera el campo "es_barajar" del mapa oldRowData y lo devuelve como un boolean
	public Boolean getOldRowDataEsBarajar() {
		// Boolean flags are stored as text. Only "T" or "t" means true; a missing key, "F" or any
		// other value gives false. The same rule applies to every boolean getter below.
		final String str = oldRowData.get("es_barajar");
		if (null == str) { return false; }
		return "T".equalsIgnoreCase(str);
	}

	// Recupera el campo "es_basica" del mapa oldRowData y lo devuelve como un boolean
	public Boolean getOldRowDataEsBasica() {
		final String str = oldRowData.get("es_basica");
		if (null == str) { return false; }
		return "T".equalsIgnoreCase(str);
	}

	// Recupera el campo "dificultad" del mapa oldRowData y lo devuelve como un Integer
	public Integer getOldRowDataDificultad() {
		// A missing key gives null rather than 0. A value that is not a decimal integer, such as
		// "3.5", throws NumberFormatException. For example "7" gives 7. The same applies to
		// est_acierto and est_total.
		final String str = oldRowData.get("dificultad");
		if (null == str) { return null; }
		return Integer.valueOf(str);
	}

	// Recupera el campo "est_acierto" del mapa oldRowData y lo devuelve como un Integer
	public Integer getOldRowDataEstAcierto() {
		final String str = oldRowData.get("est_acierto");
		if (null == str) { return null; }
		return Integer.valueOf(str);
	}

	// Recupera el campo "est_total" del mapa oldRowData y lo devuelve como un Integer
	public Integer getOldRowDataEstTotal() {
		final String str = oldRowData.get("est_total");
		if (null == str) { return null; }
		return Integer.valueOf(str);
	}

	// Recupera el campo "es_latex" del mapa oldRowData y lo devuelve como un boolean
	public Boolean getOldRowDataEsLatex() {
		final String str = oldRowData.get("es_latex");
		if (null == str) { return false; }
		return "T".equalsIgnoreCase(str);
	}

	// Recupera el campo "observaciones" del mapa oldRowData y lo devuelve como un String
	public String getOldRowDataObaservaciones() {
		final String str = oldRowData.get("observaciones");
		return str;
	}

	// Recupera el campo "tipo" del mapa oldRowData y lo devuelve como un boolean
	public Boolean getOldRowDataTipo() {
		// "tipo" is read as a flag with the same "T" rule, so any other stored value reads as
		// false.
		final String str = oldRowData.get("tipo");
		if (null == str) { return false; }
		return "T".equalsIgnoreCase(str);
	}

	// Recupera el campo "cuestion" del mapa newRowData y lo devuelve como un String
	public String getNewRowDataCuestion() {
		return newRowData.get("cuestion");
	}

	// Recupera el campo "es_barajar" del mapa newRowData y lo devuelve como un boolean
	public Boolean getNewRowDataEsBarajar() {
		final String str = newRowData.get("es_barajar");
		if (null == str) { return false; }
		return "T".equalsIgnoreCase(str);
	}

	// Recupera el campo "es_basica" del mapa newRowData y lo devuelve como un boolean
	public Boolean getNewRowDataEsBasica() {
		final String str = newRowData.get("es_basica");
		if (null == str) { return false; }
		return "T".equalsIgnoreCase(str);
	}

	// Recupera el campo "dificultad" del mapa newRowData y lo devuelve como un Integer
	public Integer getNewRowDataDificultad() {
		final String str = newRowData.get("dificultad");
		if (null == str) { return null; }
		return Integer.valueOf(str);
	}

	// Recupera el campo "est_acierto" del mapa newRowData y lo devuelve como un Integer
	public Integer getNewRowDataEstAcierto() {
		final String str = newRowData.get("est_acierto");
		if (null == str) { return null; }
		return Integer.valueOf(str);
	}

	// Recupera el campo "est_total" del mapa newRowData y lo devuelve como un Integer
	public Integer getNewRowDataEstTotal() {
		final String str = newRowData.get("est_total");
		if (null == str) { return null; }
		return Integer.valueOf(str);
	}

	// Recupera el campo "es_latex" del mapa newRowData y lo devuelve como un boolean
	public Boolean getNewRowDataEsLatex() {
		final String str = newRowData.get("es_latex");
		if (null == str) { return false; }
		return "T".equalsIgnoreCase(str);
	}

	// Recupera el campo "observaciones" del mapa newRowData y lo devuelve como un String
	public String getNewRowDataObaservaciones() {
		final String str = newRowData.get("observaciones");
		return str;
	}

	// Recupera el campo "tipo" del mapa newRowData y lo devuelve como un boolean
	public Boolean getNewRowDataTipo() {
		final String str = newRowData.get("tipo");
		if (null == str) { return false; }
		return "T".equalsIgnoreCase(str);
	}


	/**
	 * The hash is constant per class so that it does not depend on the id.
	 */
	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}

	/**
	 * Equal only when this log has a non-null id and the ids match.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		final PreguntaAuditLog that = (PreguntaAuditLog) o;
		return (null != id)  &&  id.equals(that.getId());
	}

}
