/*
 * Drives a record form for centros through the states of AbstractAplForm. In CLAVE a code is typed
 * and looked up: a code that is not found switches to ALTA, and a code that is found is shown in
 * CONSULTA. EDICION and EDICION_CLAVE unlock the fields. The current entity is held in centro and
 * the navigation items in centros; posicion() links the two by id, and first, last, save and
 * delete reload the list before moving. Each state change is followed by ajustarControles, which
 * enables fields and buttons for the new state and moves the focus.
 */
package com.midanix.tcap.gui.main;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.image.CentroImagen;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.util.List;

import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Centros: alta, consulta, modificación y baja de los centros (código, nombre y logotipo de las hojas).
 * Sin ser administrador o coordinador, sólo se navega por los centros con cursos del grupo.
 */
@SuppressWarnings("serial")
@Component
@Scope("prototype")
public class Centros extends AbstractAplForm<Centro> {
	@Autowired private CentroRepository centroRepository;
	/**
	 * Centro shown or being edited. It is null in CLAVE before a lookup, after a code that was not
	 * found, and after an insert that failed.
	 */
	private Centro centro;
	/**
	 * Items used by the previous and next buttons, loaded by buscarCentros. The list starts empty,
	 * so until first, last, save or delete reloads it, the current centro has no position and both
	 * paging buttons stay off.
	 */
	private List<CentroItemDto> centros = List.of();
	private AplTextField texCodigo;
	private AplTextField texNombre;
	private AplImageField imgLogo;

	public Centros(final Window padre) {
		super(padre, "jfd/Centros.jfd", "Centros");
		getLabel("lblCodigo", "lblCodigo.text");
		texCodigo = getTextField("texCodigo", Centro.class, "codigo", AbstractAplField.DocumentType.TEXT, "texCodigo.toolTipText");
		getLabel("lblNombre", "lblNombre.text");
		texNombre = getTextField("texNombre", Centro.class, "nombre", AbstractAplField.DocumentType.TEXT, "texNombre.toolTipText");
		getLabel("lblLogo", "Centros.lblLogo.text");
		imgLogo = getImageField("imgLogo");
		imgLogo.setChooseTitle(Misc.getBundle("Centros.lblLogo.text"));
		setUltimoClave(texCodigo);
		// The focus order only covers the code and name fields; the logo field is not in it.
		setFocusTraversalPolicy(new java.awt.Component[] { texCodigo, texNombre });
		ajustarControles();
	}

	/**
	 * Backs out one level. From CLAVE the logo panel replaces the form. From CONSULTA, or from
	 * ALTA with no centro, the form returns to the code field. From the editing states it redraws
	 * centro as held in memory, in CONSULTA. Because && binds tighter than ||, the middle test
	 * reads CONSULTA or (ALTA and centro null).
	 */
	@Override
	public void salir() {
		if (getEstado() == Estado.CLAVE) {
			TCap.getInstance().panelLogo();
		} else if (getEstado() == Estado.CONSULTA || getEstado() == Estado.ALTA && centro == null) {
			setEstado(Estado.CLAVE);
			ajustarControles();
		} else {
			setEstado(Estado.CONSULTA);
			mostrarDatos();
			ajustarControles();
		}
	}

	/**
	 * The focus goes to the code while the key is typed or changed, and to the name while editing
	 * or inserting. In any other state it goes to the general panel.
	 */
	@Override
	public void setFoco() {
		if (getEstado() == Estado.CLAVE || getEstado() == Estado.EDICION_CLAVE) {
			texCodigo.requestFocus();
		} else if (getEstado() == Estado.EDICION || getEstado() == Estado.ALTA) {
			texNombre.requestFocus();
		} else {
			pnlGeneral.requestFocus();
		}
	}

