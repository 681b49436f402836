/*
 * Grading rule for one exam, sharing the exam's id through MapsId. It holds the criterion and
 * invalidation types as one-letter enums, limited by a check constraint. It also holds an optional
 * JavaScript formula, a maximum mark, the total question count and the penalty per wrong and per
 * blank answer. calcular turns a Correccion's counts into a mark for the non-advanced criteria,
 * and factor weighs each penalty by its count.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoInvalidado;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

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

/**
 * Cálculo de la nota de un examen
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "formula")
@org.hibernate.annotations.Table(appliesTo = "formula", comment = "Cálculo de la nota de un examen")
@Check(constraints = "criterio IN ('E', 'P', 'R', 'F', 'A') AND invalidado IN ('E', 'C', 'T')")
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder(toBuilder = false)
@Getter
@Setter(value = AccessLevel.PUBLIC)
@ToString(exclude = {"examen"})
public class Formula implements Serializable, Cloneable {

	private static final long serialVersionUID = -1843220427331223909L;


	// El identificador, el del examen
	@Id
	@Column(updatable = false, nullable = false)
	private Long id;

	// El examen
	@MapsId
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "for_fk_examen"))
	private Examen examen;

	// Required and stored as a single letter that the table check limits to E, P, R, F or A.
	@Column(name = "criterio", nullable = false, length = 1)
	@Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.TipoCriterio"))
	@NotNull
	private TipoCriterio criterio;

	@Column(name = "invalidado", nullable = false, length = 1)
	@Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.TipoInvalidado"))
	@NotNull
	private TipoInvalidado invalidado;

	// Código JavaScript del criterio avanzado
	@Lob
	@Column(name = "formula")
	private String formula;

	// Precision 6 and scale 3 allow values up to 999.999. A null value makes calcular fall back to
	// 10.
	@Column(name = "nota_maxima", precision = 6, scale = 3)
	private BigDecimal notaMaxima;

	// Defaults to 0 both in the builder and in the column, so it is never null after a build.
	@Column(name = "total_preguntas", nullable = false)
	@ColumnDefault("0")
	@Builder.Default
	private Integer totalPreguntas = 0;

	// Lo que resta cada fallo y cada blanco (en aciertos)
	@Column(name = "penalizacion_fallos", precision = 6, scale = 3)
	private BigDecimal penalizacionFallos;

	// Same scale as penalizacionFallos. A null value means blanks cost nothing in calcular.
	@Column(name = "penalizacion_blancos", precision = 6, scale = 3)
	private BigDecimal penalizacionBlancos;


	/**
	 * Nota de una corrección con los criterios no avanzados: los aciertos menos las penalizaciones,
	 * sobre las preguntas válidas (las eliminadas ya no cuentan), escalado a la nota máxima
	 * (10 en los criterios estándar y específico)
	 */
	public BigDecimal calcular(final Correccion correccion, final int eliminadas) {
		// A null count is read as zero, and the same applies to fallos and blancos.
		final int aciertos = null == correccion.getAciertos() ? 0 : correccion.getAciertos();
		final int fallos = null == correccion.getFallos() ? 0 : correccion.getFallos();
		final int blancos = null == correccion.getBlancos() ? 0 : correccion.getBlancos();
		// The divisor is the sum of the three counts, not totalPreguntas.
		final int validas = aciertos + fallos + blancos;
		// With no counted questions the mark is 0.000, which avoids a division by zero.
		if (validas <= 0) {
			return BigDecimal.ZERO.setScale(3);
		}
		BigDecimal puntos = BigDecimal.valueOf(aciertos);
		// The standard criterion ignores both penalties. Every other criterion subtracts them, so
		// the points can go below zero.
		if (TipoCriterio.ESTANDAR != criterio) {
			puntos = puntos.subtract(factor(penalizacionFallos, fallos)).subtract(factor(penalizacionBlancos, blancos));
		}
		// notaMaxima is used only for PARAMETROS and FORMULA, and only when it is set. Otherwise
		// the mark is scaled to 10.
		final BigDecimal maxima = (TipoCriterio.PARAMETROS == criterio || TipoCriterio.FORMULA == criterio) && null != notaMaxima
				? notaMaxima : BigDecimal.TEN;
		// For example, 6 right, 2 wrong and 2 blank, with a wrong-answer penalty of 0.5, no blank
		// penalty and a maximum of 10, give (6-1)*10/10 = 5.000. The result is rounded half-up to
		// three decimals. Under ESTANDAR the same counts give 6.000.
		return puntos.multiply(maxima).divide(BigDecimal.valueOf(validas), 3, RoundingMode.HALF_UP);
	}

	private static BigDecimal factor(final BigDecimal penalizacion, final int veces) {
		// A null penalty adds nothing. Otherwise it is multiplied by the count, so a penalty of
		// 0.25 for 4 answers subtracts 1.00.
		return null == penalizacion ? BigDecimal.ZERO : penalizacion.multiply(BigDecimal.valueOf(veces));
	}

	@Override
	public int hashCode() {
		// The class-level hash does not change when the exam's id is copied in.
		return this.getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (null == o || getClass() != o.getClass()) {
			return false;
		}
		// Equality follows the id shared with the exam.
		return (null != id) && Objects.equals(id, ((Formula) o).id);
	}
}
