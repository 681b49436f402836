package com.midanix.tcap.db.entity;

import com.midanix.base.tool.FileMisc;
import com.midanix.components.type.DmlType;

import io.hypersistence.utils.hibernate.type.json.JsonType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;
import javax.swing.ImageIcon;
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
 * Entidad de auditoría de imágenes de preguntas
 */
@Table(name = "pre_imagen_audit_log")
@org.hibernate.annotations.Table(appliesTo = "pre_imagen_audit_log", comment = "Versionado de imágenes de preguntas")
@Check(constraints =
	"dml_type IN ('DELETE', 'INSERT', 'UPDATE')"
)
@TypeDef(name = "json", typeClass = JsonType.class)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Getter
@ToString
public class PreguntaImagenAuditLog implements Serializable, Cloneable {

	private static final long serialVersionUID = -1207501773306855560L;

	// El identificador
	@EmbeddedId
	private PreguntaImagenAuditLogId id;

	// Los datos antiguos y nuevos de la fila se guardan en mapas (JSON)
	@Type(type = "json")
	@Column(name = "old_row_data", columnDefinition = "json", updatable = false, insertable = false)
	private final Map<String, String> oldRowData = new HashMap<> ();

	/**
	 * These maps are never written by Hibernate; they hold only what the database recorded for the
	 * old and new row.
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
	public PreguntaImagenAuditLog(final Pregunta pregunta, final DmlType dmlType, final LocalDateTime dmlTimestamp) {
		// Only the key comes from the question id, the operation type and the timestamp. The
		// images are not stored here.
		id = new PreguntaImagenAuditLogId(pregunta.getId(), dmlType, dmlTimestamp);
	}

	// Recupera el campo "imagen" del mapa oldRowData y lo devuelve como un imageIcon
	public ImageIcon getOldRowDataImage() {
		// Question images use the key "imagen", unlike the "image" key read by GrupoAuditLog.
		return FileMisc.getImageIconFromHex(oldRowData.get("imagen"));
	}

	// Recupera el campo "original" del mapa oldRowData y lo devuelve como un imageIcon
	public ImageIcon getOldRowDataOriginal() {
		return FileMisc.getImageIconFromHex(oldRowData.get("original"));
	}

	// Recupera el campo "imagen" del mapa newRowData y lo devuelve como un imageIcon
	public ImageIcon getNewRowDataImage() {
		return FileMisc.getImageIconFromHex(newRowData.get("imagen"));
	}

	// Recupera el campo "original" del mapa newRowData y lo devuelve como un imageIcon
	public ImageIcon getNewRowDataOriginal() {
		return FileMisc.getImageIconFromHex(newRowData.get("original"));
	}


	/**
	 * The hash is constant per class, and equality rests only on a non-null id.
	 */
	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		final PreguntaImagenAuditLog that = (PreguntaImagenAuditLog) o;
		return (null != id) && id.equals(that.getId());
	}

}
