package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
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

import org.hibernate.annotations.ColumnTransformer;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

/**
 * Etiqueta/s de una pregunta
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "etiqueta")
@org.hibernate.annotations.Table(appliesTo = "etiqueta", comment = "Etiqueta/s de una pregunta")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"preguntas"})
public class Etiqueta implements Serializable, Cloneable, Comparable<Etiqueta> {

	private static final long serialVersionUID = -1556520611763127408L;

	// Nombre de la etiqueta
	@Column(name = "nombre", nullable = false, length = 60)
	@Id
	// El identificador
	@NotNull
	@Size(max = 60)
	// Las etiquetas se guardan siempre en minúsculas.
	@ColumnTransformer(forColumn = "nombre", write = "LOWER(?)")
	private String nombre;

	// Las preguntas que usan esta etiqueta
	@ManyToMany(mappedBy = "etiquetas")
	// Excluye el campo de las auditorías
	@NotAudited
	private final Set<Pregunta> preguntas = new HashSet<> ();


	// TreeSet uses this ordering, so two tags with the same nombre count as one element. A null
	// nombre on either side throws NullPointerException. The comparison is case-sensitive, so
	// "Mat" and "mat" are distinct in memory even though both are stored as "mat".
	@Override
	public int compareTo(final Etiqueta e) {
		return nombre.compareTo(e.nombre);
	}

	@Override
	public int hashCode() {
		return Objects.hash(nombre);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		final Etiqueta that = (Etiqueta) o;
		// An Etiqueta with a null nombre is equal only to itself, which matches identity for
		// unsaved tags.
		return (null != nombre) && nombre.equals(that.getNombre());
	}


	/**
	 * Convierte una cadena de etiquetas {@code text} en un conjunto
	 * @param text la cadena, puede ser {@code null}
	 * @return un conjunto de etiquetas, no puede ser {@code null}
	 */
	public static Set<Etiqueta> convertToSet(final String text) {

		// Valor para etiquetas no definidas
		if (null == text) {
			// A null text gives an empty, modifiable set rather than null.
			return new TreeSet<> ();
		}

		// Conjunto ordenado de etiquetas
		final Set<Etiqueta> cto = new TreeSet<> ();
		// Commas, with any spaces after them, become separators like whitespace. For example "Mat,
		// física  álgebra" gives {"álgebra", "física", "mat"}. Leading blanks produce an empty
		// first token, which the next check drops.
		for (String tag : text.replaceAll(",\\s*", " ").split("\\s+")) {
			// Names are lowercased here so that duplicates with different case collapse in the
			// TreeSet before they reach the database.
			tag = tag.trim ().toLowerCase();
			if (! "".equals(tag)) { cto.add(new Etiqueta(tag)); }
		}
		return cto;

	}


	/**
	 * Convierte un conjunto de etiquetas {@code cto} en una cadena
	 * @param cto el conjunto de etiquetas
	 * @return una cadena ordenada, puede ser {@code null} si el conjunto de etiquetas es nulo
	 */
	public static String convertToString(final Set<Etiqueta> cto) {

		// Valor para etiquetas no definidas
		if (null == cto) {
			return null;
		}

		// Garantiza que estén en orden
		Set<Etiqueta> orderSet;

		// A TreeSet is used as given and keeps its own comparator. Any other set is copied so that
		// the output is in nombre order.
		if (cto instanceof TreeSet) {
			orderSet = cto;
		} else {
			orderSet = new TreeSet<> (cto);
		}

		// Recompone la cadena
		String text = "";
		// Tags are joined with single spaces, e.g. {"b", "a"} gives "a b". An empty set returns
		// "", while only a null set returns null.
		for (Etiqueta tag : orderSet) {
			if (0 == text.length()) {
				text = tag.getNombre ();
			} else {
				text += " " + tag.getNombre ();
			}
		}

		return text;
	}

}
