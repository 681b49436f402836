/*
 * Steps through a topic's questions in one order (type descending, then id) using a shared JPQL
 * prefix and a helper that returns at most one id. Preview rows, one for each question and one for
 * each answer, are built from loaded questions using the user's display settings. Importing builds
 * an unsaved Pregunta from an importer row. Exporting turns questions, or their translation when
 * one exists, into string rows for ImportExport. Saving stamps the modification time and merges
 * tags before persisting.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.tool.FileMisc;
import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.PreguntaTema;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.image.PreguntaImagen;
import com.midanix.tcap.db.entity.image.RespuestaImagen;
import com.midanix.tcap.db.repository.dto.IdDto;
import com.midanix.tcap.db.repository.dto.PreguntaAuditDto;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.db.repository.dto.PreguntaDto;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ImportExport;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.PreguntaImporter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.transaction.annotation.Transactional;

/**
 * Navegación, previsualización, importación y alta de preguntas. Orden de las preguntas de un tema
 * como findPreguntas: tipo descendente e id.
 */
public class CustomPreguntaRepositoryImpl implements CustomPreguntaRepository {

	/**
	 * Callers append conditions that start with AND, then the ORDER BY; the idTema parameter is
	 * always bound by primera.
	 */
	private static final String PREGUNTAS_TEMA = "SELECT new com.midanix.tcap.db.repository.dto.IdDto(p.id)\n"
			+ "  FROM Pregunta p INNER JOIN p.temas t\n"
			+ " WHERE t.tema.id = :idTema\n";

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public Optional<IdDto> findFirstId(final Long idTema) {
		// Sorting by type descending, then id ascending, puts the first question of the topic on
		// top.
		return primera(PREGUNTAS_TEMA + "ORDER BY p.tipo DESC, p.id", idTema, null, null);
	}

	/**
	 * Los parámetros van en el orden del llamante (PreguntaRepository.findPrevious): tema, pregunta
	 * y tipo.
	 */
	@Override
	public Optional<IdDto> findPreviousId(final Long idTema, final Long idPregunta, final TipoPregunta tipo) {
		// A previous question has a higher type, or the same type and a smaller id. Reversing the
		// sort puts the nearest one first: at id 7, with same-type ids 3 and 5, id 5 is returned.
		return primera(PREGUNTAS_TEMA + "AND (p.tipo > :tipo OR (p.tipo = :tipo AND p.id < :idPregunta))\n"
				+ "ORDER BY p.tipo, p.id DESC", idTema, idPregunta, tipo);
	}

	@Override
	public Optional<IdDto> findNextId(final Long idTema, final Long idPregunta, final TipoPregunta tipo) {
		// A next question has a lower type, or the same type and a larger id. At id 7, with
		// same-type ids 5, 9 and 12, id 9 is returned.
		return primera(PREGUNTAS_TEMA + "AND (p.tipo < :tipo OR (p.tipo = :tipo AND p.id > :idPregunta))\n"
				+ "ORDER BY p.tipo DESC, p.id", idTema, idPregunta, tipo);
	}

	@Override
	public Optional<IdDto> findLastId(final Long idTema) {
		// The fully reversed order makes the topic's last question come first.
		return primera(PREGUNTAS_TEMA + "ORDER BY p.tipo, p.id DESC", idTema, null, null);
	}

	/**
	 * idPregunta and tipo are bound only when tipo is non-null, because only the previous and next
	 * queries declare them, so those callers must pass a non-null tipo.
	 */
	private Optional<IdDto> primera(final String jpql, final Long idTema, final Long idPregunta, final TipoPregunta tipo) {
		var query = entityManager.createQuery(jpql, IdDto.class).setParameter("idTema", idTema).setMaxResults(1);
		if (tipo != null) {
			query.setParameter("idPregunta", idPregunta).setParameter("tipo", tipo);
		}
		// Reading a list capped at one row gives an empty Optional when nothing matches, where
		// getSingleResult would throw.
		return query.getResultList().stream().findFirst();
	}

