/*
 * Shows a test's questions in a table with two modes, chosen by whether a candidate list is given.
 * With no candidate list, only the questions already in the shared id map are shown, and the user
 * reorders them with buttons or by dragging. With a candidate list, the map's questions appear
 * checked, followed by the unchecked candidates that are not yet in the map; the user checks rows,
 * filters by tag text and accepts. Each row keeps its PreguntaFindValue in a hidden model column,
 * and every handler reads and updates question data through it. The shared map, the running
 * selected count and the hidden columns are the state the handlers keep in step.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.type.TipoOperacion;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup a new dialog with its own map, lists and counters.
 */
@Component
@Scope("prototype")
public class DatosGenerarPrueba extends AbstractAplDialog {

	private static final long serialVersionUID = -7540339720596985402L;
	/**
	 * Model column indices, in the order of the ColumnConfig list in iniciarTabla. FIND_VALUE and
	 * COINCIDE_ETIQUETA are removed from the view, and so is SELECCION in ordering mode, so view
	 * indices can differ from these.
	 */
	private static final int SELECCION = 0;
	private static final int ORDEN = 1;
	private static final int DIFICULTAD = 2;
	private static final int ETIQUETAS = 3;
	private static final int EXAMENES = 4;
	private static final int TEMAS = 5;
	private static final int CORRECTAS = 6;
	private static final int TEXTO = 7;
	private static final int FIND_VALUE = 8;
	private static final int COINCIDE_ETIQUETA = 9;
	/**
	 * Background for rows whose tags match the filter text; it is also the colour of the legend
	 * label.
	 */
	private static final Color COLOR_ETIQUETA = TipoOperacion.MODIFICACION.getSeleccion();
	/**
	 * Card names for the CardLayout in pnlSeleccionar; ajustarPaneles picks one by mode.
	 */
	private static final String CARD_MARCAR = "cardMarcar";
	private static final String CARD_MOVER = "cardMover";

	@Autowired
	private PreguntaRepository preguntaRepository;

	private AplLabel lblColorErroneas;
	private AplLabel lblErroneas;
	private AplLabel lblColorCoincide;
	private AplLabel lblCoincide;
	private AplLabel lblPreguntasSeleccionadas;
	private AplLabel lblPreguntasNoSeleccionadas;
	private AplTable tblPreguntas;
	private AplTextField texEtiquetas;
	private JButton btnMarcar;
	private JButton btnDesmarcar;
	private JButton btnPrincipio;
	private JButton btnSubir;
	private JButton btnBajar;
	private JButton btnFinal;
	private JButton btnAceptar;
	private JButton btnPregunta;
	private JButton btnPrevisualizarPregunta;
	private JButton btnPrevisualizarExamen;
	private JList<String> lisTemas;
	private JPanel pnlEtiquetas;
	private JPanel pnlSeleccionar;
	private AplTableModel modeloPreguntas;
	/**
	 * Null selects ordering mode. Non-null means marking mode and supplies the candidate rows.
	 */
	private final List<PreguntaFindValue> listaPregunta;
	/**
	 * Owned by the caller and changed in place: rebuilt by ordenarPreguntas, and synced to the
	 * checked rows by btnAceptarActionPerformed.
	 */
	private final Map<Long, PreguntaFindValue> hPreguntas;
	private final List<Tema> temas;
	private final TipoPregunta tipo;
	/**
	 * Target number of questions, compared against the checked count. The short constructor passes
	 * 0.
	 */
	private final int totalPreguntas;
	/**
	 * Rows whose answer count is strictly greater than this are painted as errors, and accepting
	 * them needs a confirmation.
	 */
	private final int respuestasMaximas;
	/**
	 * Running count of checked rows. The checkbox handler, the space key and marcar update it, and
	 * setPreguntasSeleccionadas displays it.
	 */
	private int seleccionadas;

	/**
	 * Ordering mode: no candidate list, a target of 0 and an answer limit of 5.
	 */
	public DatosGenerarPrueba(final Window padre, final Map<Long, PreguntaFindValue> hPreguntas, final List<Tema> temas,
			final TipoPregunta tipo) {
		this(padre, null, hPreguntas, 0, 5, temas, tipo);
	}

