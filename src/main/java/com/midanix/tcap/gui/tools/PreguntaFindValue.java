/*
 * Holds one exam question for the question selection views and the exam report. The convert
 * overloads fill it from one of three sources and each returns this, so calls can be chained. The
 * two DTO versions copy counts and difficulty. The entity version copies the text, LaTeX flag,
 * image bytes, voided state and answers in the order given. The report fields and the rendered
 * LaTeX image are set separately, and compareTo orders questions by orden.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.model.FindValue;
import com.midanix.tcap.db.entity.PreguntaEnExamen;
import com.midanix.tcap.db.entity.RespuestaEnExamen;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenCopiarDto;
import com.midanix.tcap.db.repository.dto.PreguntaEnExamenDto;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.scilab.forge.jlatexmath.TeXConstants;
import org.scilab.forge.jlatexmath.TeXFormula;

import lombok.Getter;
import lombok.Setter;

/**
 * Pregunta de la selección de preguntas de un examen y fila del informe del examen (una fila por
 * pregunta seguida de una por respuesta)
 */
@Getter
@Setter
public class PreguntaFindValue extends FindValue implements Comparable<PreguntaFindValue> {

	private static final long serialVersionUID = -2087352361930446185L;

	private Integer correctas;
	private Long orden;
	private Integer seleccion;
	private Integer dificultad;
	private Integer capitulo;
	private Set<Integer> capitulos;
	private String cuestion;
	private Integer examenes;
	private Integer numRespuestas;
	private String etiquetas;
	private Long idAnterior;
	private boolean latex;
	private boolean invalida;
	private byte[] imagen;
	/**
	 * LinkedHashMap keeps answers in insertion order, which convert fills from
	 * getRespuestasOrdenadas, keyed by answer id.
	 */
	private Map<Long, RespuestaFindValue> respuestas = new LinkedHashMap<>();

	// Filas del informe
	private Integer numPregunta;
	private String pregunta;
	private String letra;
	private String respuesta;
	// Fórmula LaTeX dibujada
	private ImageIcon formulaSvg;

	public PreguntaFindValue convert(final PreguntaEnExamenDto dto) {
		setId(dto.getId());
		this.cuestion = dto.getCuestion();
		this.dificultad = entero(dto.getDificultad());
		this.capitulo = entero(dto.getCapitulo());
		this.examenes = entero(dto.getExamenes());
		this.numRespuestas = entero(dto.getNumRespuestas());
		return this;
	}

	public PreguntaFindValue convert(final PreguntaEnExamenCopiarDto dto) {
		setId(dto.getId());
		this.cuestion = dto.getCuestion();
		this.dificultad = entero(dto.getDificultad());
		this.examenes = entero(dto.getExamenes());
		this.numRespuestas = entero(dto.getNumRespuestas());
		this.idAnterior = dto.getIdAnterior();
		return this;
	}

	public PreguntaFindValue convert(final PreguntaEnExamen pregunta) {
		setId(pregunta.getId());
		this.cuestion = pregunta.getCuestion();
		this.latex = pregunta.isLatex();
		this.imagen = pregunta.getImagen() == null ? null : pregunta.getImagen().getImagen();
		this.invalida = Boolean.TRUE.equals(pregunta.getInvalida());
		// A new map replaces any previous answers, so converting twice does not merge them.
		this.respuestas = new LinkedHashMap<>();
		for (RespuestaEnExamen r : pregunta.getRespuestasOrdenadas()) {
			RespuestaFindValue rfv = new RespuestaFindValue();
			rfv.setTexto(r.getTexto());
			rfv.setLatex(r.isLatex());
			rfv.setCorrecta(r.isCorrecta());
			rfv.setImagen(r.getImagen() == null ? null : r.getImagen().getImagen());
			this.respuestas.put(r.getId(), rfv);
		}
		return this;
	}

	private static Integer entero(final Number n) {
		// Narrows any numeric DTO value to Integer and keeps null.
		return n == null ? null : n.intValue();
	}

	/**
	 * Capítulos separados por comas, p.e. "3, 5"
	 */
	public String getCapitulosTexto() {
		// The copy into a TreeSet prints chapters in ascending order, so {5, 3} gives "3, 5".
		return this.capitulos == null ? "" : new TreeSet<>(this.capitulos).stream().map(String::valueOf).collect(Collectors.joining(", "));
	}

	/**
	 * Dibuja la fórmula al ancho de la banda (a la resolución del usuario); una fórmula mal escrita lanza
	 * ParseException
	 */
	public void setFormulaSvg(final String latex, final TCapMisc.Banda banda) {
		// A user resolution of zero or less falls back to 72, which makes every resolucion / 72
		// factor below equal to 1.
		int resolucion = UserData.getInstance().getResolucion() > 0 ? UserData.getInstance().getResolucion() : 72;
		int maximo = banda.ancho * resolucion / 72;
		// Rendered at 20 scaled by resolucion / 72. Example: at 144 the size is 40, and a band 300
		// wide allows a width of 600 pixels.
		BufferedImage bi = (BufferedImage) new TeXFormula(latex).createBufferedImage(TeXConstants.STYLE_DISPLAY, 20f * resolucion / 72, Color.BLACK, Color.WHITE);
		Image img = bi;
		// Wider formulas are shrunk to maximo, keeping their proportions; narrower ones are not
		// enlarged.
		if (bi.getWidth() > maximo) {
			img = bi.getScaledInstance(maximo, bi.getHeight() * maximo / bi.getWidth(), Image.SCALE_SMOOTH);
		}
		this.formulaSvg = new ImageIcon(img);
	}

	@Override
	public int compareTo(final PreguntaFindValue o) {
		// Questions without orden sort after all ordered ones, and two without orden compare as
		// equal.
		if (this.orden == null) {
			return o.orden == null ? 0 : 1;
		}
		return o.orden == null ? -1 : this.orden.compareTo(o.orden);
	}
}
