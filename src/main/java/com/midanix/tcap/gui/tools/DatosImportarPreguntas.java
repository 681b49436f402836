/*
 * Shows a preview of parsed questions and their answers before they are imported, and flags
 * duplicate questions, duplicate answers, test questions with no correct answer, questions with an
 * unusual number of answers, and chapter numbers with no topic in the chosen course. The
 * constructor builds the components and the three table models. The Spring `@PostConstruct` method
 * `init` then fills the tables and starts a chain of background workers that load centres, then
 * subjects, then courses, then topics, each step triggering the next. An optional machine
 * translation fills a second table whose scrolling and selection mirror the base table. On accept,
 * duplicates are removed and the result goes to the question repositories.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.tool.GoogleTranslate;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.table.AbstractEditorDelegate;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellEditor;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.db.type.TipoOperacion;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value=ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DatosImportarPreguntas extends AbstractAplDialog implements OptionDialog<Boolean>{
	private static final long serialVersionUID = 578183582205808317L;
	/**
	 * Indices into each model row array. Columns 8 to 12 hold internal flags, image bytes and
	 * image path. `iniciarTabla` removes 8, 9 and 10 from every view, but the models keep all
	 * thirteen, so these indices always address model columns.
	 */
	private static final int NUM_PREGUNTA							= 0;
	private static final int TEMAS_PREGUNTAS 						= 1;
	private static final int TIPO									= 2;
	private static final int ETIQUETA								= 3;
	private static final int DIFICULTAD								= 4;
	private static final int LATEX									= 5;
	private static final int TEXTO									= 6;
	private static final int IMAGEN									= 7;
	private static final int SIN_CORRECTA							= 8;
	private static final int DUPLICADA 								= 9;
	private static final int MAS_MENOS_RESPUESTAS 					= 10; 			// Preguntas con un número de respuestas distinto a lo habitual
	private static final int IMAGEN_PREGUNTA						= 11;
	private static final int RUTA_IMAGEN_PREGUNTA					= 12;

	//*************************************************************************
	private class ButtonDelegate extends AbstractEditorDelegate<Void, JButton>{
		private static final long serialVersionUID = -4285464787999811767L;

		/**
		 * Registers the delegate on the shared image button, so a click inside an editable image
		 * cell reaches `actionPerformed`.
		 */
		public ButtonDelegate(final AplTableCellEditor editor, final JButton boton){
			super(editor, boton);
			getComponent().addActionListener(this);
		}

		@Override
		public void actionPerformed(final ActionEvent e){
			// The image is read before `editingStopped`, because stopping the edit resets the
			// table's editing row to -1 and the row would be lost.
			byte[] imagen = (byte[])getImagen(modeloPreguntas, tblPreguntas.getEditingRow());

			tblPreguntas.editingStopped(null);
			if(imagen != null){
				AplImageField aplImageField = new AplImageField(new ImageIcon(imagen));
				aplImageField.setForm(DatosImportarPreguntas.this);
				aplImageField.showImageInNewFrame();
			}
		}

		@Override
		public Void getCellEditorValue(){
			return null;
		}

		public void setValue(Object value){
			//Al pinchar en el componente no se necesita el value
		}
	}

	/**
	 * These localized texts are stored in the TIPO column and compared by value in
	 * `cargarPreguntas` and `getModelBackgroundColor`, so they act as row-type keys as well as
	 * display text.
	 */
	private static final String PREGUNTA								= Misc.getBundle("DatosImportarPreguntas.pregunta");
	private static final String RESPUESTA								= Misc.getBundle("DatosImportarPreguntas.respuesta");
	private static final String RESPUESTA_CORRECTA						= Misc.getBundle("DatosImportarPreguntas.respuestaCorrecta");
	private static final String RESPUESTA_INCORRECTA					= Misc.getBundle("DatosImportarPreguntas.respuestaIncorrecta");
	/**
	 * Card names shown in `pnlPreguntas`: the single table, or the base and translated tables side
	 * by side.
	 */
	private static final String CARD_PREGUNTAS							= "cardPreguntas";
	private static final String CARD_PREGUNTAS_TRADUCIR					= "cardPreguntasTraducir";

	/**
	 * Backgrounds for duplicated answers and for questions with an unusual answer count; the
	 * legend labels in `iniciarComponentes` use the same colours.
	 */
	private static final Color WARNING_COLOR							= new Color(204, 246, 255);
	private static final Color WARNING_SELECTED_COLOR					= new Color(170, 221, 255);
	private static final Color WARNING_COLOR_MAS_MENOS_RESPUESTAS		= new Color(214, 214, 214);
	private static final Color WARNING_SELECTED_COLOR_MAS_MENOS_RESPUESTAS
																		= new Color(171, 171,  171);

	/**
	 * Field injection happens after the constructor returns, so these repositories can first be
	 * used in `init` and in the workers it starts, not while the dialog is being built.
	 */
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	@Autowired
	private PreguntaRepository preguntaRepository;
	@Autowired
	private PreguntaIdiomaRepository preguntaIdiomaRepository;

	// Inicio declaraci\u00f3n de componentes
	private AplComboBox<CentroItemDto>   	cmbCentro;
	private AplComboBox<AsignaturaItemDto>	cmbAsignatura;
	private AplComboBox<CursoItemDto>		cmbCurso;
	private AplComboBox<String>				cmbTema;
	private AplComboBox<TipoIdiomaHoja> 	cmbIdioma;
	private AplComboBox<TipoIdiomaHoja> 	cmbTraducir;
	private AplLabel						lblPreguntasDuplicadas;
	private AplLabel 						lblRespuestasDuplicadas;
	private AplLabel						lblSinCorrecta;
	private AplLabel						lblMasMenosRespuestas;
	private AplLabel						lblColorPreguntasDuplicadas;
	private AplLabel 						lblColorRespuestasDuplicadas;
	private AplLabel						lblColorSinCorrecta;
	private AplLabel						lblColorMasMenosRespuestas;
	private AplTable 						tblPreguntas;
	private AplTable						tblPreguntasBase;
	private AplTable						tblPreguntasTraducir;
	private JButton 						btnTraducir;
	private JButton 						btnAceptar;
	private JCheckBox 						chkBarajarPreguntas;
	private JCheckBox   					chkBarajarRespuestas;
	private JPanel							pnlPreguntas;
	// Fin declaraci\u00f3n de componentes

	private final ItemHandler 			itemHandler 			= new ItemHandler();
	/**
	 * A single `ImageButtonRenderer` instance paints every image cell of the main table.
	 */
	private final IdiomaItemHandler 	idiomaItemHandler 		= new IdiomaItemHandler();
	private final ImageButtonRenderer 	imageButtonRenderer 	= new ImageButtonRenderer();

	// Variables de trabajo...
	private final CentroItemDto			centroItemDto;
	/**
	 * Selection passed in by the caller; the combo loaders try to reselect these values once each
	 * list arrives.
	 */
	private final AsignaturaItemDto		asignaturaItemDto;
	private final CursoItemDto			cursoItemDto;
	private final Long					idTema;
	private final List<PreguntaImporter> lista;
	private final TipoPregunta	   		tipoPregunta;
	private final boolean				contieneImagenes;
	/**
	 * Topic title to entity, rebuilt by `cargarTemas` and read when the import resolves the
	 * `cmbTema` selection.
	 */
	private final Map<String, Tema>	   	hTemas 					= new Hashtable<>();
	private final Icon 					activado 				= MiscComponent.getIcon("ver18.png");
	private final Icon					desactivado 			= MiscComponent.getIcon("ver18Disabled.png");
	private final Icon					error 					= MiscComponent.getIcon("verError18.png");

	/**
	 * Translated clones of `lista`, filled only by the translate worker; it stays null until
	 * translation runs.
	 */
	private List<PreguntaImporter>		listaTraducir;
	private AplTableModel  				modeloPreguntas;
	private AplTableModel  				modeloPreguntasBase;
	private AplTableModel				modeloPreguntasTraducir;
	private boolean						aceptar 				= false;
	private boolean						traducir 				= false;
	/**
	 * Set while a worker fills a combo, so `ItemHandler` ignores the selection events fired by
	 * `addItem` and `setSelectedItem` instead of starting a nested reload.
	 */
	private boolean						cargando  				= false;
	/**
	 * Counters reset and recomputed by each `cargarPreguntas` call; `comprobar` reads them to
	 * decide which warnings to show.
	 */
	private int							totalSinCorrecta;
	private int							totalPreguntasDuplicadas;
	private int							totalRespuestasDuplicadas;
	private int							totalPreguntas;
	private JButton 					botonImagenPregunta;
	private JLabel 						iconoImagen;
	/**
	 * Click-navigation state for the duplicate-question legend: the current group, the last row
	 * shown within it, and how many of its rows have been visited.
	 */
	private int							indiceActualPreguntasDuplicadas 	= -1;
	private int							indiceActualArray 					= 0;
	private int							contadorOcurrenciasPreguntaActual 	= 0;
	/**
	 * Model row of each duplicated question's first occurrence mapped to its total occurrences,
	 * first one included; for example, a question at rows 0, 5 and 9 is stored as {0=3}.
	 */
	private Map<Integer, Integer>		preguntasDuplicadasOcurrencias 		= new TreeMap<>();

	/**
	 * Wrap-around positions for the no-correct-answer and unusual-count legends.
	 */
	private int							currentSinCorrecta 					= 0;
	private int							currentMasMenosRespuestas 			= 0;
	/**
	 * True when any imported question carries chapters; the topic combo is then disabled with an
	 * empty entry selected.
	 */
	private boolean						hasTemas							= false;
	/**
	 * Chapter numbers referenced by the sheet, split by whether `findTema` found a topic for them
	 * in the dialog's course.
	 */
	private TreeSet<Integer>			temasAusentes						= new TreeSet<>();
	private TreeSet<Integer>			temasNoAusentes						= new TreeSet<>();

	/**
	 * `super` loads the form description first. The working fields must be assigned before
	 * `iniciarComponentes` and `iniciarTabla`, because those read `tipoPregunta`, `lista` and
	 * `contieneImagenes`.
	 */
	public DatosImportarPreguntas(final Window padre, final CentroItemDto centroItemDto,
			final AsignaturaItemDto asignaturaItemDto, final CursoItemDto cursoItemDto, final Long idTema,
			final List<PreguntaImporter> lista, final TipoPregunta tipoPregunta, final boolean contieneImagenes){
		super(padre, "jfd/DatosImportarPreguntas.jfd", "DatosImportarPreguntas");
		//
		this.centroItemDto    	= centroItemDto;
		this.asignaturaItemDto	= asignaturaItemDto;
		this.cursoItemDto     	= cursoItemDto;
		this.idTema				= idTema;
		this.lista				= lista;
		this.tipoPregunta		= tipoPregunta;
		this.contieneImagenes	= contieneImagenes;
		//
		traducir				= UserData.getInstance().getIdiomaTraducir() != TipoIdiomaHoja.NINGUNO;
		//
		iniciarComponentes();
		// Builds the three models and their tables; rows are only added later, by `init`.
		iniciarTabla();
		//
		setFocusTraversalPolicy(new java.awt.Component[]{cmbCentro, cmbAsignatura, cmbCurso, cmbTema, cmbIdioma,
			cmbTraducir, chkBarajarPreguntas, chkBarajarRespuestas});
		//
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e){
		// The base dialog handles its common buttons first; only the translate and accept buttons
		// are routed here.
		super.actionPerformed(e);
		//
		final Object source = e.getSource();
		//
		if (source == btnTraducir){
			btnTraducirActionPerformed();
		}else if (source == btnAceptar){
			btnAceptarActionPerformed();
		}
	}

	@Override
	public Boolean getValue(){
		return aceptar;
	}

	@Override
	public void salir(){
		// Empties the main model before disposing the dialog.
		modeloPreguntas.removeAll();
		dispose();
	}

	@Override
	public final void setFoco(){
		// Focuses the first row of whichever card is visible: the base table in translation mode,
		// otherwise the single table.
		if (traducir){
			tblPreguntasBase.setSelectedRow(0);
			tblPreguntasBase.requestFocus();
		}else{
			tblPreguntas.setSelectedRow(0);
			tblPreguntas.requestFocus();
		}
	}

	public void showDialog(){
		setVisible(true);
	}

	@Override
	@SuppressWarnings("java:S1172")
	protected void ajustarControles(){
		// Runs at the end of each worker, restoring the cursor and re-enabling the controls that
		// `cargandoDatos` disabled.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		//
		ajustarCarga();
		//
		controles.activar();
	}

	protected void ayuda(){
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
	}

	protected DialogKeyHandler createKeyHandler(){
		return new KeyHandler();
	}

	@SuppressWarnings("java:S1172")
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component){
		// No field-level validation is done here; all checks live in `comprobar`.
		return null;
	}

	/**
	 * Runs checks, topic warnings, duplicate removal and a confirmation, then imports on a
	 * background worker; the dialog stays open unless a question comes back imported.
	 */
	private void btnAceptarActionPerformed(){
		TipoIdiomaHoja idiomaBase =	UserData.getInstance().getIdiomaBase();
		TipoIdiomaHoja idiomaSeleccionado = cmbIdioma.getSelectedItem();
		//
		if (!comprobar()){
			return;
		}

		// If every referenced chapter is missing, the import is blocked. If only some are missing,
		// it continues only when the user answers 0 (yes).
		if(temasNoAusentes.size()==0 && temasAusentes.size()!=0) {
			AplOptionPane.showDialog(getContentPane(),
									 Misc.getBundle("DatosImportarPreguntas.msg.temasAusentes_1",temasAusentes.toString().replaceAll("[\\[\\]]","")),
									 Misc.getBundle("msg.aviso"), 2,false);
			return;
		}else if(temasNoAusentes.size()!=0 && temasAusentes.size()!=0) {
			if(0!=AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("DatosImportarPreguntas.msg.temasAusentes_2",temasAusentes.toString().replaceAll("[\\[\\]]","")),
					Misc.getBundle("msg.aviso"), 2, AplOptionPane.Opcion.YES_NO, 1, false)) {
				return;
			}
			setFoco();
		}

		// Drops repeated questions by signature, so flagged duplicates are never imported twice.
		List<PreguntaImporter> listaLimpia = getListaLimpia(lista);
		//
		List<PreguntaImporter> listaTraducirLimpia	= traducir ? (listaTraducir != null ? getListaLimpia(listaTraducir) : new ArrayList<>()) : new ArrayList<>();
		// The confirmation counts the translated list when translating, otherwise the cleaned base
		// list.
		int totalAImportar							= traducir ? listaTraducirLimpia.size() : listaLimpia.size();
		//
		String msj = traducir ?
						Misc.getBundle("DatosImportarPreguntas.msg.importarTraducir", String.valueOf(totalAImportar), idiomaSeleccionado.getText(), cmbTraducir.getSelectedItem().getText()) :
								Misc.getBundle("DatosImportarPreguntas.msg.importar", String.valueOf(totalAImportar), idiomaSeleccionado.getText());

		// With no base language configured, the import starts without a confirmation.
		boolean importar = idiomaBase == TipoIdiomaHoja.NINGUNO ||
				AplOptionPane.showDialog(this, msj, Misc.getBundle("DatosImportarPreguntas.title"),
				3, AplOptionPane.Opcion.YES_NO, 1) == 0;
		//
		if (importar){
			// Disables the controls and shows a busy state until `finished` calls
			// `ajustarControles` or disposes the dialog.
			cargandoDatos("cargar");
			//
			AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnAceptar"){
				final Tema tema;
				Pregunta preguntaImportada;

				{
					// The instance initializer runs when the worker is created, before it is
					// queued. The empty entry added by `cargarTemas` resolves to a null topic.
					tema = cmbTema.getSelectedItem().equals("") ? null : hTemas.get(cmbTema.getSelectedItem());
				}

				@Override
				public Boolean construct(){
					// Imports into the main question store when there is no base language or the
					// sheet is in the base language. The language is passed as null when no base
					// language exists, and the two shuffle options apply only on this path.
					if(idiomaBase == TipoIdiomaHoja.NINGUNO || idiomaBase == idiomaSeleccionado) {
						preguntaImportada	= preguntaRepository.importar(listaLimpia, tipoPregunta, getCursoItemDto().getId(),
								tema, idiomaBase == TipoIdiomaHoja.NINGUNO ? null : idiomaSeleccionado.toValue(),
								chkBarajarPreguntas.isSelected(), chkBarajarRespuestas.isSelected());
					}

					// A sheet in another language is stored as a language variant of existing
					// questions. Otherwise, a translation is stored in the target language, while
					// `preguntaImportada` keeps the result from the base import.
					if(idiomaBase != TipoIdiomaHoja.NINGUNO && idiomaSeleccionado != idiomaBase) {
						preguntaImportada	= preguntaIdiomaRepository.importar(listaLimpia, TipoPregunta.TEST, tema, idiomaSeleccionado.toValue());
					}else if (traducir) {
						preguntaIdiomaRepository.importar(listaTraducirLimpia, TipoPregunta.TEST, tema, cmbTraducir.getSelectedItem().toValue());
					}
					return true;
				}

				@Override
				public void finished(final Boolean data){

					// With no result or no imported question, the dialog stays open and editable.
					if(data==null || preguntaImportada==null)
					{
						ajustarControles();
						setFoco();
					}
					else if(data)
					{
						// Asks the main window to show the imported question, using the first of
						// its ordered topics, before the dialog closes with `aceptar` set to true.
						TCap.getInstance().getPreguntas().setPreguntaImportada(
								cmbCentro.getSelectedItem(),
								cmbAsignatura.getSelectedItem(),
								cmbCurso.getSelectedItem(),
								preguntaImportada.getTemasOrdenados().getFirst().getId(),
								preguntaImportada.getId(), 
								idiomaSeleccionado);
						aceptar = true;
						dispose();
					}
				}
			};
			//
			worker.queue(getContentPane());
		}else{
			setFoco();
		}
	}

	private void btnTraducirActionPerformed(){
		// Each question is cloned, then its text and every answer text is translated from the base
		// language to the `cmbTraducir` language on a background thread.
		cargandoDatos(Misc.getBundle("traduciendo"));
		//
		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnTraducir"){
			final GoogleTranslate translator = TCapMisc.getGoogleTranslator();

			@Override
			public Boolean construct(){
				// A new list is built on each run, so translating again replaces the earlier
				// translation.
				listaTraducir = new ArrayList<>();
				//
				for (final PreguntaImporter pi : lista){
					PreguntaImporter aux = pi.clone();
					//
					aux.setPregunta(getTraduccion(aux.getPregunta()));
					//
					for (final Integer key : aux.getRespuestas().keySet()){
						// Each answer is a String array whose slot 0 is the A/A+ marker and slot 1
						// the text; only the text is translated.
						aux.getRespuestas().get(key)[1] = getTraduccion(aux.getRespuestas().get(key)[1]);
					}
					listaTraducir.add(aux);
				}
				return true;
			}

			private String getTraduccion(final String texto){
				return translator.translate(texto,
						UserData.getInstance().getIdiomaBase().toValue(),
						cmbTraducir.getSelectedItem().toValue());
			}

			@Override
			public void finished(final Boolean data){
				ajustarControles();
				//
				if (data == null){
					// A null result is taken as a failed translation; the translated table keeps
					// its previous rows.
					AplOptionPane.showDialog(DatosImportarPreguntas.this, Misc.getBundle("msg.errorTraducir"), Misc.getBundle("msg.aviso"), 2);
					setFoco();
				}else if (data){
					// The translated table is rebuilt from scratch, using the same flagging rules
					// as the base table.
					modeloPreguntasTraducir.removeAll();
					cargarPreguntas(modeloPreguntasTraducir, tblPreguntasTraducir, listaTraducir);
					tblPreguntasTraducir.setSelectedRow(0);
					tblPreguntasTraducir.requestFocus();
				}
			}
		};
		//
		worker.queue(getContentPane());
	}

	/**
	 * Returns 1-based positions of questions whose answer count differs from the most common
	 * count. A null answer map counts as 0. For counts 4, 4, 3, 4 the mode is 4, so the result is
	 * [3]; an empty list gives an empty result.
	 */
	private List<Integer> getPreguntasNoModa(List<PreguntaImporter> lista) {

		Map<Integer, Integer> recuentoFrecuencias 					= new Hashtable<>();
		List<Integer> conteosPorPregunta 							= new ArrayList<>();
		for (PreguntaImporter pi : lista) {
			int numRespuestas 										= (pi.getRespuestas() != null) ? pi.getRespuestas().size() : 0;
			conteosPorPregunta.add(numRespuestas);
			recuentoFrecuencias.put(numRespuestas, recuentoFrecuencias.getOrDefault(numRespuestas, 0) + 1);
		}

		// On a tie, the first maximum met in `Hashtable` iteration order wins because the test is
		// a strict greater-than, and that order does not follow insertion.
		int    moda															= -1;
		int    maxFrecuencia												= -1;
		for (Map.Entry<Integer, Integer> entry : recuentoFrecuencias.entrySet())
		{
			if (entry.getValue() > maxFrecuencia){
				maxFrecuencia											= entry.getValue();
				moda												= entry.getKey();
			}
		}

		List<Integer> preguntasNoModa 								= new ArrayList<>();
		for (int i = 0; i < conteosPorPregunta.size() ; i++) {
			// Unboxes the stored count, so this compares values, not `Integer` references.
			if (conteosPorPregunta.get(i) != moda) {
				preguntasNoModa.add(i + 1);
			}
		}
		return preguntasNoModa;
	}

	/**
	 * Builds a key from the trimmed, lowercased question text plus its trimmed answer texts,
	 * sorted and joined with "|". For example, question "Dos?" with answers "b" and "a" gives
	 * "dos?|a|b". Answer order is ignored, answer case is not.
	 */
	private String generarFirmaUnica(final PreguntaImporter pi){
		String textoPregunta = (pi.getPregunta() != null) ? pi.getPregunta().trim().toLowerCase() : "";
		//
		List<String> textosRespuestas = new ArrayList<>();
		//
		if (pi.getRespuestas() != null){
			for (Integer key : pi.getRespuestas().keySet()){
				String aux = pi.getRespuestas().get(key)[1];
				if (aux == null || aux.isEmpty()){
					// An answer with no text but with an image counts as "#onlyImage", so
					// image-only answers still take part in the key.
					if (pi.getRespuestaImagen().get(key).getLeft() != null){
						aux = "#onlyImage";
					}
				}
				textosRespuestas.add((aux != null) ? aux.trim() : "");
			}
		}
		//
		Collections.sort(textosRespuestas);
		// Sorting before the join is what makes two questions with the same answers in a different
		// order collide.
		return textoPregunta + "|" + String.join("|", textosRespuestas);
	}

	/**
	 * Keeps the first question for each signature, in input order, as clones.
	 */
	private List<PreguntaImporter> getListaLimpia(List<PreguntaImporter> lista){
		List<PreguntaImporter> aux 			= new ArrayList<>();
		List<String> firmas 				= new ArrayList<>();
		for (PreguntaImporter pi : lista) {
			String firmaUnica 				= generarFirmaUnica(pi);
			// The signature list is searched linearly for each question.
			if (!firmas.contains(firmaUnica)){
				firmas.add(firmaUnica);
				aux.add(pi.clone());
			}
		}
		return aux;
	}

	/**
	 * Second step of the chain. An empty or null result shows a message and stops the chain;
	 * otherwise the subjects are added, the initial subject is reselected and courses are loaded.
	 */
	private void cargarAsignaturas(){
		cmbAsignatura.removeAllItems();
		//
		AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas"){
			@Override
			public List<AsignaturaItemDto> construct(){
				return asignaturaRepository.findAsignaturas(getCentroItemDto().getId());
			}

			@Override
			public void finished(final List<AsignaturaItemDto> lista){
				if (lista == null || lista.size() == 0){
					mensajeAsignaturas();
				}else{
					// Guards the combo filling so `ItemHandler` does not start a second course
					// load while this one is in progress.
					cargando = true;
					//
					for (final AsignaturaItemDto dto : lista){
						cmbAsignatura.addItem(dto);
					}
					// Reselects the subject passed to the constructor, if the list holds an equal
					// item.
					cmbAsignatura.setSelectedItem(asignaturaItemDto);
					//
					cargando = false;
					//
					cargarCursos();
				}
			}
		};
		//
		worker.queue(getContentPane());
	}

	/**
	 * First step of the chain, started from `init`; on success it loads subjects for the selected
	 * centre.
	 */
	private void cargarCentros(){
		AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros"){
			@Override
			public List<CentroItemDto> construct(){
				// Administrators and coordinators see every centre (no group filter); other users
				// see only their group's centres.
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista){
				if (lista == null || lista.size() == 0){
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), 1);
					cmbCentro.setSelectedIndex(-1);
				}else{
					cargando = true;
					//
					for (final CentroItemDto dto : lista){
						cmbCentro.addItem(dto);
					}
					cmbCentro.setSelectedItem(centroItemDto);
					//
					cargando = false;
					//
					cargarAsignaturas();
				}
			}
		};
		//
		worker.queue(getContentPane());
	}

	/**
	 * Third step; a null result ends the chain without loading topics.
	 */
	private void cargarCursos(){
		cmbCurso.removeAllItems();
		//
		AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(CLASE + ".cargarCursos"){
			@Override
			public List<CursoItemDto> construct(){
				return  cursoRepository.findCursos(getAsignaturaItemDto().getId());
			}

			@Override
			public void finished(final List<CursoItemDto> lista){
				// An empty list still falls through to `cargarTemas`, which then finds no selected
				// course.
				if (lista == null){
					return;
				}
				cargando = true;
				for (final CursoItemDto dto: lista){
					cmbCurso.addItem(dto);
				}
				cmbCurso.setSelectedItem(cursoItemDto);
				cargando = false;
				cargarTemas();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Fills a model with one row per question followed by one row per answer, and flags each row.
	 * A question's missing correct answer is only known once the next question starts, so that
	 * flag is set on the previous question row, and once more after the loop for the last
	 * question. Also records chapter presence, updates the legend counts and attaches click
	 * navigation to the legends.
	 */
	@SuppressWarnings("java:S3776")
	private void cargarPreguntas(final AplTableModel modelo, final AplTable tabla, final List<PreguntaImporter> lista){
		Object[] 				datos 					= new Object[modelo.getColumnCount()];
		String 					tipoActual;
		List<PreguntaImporter>	aux 					= new ArrayList<>();
		List<String> 			respuestas 				= new ArrayList<>();
		Map<Integer, Optional<Tema>>
								mapTemas				= new HashMap<>();
		List<String> 			firmas 					= new ArrayList<>();
		List<Integer> 			filas 					= new ArrayList<>();
		int 					filaPregunta 			= 0;
		boolean 				respuestaCorrecta 		= false;
		List<Integer> 			preguntasMasMenosRespuestas
														= getPreguntasNoModa(lista);
		totalSinCorrecta 								= 0;
		List<Integer> 			sinCorrectas 			= new ArrayList<>();
		totalPreguntasDuplicadas						= 0;
		List<Integer> 			preguntasDuplicadas 	= new ArrayList<>();
		totalRespuestasDuplicadas						= 0;
		List<Integer> 			respuestasDuplicadas	= new ArrayList<>();
		List<Integer> 			respuestasMasMenos 		= new ArrayList<>();

		totalPreguntas									= 0;

		lista.forEach(pi -> aux.add(pi.clone()));
		// Works on clones so that `aux.get(totalPreguntas)` lines up with the current question
		// while signatures are built.
		for (final Object o: convertir(aux)){
			// Row layout from `convertir`: [0] chapters, [1] marker, [2] tags, [3] difficulty, [4]
			// LaTeX flag, [5] text, [6] image bytes, [7] image path.
			tipoActual		= getTipo(((Object[])o)[1]);
			// Obtenemos los datos.
			datos[NUM_PREGUNTA]						= tipoActual.equals(PREGUNTA) ? String.valueOf(totalPreguntas + 1) : "";
			datos[TEMAS_PREGUNTAS]					= tipoActual.equals(PREGUNTA) ? ((Object[])o)[0] : null;
			datos[TIPO]								= tipoActual;
			datos[ETIQUETA]							= tipoActual.equals(PREGUNTA) ? ((Object[])o)[2] : null;
			datos[DIFICULTAD]						= ((Object[])o)[3];
			datos[LATEX]							= isLatex(((Object[])o)[4]);
			datos[TEXTO]							= ((Object[])o)[5];
			datos[IMAGEN]							= iconoImagen;
			//
			datos[IMAGEN_PREGUNTA]					= ((Object[])o)[6];
			datos[RUTA_IMAGEN_PREGUNTA]				= ((Object[])o)[7];
			//
			if (tipoActual.equals(PREGUNTA)){
				// Registramos qué temas indicados existen en BBDD y cuáles no
				if(datos[TEMAS_PREGUNTAS]!=null) {
					// Commas become spaces, the text is split on whitespace, and only numeric
					// tokens are kept, distinct and sorted. For example, "3, 1 x 3" gives [1, 3].
					List<Integer> capitulos = Arrays.stream(((String)datos[TEMAS_PREGUNTAS]).trim().replaceAll(",\\s*", " ").split("\\s+"))
												 .filter(c -> c.matches("\\d+"))
												 .map(Integer::parseInt)
												 .distinct()
												 .sorted()
												 .toList();
					for(Integer capitulo: capitulos) {
						// `mapTemas` caches each lookup, so each chapter is queried once per call.
						if(mapTemas.get(capitulo)==null) {
							// `findTema` is queried with the course passed to the constructor, not
							// the current combo selection.
							Optional<Tema> temaOpt= mapTemas.computeIfAbsent(capitulo, k -> preguntaRepository.findTema(cursoItemDto.getId(), capitulo));
							if (temaOpt.isEmpty()) {
								temasAusentes.add(capitulo);
							} else {
								temasNoAusentes.add(capitulo);
							}
						}
					}
				}
				//
				// Comprobamos si la pregunta anterior (si la hay) no tiene respuesta correcta (SIN CORRECTA).
				if (tipoPregunta == TipoPregunta.TEST && totalPreguntas > 0 && !respuestaCorrecta){
					// The previous question had no A+ answer, so its row's flag turns false and it
					// joins the no-correct-answer list.
					modelo.setValueAt(false, filaPregunta, SIN_CORRECTA);
					sinCorrectas.add(filaPregunta);
					totalSinCorrecta++;
				}
				// Every new question row starts as having a correct answer; a later question or
				// the final check may turn this false.
				datos[SIN_CORRECTA] = true;

				// Compares questions by signature, not by displayed text.
				String firmaUnica = generarFirmaUnica(aux.get(totalPreguntas));

				// Comprobamos si ha aparecido una pregunta duplicada (PREGUNTA DUPLICADA)
				if (firmas.contains(firmaUnica)){
					datos[DUPLICADA] = true;
					totalPreguntasDuplicadas++;
					// `filas` runs parallel to `firmas`, so the same index gives the model row of
					// the first occurrence.
					int posicion = firmas.indexOf(firmaUnica);
					int filaOriginal = filas.get(posicion);

					// The count starts at 2 on the first repeat, covering the original and this
					// copy.
					preguntasDuplicadasOcurrencias.put(filaOriginal,
							preguntasDuplicadasOcurrencias.get(filaOriginal) != null ? preguntasDuplicadasOcurrencias.get(filaOriginal) + 1 : 2);

					// The original row is marked and listed only once, however many copies follow.
					if (Boolean.FALSE.equals(modelo.getValueAt(filaOriginal, DUPLICADA))) {
						preguntasDuplicadas.add(filaOriginal);
						modelo.setValueAt(true, filaOriginal, DUPLICADA);
					}
				}else{
					firmas.add(firmaUnica);
					// Before `addRow`, the row count equals the index the new row will take.
					filas.add(modelo.getRowCount());
					datos[DUPLICADA] = false;
				}

				totalPreguntas++;

				// After the increment, `totalPreguntas` is the 1-based position used by
				// `getPreguntasNoModa`.
				boolean isMasMenos = preguntasMasMenosRespuestas.contains(totalPreguntas);
				datos[MAS_MENOS_RESPUESTAS] = isMasMenos;
				if (isMasMenos) {
					// Records the row of the first question with this signature; for a question
					// seen for the first time, that is its own row.
					int posicion = firmas.indexOf(firmaUnica);
					int filaOriginal = filas.get(posicion);
					respuestasMasMenos.add(filaOriginal);
				}

				// Remembers this question's row, so later answers can refer back to it and the
				// correct-answer flag can be written to it.
				filaPregunta = modelo.getRowCount();
				respuestaCorrecta = false;
				respuestas.clear();
			}else{
				// Answers are compared by trimmed text, case-sensitive, and only against earlier
				// answers of the same question, since `respuestas` is cleared at each question
				// row.
				String respuestaLimpia = (datos[TEXTO] != null) ? datos[TEXTO].toString().trim() : "";
				// Image-only answers are shown with the localized text under the key "onlyImage"
				// and are excluded from the duplicate check.
				if ("#onlyImage".equals(datos[TEXTO])) {
					datos[TEXTO] = Misc.getBundle("#onlyImage".substring(1));
					datos[DUPLICADA] = false;
				} else {
					// A repeated answer is marked along with the row computed from the position of
					// its text in `respuestas`.
					if (respuestas.contains(respuestaLimpia)) {
						int filaOriginalRespuesta = (filaPregunta + 1 + respuestas.indexOf(respuestaLimpia));
						if (Boolean.FALSE.equals(modelo.getValueAt(filaOriginalRespuesta, DUPLICADA))) {
							modelo.setValueAt(true, filaOriginalRespuesta, DUPLICADA);
						}
						datos[DUPLICADA] = true;
						respuestasDuplicadas.add(filaOriginalRespuesta);
						totalRespuestasDuplicadas++;
					} else {
						respuestas.add(respuestaLimpia);
						datos[DUPLICADA] = false;
					}
				}
				//
				if (datos[TIPO].equals(RESPUESTA_CORRECTA)){
					// Any A+ answer satisfies the correct-answer check for the current question.
					respuestaCorrecta = true;
				}
			}
			// Agregamos los datos.
			modelo.addRow(datos);
		}
		//
		if (tipoPregunta == TipoPregunta.TEST && totalPreguntas > 0 && !respuestaCorrecta){
			// Applies the previous-question check to the last question, which no following
			// question row would trigger.
			modelo.setValueAt(false, filaPregunta, SIN_CORRECTA);
			sinCorrectas.add(filaPregunta);
			totalSinCorrecta++;
		}
		//
		lblRespuestasDuplicadas.setText(Misc.getBundle("DatosImportarPreguntas.lblRespuestasDuplicadas.text", String.valueOf(totalRespuestasDuplicadas)));
		// The status line shows the number of questions and the total number of rows, answers
		// included.
		lblPreguntasDuplicadas.setText(Misc.getBundle("DatosImportarPreguntas.lblPreguntasDuplicadas.text", String.valueOf(totalPreguntasDuplicadas)));
		lblSinCorrecta.setText(Misc.getBundle("DatosImportarPreguntas.lblSinCorrecta.text", String.valueOf(totalSinCorrecta)));
		lblMasMenosRespuestas.setText(Misc.getBundle("DatosImportarPreguntas.lblMasMenosRespuestas.text", String.valueOf(preguntasMasMenosRespuestas.size())));
		//
		lblEstado.setText(Misc.getBundle("totalPreguntas", String.valueOf(totalPreguntas)) + " / " + Misc.getBundle("totalLineas", String.valueOf(modelo.getRowCount())));
		//

		MouseAdapter adapterForRespuestasDuplicadas = createAdapterSelect(respuestasDuplicadas);
		lblRespuestasDuplicadas.addMouseListener(adapterForRespuestasDuplicadas);
		lblColorRespuestasDuplicadas.addMouseListener(adapterForRespuestasDuplicadas);

		// Sorted into row order, so legend clicks visit duplicate groups from top to bottom.
		preguntasDuplicadas.sort(Comparator.naturalOrder());
		MouseAdapter adapterForPreguntasDuplicadas = createAdapterSelect(preguntasDuplicadas);
		lblPreguntasDuplicadas.addMouseListener(adapterForPreguntasDuplicadas);
		lblColorPreguntasDuplicadas.addMouseListener(adapterForPreguntasDuplicadas);

		MouseAdapter adapterForSinCorrecta = createAdapterSelect(sinCorrectas);
		lblSinCorrecta.addMouseListener(adapterForSinCorrecta);
		lblColorSinCorrecta.addMouseListener(adapterForSinCorrecta);

		MouseAdapter adapterForMasMenosRespuestas = createAdapterSelect(respuestasMasMenos);
		lblMasMenosRespuestas.addMouseListener(adapterForMasMenosRespuestas);
		lblColorMasMenosRespuestas.addMouseListener(adapterForMasMenosRespuestas);

		setFoco();
	}

	/**
	 * Builds a click handler that selects and scrolls to the next flagged row. Each legend keeps
	 * its own cursor in fields, and all legends except the duplicate-answer one wrap around.
	 */
	private MouseAdapter createAdapterSelect(List<Integer> array) {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// Only left clicks act, and an empty list does nothing.
				if (e.getButton() == MouseEvent.BUTTON1 && array.size() != 0) {
					Integer intervalo = 0;

					// Steps through every occurrence of one duplicated question before moving on.
					// It finds the next row after the last shown one whose TEXTO equals that of
					// the group's first row. For example, group {3=3} with copies at rows 10 and
					// 20 selects rows 3, 10 and 20, then the next group.
					if (e.getSource() == lblColorPreguntasDuplicadas || e.getSource() == lblPreguntasDuplicadas) {
						if (indiceActualArray >= array.size()) {
							indiceActualArray = 0;
						}
						for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
							if (tblPreguntas.getValueAt(i, TEXTO).equals(tblPreguntas.getValueAt(array.get(indiceActualArray), TEXTO))) {
								if (i > indiceActualPreguntasDuplicadas) {
									indiceActualPreguntasDuplicadas = i;
									contadorOcurrenciasPreguntaActual++;
									break;
								}
							}
						}
						intervalo = indiceActualPreguntasDuplicadas;
						// Once every occurrence of the group has been visited, moves to the next
						// group and restarts the row search from the top.
						if (contadorOcurrenciasPreguntaActual == preguntasDuplicadasOcurrencias.get(array.get(indiceActualArray))) {
							indiceActualArray++;
							contadorOcurrenciasPreguntaActual = 0;
							indiceActualPreguntasDuplicadas = -1;
						}
					} else if (e.getSource() == lblColorSinCorrecta || e.getSource() == lblSinCorrecta) {
						// Wraps to the first flagged question after the last one.
						if (currentSinCorrecta >= array.size()) {
							currentSinCorrecta = 0;
						}
						intervalo = array.get(currentSinCorrecta);
						currentSinCorrecta++;
					} else if (e.getSource() == lblColorMasMenosRespuestas || e.getSource() == lblMasMenosRespuestas) {
						if (currentMasMenosRespuestas >= array.size()) {
							currentMasMenosRespuestas = 0;
						}
						intervalo = array.get(currentMasMenosRespuestas);
						currentMasMenosRespuestas++;
					} else {
						// Duplicate-answer clicks always jump to the first entry of the list.
						intervalo = array.get(0);
					}
					tblPreguntas.setRowSelectionInterval(intervalo, intervalo);

					// Uses the visible height so the selected row scrolls to the top of the view.
					Rectangle rect = tblPreguntas.getCellRect(intervalo, 0, true);
					rect.height = tblPreguntas.getVisibleRect().height;
					tblPreguntas.scrollRectToVisible(rect);
				}
			}
		};
	}

	/**
	 * Last step of the chain: lists the course's ordered topic titles and fills `hTemas`.
	 */
	private void cargarTemas(){
		hTemas.clear();
		cmbTema.removeAllItems();
		//
		AbstractAplSwingWorker<Curso, Void> worker = new AbstractAplSwingWorker<Curso,Void>(CLASE + ".cargarTemas"){
			@Override
			public Curso construct(){
				return getCursoItemDto() == null ? null : cursoRepository.findById(getCursoItemDto().getId()).orElse(null);
			}

			@Override
			public void finished(final Curso curso){
				if (curso != null){
					curso.getTemasOrdenados().forEach(t -> {
						cmbTema.addItem(t.getTitulo());
						hTemas.put(t.getTitulo(), t);
					});
					// When the sheet supplies chapters, an empty topic is forced and the combo is
					// disabled, so the import gets a null topic and relies on each question's
					// chapters.
					if(hasTemas) {
						cmbTema.addItem("");
						cmbTema.setSelectedItem("");
						cmbTema.setEnabled(false);
					}else if(idTema != null) {
						// The topic is only selected if idTema belongs to the loaded course.
						hTemas.values().stream()
								.filter(t -> t.getId().equals(idTema)).findFirst()
								.ifPresent(t -> cmbTema.setSelectedItem(t.getTitulo()));
					}
				}
			}
		};
		//
		worker.queue(getContentPane());
	}

	/**
	 * Checks run in order, and the first failure stops: centre, subject, course, topic selection,
	 * then yes/no warnings for duplicates and for missing correct answers.
	 */
	private boolean comprobar(){
		if (cmbCentro.getSelectedIndex() == -1){
			AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinCentro"), Misc.getBundle("msg.aviso"), 2);
			cmbCentro.requestFocus();
			return false;
		}
		//
		if (cmbAsignatura.getSelectedIndex() == -1){
			AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinAsignatura"), Misc.getBundle("msg.aviso"), 2);
			cmbAsignatura.requestFocus();
			return false;
		}
		//
		if (cmbCurso.getSelectedIndex() == -1){
			AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinCurso"), Misc.getBundle("msg.aviso"), 2);
			cmbCurso.requestFocus();
			return false;
		}else if (cmbTema.getSelectedIndex() == -1){
			AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinTema"), Misc.getBundle("msg.aviso"), 2);
			cmbTema.requestFocus();
			return false;
		}
		//
		if (totalPreguntasDuplicadas != 0 || totalRespuestasDuplicadas != 0 ){
			//
			if (AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.duplicadas"),
					Misc.getBundle("msg.aviso"), 2, AplOptionPane.Opcion.YES_NO, 1) == 1 ){
				// Option 1 (no) cancels the import and returns focus to the table.
				setFoco();
				return false;
			}
		}
		//
		if(totalSinCorrecta != 0){
			// The message key ends in ".1" or ".n", depending on whether one or several questions
			// lack a correct answer.
			if (AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinCorrecta." + (totalSinCorrecta == 1 ? "1" : "n"), String.valueOf(totalSinCorrecta)),
					Misc.getBundle("msg.aviso"), 2, AplOptionPane.Opcion.YES_NO, 1) == 1){
				setFoco();
				return false;
			}
		}
		//
		if (traducir){
			// Both tables must have the same number of rows, which fails while translation has not
			// been run and the translated table is still empty.
			if (tblPreguntasBase.getRowCount() != tblPreguntasTraducir.getRowCount()){
				AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.traducir"), Misc.getBundle("msg.aviso"), 2);
				tblPreguntasBase.requestFocus();
				return false;
			}
		}
		//
		return true;
	}

	/**
	 * Flattens each question into one 8-slot row, marked "Q", followed by one row per answer in
	 * the key order of its answer map. Chapters are shown as their string form without square
	 * brackets, and tags have their whitespace collapsed.
	 */
	private List<Object[]> convertir(final List<?> lista){
		final List<Object[]> l = new ArrayList<>();
		//
		for (final PreguntaImporter preguntaImporter : (List<PreguntaImporter>)lista){
			ImmutablePair<byte[],String> preguntaPair = preguntaImporter.getImagen();
			//
			l.add(new Object[]{(preguntaImporter.getCapitulos() == null ? null :
								preguntaImporter.getCapitulos().toString().replaceAll("[\\[\\]]", "")),
								"Q",
								(preguntaImporter.getEtiquetas() == null ? null : preguntaImporter.getEtiquetas().trim().replaceAll("\\s+", " ")),
								(preguntaImporter.getValorDificultad() == null ? null : preguntaImporter.getValorDificultad().toString()),
								preguntaImporter.getLatex(),
								preguntaImporter.getPregunta(),
								(preguntaPair != null ? preguntaPair.getLeft() : null),
								(preguntaPair != null ? preguntaPair.getRight(): null)});
			//
			for (final Integer key: preguntaImporter.getRespuestas().keySet()){
				// Slot 0 of the answer array becomes the type marker; slot 1 is the text.
				String aux = preguntaImporter.getRespuestas().get(key)[1];
				if (aux == null || aux.length() == 0 ){
					// Matches `generarFirmaUnica`, so image-only answers get the same "#onlyImage"
					// marker in both places.
					if (preguntaImporter.getRespuestaImagen().get(key).getLeft() != null){
						aux = "#onlyImage";
					}
				}
				//
				ImmutablePair<byte[],String> respuestaPair = (preguntaImporter.getRespuestaImagen().get(key));
				l.add(new Object[]{null,
								   preguntaImporter.getRespuestas().get(key)[0],
								   null,
								   null,
								   preguntaImporter.getRespuestaLatex().get(key),
								   aux,
								   (respuestaPair != null ? respuestaPair.getLeft() : null),
								   (respuestaPair != null ? respuestaPair.getRight() : null)});
			}
		}
		return l;
	}

	private AsignaturaItemDto getAsignaturaItemDto(){
		return cmbAsignatura.getSelectedItem();
	}

	private CentroItemDto getCentroItemDto(){
		return cmbCentro.getSelectedItem();
	}

	/**
	 * Centres the number and difficulty columns; other columns keep the renderer's default
	 * alignment.
	 */
	private java.awt.Component getColumnTableCellRendererComponent(final java.awt.Component componente, final int column){
		if (column == NUM_PREGUNTA || column == DIFICULTAD){
			((AplTableCellRenderer.InertLabel)(Object)componente).setHorizontalAlignment(SwingConstants.CENTER);
		}
		//
		return componente;
	}

	private CursoItemDto getCursoItemDto(){
		return cmbCurso.getSelectedItem();
	}

	/**
	 * Picks a row colour by priority: duplicated question, duplicated answer, question whose
	 * SIN_CORRECTA flag is not true, unusual answer count, selection, plain question, correct
	 * answer, then the base colour. The flags are read from `modeloPreguntas` by row index. A row
	 * matching several cases takes the first colour in this order.
	 */
	private Color getModelBackgroundColor(final AplTableModel modelo, final boolean isSelected, final int row, final int column){
		boolean isPregunta = modeloPreguntas.getValueAt(row, TIPO).toString().equals(PREGUNTA),
				isPreguntaValida = isPregunta && !Boolean.TRUE.equals(modeloPreguntas.getValueAt(row, SIN_CORRECTA)),
				isPreguntaDuplicada = isPregunta && Boolean.TRUE.equals(modeloPreguntas.getValueAt(row, DUPLICADA)),
				isRespuestaDuplicada = !isPregunta && Boolean.TRUE.equals(modeloPreguntas.getValueAt(row, DUPLICADA)),
				isRespuestaCorrecta = modeloPreguntas.getValueAt(row, TIPO).toString().equals(RESPUESTA_CORRECTA),
				isMasMenosRespuesta = isPregunta && Boolean.TRUE.equals(modeloPreguntas.getValueAt(row, MAS_MENOS_RESPUESTAS));
		//
		if (isPreguntaDuplicada){
			// Duplicated questions use the error colours, matching the legend label's background.
			return isSelected ? AplTableCellRenderer.ERROR_SELECTED : AplTableCellRenderer.ERROR;
		}
		if (isRespuestaDuplicada){
			return isSelected ? WARNING_SELECTED_COLOR : WARNING_COLOR;
		}
		// Question rows flagged false for SIN_CORRECTA get the modification colour used by the
		// no-correct-answer legend.
		if (isPreguntaValida){
			return isSelected ? TipoOperacion.MODIFICACION.getSeleccion() : TipoOperacion.MODIFICACION.getColor();
		}
		if (isMasMenosRespuesta){
			return isSelected ? WARNING_SELECTED_COLOR_MAS_MENOS_RESPUESTAS : WARNING_COLOR_MAS_MENOS_RESPUESTAS;
		}
		if (isSelected){
			return TCapMisc.IMPORT_SELECTED_COLOR;
		}
		if (isPregunta){
			return TipoOperacion.CREACION.getSeleccion();
		}
		if (isRespuestaCorrecta){
			return TipoOperacion.CREACION.getColor();
		}
		//
		return AplTableCellRenderer.BASE;
	}

	/**
	 * Maps row markers to type texts. "Q" is always a question. In TEST mode, "A+" is a correct
	 * answer, "A" an incorrect one and anything else gives null. In other modes, any non-"Q"
	 * marker is a plain answer.
	 */
	private String getTipo(final Object s){
		if ("Q".equals(s)){
			return PREGUNTA;
		}
		//
		if (tipoPregunta == TipoPregunta.TEST){
			if ("A+".equals(s)){
				return RESPUESTA_CORRECTA;
			}
			if ("A".equals(s)){
				return RESPUESTA_INCORRECTA;
			}
			return null;
		}
		//
		return RESPUESTA;
	}

	/**
	 * Wires the form's components by name. Language controls appear only when a base language is
	 * configured, while the shuffle options appear only when it is not.
	 */
	private void iniciarComponentes(){
		//
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItemListener(itemHandler);
		// Prototype values fix the combo widths so long items do not resize the layout.
		cmbCentro.setPrototypeDisplayValue(new CentroItemDto("XXXXXXXXXX"));
		//
		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.setPrototypeDisplayValue(new AsignaturaItemDto("XXXXXXXXXXXXXXXXXXXX"));
		//
		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.addItemListener(itemHandler);
		cmbCurso.setPrototypeDisplayValue(new CursoItemDto("XXXXXXXXXXXXXXX"));
		//
		getLabel("lblTema", "lblTema.text");
		cmbTema = getComboBox("cmbTema", "cmbTema.toolTipText");
		cmbTema.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		//
		AplLabel lblIdioma = getLabel("lblIdioma", "lblIdioma.text");
		cmbIdioma = getComboBox("cmbIdioma", TipoIdiomaHoja.valuesIdiomas(), "cmbIdioma.toolTipText");
		cmbIdioma.setMaximumRowCount(cmbIdioma.getItemCount());
		cmbIdioma.addItemListener(idiomaItemHandler);
		//
		AplLabel lblTraducir = getLabel("lblTraducir", "lblTraducir.text");
		cmbTraducir = getComboBox("cmbTraducir", TipoIdiomaHoja.valuesIdiomasNinguno(), "cmbIdioma.toolTipText");
		cmbTraducir.setMaximumRowCount(cmbTraducir.getItemCount());
		// The base language is removed from the translation targets, so text is never translated
		// into its own language.
		cmbTraducir.removeItem(UserData.getInstance().getIdiomaBase());
		cmbTraducir.addItemListener(idiomaItemHandler);
		//
		chkBarajarPreguntas = getCheckBox("chkBarajarPreguntas", "chkBarajarPreguntas.text");
		chkBarajarRespuestas = getCheckBox("chkBarajarRespuestas", "chkBarajarRespuestas.text");

		// Without a base language, the language controls are hidden and the grid columns are
		// redefined to close the gap they leave.
		if(UserData.getInstance().getIdiomaBase() == TipoIdiomaHoja.NINGUNO){
			lblIdioma.setVisible(false);
			cmbIdioma.setVisible(false);
			lblTraducir.setVisible(false);
			cmbTraducir.setVisible(false);
			((MigLayout)lblIdioma.getParent().getLayout()).
				setColumnConstraints("[fill][100:n,fill]unrel[fill][450:n,grow,fill]unrel[fill][140:n,fill]unrel[fill][200:n,grow,fill]0[fill]0[fill]0[fill]0[fill]");
			//
		}else{
			chkBarajarPreguntas.setVisible(false);
			chkBarajarRespuestas.setVisible(false);
		}
		//
		pnlPreguntas = getPanel("pnlPreguntas");
		tblPreguntas = getTable("tblPreguntas");
		tblPreguntasBase = getTable("tblPreguntasBase");
		tblPreguntasTraducir = getTable("tblPreguntasTraducir");
		iconoImagen = new JLabel();
		iconoImagen.setHorizontalAlignment(SwingConstants.CENTER);
		iconoImagen.setOpaque(true);
		// A single button instance is shared by every image cell editor.
		botonImagenPregunta = new JButton(MiscComponent.getIcon("ver18.png"));
		botonImagenPregunta.setContentAreaFilled(false); // eliminar el fondo contenido
		botonImagenPregunta.setFocusPainted(false);      // eliminar el contorno cuando se pincha en el boton
		//
		btnTraducir = getButton("btnTraducir", "btnTraducir.toolTipText", "traducir22", AbstractKeyHandler.getText(87));
		//
		lblColorPreguntasDuplicadas = getLabel("lblColorPreguntasDuplicadas", "");
		lblColorPreguntasDuplicadas.setBackground(AplTableCellRenderer.ERROR_SELECTED);
		lblColorPreguntasDuplicadas.setToolTipText(Misc.getBundle("DatosImportarPreguntas.lblPreguntasDuplicadas.toolTipText"));
		//
		lblPreguntasDuplicadas = getLabel("lblPreguntasDuplicadas", "");
		lblPreguntasDuplicadas.setToolTipText(Misc.getBundle("DatosImportarPreguntas.lblPreguntasDuplicadas.toolTipText"));
		//
		lblColorRespuestasDuplicadas = getLabel("lblColorRespuestasDuplicadas", "");
		lblColorRespuestasDuplicadas.setBackground(WARNING_COLOR);
		lblColorRespuestasDuplicadas.setToolTipText(Misc.getBundle("DatosImportarPreguntas.lblRespuestasDuplicadas.toolTipText"));
		//
		lblRespuestasDuplicadas = getLabel("lblRespuestasDuplicadas", "");
		lblRespuestasDuplicadas.setToolTipText(Misc.getBundle("DatosImportarPreguntas.lblRespuestasDuplicadas.toolTipText"));
		//
		lblColorSinCorrecta = getLabel("lblColorSinCorrecta", "");
		lblColorSinCorrecta.setBackground(TipoOperacion.MODIFICACION.getSeleccion());
		lblColorSinCorrecta.setToolTipText(Misc.getBundle("DatosImportarPreguntas.lblSinCorrecta.toolTipText"));
		//
		lblSinCorrecta = getLabel("lblSinCorrecta", "");
		lblSinCorrecta.setToolTipText(Misc.getBundle("DatosImportarPreguntas.lblSinCorrecta.toolTipText"));
		//
		lblColorMasMenosRespuestas = getLabel("lblColorMasMenosRespuestas", "");
		lblColorMasMenosRespuestas.setBackground(WARNING_COLOR_MAS_MENOS_RESPUESTAS);
		lblColorMasMenosRespuestas.setToolTipText(Misc.getBundle("DatosImportarPreguntas.lblMasMenosRespuestas.toolTipText"));
		//
		lblMasMenosRespuestas = getLabel("lblMasMenosRespuestas", "");
		lblMasMenosRespuestas.setToolTipText(Misc.getBundle("DatosImportarPreguntas.lblMasMenosRespuestas.toolTipText"));

		// Long-answer questions hide the shuffle panel and the answer-duplicate legend panel.
		if(tipoPregunta == TipoPregunta.DESARROLLO) {
			chkBarajarPreguntas.getParent().setVisible(false);
			lblRespuestasDuplicadas.getParent().setVisible(false);
		}
		//
		btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(14));
		//
		setTitle(getTitulo());
		// The window size is applied last, after all components exist and the title is set.
		MiscComponent.setWindowSize(this, 6);
	}

	/**
	 * Runs after Spring has injected the repositories, which table loading (through `findTema`)
	 * and the centre loader need. It resets the counters, shows the right card and fills the
	 * tables. It then starts the combo chain and finally selects the languages.
	 */
	@PostConstruct
	@SuppressWarnings({"unused", "java:S1144"})
	private void init(){
		// Resets the state the constructor may have left, since this runs after the constructor on
		// the same instance.
		aceptar 					= false;
		cargando 					= false;
		totalSinCorrecta 			= 0;
		totalPreguntasDuplicadas	= 0;
		totalRespuestasDuplicadas	= 0;
		totalPreguntas				= 0;
		//
		hTemas.clear();
		//
		((CardLayout)pnlPreguntas.getLayout()).show(pnlPreguntas, traducir ? CARD_PREGUNTAS_TRADUCIR : CARD_PREGUNTAS);
		//
		cargarPreguntas(modeloPreguntas, tblPreguntas, lista);
		//
		if (UserData.getInstance().getIdiomaBase() != TipoIdiomaHoja.NINGUNO){
			// The base table is filled only when a base language exists; otherwise its card is
			// never shown.
			cargarPreguntas(modeloPreguntasBase, tblPreguntasBase, lista);
		}
		//
		cargarCentros();
		//
		cmbIdioma.setSelectedItem(UserData.getInstance().getIdiomaBase());
		// Selecting languages may fire `IdiomaItemHandler`, which can reset the translation target
		// and switch the card.
		cmbTraducir.setSelectedItem(UserData.getInstance().getIdiomaTraducir());
	}

	/**
	 * A null LaTeX value counts as false.
	 */
	private boolean isLatex(final Object latex){
		return (Boolean)latex != null && (Boolean)latex != Boolean.FALSE;
	}

	/**
	 * Reads the image bytes from the hidden column of the given row.
	 */
	private Object getImagen(final AplTableModel modelo, final int fila){
		return modelo.getValueAt(fila, IMAGEN_PREGUNTA);
	}

	//*************************************************************************
	private class ImageButtonRenderer extends TCapTableCellRenderer{
		/**
		 * Paints every image cell with one shared label. The view icon means image bytes are
		 * present, the error icon means a path exists without bytes, and the disabled icon means
		 * there is neither.
		 */
		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column){
			iconoImagen.setBackground(getBackgroundColor(isSelected, row, column));
			//
			Object imagen = getImagen(modeloPreguntas, row);
			Object rutaImagen = modeloPreguntas.getValueAt(row, RUTA_IMAGEN_PREGUNTA);
			// Row data comes from `modeloPreguntas`, the only table this renderer is installed on.
			if(imagen != null){
				iconoImagen.setIcon(activado);
				iconoImagen.setToolTipText(Misc.getBundle("btnVerImagenNoAtajo.toolTipText"));
			}else{
				// Image paths are taken as Strings; an empty path counts as no image.
				if(rutaImagen != null && ((String)rutaImagen).length() != 0) {
					iconoImagen.setIcon(error);
					iconoImagen.setToolTipText(Misc.getBundle("btnVerImagenRutaIncorrecta.toolTipText"));
				}else{
					iconoImagen.setIcon(desactivado);
					iconoImagen.setToolTipText(Misc.getBundle("btnVerImagenNoContieneImagen.toolTipText"));
				}
			}
			//
			return iconoImagen;
		}

		@Override
		protected Color getBackgroundColor(final boolean isSelected, final int row, final int column){
			return getModelBackgroundColor(modeloPreguntasBase, isSelected, row, column);
		}
	}

	private class ImageButtonEditor extends AplTableCellEditor{
		/**
		 * Installs the shared button delegate for the image column.
		 */
		private static final long serialVersionUID = 9055848367220422969L;

		public ImageButtonEditor(final ColumnConfig column){
			super(column);
		}

		/**
		 * Every editor instance reuses `botonImagenPregunta` through its own delegate.
		 */
		protected void setEditor(final ColumnConfig config){
			delegate = new ButtonDelegate(this, botonImagenPregunta);
		}
	}

	/**
	 * Read-only model whose only editable cells are image cells with image bytes; this is what
	 * lets the button editor start on a click.
	 */
	private class PreguntaTableModel extends AplTableModel{
		private static final long serialVersionUID = 5518256326773641386L;

		public PreguntaTableModel(final ColumnConfig... config){
			super(config);
		}

		@Override
		public boolean isCellEditable(final int row, final int column){
			// The image check reads `modeloPreguntas`, even when this class backs the base or
			// translated model.
			if (column == IMAGEN && getImagen(modeloPreguntas, row) != null){
				return true;
			}
			//
			return false;
		}
	}

	/**
	 * Builds three models from one column configuration and installs renderers, listeners and the
	 * image editor. Hidden columns are removed from the views, while the models keep them.
	 */
	private void iniciarTabla(){
		final ColumnConfig[] config;
		//
		config = new ColumnConfig[]{new ColumnConfig("Nº", String.class),
									new ColumnConfig(Misc.getBundle("lblTemas.text"), String.class),
									new ColumnConfig(Misc.getBundle("lblTipo.text"), String.class),
									new ColumnConfig(Misc.getBundle("lblEtiquetas.text"), String.class),
									new ColumnConfig(Misc.getBundle("lblDificultad.text"), String.class),
									new ColumnConfig("LaTeX", Boolean.class),
									new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
									new ColumnConfig(Misc.getBundle("imagen"), Object.class),
									new ColumnConfig("", Boolean.class),
									new ColumnConfig("", Boolean.class),
									new ColumnConfig("", Boolean.class),
									new ColumnConfig("", Byte[].class),
									new ColumnConfig("", String.class)};
		//
		modeloPreguntas = new PreguntaTableModel(config);
		// All three models share the same `ColumnConfig` array.
		modeloPreguntasBase = new PreguntaTableModel(config);
		modeloPreguntasTraducir = new PreguntaTableModel(config);
		
		// Widths by model column; the trailing zeros belong to the hidden columns, and the topics
		// column is zeroed when the sheet has no chapters.
		int[] anchoColumnas = {7, 7, 12, 20, 8, 8, 120, 15, 0, 0, 0, 0, 0};
		
		// The same flag later makes `cargarTemas` force an empty, disabled topic.
		hasTemas = lista.stream().anyMatch(pregunta -> pregunta.getCapitulos() != null);

		// Ocultamos la columna de temas si no existen capitulos a la importacion
		if (!hasTemas) {
			anchoColumnas[TEMAS_PREGUNTAS] = 0;
		}

		// The base and translated tables also get selection handlers that mirror each other's
		// selection.
		MiscComponent.initTable(modeloPreguntas, tblPreguntas, new PreguntasTableCellRenderer(), anchoColumnas, new int[0]);
		MiscComponent.initTable(modeloPreguntasBase, tblPreguntasBase, new PreguntasBaseSelectionHandler(), new PreguntasBaseTableCellRenderer(), anchoColumnas, new int[0]);
		MiscComponent.initTable(modeloPreguntasTraducir, tblPreguntasTraducir, new PreguntasTraducirSelectionHandler(), new PreguntasTraducirTableCellRenderer(), anchoColumnas, new int[0]);
		tblPreguntas.setColumnSorting(false);
		tblPreguntasBase.setColumnSorting(false);
		tblPreguntasTraducir.setColumnSorting(false);
		tblPreguntasBase.getScrollPane().getVerticalScrollBar().addAdjustmentListener(new PreguntasBaseScrollListener());
		tblPreguntasTraducir.getScrollPane().getVerticalScrollBar().addAdjustmentListener(new PreguntasTraducirScrollListener());
		// Ocultamos las columnas que afectan al funcionamiento interno.
		tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(MAS_MENOS_RESPUESTAS));
		// Columns are removed from the highest index down (10, 9, 8, then 7), because `getColumn`
		// takes view indices. Removing higher columns first keeps the lower view indices equal to
		// their model indices.
		tblPreguntasBase.getColumnModel().removeColumn(tblPreguntasBase.getColumnModel().getColumn(MAS_MENOS_RESPUESTAS));
		tblPreguntasTraducir.getColumnModel().removeColumn(tblPreguntasTraducir.getColumnModel().getColumn(MAS_MENOS_RESPUESTAS));

		tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(DUPLICADA));
		tblPreguntasBase.getColumnModel().removeColumn(tblPreguntasBase.getColumnModel().getColumn(DUPLICADA));
		tblPreguntasTraducir.getColumnModel().removeColumn(tblPreguntasTraducir.getColumnModel().getColumn(DUPLICADA));

		tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(SIN_CORRECTA));
		tblPreguntasBase.getColumnModel().removeColumn(tblPreguntasBase.getColumnModel().getColumn(SIN_CORRECTA));
		tblPreguntasTraducir.getColumnModel().removeColumn(tblPreguntasTraducir.getColumnModel().getColumn(SIN_CORRECTA));

		// The image column is shown only when the import contains images.
		if(!contieneImagenes) {
			tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(IMAGEN));
			tblPreguntasBase.getColumnModel().removeColumn(tblPreguntasBase.getColumnModel().getColumn(IMAGEN));
			tblPreguntasTraducir.getColumnModel().removeColumn(tblPreguntasTraducir.getColumnModel().getColumn(IMAGEN));
		}

		// Agregamos el listener para la celda de las imágenes de las preguntas.
		tblPreguntas.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// Shows a hand cursor only over image cells that hold image bytes, the same rule
				// used by `isCellEditable`.
				int row = tblPreguntas.rowAtPoint(e.getPoint());
				int col = tblPreguntas.columnAtPoint(e.getPoint());
				tblPreguntas.setCursor((col == IMAGEN && getImagen(modeloPreguntas, row) != null) ?
									   Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) :
									   Cursor.getDefaultCursor());
			}
		});

		// Agregamos el editor/renderer para la celda de las imágenes de las preguntas.
		tblPreguntas.getColumnModel().getColumn(IMAGEN).setCellRenderer(imageButtonRenderer);
		// Renderer and editor are set by `IMAGEN` on the main table only; the other two tables
		// show the image column with their default renderer.
		tblPreguntas.setColumnEditor(IMAGEN, new ImageButtonEditor(tblPreguntas.getColumnConfig(IMAGEN)));
	}

	/**
	 * Clears the dependent combos and disables accept, because a centre without subjects leaves
	 * nothing to import into.
	 */
	private void mensajeAsignaturas(){
		cmbAsignatura.setSelectedIndex(-1);
		cmbCurso.removeAllItems();
		cmbTema.removeAllItems();
		btnAceptar.setEnabled(false);
		//
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", cmbCentro.getSelectedItem().getCodigo()),
				Misc.getBundle("msg.informacion"), 1);
	}

	//*************************************************************************
	private class IdiomaItemHandler implements ItemListener{
		@Override
		public void itemStateChanged(final ItemEvent e){
			// Only selections are handled; the deselection event of each change is ignored.
			if (e.getStateChange() == ItemEvent.SELECTED){
				if (e.getSource() == cmbIdioma){
					// Translation is allowed only when the sheet is in the base language; any
					// other language resets the target to none.
					boolean habilitar = cmbIdioma.getSelectedItem() == UserData.getInstance().getIdiomaBase();
					//
					cmbTraducir.setEnabled(habilitar);
					//
					if (!habilitar){
						cmbTraducir.setSelectedItem(TipoIdiomaHoja.NINGUNO);
					}
				}else if (e.getSource() == cmbTraducir){
					// Changing the target switches the card.
					traducir = cmbTraducir.getSelectedItem() != TipoIdiomaHoja.NINGUNO;
					//
					((CardLayout)pnlPreguntas.getLayout()).show(pnlPreguntas, traducir ? CARD_PREGUNTAS_TRADUCIR : CARD_PREGUNTAS);
					//
					if (traducir && tblPreguntasTraducir.getRowCount() != 0){
						// Clears any earlier translation, so the row-count check in `comprobar`
						// fails until translation runs again.
						modeloPreguntasTraducir.removeAll();
					}
				}
			}
		}
	}

	private class ItemHandler implements ItemListener{
		@Override
		public void itemStateChanged(final ItemEvent e){
			// Reacts only to user-driven selections, not to those made while a loader fills a
			// combo.
			if (e.getStateChange() == ItemEvent.SELECTED){
				if (!cargando){
					Object componente = e.getSource();
					//
					btnAceptar.setEnabled(cmbCurso.getItemCount() != 0);
					//
					if (componente == cmbCentro){
						// A change reloads every level below it through the loader chain.
						cargarAsignaturas();
					}else if (componente == cmbAsignatura){
						cargarCursos();
					}else if (componente == cmbCurso){
						cargarTemas();
					}
				}
			}
		}
	}

	//*************************************************************************
	private class KeyHandler extends DialogKeyHandler{
	/**
	 * Action codes 87 and 14 are the same ones whose shortcut text labels the translate and accept
	 * buttons.
	 */
	private KeyHandler(){
		super(DatosImportarPreguntas.this);
	}

	@Override
	public void keyPressed(final KeyEvent e){
		super.keyPressed(e);
		//
		if (getAction(e.getModifiersEx(), e.getKeyCode()) == 87){
			// `doClick` goes through `actionPerformed`, so the shortcut behaves like a mouse
			// click.
			btnTraducir.doClick();
			e.consume();
		}else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 14){
			btnAceptar.doClick();
			e.consume();
		}
	}
	}

	//*************************************************************************
	private class PreguntasBaseScrollListener implements AdjustmentListener{
		/**
		 * Mirrors vertical scrolling into the translated table. The two listeners do not loop,
		 * because setting a scroll bar to its current value fires no further event.
		 */
		@SuppressWarnings("boxing")
		@Override
		public void adjustmentValueChanged(final AdjustmentEvent e){
			tblPreguntasTraducir.getScrollPane().getVerticalScrollBar().setValue(e.getValue());
		}
	}

	//*************************************************************************
	private class PreguntasBaseSelectionHandler implements ListSelectionListener{
		/**
		 * Keeps the translated table's selection on the same row index as the base table.
		 */
		@Override
		public void valueChanged(final ListSelectionEvent e){
			tblPreguntasTraducir.setSelectedRow(tblPreguntasBase.getSelectedRow());
			tblPreguntasTraducir.scrollToSelection();
		}
	}

	//*************************************************************************
	private class PreguntasBaseTableCellRenderer extends TCapTableCellRenderer{
		/**
		 * Colours base-table rows with the shared priority rules.
		 */
		@Override
		protected Color getBackgroundColor(final boolean isSelected, final int row, final int column){
			return getModelBackgroundColor(modeloPreguntasBase, isSelected, row, column);
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column){
			return getColumnTableCellRendererComponent(super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column), column);
		}
	}

	//*************************************************************************
	private class PreguntasTableCellRenderer extends TCapTableCellRenderer{
		/**
		 * Renderer for the main table's text columns; the image column uses `ImageButtonRenderer`
		 * instead.
		 */
		@Override
		protected Color getBackgroundColor(final boolean isSelected, final int row, final int column){
			return getModelBackgroundColor(modeloPreguntas, isSelected, row, column);
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column){
			return getColumnTableCellRendererComponent(super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column), column);
		}
	}

	//*************************************************************************
	private class PreguntasTraducirScrollListener implements AdjustmentListener{
		/**
		 * Mirrors vertical scrolling back to the base table.
		 */
		@SuppressWarnings("boxing")
		@Override
		public void adjustmentValueChanged(final AdjustmentEvent e){
			tblPreguntasBase.getScrollPane().getVerticalScrollBar().setValue(e.getValue());
		}
	}

	//*************************************************************************
	private class PreguntasTraducirSelectionHandler implements ListSelectionListener{
		/**
		 * Keeps the base table's selection on the same row index as the translated table.
		 */
		@Override
		public void valueChanged(final ListSelectionEvent e){
			tblPreguntasBase.setSelectedRow(tblPreguntasTraducir.getSelectedRow());
			tblPreguntasBase.scrollToSelection();
		}
	}

	//*************************************************************************
	private class PreguntasTraducirTableCellRenderer extends TCapTableCellRenderer{
		/**
		 * Colours translated-table rows through the same priority method.
		 */
		@Override
		protected Color getBackgroundColor(final boolean isSelected, final int row, final int column){
			return getModelBackgroundColor(modeloPreguntasTraducir, isSelected, row, column);
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column){
			return getColumnTableCellRendererComponent(super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column), column);
		}
	}
}
