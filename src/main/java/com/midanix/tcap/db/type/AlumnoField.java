package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Columnas de la importación y asignación de alumnos, en el orden de la tabla (la columna 0 es el número de fila)
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public enum AlumnoField {

	/**
	 * indiceTabla runs 1 to 12 without gaps; OBSERVACIONES must stay the highest, since getIndices
	 * sizes its array from it.
	 */
	DNI(1, "dni"), IDENTIFICADOR(2, "identificador"), NIU(3, "niu"), NOMBRE(4, "nombre"), APELLIDOS(5, "apellidos"),
	APELLIDO_1(6, "apellido1"), APELLIDO_2(7, "apellido2"), NOMBRE_COMPLETO(8, "nombreCompleto"), CORREO(9, "correo"),
	SEXO(10, "sexo"), MOVIL(11, "movil"), OBSERVACIONES(12, "observaciones");

	// Columna del modelo de la tabla
	private final int indiceTabla;
	// Nombre fijo de la columna en los ficheros de importación
	private final String nombre;

	// Texto de la cabecera en el idioma del usuario
	public String getTexto() {
		return Misc.getBundle("AlumnoField." + name());
	}

	// Una marca por columna del modelo: cierta donde el nombre del campo está entre las columnas
	public static boolean[] getIndices(final String[] columnas) {
		// Size 13; slot 0, the row-number column, is always false. Names match exactly, so {"dni",
		// "correo"} marks slots 1 and 9.
		final boolean[] indices = new boolean[OBSERVACIONES.indiceTabla + 1];
		final List<String> lista = List.of(columnas);
		for (AlumnoField campo : values()) {
			indices[campo.indiceTabla] = lista.contains(campo.nombre);
		}
		return indices;
	}

}
