/*
 * Swing dialog that closes or reopens the corrected exams of the chosen course. The list holds
 * only corrected and closed states, both test and long-answer. The Close and Open buttons run each
 * ticked row through siguiente, which gives the target state or null, and send every non-null
 * result to examenRepository.finalizar. The "recalculate" checkbox chooses between the two closed
 * states for test exams. It is restored from CerrarPruebasBean in the constructor and written back
 * in salir.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.gui.beans.CerrarPruebasBean;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Cierra las pruebas del curso (con o sin recalcular la estadística de sus preguntas) o las vuelve a abrir.
 */
@Component
@Scope("prototype")
public class CerrarPruebas extends AbstractPruebas {

	private static final long serialVersionUID = 2405907001563818211L;

	/**
	 * Rows are Fila records, so the selected items carry the whole ExamenDto.
	 */
	private final AplCheckboxList<Fila> lisExamenes;
	private final JCheckBox chkRecalcular;
	private final JButton btnCerrar;
	private final JButton btnAbrir;

	public CerrarPruebas(final Window padre) {
		super(padre, "CerrarPruebas");
		getLabel("lblExamenes", "lblExamenes.text");
		lisExamenes = getCheckboxList("lisExamenes", ListSelectionModel.SINGLE_SELECTION, "CerrarPruebas.lisExamenes.toolTipText");
		chkRecalcular = getCheckBox("chkRecalcular", "CerrarPruebas.chkRecalcular.text");
		// Starts with the value saved by salir the last time the dialog was closed.
		chkRecalcular.setSelected(((CerrarPruebasBean) getBean(CerrarPruebasBean.class)).isRecalcular());
		btnCerrar = boton("btnCerrar", "guardar22");
		btnAbrir = boton("btnAbrir", "refrescar22");
	}

	/** Examen de la lista con su estado */
	record Fila(ExamenDto examen) {
		@Override
		public String toString() {
			// The list shows the exam followed by its state name, read from the bundle key
			// "EstadoExamen." plus the constant name. BorrarPruebas uses the same text.
			return examen + " - " + Misc.getBundle("EstadoExamen." + examen.getEstado().name());
		}
	}

	@Override
	public void setFoco() {
		cmbCurso.requestFocus();
	}

	@Override
	protected void cursoCambiado() {
		// Only these five states are offered, so NUEVO exams never reach siguiente.
		lisExamenes.setCheckboxModel(getExamenes(EstadoExamen.CORREGIDO, EstadoExamen.CERRADO, EstadoExamen.CERRADO_SIN_CALCULAR,
				EstadoExamen.DESARROLLO_CORREGIDO, EstadoExamen.DESARROLLO_CERRADO).stream().map(Fila::new).toList());
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnCerrar || e.getSource() == btnAbrir) {
			final boolean cerrar = e.getSource() == btnCerrar;
			// Counts only rows whose state actually changes. Rows for which siguiente returns null
			// are skipped and left out of the total in the message.
			int cambiadas = 0;
			for (Fila fila : lisExamenes.getSelectedCheckboxsList()) {
				final EstadoExamen estado = siguiente(fila.examen().getEstado(), cerrar, chkRecalcular.isSelected());
				if (estado != null) {
					examenRepository.finalizar(fila.examen().getId(), estado);
					cambiadas++;
				}
			}
			// Reloads before the message so that the list already shows the new states.
			cursoCambiado();
			informar(texto(cerrar ? "msg.cerradas" : "msg.abiertas", String.valueOf(cambiadas)), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Estado al cerrar o abrir una prueba; null si no cambia (ya cerrada, o abierta al abrir). Cerrar recalculando deja
	 * CERRADO y sin recalcular CERRADO_SIN_CALCULAR; las de desarrollo, DESARROLLO_CERRADO. Abrir vuelve a corregida.
	 */
	static EstadoExamen siguiente(final EstadoExamen estado, final boolean cerrar, final boolean recalcular) {
		final boolean test = TCapMisc.isTipoTest(estado);
		// This list alone defines "closed". The two corrected states count as open.
		final boolean cerrada = List.of(EstadoExamen.CERRADO, EstadoExamen.CERRADO_SIN_CALCULAR, EstadoExamen.DESARROLLO_CERRADO).contains(estado);
		// Closing a closed exam or opening an open one changes nothing. For example, CERRADO with
		// cerrar true returns null, while CERRADO with cerrar false goes on to the reopen branch.
		if (cerrar == cerrada) {
			return null;
		}
		if (cerrar) {
			// Only test exams use the recalculate flag. Long-answer exams always close to
			// DESARROLLO_CERRADO.
			return test ? (recalcular ? EstadoExamen.CERRADO : EstadoExamen.CERRADO_SIN_CALCULAR) : EstadoExamen.DESARROLLO_CERRADO;
		}
		// Reopening returns CORREGIDO when isTipoTest is true and DESARROLLO_CORREGIDO otherwise.
		return test ? EstadoExamen.CORREGIDO : EstadoExamen.DESARROLLO_CORREGIDO;
	}

	@Override
	public void salir() {
		// A fresh bean stores only the checkbox, which the constructor reads back next time.
		final CerrarPruebasBean bean = new CerrarPruebasBean();
		bean.setRecalcular(chkRecalcular.isSelected());
		Misc.saveBean(ficheroBean, bean);
		super.salir();
	}
}
