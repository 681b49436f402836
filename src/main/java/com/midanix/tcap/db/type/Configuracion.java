package com.midanix.tcap.db.type;

import java.io.Serializable;

/**
 * Orden de las preguntas y respuestas de un modelo de examen (se guarda serializado en modelo_examen)
 */
public class Configuracion implements Serializable {

	/**
	 * Instances are stored serialized, so this id and the field layout must stay unchanged to read
	 * saved rows.
	 */
	private static final long serialVersionUID = -2290458744436716371L;

	// Ids de PreguntaEnExamen en el orden del modelo
	private final Long[] preguntas;
	// Ids de RespuestaEnExamen de cada pregunta, en el orden mostrado
	private final Long[][] respuestas;

	/**
	 * Slots stay null until setPregunta fills them; positions run from 0 to numPreguntas - 1.
	 */
	public Configuracion(final int numPreguntas) {
		preguntas = new Long[numPreguntas];
		respuestas = new Long[numPreguntas][];
	}

	public void setPregunta(final int posicion, final Long idPreguntaEnExamen, final Long[] idsRespuestasEnOrden) {
		preguntas[posicion] = idPreguntaEnExamen;
		respuestas[posicion] = idsRespuestasEnOrden;
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public Long[] getPreguntas() {
		return preguntas;
	}

	public Long[] getRespuestas(final int posicion) {
		return respuestas[posicion];
	}

}
