package com.midanix.tcap.gui.tools;

import com.midanix.base.tool.MiscBase;

import java.util.Set;
import java.util.stream.Stream;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.constraints.Digits;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * Fila de un fichero de alumnos o de identidades, con las restricciones de Alumno y las marcas de los
 * errores que encuentra el repositorio
 */
@Getter
@Setter
public class AlumnoImporter {

	/**
	 * Built on the first validate and shared by every row.
	 */
	private static Validator validator;

	@NotNull
	@Size(max = 20)
	private String dni;
	@NotNull
	@Digits(integer = 8, fraction = 0)
	private Integer identificador;
	// Identificador tal como se leyó
	private String identificadorAuxiliar;
	@Size(max = 20)
	private String niu;
	@NotNull
	@Size(max = 100)
	private String nombre;
	@NotNull
	@Size(max = 150)
	private String apellidos;
	private String apellido1;
	private String apellido2;
	private String nombreCompleto;
	@Size(max = 128)
	private String correo;
	private String sexo;
	private String movil;
	private String observaciones;

	// Identificador calculado a partir del DNI
	private boolean generado;
	private boolean dniIncorrecto;
	private boolean identificadorIncorrecto;
	private boolean identificadorDuplicado;
	private boolean identificadorExiste;
	private boolean dniDuplicado;
	private boolean niuDuplicado;
	private boolean correoDuplicado;

	/**
	 * "Apellidos, Nombre": si no se han leído aparte, da el nombre y los apellidos
	 */
	public void setNombreCompleto(final String nombreCompleto) {
		this.nombreCompleto = nombreCompleto;
		// The name is split at the first comma: "Pérez López, Ana" gives apellidos "Pérez López"
		// and nombre "Ana". Only fields that are still null are filled, so columns read separately
		// take precedence.
		if (nombreCompleto != null && nombreCompleto.contains(",")) {
			if (this.apellidos == null) {
				this.apellidos = StringUtils.trimToNull(nombreCompleto.substring(0, nombreCompleto.indexOf(',')));
			}
			if (this.nombre == null) {
				this.nombre = StringUtils.trimToNull(nombreCompleto.substring(nombreCompleto.indexOf(',') + 1));
			}
		}
	}

	/**
	 * Los dos apellidos por separado forman los apellidos
	 */
	public void setApellido1(final String apellido1) {
		this.apellido1 = apellido1;
		unirApellidos();
	}

	public void setApellido2(final String apellido2) {
		this.apellido2 = apellido2;
		unirApellidos();
	}

	private void unirApellidos() {
		// Each call overwrites apellidos: "Pérez" and null give "Pérez", and both null give null.
		// A later apellido column therefore replaces surnames taken from nombreCompleto.
		this.apellidos = StringUtils.trimToNull(StringUtils.defaultString(this.apellido1) + " " + StringUtils.defaultString(this.apellido2));
	}

	/**
	 * Fila sin ningún dato
	 */
	public boolean isEmpty() {
		// The error flags are not considered; only the read values are.
		return this.identificador == null && Stream.of(this.dni, this.niu, this.nombre, this.apellidos, this.apellido1, this.apellido2, this.nombreCompleto,
				this.correo, this.sexo, this.movil, this.observaciones).allMatch(StringUtils::isBlank);
	}

	public Set<ConstraintViolation<AlumnoImporter>> validate() {
		if (validator == null) {
			validator = Validation.buildDefaultValidatorFactory().getValidator();
		}
		return validator.validate(this);
	}

	/**
	 * Fila sin errores: cumple las restricciones, el correo es válido y no tiene ninguna marca
	 */
	public boolean validar() {
		// A row passes only if it meets the bean constraints, has either no email or a valid one,
		// and carries no error flag.
		return validate().isEmpty() && (this.correo == null || MiscBase.isEmail(this.correo)) && !this.dniIncorrecto && !this.identificadorIncorrecto
				&& !this.identificadorDuplicado && !this.identificadorExiste && !this.dniDuplicado && !this.niuDuplicado && !this.correoDuplicado;
	}
}
