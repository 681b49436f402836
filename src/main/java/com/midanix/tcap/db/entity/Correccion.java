/*
 * Correction of one exam sheet that shares its primary key with its grade (Nota) through MapsId,
 * so the id is copied from the grade on persist instead of being generated. It stores the exam
 * model, the counts of right, wrong and blank answers, and a question-by-answer Boolean matrix.
 * Being Serializable, that matrix is written whole into the LONGBLOB column. The sheet image is
 * owned by CorreccionImagen and cascades fully from here. getRespuestas builds the answer matrix
 * from per-question mark strings, and addImagen keeps both sides of the image link consistent.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.CorreccionImagen;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;

/**
 * Corrección de la hoja de un examen
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "correccion")
@org.hibernate.annotations.Table(appliesTo = "correccion", comment = "Corrección de la hoja de un examen")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"nota", "imagen", "resultados"})
public class Correccion implements Serializable, Cloneable {

	private static final long serialVersionUID = 1712681140912055960L;


	// El identificador, el de la nota
	@Id
	@Column(updatable = false, nullable = false)
	private Long id;

	// La nota
	@MapsId
	@OneToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "cor_fk_nota"))
	private Nota nota;

	// Modelo del examen
	@Column(name = "modelo")
	private Integer modelo;

	// Null counts are read as zero by Formula.calcular.
	@Column(name = "aciertos")
	private Integer aciertos;

	@Column(name = "fallos")
	private Integer fallos;

	@Column(name = "blancos")
	private Integer blancos;

	// Respuestas marcadas en la hoja (pregunta x respuesta)
	@Column(name = "resultados", columnDefinition = "LONGBLOB")
	private Boolean[][] resultados;

	// Imagen de la hoja
	@OneToOne(mappedBy = "correccion", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private CorreccionImagen imagen;


	// Asigna la imagen de la hoja
	public void addImagen(final CorreccionImagen imagen) {
		// The back reference is set first because CorreccionImagen owns the relation. Without it,
		// the image row would be saved with no link to this correction.
		imagen.setCorreccion(this);
		this.imagen = imagen;
	}

	/**
	 * Convierte las marcas leídas de una hoja (una cadena con las letras marcadas por pregunta) en
	 * una matriz de dim[0] preguntas por dim[1] respuestas
	 */
	public static Boolean[][] getRespuestas(final String[] test, final Integer[] dim) {
		// The matrix has dim[0] rows, one per question, and dim[1] columns, one per answer letter.
		// dim must hold at least two entries. Every cell is filled below, so no null entries
		// remain.
		final Boolean[][] respuestas = new Boolean[dim[0]][dim[1]];
		for (int i = 0; i < dim[0]; i++) {
			// A null array, an array shorter than dim[0] or a null entry gives an empty string, so
			// that question's row is all false. The marks are uppercased, so "b" counts the same
			// as "B".
			final String marcas = (null == test || i >= test.length || null == test[i]) ? "" : test[i].toUpperCase();
			for (int j = 0; j < dim[1]; j++) {
				// Column j stands for the letter 'A'+j. For example, the marks "AC" with dim[1]=4
				// give true, false, true, false. Letters beyond the dim[1] columns are ignored.
				respuestas[i][j] = marcas.indexOf('A' + j) >= 0;
			}
		}
		return respuestas;
	}

	@Override
	public int hashCode() {
		// The class hash stays the same once the id is copied from the grade.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Equality follows the shared id, so a correction and its grade carry the same key value.
		return (null != id) && Objects.equals(id, ((Correccion) o).id);
	}
}
