/*
 * Holds one question read during an import: its text, LaTeX flag, tags, type, difficulty, image,
 * topics, chapters and answers. setPregunta and setRespuesta clean the raw text: they trim it,
 * drop one trailing quote, strip a LaTeX prefix and record the flag. Answers are numbered in the
 * order they arrive and tagged correct or incorrect from a leading "=". The English-named setters
 * forward to the Spanish ones, and clone copies the question.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.model.FindValue;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class PreguntaImporter extends FindValue implements Cloneable {

	private static final long serialVersionUID = -4447814206462909206L;
	
	public static final String PREGUNTA = "Q";
	/**
	 * RES_CORRECTA and RES_INCORRECTA are the tags stored as element 0 of each answer array.
	 */
	public static final String RES_CORRECTA = "A+";
	public static final String RES_INCORRECTA = "A";

	@Setter
	@Getter
	private Boolean latex; 
	@Setter
	@Getter
	private String pregunta; 
	@Setter
	@Getter
	private String etiquetas;
	@Setter
	@Getter
	private String tipo;
	@Getter
	@Setter
	private Integer dificultad; 
	@Setter
	@Getter
	private ImmutablePair<byte[],String> imagen; // byte[] imagen; String texto
	@Setter
	@Getter
	private List<Long> temas;
	@Setter
	@Getter
	private List<Integer> capitulos;
	@Setter
	@Getter
	private Map<Integer,String[]> respuestas = new HashMap<>();
	@Setter
	@Getter
	private Map<Integer,Boolean> respuestaLatex = new HashMap<>(); 
	@Setter
	@Getter
	private Map<Integer, ImmutablePair<byte[],String>> respuestaImagen = new HashMap<>();
	
	public void setPregunta(final String pregunta) {
		// A null argument throws NullPointerException here.
		String aux = pregunta.trim();
		
		if (aux.endsWith("\"")) {
			aux = aux.substring(0, aux.length()-1);
		}
		
		// The double prefix is tested first and also doubles each "\$". For example, "a \$b\$"
		// becomes "a \$\$b\$\$" once the prefix is removed.
		if (aux.startsWith(ImportExport.ES_LATEX_DOBLE)) {
			setLatex(true);
			aux = aux.substring(ImportExport.ES_LATEX_DOBLE.length()).replace("\\$", "\\$\\$");
		} else if (aux.startsWith(ImportExport.ES_LATEX)) {
			setLatex(true);
			aux = aux.substring(ImportExport.ES_LATEX.length());
		} else {
			setLatex(false);			
		}
		
		// When TCapMisc.comprobarTextoExamen rejects the text, every "<" becomes "&lt;"; accepted
		// text keeps its "<" characters.
		if (!TCapMisc.comprobarTextoExamen(aux)) {
			aux = aux.replaceAll("\\<","&lt;");
		}		
		this.pregunta = aux.trim();
	}
	
	public Integer getValorDificultad() {
		return dificultad;
	}

	public void setValorDificultad(final Integer valor) {
		dificultad = valor;		
	}
	
	public String getDificultad() {		
		return (dificultad == null) ? null : dificultad.toString();
	}

	public void setDificultad(final String dificultad) {		
		// Null or empty input leaves the current difficulty unchanged; non-numeric text throws
		// NumberFormatException.
		if (dificultad != null && dificultad.length() > 0) {
			this.dificultad = Integer.valueOf(dificultad);
		}		
	}

	public void setRespuesta(final String respuesta) {	
		// Both maps are recreated together, so after setRespuestas(null) the numbering restarts at
		// 0 and earlier LaTeX flags are dropped.
		if (respuestas == null) {
			respuestas = new HashMap<>();			
			respuestaLatex = new HashMap<>();			
		}
		
        if (respuesta != null) {         
        	// The text loses its marker, but the tag is taken from the raw answer. For example,
        	// "=Paris" gives {A+, Paris}, while "~Rome" and "Rome" both give {A, Rome}.
        	String aux = getTexto(respuesta.trim());
        	if (aux.endsWith("\"")) {
    			aux = aux.substring(0, aux.length()-1);
    		}
    		
    		boolean esFormula = false;
    		if (aux.startsWith(ImportExport.ES_LATEX_DOBLE)) {
    			aux = aux.substring(ImportExport.ES_LATEX_DOBLE.length()).replace("\\$", "\\$\\$");
    			esFormula = true;
    		} else if (aux.toString().startsWith(ImportExport.ES_LATEX)) {
    			aux = aux.substring(ImportExport.ES_LATEX.length());
    			esFormula = true;
    		} 
    		
    		// Keys follow the map size, so they stay 0, 1, 2... as long as no entry is removed.
    		int index = respuestas.size();
    		respuestas.put(index, new String[] {getTipo(respuesta.trim()), aux.trim()});
            respuestaLatex.put(index, esFormula);         
        }     
	}
	
	private String getTipo(final String s) {
		if (s.startsWith("=")) {
			return RES_CORRECTA;
		} else {
			return RES_INCORRECTA;
		}
	}
	
	private String getTexto(final String s) {
		if (s.startsWith("=") || s.startsWith("~")) {
			return s.substring(1);
		} else {
			return s;
		}
	}	

	
	/*************************************************************************************************/
	/**************************************** OVERRIDE ***********************************************/
	/*************************************************************************************************/
	
	public void setQuestion(final String question) {
		// English-named alias; the same cleaning and LaTeX detection as setPregunta apply.
		setPregunta(question);
	}
		
	public void setAnswer(final String answer) {
		setRespuesta(answer);
	}
	
	public void setDifficulty(final String difficulty) {
		setDificultad(difficulty);
	}
	
	public void setTags(final String tags) {
		setEtiquetas(tags);
	}
	
	@Override
	public PreguntaImporter clone() {
		PreguntaImporter aux = new PreguntaImporter();
		Integer index;
		Map<Integer,String[]> auxRespuestas = new HashMap<>();
		
		aux.setPregunta(pregunta);
		// Set after setPregunta, which recomputes latex from the stored text, so the copy keeps
		// the original flag.
		aux.setLatex(latex);
		aux.setEtiquetas(etiquetas);
		aux.setTipo(tipo);
		aux.setValorDificultad(dificultad);
		aux.setImagen(imagen);
		aux.setTemas(temas);
		aux.setCapitulos(capitulos);

		// Only the answer arrays are copied. imagen, temas, capitulos, respuestaLatex and
		// respuestaImagen are the same objects as in the original, so changes to them show in
		// both.
		for (Iterator<Integer> iterator = respuestas.keySet().iterator(); iterator.hasNext();) {
			index = iterator.next();
			auxRespuestas.put(index, respuestas.get(index).clone());
		}
		aux.setRespuestas(auxRespuestas);
		aux.setRespuestaLatex(respuestaLatex);
		aux.setRespuestaImagen(respuestaImagen);
		
		return aux;
	}
}
