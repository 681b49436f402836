package com.midanix.tcap.excel.beans;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Datos de un alumno en las estadísticas de un examen. respuestas: >0 acierto, 0 blanco, <0 fallo,
 * null anulada. Las notas por materia empiezan en 0 porque se acumulan.
 */
@Getter
@Setter
@ToString
public class TCapNotaExamenData {

	private Integer id;
	private String di, nombre, correo, niu;
	private Integer aciertos, fallos, blancos;
	private Double nota;
	private List<Integer> respuestas = new ArrayList<>();
	private Integer biologia = 0, quimica = 0, fisica = 0, matematicas = 0, estudiosParaguayos = 0, guarani = 0,
			espaniol = 0, notaGrupo = 0;

	/**
	 * Keeps the BigDecimal value as a Double, and null stays null rather than becoming 0. Lombok
	 * adds no setNota(Double), because a one-argument setNota already exists.
	 */
	public void setNota(final BigDecimal nota) {
		this.nota = nota == null ? null : nota.doubleValue();
	}

}
