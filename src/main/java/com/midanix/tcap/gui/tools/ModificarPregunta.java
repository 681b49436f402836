/*
 * Opens the question form on one question chosen by id, reusing Preguntas but cut down to viewing
 * and, when editar is true, editing. Spring builds it as a prototype. The constructor stores the
 * id and flag and reshapes the toolbar. The @PostConstruct init decides whether the language
 * controls are shown and calls buscarCodigo with a Pregunta that carries only the id. buscarCodigo
 * loads the question and its translation, enters CONSULTA and shows it, and each ajustarControles
 * call then disables the selectors and hides the navigation, creation, deletion and import/export
 * buttons.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.type.Permiso;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.type.TipoIdiomaHoja;
import com.midanix.tcap.gui.main.Preguntas;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ModificarPregunta extends Preguntas{
	
	private static final long serialVersionUID = 298743965406691303L;
	
	private final Long idPregunta;
	/**
	 * When false, the edit button stays disabled and the dialog is view-only.
	 */
	private final boolean editar;

	public ModificarPregunta(final Window padre, final Long idPregunta, final boolean editar) {
		super(padre);
		this.idPregunta = idPregunta;
		this.editar = editar;
		iniciarComponentes();
	}
	
	/*************************************************************************************************/
	/******************************************* OVERRIDE ********************************************/
	/*************************************************************************************************/
	
	@Override
	public void salir() {
		// In view mode there is nothing to save, so the window closes directly; in other states
		// the base class handles leaving.
		if (getEstado() == CONSULTA) {
			dispose();
		} else {
			super.salir();
		}
	}
	
	@Override
	public void setFoco() {
		// While editing on the first tab, focus is set by ajustarFoco; other states and tabs keep
		// the base behaviour.
		if (getEstado() == EDICION && tabbedPane.getSelectedIndex() == 0) {
			ajustarFoco();
		} else {
			super.setFoco();
		}
	}
	
	@Override
	protected void ajustarControles() {
		// The base settings run first so the restrictions below override them.
		super.ajustarControles();
		lblEstado.setText("");
		cmbCentro.setEnabled(false);
		cmbAsignatura.setEnabled(false);
		cmbCurso.setEnabled(false);
		lisTemas.setEnabled(false);
		btnPrimero.setVisible(false);
		btnAnterior.setVisible(false);
		btnSiguiente.setVisible(false);
		btnUltimo.setVisible(false);
		btnNuevo.setVisible(false);
		// Enabled only in CONSULTA with editar set; once editing starts it turns off until the
		// state returns to CONSULTA.
		btnEditar.setEnabled(editar && getEstado() == CONSULTA);
		btnBorrar.setVisible(false);
		btnBuscar.setVisible(false);
		btnTraducir.setVisible(false);
		btnPrevisualizar.setVisible(false);
		btnHistorial.setVisible(false);
		btnImportar.setVisible(false);
		btnExportar.setVisible(false);
		btnHistorialPreguntas.setVisible(false);
		btnPreguntasPruebas.setVisible(false);
		btnBorrarPreguntas.setVisible(false);
	}
	
	@Override
	protected void buscarCodigo(final Pregunta aux) {	
		// pregunta may be null if the id no longer exists. The translation is then not looked up.
		pregunta = preguntaRepository.findById(aux.getId()).orElse(null);
		preguntaIdioma = (idiomaSeleccionado == null || pregunta == null) ? null : preguntaIdiomaRepository.findIdioma(pregunta.getId(), idiomaSeleccionado).orElse(null);
		
		if (pregunta != null) {
			// When a language is selected but the question has no translation, a warning is shown
			// and neither the state nor the displayed data changes.
			if (idiomaSeleccionado != null && preguntaIdioma == null) {
				AplOptionPane.showDialog(this.getContentPane(), Misc.getBundle("Preguntas.msg.noIdioma"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			} else {
				setEstado(CONSULTA);
				mostrarDatos();
			}
		}
		// Runs on every path, including an id that no longer exists, and the dialog is shown even
		// if nothing was found.
		ajustarControles();
		setVisible(true);
	}
	
	@Override
	protected Pregunta getPreguntaModificada() {		
		Pregunta aux = super.getPreguntaModificada();			
		return aux;
	}
	
	/*************************************************************************************************/
	/******************************************* PRIVATE *********************************************/
	/*************************************************************************************************/
	
	private void iniciarComponentes() {
		super.setPermiso(Permiso.CONTROL_TOTAL);
		
		// Assumes btnEditar sits in a JPanel laid out by MigLayout; any other parent or layout
		// would throw ClassCastException.
		MigLayout lm = (MigLayout)((JPanel)btnEditar.getParent()).getLayout();
		lm.setColumnConstraints("[grow,fill]0[fill][fill][fill][fill]0[30,fill]0[fill][fill]0[fill]0[fill][fill][fill]0[30,fill]0[fill]0[fill]0[fill]0[fill]0[fill]0[fill][fill]0[fill]0[fill][fill]0[fill]0[fill][fill][fill]0[grow,fill]");
		
		setTitle(Misc.getBundle("Preguntas.title"));
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}
	
	/*************************************************************************************************/
	/******************************************* POSCONST ********************************************/
	/*************************************************************************************************/
	
	@PostConstruct
	private void init() {
		// The language controls are shown only when the user's base language is not
		// TipoIdiomaHoja.NINGUNO.
		mostrarIdioma(UserData.getInstance().getIdiomaBase() != TipoIdiomaHoja.NINGUNO);
		// Only the id is set, and that is all buscarCodigo reads from its argument.
		buscarCodigo(Pregunta.builder().id(idPregunta).build());
	}
}
