/*
 * Maps a bank question to table pregunta, with its text, flags, difficulty, answer statistics,
 * tags, topics, answers, model answer, grading criteria and image. Envers keeps a revision history
 * with a changed-flag per property, except for the fields marked @NotAudited. Answers, topic
 * links, the model answer and the image are owned from their side and cascade with the question,
 * and removing them from here deletes them. Tags are written from this side into the
 * pregunta_etiqueta join table, with no cascade. Boolean flags are stored as 'T' or 'F' through
 * Hibernate's true_false type, with 'F' as the column default.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.PreguntaImagen;
import com.midanix.tcap.db.type.TipoPregunta;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

/**
 * Pregunta del banco de preguntas
 */
@Audited(withModifiedFlag = true)
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "pregunta")
@org.hibernate.annotations.Table(appliesTo = "pregunta", comment = "Pregunta del banco de preguntas")
@Check(constraints = "tipo IN ('T', 'D') AND es_barajar IN ('T', 'F') AND es_latex IN ('T', 'F') AND es_basica IN ('T', 'F')")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"imagen", "etiquetas", "temas", "respuestas", "respuestaDesarrollo", "criterios"})
public class Pregunta implements Serializable, Cloneable {

	private static final long serialVersionUID = 1396145697792248976L;

	// El identificador
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "preSequence")
	@SequenceGenerator(name = "preSequence", sequenceName = "pre_sequence", allocationSize = 1)
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for pre_sequence)")
	@Id
	private Long id;

	// Mapped as a large object, so the question text is not bound by an ordinary varchar size; it
	// is required.
	@Lob
	@Column(name = "cuestion", nullable = false)
	@NotNull
	private String cuestion;

	// Optional free text in a TEXT column, with no length validated here.
	@Column(name = "observaciones", columnDefinition = "TEXT")
	private String observaciones;

	// Dificultad, de 0 a 9
	@Column(name = "dificultad", nullable = false)
	@ColumnDefault("5")
	@Builder.Default
	private Integer dificultad = 5;

	// Starts as TEST for the no-argument constructor and the builder, and the check constraint
	// accepts only the codes 'T' and 'D'.
	@Column(name = "tipo", nullable = false, length = 1)
	@Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.TipoPregunta"))
	@Builder.Default
	@NotNull
	private TipoPregunta tipo = TipoPregunta.TEST;

	// Barajar las respuestas
	@Column(name = "es_barajar", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean barajar;

	// Texto en LaTeX
	@Column(name = "es_latex", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean latex;

	// Pregunta básica
	@Column(name = "es_basica", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean basica;

	// Estadística: veces acertada y veces contestada
	@Column(name = "est_acierto", nullable = false)
	@ColumnDefault("0")
	@Builder.Default
	private Integer estadisticaAcierto = 0;

	// Starts at 0 from the builder, the no-argument constructor and the column default alike, and
	// it is audited like the other plain fields.
	@Column(name = "est_total", nullable = false)
	@ColumnDefault("0")
	@Builder.Default
	private Integer estadisticaTotal = 0;

	// Idioma de la pregunta
	@Column(name = "idioma", length = 2)
	@Size(max = 2)
	@NotAudited
	private String idioma;

	// Última modificación
	@Column(name = "fecha_modificacion")
	private LocalDateTime fechaModificacion;

	// La imagen
	@OneToOne(mappedBy = "pregunta", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private PreguntaImagen imagen;

	// Las etiquetas
	@ManyToMany
	@JoinTable(
		name = "pregunta_etiqueta",
		joinColumns = @JoinColumn(name = "pregunta_id"),
		inverseJoinColumns = @JoinColumn(name = "etiqueta_nombre")
	)
	@Builder.Default
	private Set<Etiqueta> etiquetas = new HashSet<> ();

	// Los temas en los que está
	@OneToMany(mappedBy = "pregunta", cascade = CascadeType.ALL, orphanRemoval = true)
	@Builder.Default
	private Set<PreguntaTema> temas = new HashSet<> ();

	// Las respuestas
	@OneToMany(mappedBy = "pregunta", cascade = CascadeType.ALL, orphanRemoval = true)
	@NotAudited
	@Builder.Default
	private Set<Respuesta> respuestas = new HashSet<> ();

	// Respuesta modelo de las preguntas de desarrollo
	@OneToOne(mappedBy = "pregunta", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@NotAudited
	private RespuestaDesarrollo respuestaDesarrollo;

	// Criterios de corrección de las preguntas de desarrollo
	@ElementCollection
	@CollectionTable(name = "pregunta_criterio", joinColumns = @JoinColumn(name = "pregunta_id"))
	@Column(name = "criterio", length = 255)
	@NotAudited
	@Builder.Default
	private Set<String> criterios = new HashSet<> ();


	// Las respuestas por orden
	public List<Respuesta> getRespuestasOrdenadas() {
		// Sorts by orden ascending with null last and returns a new list; for example, 2, null, 1
		// gives 1, 2, null. Ties keep the HashSet's iteration order, which is not fixed.
		return respuestas.stream().sorted(Comparator.comparing(Respuesta::getOrden, Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
	}

	// Los temas por capítulo
	public List<Tema> getTemasOrdenados() {
		// Maps each topic link to its Tema and sorts by capitulo with nulls last; for example,
		// capitulos 4, null, 2 give 2, 4, null. A link whose tema is null makes getCapitulo throw
		// NullPointerException.
		return temas.stream().map(PreguntaTema::getTema).sorted(Comparator.comparing(Tema::getCapitulo, Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
	}

	@Override
	public int hashCode() {
		// The same for every Pregunta, so its hash does not change when the sequence assigns the
		// id.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			// getClass is compared, so a subclass instance never equals a Pregunta, and a null
			// argument gives false.
			return false;
		}
		// For example, ids 7 and 7 match, while two null ids do not.
		return (null != id) && Objects.equals(id, ((Pregunta) o).id);
	}
}
