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
 * Entidad de auditoría de grupos
 */
@Table(name = "grupo_audit_log")
@org.hibernate.annotations.Table(appliesTo = "grupo_audit_log", comment = "Versionado de grupos")
@Check(constraints =
	"dml_type IN ('DELETE', 'INSERT', 'UPDATE')"
)
@TypeDef(name = "json", typeClass = JsonType.class)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Getter
@ToString
public class GrupoAuditLog implements Serializable, Cloneable {

	private static final long serialVersionUID = 5711749735195679481L;

	// El identificador
	@EmbeddedId
	private GrupoAuditLogId id;

	// Los datos antiguos y nuevos de la fila se guardan en mapas (JSON)
	@Type(type = "json")
	@Column(name = "old_row_data", columnDefinition = "json", updatable = false, insertable = false)
	private final Map<String, String> oldRowData = new HashMap<> ();

	/**
	 * Both maps are neither inserted nor updated by Hibernate. Their contents come only from rows
	 * the database writes, so changes made here are never saved.
	 */
	@Type(type = "json")
	@Column(name = "new_row_data", columnDefinition = "json", updatable = false, insertable = false)
	private final Map<String, String> newRowData = new HashMap<> ();

	// El usuario que realizó el cambio
	@Column(name = "dml_created_by", nullable = false, updatable = false, insertable = false, length = 128)
	@NotNull
	@Size(max = 128)
	private String dmlCreatedBy;


	// Constructor a partir del grupo, el tipo de operación y su momento
	public GrupoAuditLog(final Grupo grupo, final DmlType dmlType, final LocalDateTime dmlTimestamp) {
		// Only the key is set. The row data and dmlCreatedBy stay empty or null until the entity
		// is read back from the table.
		id = new GrupoAuditLogId(grupo.getId(), dmlType, dmlTimestamp);
	}


	// Recupera el campo "image" del mapa oldRowData y lo devuelve como un imageIcon
	public ImageIcon getOldRowDataImage() {
		// The old row of a grupo stores the image under the key "image", unlike the "imagen" key
		// used for question images.
		return FileMisc.getImageIconFromHex(oldRowData.get("image"));
	}

	// Recupera el campo "original" del mapa oldRowData y lo devuelve como un imageIcon
	public ImageIcon getOldRowDataOriginal() {
		return FileMisc.getImageIconFromHex(oldRowData.get("original"));
	}


	/**
	 * The hash is constant per class so it stays the same whatever id is set. Equality still
	 * requires a non-null id.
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
		final GrupoAuditLog that = (GrupoAuditLog) o;
		return (null != id)  &&  id.equals(that.getId());
	}

}