	@Override
	public List<PreguntaDto> findPreguntasBusqueda(final Long idTema, final Long idSubtema, final Long idCurso,
			final Long idIdioma, final TipoPregunta tipo, final String textoPregunta, final Integer tiempoMinimo,
			final Integer tiempoMaximo, final String identificadorPregunta, final String etiquetas, final String nombreImagen) {
		throw new NotImplementedException("findPreguntasBusqueda");
	}

	@Override
	public List<PreguntaFindValue> previsualizar(final Pregunta pregunta) {
		// A single question is numbered 1.
		List<PreguntaFindValue> lista = new ArrayList<>();
		filas(pregunta, 1, lista);
		return lista;
	}

	/**
	 * Las preguntas en su orden (PreguntaFindValue.orden); la clave del mapa es el id de la pregunta.
	 */
	@Override
	public List<PreguntaFindValue> previsualizar(final Map<Long, PreguntaFindValue> preguntas) {
		// The values are sorted by the natural order of PreguntaFindValue and numbered 1, 2, ...
		// in that order; the map keys are not used.
		List<PreguntaFindValue> valores = new ArrayList<>(preguntas.values());
		Collections.sort(valores);
		List<PreguntaFindValue> lista = new ArrayList<>();
		int numero = 1;
		for (PreguntaFindValue valor : valores) {
			// numero++ passes the current number, then advances it for the next question.
			filas(entityManager.find(Pregunta.class, valor.getId()), numero++, lista);
		}
		return lista;
	}

	/**
	 * Una fila por la pregunta y otra por cada respuesta (letras a, b, ...), como generarModelo.
	 */
	private void filas(final Pregunta pregunta, final int numero, final List<PreguntaFindValue> lista) {
		// The double-column setting chooses between the DOBLE and NORMAL bands; the band is used
		// for formula rendering and as the image width.
		boolean doble = UserData.getInstance().isDobleColumna();
		PreguntaFindValue aux = new PreguntaFindValue();
		aux.setId(pregunta.getId());
		aux.setNumPregunta(numero);
		aux.setPregunta(pregunta.getCuestion());
		// The question text is bold according to the user setting; answer text is never bold.
		texto(aux, pregunta.getCuestion(), pregunta.isLatex(), doble ? TCapMisc.Banda.PREGUNTA_DOBLE : TCapMisc.Banda.PREGUNTA_NORMAL,
				UserData.getInstance().isNegrita());
		// The image is scaled to the band width at the user's resolution; the final flag is true
		// for questions and false for answers.
		if (pregunta.getImagen() != null) {
			aux.setImagen(FileMisc.adapt(pregunta.getImagen().getImagen(), UserData.getInstance().getResolucion(),
					(doble ? TCapMisc.Banda.PREGUNTA_DOBLE : TCapMisc.Banda.PREGUNTA_NORMAL).ancho, true));
		}
		lista.add(aux);
		// Letters follow getRespuestasOrdenadas: the first answer is a, the second b. Answer rows
		// carry the question id but no number.
		char letra = 'a';
		for (Respuesta respuesta : pregunta.getRespuestasOrdenadas()) {
			aux = new PreguntaFindValue();
			aux.setId(pregunta.getId());
			aux.setLetra(String.valueOf(letra++));
			texto(aux, respuesta.getTexto(), respuesta.isLatex(), doble ? TCapMisc.Banda.RESPUESTA_DOBLE : TCapMisc.Banda.RESPUESTA_NORMAL, false);
			if (respuesta.getImagen() != null) {
				aux.setImagen(FileMisc.adapt(respuesta.getImagen().getImagen(), UserData.getInstance().getResolucion(),
						(doble ? TCapMisc.Banda.RESPUESTA_DOBLE : TCapMisc.Banda.RESPUESTA_NORMAL).ancho, false));
			}
			lista.add(aux);
		}
	}

