/*
 * Holds one exam's grading data as a mutable bean whose getters, setters and toString come from
 * Lombok: counts of answers, questions and students, a top mark of 10, a header object, several
 * lists of per-student records and two lists of answer numbers.
 */
package com.midanix.tcap.excel.beans;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString()
@Getter
@Setter
public class TCapNotaExamen {

	
	private Integer idExamen;
	private String nombreExamen;						// Nombre del examen
	private int numRespuestas;							// Numero de respuestas
	private int numPreguntas;							// Numero de preguntas
	private int numAlumnos;								// Numero de alumnos
	private BigDecimal maxNotaValue = new BigDecimal(10);	// Valor maximo de nota
	private int p27 = 27;
	private TCapNotaExamenHead tcapNotaExamenHead = new TCapNotaExamenHead();
	/**
	 * Every list starts empty rather than null, so callers can add to it through its getter
	 * without first creating it.
	 */
	private List<TCapNotaExamenData> tCapNotaExamenDatas = new ArrayList<TCapNotaExamenData>();
	private List<TCapNotaExamenData> tCapNotaExamenSelectedAll = new ArrayList<TCapNotaExamenData>();
	private List<TCapNotaExamenData> tCapNotaExamenSelectedHere = new ArrayList<TCapNotaExamenData>();
	private List<TCapNotaExamenData> tCapNotaExamenParaguayDatas = new ArrayList<TCapNotaExamenData>();
	private List<TCapNotaExamenData> tCapNotaExamenParaguayRestoDatas = new ArrayList<TCapNotaExamenData>();
	private List<TCapNotaExamenData> tCapNotaExamenParaguaySelectedEqual = new ArrayList<TCapNotaExamenData>();
	private List<Integer> respuestasOk = new ArrayList<Integer>();							// Lista de respuestas que fueron hechas correctamente
	private List<Integer> respuestasCorrectas = new ArrayList<Integer>();							// Lista de respuestas correctas del test
	
	
	/**
	 * numPreguntas is still 0 when this runs, so the loop adds nothing; with 4 it would add
	 * "Pregunta 1" to "Pregunta 3" at indexes 0 to 2.
	 */
	public TCapNotaExamen() {
		
		for (int i=1; i<this.numPreguntas; i++) {
			this.tcapNotaExamenHead.getPreguntas().add(i-1,"Pregunta "+i);
		}
	}

	
}
