/*
 * Keeps four dependent combo boxes (centre, subject, course, exam) in step. A new selection in one
 * combo reloads the next one from its repository and selects its last item, and this repeats down
 * to the exam list, after which the caller's callback runs. The constructor attaches the ids
 * stored in UserData to each combo and wires the item listeners. cargar fills the centres and
 * starts the cascade, and guardar writes the current selection back to UserData. A shared loading
 * flag stops the events fired while a combo is refilled from re-entering the cascade.
 */
package com.midanix.tcap.gui.pruebas;

import com.midanix.components.AplComboBox;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.db.type.EstadoExamen;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.event.ItemEvent;
import java.util.List;

/**
 * Combos en cascada centro, asignatura, curso y examen de las pantallas de pruebas: restaura la última
 * selección (UserData, client property "seleccionarId") y la guarda al salir
 */
class SeleccionExamen {

	final AplComboBox<CentroItemDto> cmbCentro;
	final AplComboBox<AsignaturaItemDto> cmbAsignatura;
	final AplComboBox<CursoItemDto> cmbCurso;
	final AplComboBox<ExamenDto> cmbExamen;
	private final TipoPregunta tipo;
	private final EstadoExamen[] estados;
	private final Runnable alCambiarExamen;
	/**
	 * True only while llenar rebuilds a combo. The item listeners ignore SELECTED events during
	 * that window because siguiente already continues the cascade itself.
	 */
	private boolean cargando;

	SeleccionExamen(final AplComboBox<CentroItemDto> cmbCentro, final AplComboBox<AsignaturaItemDto> cmbAsignatura,
			final AplComboBox<CursoItemDto> cmbCurso, final AplComboBox<ExamenDto> cmbExamen, final TipoPregunta tipo,
			final Runnable alCambiarExamen, final EstadoExamen... estados) {
		this.cmbCentro = cmbCentro;
		this.cmbAsignatura = cmbAsignatura;
		this.cmbCurso = cmbCurso;
		this.cmbExamen = cmbExamen;
		this.tipo = tipo;
		this.estados = estados;
		this.alCambiarExamen = alCambiarExamen;
		final UserData ud = UserData.getInstance();
		// The stored ids are attached to the combos before cargar loads any list.
		cmbCentro.putClientProperty("seleccionarId", ud.getIdCentro());
		cmbAsignatura.putClientProperty("seleccionarId", ud.getIdAsignatura());
		cmbCurso.putClientProperty("seleccionarId", ud.getIdCurso());
		cmbExamen.putClientProperty("seleccionarId", ud.getIdExamen());
		for (AplComboBox<?> c : List.of(cmbCentro, cmbAsignatura, cmbCurso, cmbExamen)) {
			c.addItemListener(e -> {
				// Only selections made outside llenar reach siguiente. Deselection events and the
				// events raised while a combo is refilled are dropped.
				if (e.getStateChange() == ItemEvent.SELECTED && !this.cargando) {
					siguiente(e.getSource());
				}
			});
		}
	}

	void cargar() {
		final UserData ud = UserData.getInstance();
		// Admins, coordinators and users without a group get a null filter. Every other user is
		// restricted to their group's id.
		llenar(this.cmbCentro, TCap.getBean("centroRepository", CentroRepository.class)
				.findCentros(ud.isAdminOrCoordinador() || ud.getGrupo() == null ? null : ud.getGrupo().getId()));
		siguiente(this.cmbCentro);
	}

	/** Vuelve a leer los exámenes del curso (p.e. después de corregir) */
	void recargarExamenes() {
		// Starting the cascade at the course refills only the exam combo and fires the callback.
		// The centre, subject and course combos are left untouched.
		siguiente(this.cmbCurso);
	}

	void guardar() {
		final UserData ud = UserData.getInstance();
		ud.setIdCentro(getCentro() == null ? null : getCentro().getId());
		ud.setIdAsignatura(getAsignatura() == null ? null : getAsignatura().getId());
		ud.setIdCurso(getCurso() == null ? null : getCurso().getId());
		ud.setIdExamen(getExamen() == null ? null : getExamen().getId());
	}

	CentroItemDto getCentro() {
		return this.cmbCentro.getSelectedItem();
	}

	AsignaturaItemDto getAsignatura() {
		return this.cmbAsignatura.getSelectedItem();
	}

	CursoItemDto getCurso() {
		return this.cmbCurso.getSelectedItem();
	}

	ExamenDto getExamen() {
		return this.cmbExamen.getSelectedItem();
	}

	private void siguiente(final Object combo) {
		if (combo == this.cmbCentro) {
			// With no centre selected the subject list is emptied, and the recursion then empties
			// the course and exam combos too.
			llenar(this.cmbAsignatura, getCentro() == null ? List.of()
					: TCap.getBean("asignaturaRepository", AsignaturaRepository.class).findAsignaturas(getCentro().getId()));
			siguiente(this.cmbAsignatura);
		} else if (combo == this.cmbAsignatura) {
			llenar(this.cmbCurso, getAsignatura() == null ? List.of()
					: TCap.getBean("cursoRepository", CursoRepository.class).findCursos(getAsignatura().getId()));
			siguiente(this.cmbCurso);
		} else if (combo == this.cmbCurso) {
			final ExamenRepository repositorio = TCap.getBean("examenRepository", ExamenRepository.class);
			llenar(this.cmbExamen, getCurso() == null ? List.of()
					: this.tipo == null ? repositorio.findExamenes(getAsignatura().getId(), getCurso().getId(), this.estados)
							: repositorio.findExamenes(getAsignatura().getId(), getCurso().getId(), this.tipo, this.estados));
			// The callback runs once per cascade: either after the exam list is rebuilt, or in the
			// else branch when an exam is picked directly.
			this.alCambiarExamen.run();
		} else {
			this.alCambiarExamen.run();
		}
	}

	private <T> void llenar(final AplComboBox<T> combo, final List<T> lista) {
		this.cargando = true;
		combo.removeAllItems();
		lista.forEach(combo::addItem);
		// An empty list leaves the combo with no selected item, so the next step of the cascade
		// sees null and empties its own combo.
		if (!lista.isEmpty()) {
			TCapMisc.selectLastItem(combo);
		}
		this.cargando = false;
	}
}