	private static void texto(final PreguntaFindValue aux, final String texto, final boolean latex, final TCapMisc.Banda banda,
			final boolean negrita) {
		// #onlyImage marks an answer that has an image and no text (importar sets it), so no text
		// is shown.
		if ("#onlyImage".equals(texto)) {
			return;
		}
		// If SVG rendering throws any exception, control falls through and the text is shown as
		// plain text.
		if (latex) {
			try {
				aux.setFormulaSvg(texto, banda);
				return;
			} catch (Exception e) {
				// Fórmula mal escrita: se muestra como texto
			}
		}
		// A null letter marks the question row, whose text is formatted with negrita; answers keep
		// their raw text. So filas must set the letter before calling this.
		if (aux.getLetra() == null) {
			aux.setCuestion(TCapMisc.formatCuestion(texto, negrita, null));
		} else {
			aux.setRespuesta(texto);
		}
	}

	/**
	 * La pregunta sin guardar (la guarda el llamante con update): texto, etiquetas, dificultad,
	 * imagen, respuestas ("A+" la correcta) y su tema en la posición orden.
	 */
	@Override
	public Pregunta importar(final PreguntaImporter importar, final TipoPregunta tipo, final Tema tema, final int orden,
			final String idioma, final boolean barajarRespuestas) {
		// Indexes into each answer's String array: the correctness marker and the answer text.
		final int CORRECTA = 0;
		final int RES_TEXTO = 1;
		// A single editor pane converts the text of every answer.
		final HTMLEditorPane htmlEditorPane = new HTMLEditorPane();

		// latex is true only for Boolean.TRUE, so a null flag counts as false.
		Pregunta pregunta = Pregunta.builder().cuestion(importar.getPregunta()).tipo(tipo).idioma(idioma)
				.latex(Boolean.TRUE.equals(importar.getLatex())).barajar(barajarRespuestas).etiquetas(Etiqueta.convertToSet(importar.getEtiquetas())).build();
		// Without a difficulty value the builder's default is kept.
		if (importar.getValorDificultad() != null) {
			pregunta.setDificultad(importar.getValorDificultad());
		}
		if (importar.getImagen() != null) {
			// The image and the question are linked both ways before guardarCopia is called.
			pregunta.setImagen(new PreguntaImagen(importar.getImagen().getLeft()));
			pregunta.getImagen().setPregunta(pregunta);
			pregunta.getImagen().guardarCopia();
		}
		// Only TEST questions get answers; for other types the importer's answers are ignored.
		if (tipo == TipoPregunta.TEST) {
			// Keys are sorted into file order, shuffled if requested, then renumbered from 1. For
			// example, keys 1, 2, 3 shuffled to 3, 1, 2 give key 3 orden 1, key 1 orden 2 and key
			// 2 orden 3.
			List<Integer> posiciones = new ArrayList<>(importar.getRespuestas().keySet());
			Collections.sort(posiciones);
			if (barajarRespuestas) {
				Collections.shuffle(posiciones);
			}
			int i = 1;
			for (Integer item : posiciones) {
				Respuesta respuesta = Respuesta.builder().pregunta(pregunta).orden(i++)
						.texto(htmlEditorPane.convertText(importar.getRespuestas().get(item)[RES_TEXTO]))
						.correcta(PreguntaImporter.RES_CORRECTA.equals(importar.getRespuestas().get(item)[CORRECTA]))
						.latex(Boolean.TRUE.equals(importar.getRespuestaLatex().get(item))).build();
				// An answer that has an image but blank text gets #onlyImage, so previews show
				// only the image.
				if (importar.getRespuestaImagen().get(item) != null && importar.getRespuestaImagen().get(item).getLeft() != null) {
					respuesta.setImagen(new RespuestaImagen(importar.getRespuestaImagen().get(item).getLeft()));
					respuesta.getImagen().setRespuesta(respuesta);
					respuesta.getImagen().guardarCopia();
					if (respuesta.getTexto().trim().length() == 0) {
						respuesta.setTexto("#onlyImage");
					}
				}
				pregunta.getRespuestas().add(respuesta);
			}
		}
		// The topic link takes the caller's orden; nothing is persisted here.
		pregunta.getTemas().add(PreguntaTema.builder().pregunta(pregunta).tema(tema).orden(orden).build());
		return pregunta;
	}

