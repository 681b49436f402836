/*
 * Builds one history row of a question from a JPA Tuple of a native audit query. Each value is
 * read by column alias and converted from the driver's numeric, date and code types. The aliases
 * in the query must match the names used here.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.type.TipoPregunta;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.persistence.Tuple;

import lombok.Data;

/**
 * Fila del historial de una pregunta (consultas nativas de auditoría)
 */
@Data
public final class PreguntaHistorialDto implements Serializable {

	private static final long serialVersionUID = -2837731148884569580L;

	private final Long id;
	private final TipoPregunta tipo;
	private final String cuestion;
	private final LocalDateTime fecha;
	private final String usuario;
	private final Integer orden;
	private final Long idTema;
	private final String tituloTema;
	private final String codigoCurso;
	private final String codigoAsignatura;
	private final String codigoCentro;

	public PreguntaHistorialDto(final Tuple tuple) {
		id = toLong(tuple.get("id"));
		// The code may arrive as any type, so it is turned into text before lookup; an unknown
		// code gives null.
		tipo = null == tuple.get("tipo") ? null : TipoPregunta.fromValue(tuple.get("tipo").toString());
		cuestion = (String) tuple.get("cuestion");
		fecha = toFecha(tuple.get("fecha"));
		usuario = (String) tuple.get("usuario");
		// The driver may return any Number subtype, so the value is narrowed through Number.
		orden = null == tuple.get("orden") ? null : ((Number) tuple.get("orden")).intValue();
		idTema = toLong(tuple.get("idTema"));
		tituloTema = (String) tuple.get("tituloTema");
		codigoCurso = (String) tuple.get("codigoCurso");
		codigoAsignatura = (String) tuple.get("codigoAsignatura");
		codigoCentro = (String) tuple.get("codigoCentro");
	}

	private static Long toLong(final Object valor) {
		return null == valor ? null : ((Number) valor).longValue();
	}

	// La fecha llega como DATETIME o como milisegundos (revision_info.timestamp)
	private static LocalDateTime toFecha(final Object valor) {
		if (valor instanceof Number) {
			// Epoch milliseconds are read in the JVM default zone, so the time shown depends on
			// the machine's zone.
			return LocalDateTime.ofInstant(Instant.ofEpochMilli(((Number) valor).longValue()), ZoneId.systemDefault());
		} else if (valor instanceof Timestamp) {
			return ((Timestamp) valor).toLocalDateTime();
		}
		// Anything else must already be a LocalDateTime or null; any other type fails the cast.
		return (LocalDateTime) valor;
	}

}