	/**
	 * The init steps run in a fixed order. Widgets are bound before the table model is built on
	 * tblPreguntas, rows are loaded into that model, and ajustarControles runs last because it
	 * selects row 0 and sets focus.
	 */
	public DatosGenerarPrueba(final Window padre, final List<PreguntaFindValue> listaPregunta,
			final Map<Long, PreguntaFindValue> hPreguntas, final int totalPreguntas, final int respuestasMaximas,
			final List<Tema> temas, final TipoPregunta tipo) {
		super(padre, "jfd/DatosGenerarPrueba.jfd", "DatosGenerarPrueba");
		this.listaPregunta = listaPregunta;
		this.hPreguntas = hPreguntas;
		this.totalPreguntas = totalPreguntas;
		this.respuestasMaximas = respuestasMaximas;
		this.temas = temas;
		this.tipo = tipo;
		// Every question from the map is loaded checked, so the map size is the starting count.
		seleccionadas = hPreguntas.size();

		iniciarComponentes();
		iniciarTabla();
		cargarTemas();
		cargarPreguntas();
		ajustarControles();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Base handling runs first; then the source button picks the local action.
		super.actionPerformed(e);
		if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		} else if (e.getSource() == btnMarcar) {
			marcar(true);
		} else if (e.getSource() == btnDesmarcar) {
			marcar(false);
		} else if (e.getSource() == btnPrincipio) {
			btnPrincipioActionPerformed();
		} else if (e.getSource() == btnSubir) {
			btnSubirActionPerformed();
		} else if (e.getSource() == btnBajar) {
			btnBajarActionPerformed();
		} else if (e.getSource() == btnFinal) {
			btnFinalActionPerformed();
		} else if (e.getSource() == btnPrevisualizarPregunta) {
			btnPrevisualizarActionPerformed(true);
		} else if (e.getSource() == btnPrevisualizarExamen) {
			btnPrevisualizarActionPerformed(false);
		} else if (e.getSource() == btnPregunta) {
			btnPreguntaActionPerformed();
		}
	}

	/**
	 * In ordering mode, closing always writes the current row order into the map. In marking mode
	 * the choice is: 0 clicks Accept, which can still leave the dialog open if a confirmation is
	 * declined; 1 discards the changes; anything else keeps the dialog open.
	 */
	@Override
	public void salir() {
		if (listaPregunta == null) {
			ordenarPreguntas();
			dispose();
		} else {
			switch (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.guardar"),
					Misc.getBundle("msg.salir"), 3, AplOptionPane.Opcion.YES_NO_CANCEL, 2)) {
			case 0:
				btnAceptar.doClick();
				break;
			case 1:
				dispose();
				break;
			default:
				setFoco();
				break;
			}
		}
	}

	/**
	 * In marking mode focus goes to the tag filter field; otherwise it goes to the table, but only
	 * if it has rows.
	 */
	@Override
	public void setFoco() {
		if (listaPregunta != null) {
			texEtiquetas.requestFocus();
		} else if (tblPreguntas.getRowCount() != 0) {
			tblPreguntas.requestFocus();
		}
	}

	/**
	 * Shows the marking-mode widgets only when a candidate list exists. The preview worker also
	 * calls this, and it resets the selection to row 0, so callers that need another row must
	 * select it again afterwards.
	 */
	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		MiscComponent.setFocusEnter(getContentPane(), false);
		pnlEtiquetas.setVisible(listaPregunta != null);
		lblColorErroneas.setVisible(listaPregunta != null);
		lblErroneas.setVisible(listaPregunta != null);
		lblColorCoincide.setVisible(listaPregunta != null);
		lblCoincide.setVisible(listaPregunta != null);
		btnAceptar.setVisible(listaPregunta != null);
		btnPrevisualizarExamen.setVisible(listaPregunta == null);
		ajustarPaneles();
		tblPreguntas.setSelectedRow(0);
		lblEstado.setText(Misc.getBundle("totalPreguntas", String.valueOf(tblPreguntas.getRowCount())));
		setFoco();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				1);
	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(java.awt.Component component) {
		return null;
	}

	/**
	 * Ordering mode shows the move buttons; marking mode shows the mark and unmark buttons.
	 */
	private void ajustarPaneles() {
		((CardLayout) pnlSeleccionar.getLayout()).show(pnlSeleccionar,
				listaPregunta == null ? CARD_MOVER : CARD_MARCAR);
	}

	/**
	 * Moves the selected row down one place. On the last row nothing changes. reordenar then
	 * renumbers the visible order column.
	 */
	private void btnBajarActionPerformed() {
		int fila = tblPreguntas.getSelectedRow();

		if (fila < tblPreguntas.getRowCount() - 1) {
			modeloPreguntas.moveRow(fila, fila, fila + 1);
			tblPreguntas.setSelectedRow(fila + 1);
			reordenar();
		}
	}

	/**
	 * First pass counts the checked rows and notes whether any checked row has too many answers.
	 * The dialog closes only if each warning that applies is confirmed.
	 */
	private void btnAceptarActionPerformed() {
		int preguntasSeleccionadas = 0;
		boolean msj = false;

		for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
			if (isSelected(i)) { // Seleccion
				preguntasSeleccionadas++;
				if (isRespuestaMaxima(i)) {
					msj = true;
				}
			}
		}

		// Short-circuit evaluation means each dialog appears only when needed. For example, with
		// totalPreguntas 10, checking 12 rows asks for a confirmation, while checking 10 does not.
		if ((!msj
				|| AplOptionPane.showDialog(this,
						Misc.getBundle("DatosGenerarPrueba.msg.respuestasMaximas", String.valueOf(respuestasMaximas)),
						Misc.getBundle("DatosGenerarPrueba.title"), 3,
						AplOptionPane.Opcion.YES_NO, 1) == 0)
				&& (preguntasSeleccionadas <= totalPreguntas || (preguntasSeleccionadas > totalPreguntas
						&& (AplOptionPane.showDialog(this,
								Misc.getBundle("DatosGenerarPrueba.msg.totalPreguntas"),
								Misc.getBundle("DatosGenerarPrueba.title"), 3,
								AplOptionPane.Opcion.YES_NO, 1) == 0)))) {
			PreguntaFindValue fv;
			// Syncs the map with the table: checked rows are put in, and unchecked rows already in
			// the map are removed.
			for (int j = 0; j < tblPreguntas.getRowCount(); j++) {
				fv = getFindValue(j);
				if (isSelected(j)) {
					hPreguntas.put(fv.getId(), fv);
				} else if (hPreguntas.get(fv.getId()) != null) {
					hPreguntas.remove(fv.getId());
				}
			}
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle(
							preguntasSeleccionadas == 0 ? "DatosGenerarPrueba.msg.noPreguntas"
									: "DatosGenerarPrueba.msg.generar"),
					Misc.getBundle("msg.informacion"), 1);
			dispose();
		}
	}

	/**
	 * Moves the selected row up one place; does nothing on row 0.
	 */
	private void btnSubirActionPerformed() {
		int fila = tblPreguntas.getSelectedRow();

		if (fila > 0) {
			modeloPreguntas.moveRow(fila, fila, fila - 1);
			tblPreguntas.setSelectedRow(fila - 1);
			reordenar();
		}
	}

	/**
	 * Moves the selected row to the last position; does nothing when it is already last.
	 */
	private void btnFinalActionPerformed() {
		int fila = tblPreguntas.getSelectedRow();

		if (fila < tblPreguntas.getRowCount() - 1) {
			modeloPreguntas.moveRow(fila, fila, tblPreguntas.getRowCount() - 1);
			tblPreguntas.setSelectedRow(tblPreguntas.getRowCount() - 1);
			reordenar();
		}
	}

	/**
	 * Opens the question editor bean for the selected row's id. It then refreshes the row's cached
	 * tags, plain text and correct/answer counts from getPreguntaModificada. For example, 4
	 * answers with 1 correct shows "1/4".
	 */
	private void btnPreguntaActionPerformed() {
		if (tblPreguntas.getSelectedRow() == -1) {
			return;
		}

		int fila = tblPreguntas.getSelectedRow();
		PreguntaFindValue fv = getFindValue(fila);
		ModificarPregunta modificarPregunta = TCap.getBean("modificarPregunta",
				ModificarPregunta.class, TCap.getInstance(), fv.getId(), true);
		Pregunta pregunta = modificarPregunta.getPreguntaModificada();

		fv.setEtiquetas(Etiqueta.convertToString(pregunta.getEtiquetas()));
		fv.setCuestion(Misc.html2text(pregunta.getCuestion()));
		// The correct count is the number of ordered answers flagged isCorrecta.
		fv.setCorrectas((int) pregunta.getRespuestasOrdenadas().stream().filter(Respuesta::isCorrecta).count());
		fv.setNumRespuestas(pregunta.getRespuestasOrdenadas().size());

		modeloPreguntas.setValueAt(fv.getEtiquetas(), fila, ETIQUETAS);
		modeloPreguntas.setValueAt(fv.getCorrectas() + "/" + fv.getNumRespuestas(), fila, CORRECTAS);
		modeloPreguntas.setValueAt(fv.getCuestion(), fila, TEXTO);
		modeloPreguntas.setValueAt(fv, tblPreguntas.getSelectedRow(), FIND_VALUE);
	}

	/**
	 * The argument true previews only the selected question; false previews the whole test.
	 * construct builds the JasperPrint, and finished shows it or a no-data message.
	 */
	private void btnPrevisualizarActionPerformed(final boolean pregunta) {
		if (tblPreguntas.getSelectedRow() == -1) {
			return;
		}

		// Saved so finished can select the row again after ajustarControles moves the selection to
		// row 0.
		final int fila = tblPreguntas.getSelectedRow();
		cargandoDatos(Misc.getBundle(pregunta ? "previsualizandoPregunta" : "DatosGenerarPrueba.previsualizando"));

		AbstractAplSwingWorker<JasperPrint, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".previsualizar") {

			@Override
			public JasperPrint construct() throws JRException {
				List<PreguntaFindValue> lista;

				if (pregunta) {
					Pregunta aux = preguntaRepository.findById(getFindValue(tblPreguntas.getSelectedRow()).getId())
							.orElse(null);

					// A missing question gives a null list; generarInforme turns that into a null
					// print, which finished reports as no data.
					lista = aux == null ? null : preguntaRepository.previsualizar(aux);
				} else {
					// Writes the row order into the map first, so the test preview follows the
					// table order.
					ordenarPreguntas();
					lista = preguntaRepository.previsualizar(hPreguntas);
				}

				return generarInforme(lista);
			}

			@Override
			public void finished(final JasperPrint data) {
				if (data == null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getComponentBundle("msg.sinDatos"),
							Misc.getBundle("msg.aviso"), 2);
				} else {
					new JasperViewer(TCap.getInstance(), data, Misc.getComponentBundle("visor"));
				}

				ajustarControles();
				tblPreguntas.setSelectedRow(fila);
			}

		};
		worker.execute(getContentPane());
	}

	/**
	 * Moves the selected row to the top; does nothing when it is already at row 0.
	 */
	private void btnPrincipioActionPerformed() {
		int fila = tblPreguntas.getSelectedRow();

		if (fila > 0) {
			modeloPreguntas.moveRow(fila, fila, 0);
			tblPreguntas.setSelectedRow(0);
			reordenar();
		}
	}

	/**
	 * Adds the map's questions first, checked and sorted by PreguntaFindValue's natural order. In
	 * marking mode, candidates not already in the map follow, unchecked. ORDEN keeps counting
	 * across both groups, so a map of 3 plus 2 new candidates numbers the rows 1 to 5.
	 */
	private void cargarPreguntas() {
		int i = 0;
		Object[] datos = new Object[modeloPreguntas.getColumnCount()];
		List<PreguntaFindValue> aux = new ArrayList<>(hPreguntas.values());

		Collections.sort(aux);
		for (PreguntaFindValue fv : aux) {
			datos[SELECCION] = Boolean.TRUE;
			datos[ORDEN] = ++i;
			// The difficulty is shown one higher than the stored value, so a stored 0 displays as
			// 1.
			datos[DIFICULTAD] = fv.getDificultad() + 1;
			datos[ETIQUETAS] = fv.getEtiquetas();
			datos[EXAMENES] = fv.getExamenes();
			datos[TEMAS] = fv.getCapitulosTexto();

			if (fv.getCorrectas() != null) {
				datos[CORRECTAS] = fv.getCorrectas() + "/" + fv.getNumRespuestas();
			}

			datos[TEXTO] = Misc.html2text(fv.getCuestion());
			datos[FIND_VALUE] = fv;
			datos[COINCIDE_ETIQUETA] = false;

			modeloPreguntas.addRow(datos);
		}

		// Candidates whose id is already in the map were added as checked rows above, so they are
		// skipped here to avoid a second copy.
		if (listaPregunta != null) {
			for (PreguntaFindValue fv : listaPregunta) {
				if (hPreguntas.get(fv.getId()) == null) {
					datos[SELECCION] = Boolean.FALSE;
					datos[ORDEN] = ++i;
					datos[DIFICULTAD] = fv.getDificultad() + 1;
					datos[ETIQUETAS] = fv.getEtiquetas();
					datos[EXAMENES] = fv.getExamenes();
					datos[TEMAS] = fv.getCapitulosTexto();

					if (fv.getCorrectas() != null) {
						datos[CORRECTAS] = fv.getCorrectas() + "/" + fv.getNumRespuestas();
					}

					datos[TEXTO] = Misc.html2text(fv.getCuestion());
					datos[FIND_VALUE] = fv;
					datos[COINCIDE_ETIQUETA] = false;

					modeloPreguntas.addRow(datos);
				}
			}

			setPreguntasSeleccionadas(seleccionadas);
		}
	}

	/**
	 * List positions match the temas indices; both list handlers rely on this to map a selected
	 * index back to a Tema.
	 */
	private void cargarTemas() {
		DefaultListModel<String> listModel = new DefaultListModel<String>();

		temas.forEach(t -> listModel.addElement(" " + t.getCapitulo() + " - " + t.getTitulo()));
		lisTemas.setModel(listModel);
	}

	/**
	 * Clears every tag-match flag so rows go back to their normal colour.
	 */
	private void desmarcarEtiquetas() {
		for (int i = 0; i < modeloPreguntas.getRowCount(); i++) {
			modeloPreguntas.setValueAt(false, i, COINCIDE_ETIQUETA);
		}

		tblPreguntas.repaint();
	}

	/**
	 * A null or empty list yields null instead of a report. The template is the two-column one
	 * when the user setting asks for it.
	 */
	private JasperPrint generarInforme(final List<PreguntaFindValue> lista) throws JRException {
		if (lista == null || lista.isEmpty()) {
			return null;
		}

		Map<String, Object> parametros = TCapMisc.getDefaultParameters();

		parametros.put("previsualizacion", Boolean.TRUE);

		return JasperFillManager.fillReport(getClass().getResourceAsStream(
				"/jasper/" + (UserData.getInstance().isDobleColumna() ? "ConsultarPruebaX2.jasper" : "ConsultarPrueba.jasper")),
				parametros, new DataSource(lista));
	}

	private String getEtiquetas(final int fila) {
		return (String) modeloPreguntas.getValueAt(fila, ETIQUETAS);
	}

	/**
	 * Reads the row's question object from the hidden model column.
	 */
	private PreguntaFindValue getFindValue(final int fila) {
		return (PreguntaFindValue) modeloPreguntas.getValueAt(fila, FIND_VALUE);
	}

	/**
	 * Binds the widgets from the form by name. The action code given to AbstractKeyHandler.getText
	 * for each button must match the case that clicks that button in KeyHandler.keyPressed.
	 */
	private void iniciarComponentes() {
		pnlEtiquetas = getPanel("pnlEtiquetas");
		getLabel("lblEtiquetas", "lblEtiquetas.text", new String[] {});
		texEtiquetas = getTextField("texEtiquetas", "texEtiquetas.toolTipText", new String[] {});
		texEtiquetas.setTextPrompt(Misc.getBundle("ejemploEtiquetas"));
		getLabel("lblTemas", "lblTemas.text", new String[] {});
		lisTemas = getList("lisTemas", ListSelectionModel.SINGLE_SELECTION, "lisTemas.toolTipText");
		// Draws the selected theme in bold.
		lisTemas.setCellRenderer(new DefaultListCellRenderer() {

			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				java.awt.Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				c.setFont(isSelected ? c.getFont().deriveFont(Font.BOLD) : c.getFont());

				return c;
			}

		});
		// A left click on a theme selects the first table row whose chapter text contains that
		// chapter number as a substring. For example, chapter 1 also matches "12".
		lisTemas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON1 || lisTemas.getSelectedIndex() == -1) {
					return;
				}

				String capituloBuscado = String.valueOf(temas.get(lisTemas.getSelectedIndex()).getCapitulo());

				for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
					String capitulosPregunta = getFindValue(i).getCapitulosTexto();

					if (capitulosPregunta == null
							|| !(capitulosPregunta.equals(capituloBuscado) || capitulosPregunta.contains(capituloBuscado))) {
						continue;
					}

					tblPreguntas.setRowSelectionInterval(i, i);

					Rectangle rect = tblPreguntas.getCellRect(i, 0, true);

					// Widening the rectangle to the viewport height scrolls the matched row up to
					// the top of the visible area.
					rect.height = tblPreguntas.getVisibleRect().height;
					tblPreguntas.scrollRectToVisible(rect);
					break;
				}
			}
		});
		tblPreguntas = getTable("tblPreguntas");
		tblPreguntas.addMouseListener(new MouseHandler());
		pnlSeleccionar = getPanel("pnlSeleccionar");
		btnMarcar = getButton("btnMarcar", null, "marcar18", AbstractKeyHandler.getText(20));
		btnDesmarcar = getButton("btnDesmarcar", null, "desmarcar18", AbstractKeyHandler.getText(22));
		btnPrincipio = getButton("btnPrincipio", null, "principio18", AbstractKeyHandler.getText(5));
		btnSubir = getButton("btnSubir", null, "subir18", AbstractKeyHandler.getText(25));
		btnBajar = getButton("btnBajar", null, "bajar18", AbstractKeyHandler.getText(26));
		btnFinal = getButton("btnFinal", null, "final18", AbstractKeyHandler.getText(8));
		lblColorErroneas = getLabel("lblColorErroneas", "", new String[] {});
		lblColorErroneas.setBackground(AplTableCellRenderer.ERROR_SELECTED);
		lblErroneas = getLabel("lblErroneas");
		lblColorCoincide = getLabel("lblColorCoincide", "", new String[] {});
		lblColorCoincide.setBackground(COLOR_ETIQUETA);
		lblCoincide = getLabel("lblCoincide");
		lblPreguntasSeleccionadas = getLabel("lblPreguntasSeleccionadas", "", new String[] {});
		lblPreguntasNoSeleccionadas = getLabel("lblPreguntasNoSeleccionadas", "", new String[] {});
		btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(82));
		btnPregunta = getButton("btnPregunta", null, "preguntas22", AbstractKeyHandler.getText(KeyEvent.VK_T));
		btnPrevisualizarPregunta = getButton("btnPrevisualizarPregunta", "btnPrevisualizarPregunta.toolTipText", "ver22",
				AbstractKeyHandler.getText(KeyEvent.VK_G));
		btnPrevisualizarExamen = getButton("btnPrevisualizarExamen", null, "prueba22", AbstractKeyHandler.getText(16));
		// The title names questions in ordering mode and results in marking mode.
		setTitulo(listaPregunta == null ? Misc.getBundle("DatosGenerarPrueba.title.preguntas") : Misc.getBundle("DatosGenerarPrueba.title.resultados"));
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 6);
	}

	private void iniciarTabla() {
		// The column order here fixes the index constants above.
		modeloPreguntas = new DatosGenerarPruebaTableModel(new ColumnConfig("", Boolean.class), // Seleccion
				new ColumnConfig(Misc.getBundle("orden"), Integer.class), // Orden
				new ColumnConfig(Misc.getBundle("lblDificultad.text"), String.class), // Dificultad
				new ColumnConfig(Misc.getBundle("lblEtiquetas.text"), String.class), // Etiquetas
				new ColumnConfig(Misc.getBundle("lblExamenes.text"), String.class), // Examenes
				new ColumnConfig(Misc.getBundle("lblTemas.text"), String.class), // Temas
				new ColumnConfig(Misc.getBundle("lblCorrectas.text"), String.class), // Correctas/Respuestas
				new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class), // Cuestion
				new ColumnConfig("", PreguntaFindValue.class), // A guardar propiedades en la fila
				new ColumnConfig("", Boolean.class)); // Coincide etiqueta
		// The check column gets width 0 in ordering mode. The correct/answers column gets width 0
		// unless the question type is TEST.
		MiscComponent.initTable(modeloPreguntas, tblPreguntas,
				new DatosGenerarPruebaTableCellRenderer(),
				new int[] {listaPregunta == null? 0 : 5, 8, 8, 10, 10, 8, tipo == TipoPregunta.TEST ? 8 : 0, 120, 0, 0},
				new int[] {});
		// Hidden columns leave only the view; the model keeps them, so getValueAt with model
		// indices still works. The higher index is removed first so the lower index still points
		// at its column.
		tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(COINCIDE_ETIQUETA));
		tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(FIND_VALUE));

		// Removing column 0 shifts every view column left by one, which the renderer undoes.
		// Sorting is off so the row order stays the order the user builds, and drag goes through
		// dragRow, which renumbers.
		if (listaPregunta == null) {
			tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(SELECCION));
			tblPreguntas.setColumnSorting(false);
			tblPreguntas.setDragEnabled(true);
		}

		// The check column only exists in marking mode.
		if (listaPregunta != null) {
			((JCheckBox) tblPreguntas.getCellEditor(SELECCION).getComponent()).addItemListener(new CheckBoxItemHandler());
		}
		// Keeps the theme list in step with the selected row.
		tblPreguntas.addListSelectionListener(new PreguntasSelectionHandler());
	}

	private Boolean isCoinicideEtiqueta(final int fila) {
		return (Boolean) modeloPreguntas.getValueAt(fila, COINCIDE_ETIQUETA);
	}

	/**
	 * Development questions are always selectable. TEST questions need at least one correct
	 * answer, so a null or zero count returns false.
	 */
	private boolean isEditable(final int fila) {
		if (tipo == TipoPregunta.DESARROLLO) {
			return true;
		}

		Integer correctas = getFindValue(fila).getCorrectas();

		if (correctas == null || correctas == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Strictly greater: with a limit of 5, 6 answers is true and 5 is false.
	 */
	private boolean isRespuestaMaxima(final int row) {
		if (getFindValue(row).getNumRespuestas() > respuestasMaximas) {
			return true;
		}

		return false;
	}

	private boolean isSelected(final int fila) {
		return (Boolean) modeloPreguntas.getValueAt(fila, SELECCION);
	}

	/**
	 * Ends any open cell edit first so the editor does not write over the new values. Each
	 * selectable row is set and gets its row index as its order. The count becomes the number of
	 * those rows when marking and 0 when unmarking.
	 */
	private void marcar(final boolean marcar) {
		tblPreguntas.editingStopped(null);

		int marcadas = 0;

		for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
			if (isEditable(i)) {
				modeloPreguntas.setValueAt(marcar, i, SELECCION);
				getFindValue(i).setOrden((long) i);
				marcadas++;
			}
		}

		setPreguntasSeleccionadas(seleccionadas = marcar ? marcadas : 0);
	}

	/**
	 * Flags a row when any of its tags contains any tag typed in the filter. For example, the
	 * filter "alg" matches the tag "algebra". coincide is reset for each row.
	 */
	private void marcarEtiquetas() {
		boolean coincide = false;

		for (int i = 0; i < modeloPreguntas.getRowCount(); i++) {
			for (Etiqueta aux : Etiqueta.convertToSet(getEtiquetas(i))) {
				if (coincide) {
					break;
				}
				for (Etiqueta aux2 : Etiqueta.convertToSet(texEtiquetas.getText())) {
					if (aux.getNombre().contains(aux2.getNombre())) {
						coincide = true;
						break;
					}
				}
			}
			modeloPreguntas.setValueAt(coincide, i, COINCIDE_ETIQUETA);
			coincide = false;
		}

		tblPreguntas.repaint();
	}

	/**
	 * Rebuilds the map from the table, giving each question its zero-based row index as its order.
	 * For example, the third row gets orden 2.
	 */
	private void ordenarPreguntas() {
		PreguntaFindValue fv;

		hPreguntas.clear();

		for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
			fv = getFindValue(i);
			fv.setOrden((long) i);
			hPreguntas.put(fv.getId(), fv);
		}
	}

	/**
	 * Rewrites the visible order column as 1 to n in the current row order.
	 */
	private void reordenar() {
		for (int i = 0; i < tblPreguntas.getRowCount(); i++) {
			modeloPreguntas.setValueAt(i + 1, i, ORDEN);
		}
	}

	/**
	 * With totalPreguntas 10: 12 checked gives -2, so the selected label turns red and the
	 * not-selected label shows 0 in black; 7 checked leaves 3, shown in red; 10 shows both labels
	 * in black.
	 */
	private void setPreguntasSeleccionadas(final int seleccionadas) {
		int noSeleccionadas = this.totalPreguntas - seleccionadas;

		boolean error = noSeleccionadas < 0;
		lblPreguntasSeleccionadas.setForeground(error ?  Color.RED : Color.BLACK);
		lblPreguntasSeleccionadas.setText(Misc.getBundle("lblPreguntasSeleccionadas.text", String.valueOf(seleccionadas)));
		lblPreguntasNoSeleccionadas.setForeground(noSeleccionadas > 0 ?  Color.RED : Color.BLACK);
		lblPreguntasNoSeleccionadas.setText(Misc.getBundle("lblPreguntasNoSeleccionadas.text", error ? "0" : String.valueOf(noSeleccionadas)));
	}

	/**
	 * Reacts to the checkbox editor. A TEST question with more than one correct answer cannot be
	 * checked: the value goes back to false and a message is shown. Checking stamps the current
	 * time in milliseconds as the question's order, and unchecking decreases the count.
	 */
	private class CheckBoxItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (tblPreguntas.getEditorComponent() instanceof JCheckBox) {
				JCheckBox checkBox = (JCheckBox) tblPreguntas.getEditorComponent();
				int fila = tblPreguntas.getSelectedRow();

				if (checkBox.isSelected()) {
					if (tipo == TipoPregunta.TEST && getFindValue(fila).getCorrectas() != null
							&& getFindValue(fila).getCorrectas() > 1) {
						tblPreguntas.editingStopped(null);
						modeloPreguntas.setValueAt(false, fila, SELECCION);
						AplOptionPane.showDialog(getContentPane(),
								Misc.getBundle("DatosGenerarPrueba.msg.multirespuesta"),
								Misc.getBundle("msg.informacion"), 1);
						return;
					}
					seleccionadas++;
					getFindValue(fila).setOrden(new Date().getTime());
				} else {
					seleccionadas--;
				}
			}
			setPreguntasSeleccionadas(seleccionadas);
			tblPreguntas.editingStopped(null);
		}
	}

	/**
	 * Rows that are selectable and within the answer limit use the selection colour, the tag-match
	 * colour or the base colour. All other rows use the error colour.
	 */
	private class DatosGenerarPruebaTableCellRenderer extends TCapTableCellRenderer {

		private static final Set<Integer> CENTRAR = Set.of(Integer.valueOf(ORDEN),
				Integer.valueOf(DIFICULTAD), Integer.valueOf(EXAMENES), Integer.valueOf(CORRECTAS));

		@Override
		protected Color getBackgroundColor(boolean isSelected, int row, int column) {
			if (isSelected && isEditable(row) && !isRespuestaMaxima(row)) {
				return TCapMisc.IMPORT_SELECTED_COLOR;
			} else if (isEditable(row) && !isRespuestaMaxima(row)) {
				return isCoinicideEtiqueta(row) == true ? COLOR_ETIQUETA : BASE;
			}

			return ERROR;
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			java.awt.Component componente = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// In ordering mode the check column is missing from the view, so adding one turns the
			// view index back into a model index before the centring check.
			column = column + (listaPregunta == null? 1 : 0);

			if (CENTRAR.contains(column)) {
				((InertLabel) componente).setHorizontalAlignment(SwingConstants.CENTER);
			}

			return componente;
		}

	}

	/**
	 * Only the check column in marking mode is editable, and not for rows with a known correct
	 * count that isEditable rejects.
	 */
	private class DatosGenerarPruebaTableModel extends AplTableModel {

		private static final long serialVersionUID = -4721330108506135476L;

		public DatosGenerarPruebaTableModel(ColumnConfig... config) {
			super(config);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			if (column != 0 || listaPregunta == null || (getFindValue(row).getCorrectas() != null && !isEditable(row))) {
				return false;
			}

			return true;
		}

		/**
		 * Renumbers after a drag so the order column matches the new positions.
		 */
		@Override
		public void dragRow(int fromIndex, int toIndex) {
			super.dragRow(fromIndex, toIndex);
			reordenar();
		}
	}

	/**
	 * Space on the table toggles the selected row with the same rules as the checkbox, and Tab
	 * moves to the tag field. In marking mode the up and down arrows are handled here and
	 * consumed. Last, the mapped action code clicks its button; unmapped keys return without
	 * consuming the event.
	 */
	private class KeyHandler extends AbstractAplDialog.DialogKeyHandler {

		private KeyHandler() {
			super(DatosGenerarPrueba.this);
		}

		@Override
		public void keyPressed(KeyEvent e) {
			super.keyPressed(e);

			int fila = tblPreguntas.getSelectedRow();

			if (e.getKeyCode() == KeyEvent.VK_SPACE && e.getComponent() == tblPreguntas && fila != -1
					&& isEditable(fila)) {
				boolean sel = isSelected(fila);

				// Only checking is blocked for multi-answer TEST questions; unchecking is always
				// allowed.
				if (!sel && tipo == TipoPregunta.TEST && getFindValue(fila).getCorrectas() > 1) {
					AplOptionPane.showDialog(getContentPane(),
							Misc.getBundle("DatosGenerarPrueba.msg.multirespuesta"),
							Misc.getBundle("msg.informacion"), 1);
					e.consume();
					return;
				}

				modeloPreguntas.setValueAt(!sel, fila, SELECCION);

				if (sel) {
					seleccionadas--;
				} else {
					seleccionadas++;
					// As in the checkbox handler, a newly checked row is stamped with the current
					// time in milliseconds as its order.
					getFindValue(tblPreguntas.getSelectedRow()).setOrden(new Date().getTime());
				}

				setPreguntasSeleccionadas(seleccionadas);
				e.consume();
			} else if (e.getKeyCode() == KeyEvent.VK_TAB && e.getComponent() == tblPreguntas) {
				texEtiquetas.requestFocus();
			} else if (listaPregunta != null && (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN)) {
				seleccionarFila(e.getKeyCode());
				e.consume();
			}

			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 5:
				btnPrincipio.doClick();
				break;
			case 25:
				btnSubir.doClick();
				break;
			case 26:
				btnBajar.doClick();
				break;
			case 8:
				btnFinal.doClick();
				break;
			case 82:
				btnAceptar.doClick();
				break;
			case KeyEvent.VK_T:
				btnPregunta.doClick();
				break;
			case KeyEvent.VK_G:
				btnPrevisualizarPregunta.doClick();
				break;
			case 16:
				btnPrevisualizarExamen.doClick();
				break;
			case 20:
				btnMarcar.doClick();
				break;
			case 22:
				btnDesmarcar.doClick();
				break;
			default:
				return;
			}

			e.consume();
		}

		/**
		 * Moves the selection one row, stopping at the first and last rows.
		 */
		private void seleccionarFila(final int keyCode) {
			int fila = tblPreguntas.getSelectedRow();

			if (fila == -1) {
				return;
			}

			if (keyCode == KeyEvent.VK_UP) {
				if (fila != 0) {
					fila --;
				}
			} else {
				if (fila != tblPreguntas.getRowCount() - 1) {
					fila++;
				}
			}

			tblPreguntas.setSelectedRow(fila);
		}

		/**
		 * Runs the tag filter again on each key release; an empty field clears every match.
		 */
		@Override
		public void keyReleased(KeyEvent e) {
			super.keyReleased(e);

			if (e.getComponent() == texEtiquetas) {
				if (texEtiquetas.isEmpty()) {
					desmarcarEtiquetas();
				} else {
					marcarEtiquetas();
				}
			}
		}

	}

	/**
	 * A double click on the table opens the question editor through btnPregunta.
	 */
	private class MouseHandler extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			java.awt.Component componente = e.getComponent();

			if (e.getClickCount() == 2 && componente == tblPreguntas) {
				btnPregunta.doClick();
			}
		}

	}

	/**
	 * Selects the theme of the row's first listed chapter, unless the theme already selected is
	 * one of the row's chapters. For "3, 7" with theme 7 selected nothing changes; with theme 2
	 * selected, chapter 3 is picked. Adjusting events, an empty table and rows without chapter
	 * text are ignored.
	 */
	private class PreguntasSelectionHandler implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting() || tblPreguntas.getRowCount() == 0) {
				return;
			}

			tblPreguntas.scrollToSelection();

			int fila = tblPreguntas.getSelectedRow();

			if (fila == -1) {
				return;
			}

			String capituloTexto = getFindValue(fila).getCapitulosTexto();

			if (capituloTexto == null || capituloTexto.isEmpty()) {
				return;
			}

			String temaActual = lisTemas.getSelectedIndex() != -1 ? String.valueOf(temas.get(lisTemas.getSelectedIndex()).getCapitulo()) : "";

			if (Arrays.asList(capituloTexto.split(",\\s*")).contains(temaActual)) {
				return;
			}

			String capituloRaiz = capituloTexto.split(",")[0].trim();

			for (int i = 0; i < temas.size(); i++) {
				if (String.valueOf(temas.get(i).getCapitulo()).equals(capituloRaiz)
						&& lisTemas.getSelectedIndex() != i) {
					lisTemas.setSelectedIndex(i);
					lisTemas.ensureIndexIsVisible(i);
					break;
				}
			}
		}

	}

}
