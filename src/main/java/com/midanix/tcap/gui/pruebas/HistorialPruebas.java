/*
 * Lists the current course's tests in a table, keeping examenes in the same order as the model
 * rows. getExamen maps the selected view row back to its DTO. Selecting a row rebuilds the model
 * combo, and the four action buttons are enabled only when that combo has items. So view, print,
 * export and statistics run only with a selected TEST that has models. Closing stores the selected
 * test's id.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplTextField;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.ModeloExamen;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.repository.dto.ExamenEstadisticasDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Pruebas del curso con su fecha, descripción y estado: ver o imprimir un modelo, exportarlo y estadística por pregunta.
 */
@Component
@Scope("prototype")
public class HistorialPruebas extends AbstractPruebas {

	private static final long serialVersionUID = 6398404718407930716L;

	private final AplTable tblExamenes;
	private final AplTableModel modeloExamenes;
	private final AplTable tblEstadisticas;
	private final AplTableModel modeloEstadisticas;
	private final AplComboBox<Integer> cmbModelo;
	private final AplTextField texFichero;
	private final JButton btnExaminar;
	private final JButton btnVer;
	private final JButton btnImprimir;
	private final JButton btnExportar;
	private final JButton btnEstadisticas;
	/**
	 * Starts as an empty list so getExamen and the selection listener have a list before the first
	 * course load.
	 */
	private List<ExamenDto> examenes = List.of();

