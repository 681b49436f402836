/*
 * Holds the header labels for an exam-grade sheet, each with a fixed Spanish default through
 * Lombok's builder, plus a list for per-question headers; get() builds a fresh instance from the
 * current values.
 */
package com.midanix.tcap.excel.beans;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Builder
public class TCapNotaExamenHead {

	@Builder.Default
	private String id = "Id";
	@Builder.Default
	private String di = "DI";
	@Builder.Default
	private String nombre = "Alumno";
	@Builder.Default
	private String aciertos = "Aciertos";
	@Builder.Default
	private String fallos = "Fallos";
	@Builder.Default
	private String blancos = "En blanco";
	@Builder.Default
	private String nota = "Nota";
	/**
	 * Starts empty; get() passes this same list object to the new instance.
	 */
	@Builder.Default
	private List<String> preguntas = new ArrayList<>();
	@Builder.Default
	private String correo = "Correo";
	@Builder.Default
	private String niu = "NIU";

	/**
	 * The copy shares the preguntas list, so changes made through either instance show in both.
	 */
	public TCapNotaExamenHead get() {
		return TCapNotaExamenHead.builder().id(id).di(di).nombre(nombre).aciertos(aciertos).fallos(fallos)
				.blancos(blancos).nota(nota).preguntas(preguntas).correo(correo).niu(niu).build();
	}

}
