/*
 * Swing dialog that lists the chosen course's exams as checkboxes and, through one of two buttons,
 * deletes either the ticked exams or only their grades. Each ticked row is sent to a repository
 * call, and the list is then rebuilt through cursoCambiado. Full deletion picks the repository
 * from the exam's state. Test-type exams go through the inherited examenRepository, and all others
 * go through examenDesarrolloRepository. Rows reuse the Fila record of CerrarPruebas, so they show
 * the same text.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplCheckboxList;
import com.midanix.tcap.db.repository.ExamenDesarrolloRepository;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.pruebas.CerrarPruebas.Fila;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Borra las pruebas marcadas del curso (test y desarrollo) o sólo sus notas. TCap no la abre en modo de evaluación.
 */
@Component
@Scope("prototype")
public class BorrarPruebas extends AbstractPruebas {

	private static final long serialVersionUID = -1650390329993961378L;

	@Autowired
	private ExamenDesarrolloRepository examenDesarrolloRepository;

	private final AplCheckboxList<Fila> lisExamenes;
	private final JButton btnBorrar;
	private final JButton btnBorrarNotas;

	public BorrarPruebas(final Window padre) {
		super(padre, "BorrarPruebas");
		getLabel("lblExamenes", "lblExamenes.text");
		lisExamenes = getCheckboxList("lisExamenes", ListSelectionModel.SINGLE_SELECTION, "BorrarPruebas.lisExamenes.toolTipText");
		btnBorrar = boton("btnBorrar", "borrarTodo22");
		btnBorrarNotas = boton("btnBorrarNotas", "borrar22");
	}

	@Override
	public void setFoco() {
		cmbCurso.requestFocus();
	}

	@Override
	protected void cursoCambiado() {
		// Rebuilds the list from getExamenes with no state argument, unlike CerrarPruebas, which
		// passes the states it accepts. Ticks are lost on each rebuild.
		lisExamenes.setCheckboxModel(getExamenes().stream().map(Fila::new).toList());
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		// A single handler serves both buttons, and this flag separates grade-only deletion from
		// full deletion.
		final boolean notas = e.getSource() == btnBorrarNotas;
		if (notas || e.getSource() == btnBorrar) {
			final List<Fila> filas = lisExamenes.getSelectedCheckboxsList();
			// Nothing ticked only warns. No confirmation is asked and no call is made.
			if (filas.isEmpty()) {
				informar(texto("msg.marcar"), JOptionPane.WARNING_MESSAGE);
			} else if (confirmar(texto(notas ? "msg.borrarNotas" : "msg.borrar", String.valueOf(filas.size())))) {
				for (Fila fila : filas) {
					final Long id = fila.examen().getId();
					if (notas) {
						examenRepository.borrarNotas(id);
					} else if (TCapMisc.isTipoTest(fila.examen().getEstado())) {
						examenRepository.delete(id);
					} else {
						examenDesarrolloRepository.delete(id);
					}
				}
				// Reloads after all deletions so that removed exams disappear from the list.
				cursoCambiado();
			}
		}
	}
}