	public HistorialPruebas(final Window padre) {
		super(padre, "HistorialPruebas");
		tblExamenes = getTable("tblExamenes");
		modeloExamenes = new AplTableModel(new ColumnConfig[] { new ColumnConfig(Misc.getBundle("lblFecha.text")),
				new ColumnConfig(Misc.getBundle("lblDescripcion.text")), new ColumnConfig(Misc.getBundle("lblEstado.text")) });
		MiscComponent.initTable(modeloExamenes, tblExamenes, new TCapTableCellRenderer(), new int[] { 25, 50, 25 }, new int[] {});
		// Acts only once a selection change has settled, so dragging across rows does not reload
		// models on every step.
		tblExamenes.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				examenCambiado();
			}
		});
		tblEstadisticas = getTable("tblEstadisticas");
		modeloEstadisticas = new AplTableModel(new ColumnConfig[] { new ColumnConfig(texto("pregunta"), Long.class),
				new ColumnConfig(texto("aciertos"), Integer.class), new ColumnConfig(texto("fallos"), Integer.class),
				new ColumnConfig(texto("blancos"), Integer.class) });
		MiscComponent.initTable(modeloEstadisticas, tblEstadisticas, new TCapTableCellRenderer(), new int[] { 25, 25, 25, 25 }, new int[] {});
		getLabel("lblModelo", "lblModelo.text");
		cmbModelo = getComboBox("cmbModelo", "cmbModelo.toolTipText");
		getLabel("lblFichero", "lblFichero.text");
		texFichero = getTextField("texFichero", "HistorialPruebas.texFichero.toolTipText");
		texFichero.setText(Paths.get(Misc.getDefaultUserFolder(), texto("fichero")).toString());
		btnExaminar = getButton("btnExaminar", null, "examinar18");
		btnVer = getButton("btnVer", null, "ver22");
		btnImprimir = getButton("btnImprimir", null, "imprimir22");
		btnExportar = getButton("btnExportar", null, "exportar22");
		btnEstadisticas = getButton("btnEstadisticas", null, "listado22");
	}

	@Override
	public void setFoco() {
		tblExamenes.requestFocus();
	}

	@Override
	protected void cursoCambiado() {
		// Replaces the list before the table rows are rebuilt, so row i in the model always
		// matches examenes.get(i).
		examenes = getExamenes();
		modeloExamenes.removeAll();
		for (ExamenDto dto : examenes) {
			// A test without a date shows an empty cell; its state label is looked up as
			// "EstadoExamen." plus the enum name.
			modeloExamenes.addRow(new Object[] { dto.getFecha() == null ? "" : dto.getFecha().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), dto.getDescripcion(),
					Misc.getBundle("EstadoExamen." + dto.getEstado().name()) });
		}
		// Finds the row of the test id stored in UserData. If no test matches, indexOf(null) gives
		// -1, and Math.max below turns that into row 0, the first test.
		final int fila = examenes.indexOf(examenes.stream().filter(x -> Objects.equals(x.getId(), UserData.getInstance().getIdExamen()))
				.findFirst().orElse(null));
		if (!examenes.isEmpty()) {
			tblExamenes.setRowSelectionInterval(Math.max(fila, 0), Math.max(fila, 0));
		}
		// Also runs when the list is empty, clearing the combo and disabling the buttons.
		examenCambiado();
	}

	private ExamenDto getExamen() {
		// convertRowIndexToModel keeps the lookup right when the table view is sorted.
		return tblExamenes.getSelectedRow() == -1 ? null : examenes.get(tblExamenes.convertRowIndexToModel(tblExamenes.getSelectedRow()));
	}

	/** Modelos del examen elegido; sólo las de test tienen modelos que ver, imprimir o exportar */
	private void examenCambiado() {
		cmbModelo.removeAllItems();
		modeloEstadisticas.removeAll();
		final ExamenDto dto = getExamen();
		if (dto != null && TCapMisc.isTipoTest(dto.getEstado())) {
			// Combo items follow getModelos' order. btnVer picks a model by the combo's index in
			// that same list, so the two orders must match.
			getModelos(examenRepository.findById(dto.getId()).orElseThrow()).forEach(m -> cmbModelo.addItem(m.getCodigo()));
		}
		for (JButton boton : new JButton[] { btnVer, btnImprimir, btnExportar, btnEstadisticas }) {
			// Without models all four buttons are disabled, which is what lets the action branches
			// call getExamen without a null check.
			boton.setEnabled(cmbModelo.getItemCount() > 0);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		try {
			if (e.getSource() == btnExaminar) {
				final JFileChooser dialogo = new JFileChooser();
				setSelectedFile(dialogo, texFichero.getText());
				if (dialogo.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
					texFichero.setText(dialogo.getSelectedFile().getPath());
				}
			} else if (e.getSource() == btnVer) {
				// The DTO holds only list columns, so the full entity is loaded to get its models
				// and questions.
				final Examen examen = examenRepository.findById(getExamen().getId()).orElseThrow();
				final ModeloExamen modelo = getModelos(examen).get(cmbModelo.getSelectedIndex());
				new JasperViewer(TCap.getInstance(), informe(preguntaEnExamenRepository.findPreguntas(examen), modelo),
						Misc.getComponentBundle("visor"));
			} else if (e.getSource() == btnImprimir || e.getSource() == btnExportar) {
				final List<File> ficheros = imprimir(getExamen().getId(), texFichero.getText(), e.getSource() == btnExportar);
				// Needs at least one file from imprimir; the message shows the count and the first
				// file's folder.
				informar(texto("msg.ficheros", String.valueOf(ficheros.size()), ficheros.get(0).getParent()), JOptionPane.INFORMATION_MESSAGE);
			} else if (e.getSource() == btnEstadisticas) {
				modeloEstadisticas.removeAll();
				for (ExamenEstadisticasDto dto : examenRepository.findEstadisticas(getExamen().getId())) {
					modeloEstadisticas.addRow(new Object[] { dto.getNumPregunta(), dto.getAciertos(), dto.getFallos(), dto.getBlancos() });
				}
			}
		} catch (final Exception ex) {
			// Failures in any action are shown as errors and leave the dialog open.
			informar(ex.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public void salir() {
		// Stores null when no row is selected.
		guardarParametros(getExamen() == null ? null : getExamen().getId());
		dispose();
	}
}
