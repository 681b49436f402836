/*
 * Dialog that sends each checked student their result in one exam of the course. The combo lists
 * the course's corrected and closed exams. Choosing one loads its grades into notas, and table row
 * i always shows notas.get(i). enviar checks the HTML body from the user settings, collects the
 * checked rows and sends them in a background worker that shows each address as it goes. It then
 * writes "sent" or the error text into the result column of each sent row.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.base.tool.ProcessListener;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.NotaRepository;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ShowHelp;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Envía a los alumnos marcados el resultado de un examen corregido del curso (asunto y cuerpo de los ajustes, servidor
 * SMTP de los ajustes); en cada fila queda si se envió o por qué no.
 */
@SuppressWarnings("serial")
@Component
@Scope("prototype")
public class EnviarCorreo extends AbstractAplDialog {
	/**
	 * Both repositories are injected after the constructor, so the exams are loaded in init.
	 */
	@Autowired private ExamenRepository examenRepository;
	@Autowired private NotaRepository notaRepository;
	private final CentroItemDto centro;
	private final CursoItemDto curso;
	private final AplComboBox<ExamenDto> cmbExamen;
	private final AplTable tblAlumnos;
	private final AplTableModel modelo;
	private final JButton btnEnviar;
	/**
	 * Rows are added in this list's order. enviar and finished use its indexes to find the
	 * matching row.
	 */
	private List<AlumnoNotaDto> notas = new ArrayList<>();

	public EnviarCorreo(final Window padre, final CentroItemDto centro, final AsignaturaItemDto asignatura, final CursoItemDto curso) {
		super(padre, "jfd/EnviarCorreo.jfd", "EnviarCorreo");
		this.centro = centro;
		this.curso = curso;
		getLabel("lblCurso", "lblCurso.text");
		getLabel("lblNombreCurso").setText(centro + " / " + asignatura + " / " + curso);
		getLabel("lblExamen", "lblExamen.text");
		cmbExamen = getComboBox("cmbExamen", "lblExamen.text");
		tblAlumnos = getTable("tblAlumnos");
		modelo = new AplTableModel(new ColumnConfig[] { new ColumnConfig(Misc.getBundle("EnviarCorreo.enviar"), Boolean.class, true),
				new ColumnConfig(Misc.getBundle("lblAlumno.text"), String.class), new ColumnConfig(Misc.getBundle("lblCorreo.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblNota.text"), BigDecimal.class), new ColumnConfig(Misc.getBundle("EnviarCorreo.resultado"), String.class) });
		// The widths follow the five columns: send, student, email, grade and result.
		MiscComponent.initTable(modelo, tblAlumnos, new TCapTableCellRenderer(), new int[] { 8, 30, 27, 8, 27 }, new int[] {});
		// Las filas siguen el orden de la lista de notas
		tblAlumnos.setColumnSorting(false);
		btnEnviar = getButton("btnEnviar", "EnviarCorreo.btnEnviar.toolTipText", "correo22", AbstractKeyHandler.getText(14));
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == cmbExamen) {
			cargarAlumnos();
		} else if (e.getSource() == btnEnviar) {
			enviar();
		}
	}

	@Override
	public void setFoco() {
		cmbExamen.requestFocus();
	}

	private void cargarAlumnos() {
		modelo.removeAll();
		final ExamenDto examen = cmbExamen.getSelectedItem();
		// With no exam selected, the list is empty and Enviar is disabled.
		notas = examen == null ? new ArrayList<>() : notaRepository.findNotas(curso, examen, true, false, false);
		for (final AlumnoNotaDto dto : notas) {
			// Marcados los alumnos que reciben correos (ficha del alumno)
			modelo.addRow(new Object[] { Boolean.TRUE.equals(dto.getEnviarCorreo()), dto.getNombreCompleto(), dto.getCorreo(), dto.getNota(), null });
		}
		btnEnviar.setEnabled(!notas.isEmpty());
	}

	private void enviar() {
		// Commits a checkbox still being edited, so the row's latest tick counts.
		if (tblAlumnos.isEditing()) {
			tblAlumnos.getCellEditor().stopCellEditing();
		}
		// An ill-formed body stops the send before any row changes. An empty body (null) passes,
		// because checkHTML accepts null.
		if (!ShowHelp.checkHTML(UserData.getInstance().getCuerpo())) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.cuerpoMensaje"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		final List<AlumnoNotaDto> marcados = new ArrayList<>();
		for (int i = 0; i < notas.size(); i++) {
			// Clears the results of an earlier send, so only this send's outcomes are shown.
			modelo.setValueAt(null, i, 4);
			if (Boolean.TRUE.equals(modelo.getValueAt(i, 0))) {
				marcados.add(notas.get(i));
			}
		}
		if (marcados.isEmpty()) {
			return;
		}
		// The exam is read here, on the event thread. Changing the combo during the send does not
		// change the exam being sent. It cannot be null here, because checked rows exist only
		// after an exam was loaded.
		final Long idExamen = cmbExamen.getSelectedItem().getId();
		cargandoDatos(Misc.getBundle("EnviarCorreo.enviando", ""));
		new AbstractAplSwingWorker<List<AlumnoNotaDto>, Void>(CLASE + ".enviar") {
			@Override
			protected List<AlumnoNotaDto> construct() {
				return examenRepository.enviarCorreo(new ProcessListener<String, Void>() {
					@Override
					public void notifyChunck(final String correo) {
						// Called from the worker thread, so the label change is passed to the
						// event thread.
						SwingUtilities.invokeLater(() -> lblEstado.setText(Misc.getBundle("EnviarCorreo.enviando", correo)));
					}

					@Override
					public void endProcess(final Exception e) {
					}
				}, centro.getId(), idExamen, marcados, true);
			}

			@Override
			protected void finished(final List<AlumnoNotaDto> fallos) {
				ajustarControles();
				lblEstado.setText(null);
				// Without a result the table is left as it is, after the controls are restored.
				if (fallos == null) {
					return;
				}
				for (final AlumnoNotaDto dto : marcados) {
					// A failed student shows the error text set on its DTO, and the rest show
					// "sent". If 5 students are checked and 2 fail, the summary reports 3 sent and
					// 2 failed, with the warning icon.
					modelo.setValueAt(fallos.contains(dto) ? dto.getError() : Misc.getBundle("EnviarCorreo.enviado"), notas.indexOf(dto), 4);
				}
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("EnviarCorreo.msg.enviados", String.valueOf(marcados.size() - fallos.size()),
						String.valueOf(fallos.size())), Misc.getBundle("msg.informacion"), fallos.isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
			}
		}.queue(getContentPane());
	}

	@PostConstruct
	private void init() {
		if (curso == null) {
			AplOptionPane.showDialog(getOwner(), Misc.getBundle("msg.noCurso"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			dispose();
			return;
		}
		// Only exams that are corrected or closed can be sent.
		for (final ExamenDto examen : examenRepository.findExamenes(null, curso.getId(), EstadoExamen.CORREGIDO, EstadoExamen.CERRADO)) {
			cmbExamen.addItem(examen);
		}
		// The listener is registered after the combo is filled, so adding items does not reload
		// the table once per exam. The call below then loads the exam that is selected.
		cmbExamen.addActionListener(this);
		cargarAlumnos();
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
