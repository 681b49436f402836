/*
 * Dialog that removes the checked students from one course. The constructor only builds the
 * controls. Spring fills alumnoCursoRepository after construction, so the first load runs in the
 * @PostConstruct init. Borrar asks for confirmation, deletes in a background worker and then
 * reloads the list, the total and the button state through cargar.
 */
package com.midanix.tcap.gui.utilidades;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Borra del curso los alumnos marcados; el alumno que no está en otro curso se borra también de la base de datos.
 */
@SuppressWarnings("serial")
@Component
@Scope("prototype")
public class BorrarAlumnos extends AbstractAplDialog {
	/**
	 * Field injection means this is still null inside the constructor, so the constructor must not
	 * call cargar.
	 */
	@Autowired private AlumnoCursoRepository alumnoCursoRepository;
	private final CursoItemDto curso;
	private final AplCheckboxList<AlumnoCursoDto> lisAlumnos;
	private final JButton btnMarcar;
	private final JButton btnDesmarcar;
	private final JButton btnBorrar;

	public BorrarAlumnos(final Window padre, final CentroItemDto centro, final AsignaturaItemDto asignatura, final CursoItemDto curso) {
		super(padre, "jfd/BorrarAlumnos.jfd", "BorrarAlumnos");
		this.curso = curso;
		getLabel("lblCurso", "lblCurso.text");
		getLabel("lblNombreCurso").setText(centro + " / " + asignatura + " / " + curso);
		lisAlumnos = getCheckboxList("lisAlumnos", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, "lisAlumnos.toolTipText");
		// The last argument is a key label from AbstractKeyHandler, and each button uses a
		// different index.
		btnMarcar = getButton("btnMarcar", "btnMarcarAlumnos.toolTipText", "marcar18", AbstractKeyHandler.getText(23));
		btnDesmarcar = getButton("btnDesmarcar", "btnDesmarcarAlumnos.toolTipText", "desmarcar18", AbstractKeyHandler.getText(24));
		btnBorrar = getButton("btnBorrar", "BorrarAlumnos.btnBorrar.toolTipText", "borrarTodo22", AbstractKeyHandler.getText(14));
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnMarcar) {
			lisAlumnos.selectAll();
		} else if (e.getSource() == btnDesmarcar) {
			lisAlumnos.clearSelection();
		} else if (e.getSource() == btnBorrar) {
			borrar();
		}
	}

	@Override
	public void setFoco() {
		lisAlumnos.requestFocus();
	}

	private void borrar() {
		final List<AlumnoCursoDto> marcados = lisAlumnos.getSelectedCheckboxsList();
		// Nothing happens when no student is checked. The delete also goes ahead only when the
		// confirmation returns option 0, the first (yes) option; any other answer cancels.
		if (marcados.isEmpty() || AplOptionPane.showDialog(getContentPane(), Misc.getBundle("BorrarAlumnos.msg.confirmar", String.valueOf(marcados.size())),
				Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) != 0) {
			return;
		}
		cargandoDatos(Misc.getBundle("BorrarAlumnos.borrando"));
		new AbstractAplSwingWorker<Integer, Void>(CLASE + ".borrar") {
			@Override
			protected Integer construct() {
				for (final AlumnoCursoDto dto : marcados) {
					// Sin otros cursos, el alumno se borra también (como en Alumnos)
					alumnoCursoRepository.findByIdCursoAndIdAlumno(curso.getId(), dto.getId())
							.ifPresent(l -> alumnoCursoRepository.delete(l, alumnoCursoRepository.countByIdAlumno(dto.getId()) == 1));
				}
				// Reports every checked student, including one whose course link was not found and
				// so was skipped.
				return marcados.size();
			}

			@Override
			protected void finished(final Integer borrados) {
				ajustarControles();
				// Reloads so the removed students leave the list and lblTotal and btnBorrar match
				// the new size.
				cargar();
				// The count is shown only when the worker returned a result.
				if (borrados != null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("BorrarAlumnos.msg.borrados", String.valueOf(borrados)),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}.queue(getContentPane());
	}

	private void cargar() {
		lisAlumnos.setCheckboxModel(alumnoCursoRepository.findAlumnos(curso.getId()));
		getLabel("lblTotal").setText(Misc.getBundle("totalAlumnos", String.valueOf(lisAlumnos.getModel().getSize())));
		// Borrar stays disabled while the course has no students.
		btnBorrar.setEnabled(lisAlumnos.getModel().getSize() > 0);
	}

	@PostConstruct
	private void init() {
		// With no course selected the dialog warns, disposes itself and is never shown.
		if (curso == null) {
			AplOptionPane.showDialog(getOwner(), Misc.getBundle("msg.noCurso"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			dispose();
			return;
		}
		cargar();
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