	/**
	 * With four centros and the second one shown, posicion() is 1, so both paging buttons are on
	 * and the label gets "2" and "4". When centro is not in the list, posicion() is -1: previous
	 * stays off, next is on for a non-empty list, and buscarSiguiente then calls ir(0), which
	 * shows the first item.
	 */
	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		final boolean edicion = getEstado() == Estado.EDICION || getEstado() == Estado.ALTA;
		texCodigo.setEnabled(getEstado() == Estado.CLAVE || getEstado() == Estado.EDICION_CLAVE);
		texNombre.setEnabled(edicion);
		imgLogo.setEnabled(edicion);
		btnAnterior.setEnabled(getEstado() == Estado.CONSULTA && posicion() > 0);
		btnSiguiente.setEnabled(getEstado() == Estado.CONSULTA && posicion() < centros.size() - 1);
		// listado does nothing in this form, so the list button is off in every state.
		btnListado.setEnabled(false);
		if (getEstado() == Estado.CONSULTA) {
			lblEstado.setText(Misc.getBundle("paginacion", String.valueOf(posicion() + 1), String.valueOf(centros.size())));
		}
		setFoco();
	}

	/**
	 * Copies the fields into centro, creating a new entity on the first save, and returns what the
	 * repository save gives back; guardar keeps that as the current centro. An empty image field
	 * removes the logo. An icon without a description is the one loaded by mostrarDatos and is
	 * left untouched.
	 */
	@Override
	protected Centro actualizar() {
		if (centro == null) {
			centro = new Centro();
		}
		centro.setCodigo(texCodigo.getText());
		centro.setNombre(texNombre.getText());
		if (imgLogo.getImageIcon() == null) {
			centro.setImagen(null);
		} else if (imgLogo.getImageIcon().getDescription() != null) {
			// Imagen nueva (la leída de la base de datos no tiene descripción)
			final CentroImagen imagen = new CentroImagen(imgLogo.getImageIcon(), imgLogo.getOriginal());
			// The image is linked back to its centro before it is set on it, so both sides of the
			// relation refer to each other.
			imagen.setCentro(centro);
			centro.setImagen(imagen);
		}
		return centroRepository.save(centro);
	}

	/**
	 * Option index 0 is the first (yes) button; any other answer, including closing the dialog,
	 * cancels. A centro that cannot be deleted raises DataIntegrityViolationException and stays.
	 * After a delete, deleting index 3 shows index 2, deleting index 0 shows the new first item,
	 * and an emptied list returns to CLAVE with a notice.
	 */
	@Override
	protected void borrar() {
		if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Centros.msg.confirmarBorrar"), Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) != 0) {
			return;
		}
		try {
			centroRepository.deleteById(centro.getId());
		} catch (final DataIntegrityViolationException e) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noBorrar"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The position must be taken before the reload, because the deleted centro is no longer in
		// the new list.
		final int i = posicion();
		centros = buscarCentros();
		ir(Math.max(i - 1, 0));
	}

	/**
	 * The chosen entry is the CentroItemDto itself; null means the dialog was cancelled. The
	 * navigation list is not replaced here.
	 */
	@Override
	protected void buscar() {
		final Object codigo = JOptionPane.showInputDialog(getContentPane(), Misc.getBundle("lblCentro.text"), getTitulo(), JOptionPane.QUESTION_MESSAGE, null, buscarCentros().toArray(), null);
		if (codigo != null) {
			cargar(((CentroItemDto) codigo).getCodigo());
		}
	}

	@Override
	protected void buscarAnterior() {
		ir(posicion() - 1);
	}

	/**
	 * An empty code field does nothing, so the form stays in CLAVE.
	 */
	@Override
	protected void buscarCodigo() {
		if (!texCodigo.isEmpty()) {
			buscarCodigo(Centro.builder().codigo(texCodigo.getText()).build());
		}
	}

	/**
	 * cargar already moves to CONSULTA when the code exists. Only a miss leaves centro null, and
	 * that triggers the insert.
	 */
	@Override
	protected void buscarCodigo(final Centro aux) {
		cargar(aux.getCodigo());
		// Un código nuevo pasa al alta
		if (centro == null) {
			setEstado(Estado.ALTA);
			ajustarControles();
		}
	}

	/**
	 * The list is reloaded first, so centros added or removed since the last load are counted.
	 */
	@Override
	protected void buscarPrimero() {
		centros = buscarCentros();
		ir(0);
	}

	@Override
	protected void buscarSiguiente() {
		ir(posicion() + 1);
	}

	/**
	 * The list is reloaded, then the last index (size - 1) is shown; on an empty list ir reports
	 * that there are no centros.
	 */
	@Override
	protected void buscarUltimo() {
		centros = buscarCentros();
		ir(centros.size() - 1);
	}

	/**
	 * Only the code is required; the name and logo may stay empty. Returning false keeps the
	 * current editing state, with the focus on the code.
	 */
	@Override
	protected boolean comprobar() {
		if (texCodigo.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texCodigo.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCodigo.requestFocus();
			return false;
		}
		return true;
	}

	@Override
	protected void crear() {
		// Nada
	}

	@Override
	protected void editar() {
		setEstado(Estado.EDICION);
		ajustarControles();
	}

	@Override
	protected void editarClave() {
		setEstado(Estado.EDICION_CLAVE);
		ajustarControles();
	}

	/**
	 * When an edit fails, the in-memory centro keeps the typed name, but its code is put back to
	 * the code in the navigation list (when the centro is found there), so refrescar reads the
	 * stored record. After a successful save, the list is reloaded and the centro is read again by
	 * its code, which moves the form to CONSULTA.
	 */
	@Override
	protected void guardar() {
		if (!comprobar()) {
			return;
		}
		try {
			centro = actualizar();
		} catch (final DataIntegrityViolationException e) {
			// El alta fallida no deja centro (persist ya le ha dado identificador)
			if (getEstado() == Estado.ALTA) {
				centro = null;
			} else if (posicion() != -1) {
				centro.setCodigo(centros.get(posicion()).getCodigo());
			}
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Centros.msg.duplicado"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texCodigo.requestFocus();
			return;
		}
		centros = buscarCentros();
		cargar(centro.getCodigo());
	}

	@Override
	protected void listado() {
		// Sin listado
	}

	@Override
	protected void mostrarDatos() {
		texCodigo.setText(centro.getCodigo());
		texNombre.setText(centro.getNombre());
		// The scaled icon and the original are passed together, or null for both when the centro
		// has no logo.
		imgLogo.setImageIcon(centro.getImagen() == null ? null : centro.getImagen().getImagenIcon(), centro.getImagen() == null ? null : centro.getImagen().getOriginalIcon());
	}

	@Override
	protected void refrescar() {
		cargar(centro.getCodigo());
	}

	/**
	 * Passes null as the group filter for administrators and coordinators, and the user's group id
	 * otherwise; the repository applies the filter.
	 */
	private List<CentroItemDto> buscarCentros() {
		return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
	}

	/**
	 * A code with no match leaves centro null and the state unchanged; buscarCodigo relies on this
	 * to switch to ALTA.
	 */
	private void cargar(final String codigo) {
		centro = centroRepository.findCentro(codigo).orElse(null);
		if (centro != null) {
			setEstado(Estado.CONSULTA);
			mostrarDatos();
			ajustarControles();
		}
	}

	/**
	 * Clamps the index into the list, so -1 from buscarAnterior or size from buscarSiguiente shows
	 * the nearest end. For example, with 5 items, ir(7) shows index 4.
	 */
	private void ir(final int i) {
		if (centros.isEmpty()) {
			setEstado(Estado.CLAVE);
			ajustarControles();
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			cargar(centros.get(Math.max(0, Math.min(i, centros.size() - 1))).getCodigo());
		}
	}

	/**
	 * Linear search by id. Returns -1 when centro is null or not in the list.
	 */
	private int posicion() {
		for (int i = 0; centro != null && i < centros.size(); i++) {
			if (centros.get(i).getId().equals(centro.getId())) {
				return i;
			}
		}
		return -1;
	}
}