	@Override
	public void exportar(final String idioma, final List<PreguntaDatosDto> datos, final ImportExport importExport,
			final TipoPregunta tipoPregunta, final TCapMisc.Formato formato, final String ruta) {
		// Each question adds a PREGUNTA row (marker, text, difficulty, tags), followed by one row
		// per answer (correctness marker, text).
		final List<String[]> filas = new ArrayList<>();
		for (PreguntaDatosDto dto : datos) {
			final Pregunta pregunta = entityManager.find(Pregunta.class, dto.getId());
			// Without a language, or when no translation exists in that language, the original
			// question is exported.
			final PreguntaIdioma traduccion = idioma == null ? null : entityManager.createQuery(
					"SELECT d FROM PreguntaIdioma d WHERE d.pregunta.id = :id AND d.idioma = :idioma", PreguntaIdioma.class)
					.setParameter("id", dto.getId()).setParameter("idioma", idioma).getResultList().stream().findFirst().orElse(null);
			// Difficulty, tags and the LaTeX flag always come from the original question, even
			// when the text is translated.
			filas.add(new String[] {PreguntaImporter.PREGUNTA, ImportExport.texto(traduccion == null ? pregunta.getCuestion() : traduccion.getCuestion(),
					pregunta.isLatex()), String.valueOf(pregunta.getDificultad()), Etiqueta.convertToString(pregunta.getEtiquetas())});
			// Original answers pass through ImportExport.texto; translated answers are sorted by
			// orden with nulls last and keep their raw text.
			if (traduccion == null) {
				for (Respuesta r : pregunta.getRespuestasOrdenadas()) {
					filas.add(new String[] {r.isCorrecta() ? PreguntaImporter.RES_CORRECTA : PreguntaImporter.RES_INCORRECTA, ImportExport.texto(r.getTexto(), r.isLatex())});
				}
			} else {
				traduccion.getRespuestas().stream().sorted(java.util.Comparator.comparing(RespuestaIdioma::getOrden, java.util.Comparator.nullsLast(
						java.util.Comparator.naturalOrder()))).forEach(r -> filas.add(new String[] {r.isCorrecta() ? PreguntaImporter.RES_CORRECTA
								: PreguntaImporter.RES_INCORRECTA, r.getTexto()}));
			}
		}
		// The IOException is rethrown unchecked because this method declares no checked
		// exceptions.
		try {
			importExport.exportar(filas, formato, ruta);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	@Override
	public List<PreguntaAuditDto> findAuditReaderByIdx4(final Long id) {
		throw new NotImplementedException("findAuditReaderByIdx4");
	}

	@Override
	public List<PreguntaAuditDto> findAuditReaderById(final Long id) {
		throw new NotImplementedException("findAuditReaderById");
	}

	@Override
	@Transactional
	public void savePregunta(final Pregunta pregunta) {
		// Every save overwrites the modification time with the current time.
		pregunta.setFechaModificacion(LocalDateTime.now());
		// Las etiquetas nuevas se dan de alta (la relación no propaga)
		List<Etiqueta> etiquetas = new ArrayList<>();
		// merge returns a managed instance rather than its argument, so the set is refilled with
		// those instances before persist.
		pregunta.getEtiquetas().forEach(e -> etiquetas.add(entityManager.merge(e)));
		pregunta.getEtiquetas().clear();
		pregunta.getEtiquetas().addAll(etiquetas);
		entityManager.persist(pregunta);
	}

}
