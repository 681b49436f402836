package com.midanix.components.form;

import com.midanix.base.model.AbstractPersistent;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.MiscComponent;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

/**
 * Plantilla para crear un formulario con propiedades.<br>
 * Tendrá implementados todos los controles necesarios para cambiar las propiedades.<br>
 * Se podrá navegar por él con teclado y con ratón.
 */
public abstract class AbstractAplProperties<P extends AbstractPersistent<?>> extends AbstractAplDialog {

	private static final long serialVersionUID = -1964754311412372579L;

	/**
	 * Botón para editar el objeto actual.
	 */
	protected JButton btnEditar;

	/**
	 * Botón para refrescar los datos del objeto actual.
	 */
	protected JButton btnRefrescar;

	/**
	 * Botón para guardar los datos del objeto actual.
	 */
	protected JButton btnGuardar;

	/**
	 * Crea un formulario de aplicación.
	 * @param padre Padre de la ventana.
	 * @param ruta Ruta de la ventana.
	 * @param clase Clase base para propiedades de la ventana.
	 */
	public AbstractAplProperties(final Window padre, final String ruta, final String clase) {
		super(padre, ruta, clase);
		iniciarComponentes();
	}

	/**
	 * Actualiza el DTO con la información de los componentes gráficos. 
	 * @return Clase con la información de los componentes gráficos o null.
	 */
	protected abstract P actualizar() throws Exception;

	/**
	 * Recupera un registro de la tabla según la clave en CONSULTA.
	 */
	protected abstract void buscarCodigo();

	/**
	 * Comprueba los datos del formulario antes de guardar.
	 * @return Verdad si es correcto.
	 */
	protected abstract boolean comprobar();

	/**
	 * Inicia la edición del objeto actual.
	 */
	protected abstract void editar();

	/**
	 * Guarda los datos actualizados del formulario como nuevos datos de un objeto actual en el modelo. 
	 */
	protected abstract void guardar();

	/**
	 * Muestra los datos del objeto actual del modelo en el formulario.
	 */
	protected abstract void mostrarDatos();

	/**
	 * Recuperación del backup del objeto actual del modelo.
	 */
	protected abstract void refrescar();

	/**
	 * Asigna el foco al componente inicial del formulario.
	 */
	@Override
	public abstract void setFoco();

	@Override
	protected void ajustarControles() {
		boolean consulta = this.getEstado() == CONSULTA;
		boolean edicion = this.getEstado() == EDICION;
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// Enter moves focus only while editing; unlike the form, this acts on the dialog itself
		// rather than its content pane.
		MiscComponent.setFocusEnter(this, edicion);

		ajustarCarga();
		// All controls are disabled first, so only the buttons enabled below are usable in each
		// state.
		this.controles.desactivar();

		this.btnAyuda.setEnabled(true);
		this.btnSalir.setEnabled(true);
		// Editing starts only from CONSULTA; refreshing and saving need EDICION. There is no
		// permission check here, unlike AbstractAplForm.
		this.btnEditar.setEnabled(consulta);
		this.btnRefrescar.setEnabled(edicion);
		this.btnGuardar.setEnabled(edicion);
	}

	/**
	 * Botones para ejecutar las opciones.
	 */
	private void iniciarComponentes() {
		// Tooltip keys are fixed names, not prefixed with CLASE, so every properties dialog shares
		// the same help texts.
		this.btnEditar = this.getButton("btnEditar", "btnEditarPropiedades.toolTipText", "editar22", AbstractKeyHandler.getText(11));
		this.btnRefrescar = this.getButton("btnRefrescar", "btnRefrescarPropiedades.toolTipText", "refrescar22", AbstractKeyHandler.getText(13));
		this.btnGuardar = this.getButton("btnGuardar", "btnGuardarPropiedades.toolTipText", "guardar22", AbstractKeyHandler.getText(14));
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		// EDITAR
		if (e.getSource() == btnEditar) {
			editar();
			return;
		}
		// REFRESCAR
		if (e.getSource() == btnRefrescar) {
			refrescar();
			return;
		}
		// GUARDAR
		if (e.getSource() == btnGuardar) {
			guardar();
		}
	}

	@Override
	protected PropertiesKeyHandler createKeyHandler() {
		return new PropertiesKeyHandler();
	}

	/**
	* Escuchador del teclado en el diálogo.
	*/
	protected class PropertiesKeyHandler extends DialogKeyHandler {

		protected PropertiesKeyHandler() {
			super();
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			// The shortcut numbers match those given to getText for each button above; only
			// actions enabled in the current state are triggered, and others are left unconsumed.
			if (AbstractAplProperties.this.getEstado() == CONSULTA) {
				// EDITAR
				if (getAction(e.getModifiersEx(), e.getKeyCode()) == 11) {
					AbstractAplProperties.this.btnEditar.doClick();
					e.consume();
				}
			} else if (AbstractAplProperties.this.getEstado() == EDICION) {
				switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
					case 13: // REFRESCAR
						AbstractAplProperties.this.btnRefrescar.doClick();
						break;
					case 14: // GUARDAR
						AbstractAplProperties.this.btnGuardar.doClick();
						break;
					default:
						return;
				}
				e.consume();
			}
		}
	}

}
