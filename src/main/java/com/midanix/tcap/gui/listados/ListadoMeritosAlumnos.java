package com.midanix.tcap.gui.listados;

/**
 * Listado de méritos de los alumnos (pantalla pendiente de su issue); por ahora solo el orden que usan
 * el repositorio y el bean.
 */
public class ListadoMeritosAlumnos {

	public enum Orden {
		DNI, ALFABETICO, PUNTUACION
	}

}
