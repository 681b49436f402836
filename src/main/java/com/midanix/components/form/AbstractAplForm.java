package com.midanix.components.form;

import com.midanix.base.type.Permiso;
import com.midanix.components.AbstractAplField;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * Plantilla para crear un formulario con información básica de una ENTIDAD, habitualmente con una TABLA asociada.<br>
 * Tendrá implementados todos los controles necesarios y métodos a implementar.<br>
 * Se podrá navegar por él con teclado y con ratón.
 */
public abstract class AbstractAplForm<P> extends AbstractAplDialog {

	private static final long serialVersionUID = -1964754311412372579L;

	/**
	 * Botón de búsqueda del primer objeto de la tabla asociada.
	 */
	protected JButton btnPrimero;

	/**
	 * Botón de búsqueda del anterior objeto de la tabla asociada.
	 */
	protected JButton btnAnterior;

	/**
	 * Botón de búsqueda del siguiente objeto de la tabla asociada.
	 */
	protected JButton btnSiguiente;

	/**
	 * Botón de búsqueda del último objeto de la tabla asociada.
	 */
	protected JButton btnUltimo;

	/**
	 * Botón para confirmar un nuevo objeto en la tabla asociada.
	 */
	protected JButton btnNuevo;

	/**
	 * Botón para borrar en la tabla asociada el objeto mostrado.
	 */
	protected JButton btnBorrar;

	/**
	 * Botón para editar el objeto actual de la tabla asociada.
	 */
	protected JButton btnEditar;

	/**
	 * Botón para editar la clave del objeto actual de la tabla asociada.
	 */
	protected JButton btnEditarClave;

	/**
	 * Botón para refrescar los datos del objeto actual de la tabla asociada.
	 */
	protected JButton btnRefrescar;

	/**
	 * Botón para guardar en la tabla asociada los datos del objeto actual.
	 */
	protected JButton btnGuardar;

	/**
	 * Botón para buscar un objeto de la tabla asociada.
	 */
	protected JButton btnBuscar;

	/**
	 * Botón para mostrar un listado de objetos de la tabla asociada.
	 */
	protected JButton btnListado;

	/** Texto de la ayuda del botón primero. */
	private String primeroToolTipText;

	/** Texto de la ayuda del botón último. */
	private String ultimoToolTipText;

	/**
	 * Crea un formulario de aplicación.
	 * @param padre Padre de la ventana.
	 * @param ruta Ruta de la ventana.
	 * @param clase Clase base para propiedades de la ventana.
	 * @param editarClave Si el botón de editar clave tiene texto de ayuda.
	 */
	public AbstractAplForm(final Window padre, final String ruta, final String clase, final boolean editarClave) {
		// The buttons are created only after the superclass constructor returns, so any superclass
		// code that reaches ajustarControles before this point would find them null.
		super(padre, ruta, clase);
		iniciarComponentes(editarClave);
	}

	/**
	 * Crea un formulario de aplicación.
	 * @param padre Padre de la ventana.
	 * @param ruta Ruta de la ventana.
	 * @param clase Clase base para propiedades de la ventana.
	 */
	public AbstractAplForm(final Window padre, final String ruta, final String clase) {
		this(padre, ruta, clase, true);
	}

	/**
	 * Actualiza una clase con la información de los componentes gráficos. 
	 * @return Clase con la información de los componentes gráficos o null.
	 */
	protected abstract P actualizar() throws Exception;

	/**
	 * Muestra un cuadro de diálogo para confirmar el objeto actual en el modelo y lo borra del mismo.
	 */
	protected abstract void borrar();

	/**
	 * Muestra un cuadro de diálogo para buscar por diferentes campos.
	 */
	protected abstract void buscar();

	/**
	 * Retrocede en un objeto en el modelo y actualiza el formulario.
	 * También comprueba la posible edición anterior.
	 */
	protected abstract void buscarAnterior();

	/**
	 * Recupera un registro de la tabla.
	 * @param entidad Objeto con la entidad con la información a usar para la consulta en CONSULTA.
	 */
	protected abstract void buscarCodigo(P entidad);

	/**
	 * Recupera un registro de la tabla según la clave en CONSULTA.
	 */
	protected abstract void buscarCodigo();

	/**
	 * Muestra el primer objeto del modelo y actualiza el formulario.
	 * También comprueba la posible edición anterior.
	 */
	protected abstract void buscarPrimero();

	/**
	 * Avanza en un objeto en el modelo y actualiza el formulario.
	 * También comprueba la posible edición anterior.
	 */
	protected abstract void buscarSiguiente();

	/**
	 * Muestra el último objeto del modelo y actualiza el formulario.
	 * También comprueba la posible edición anterior.
	 */
	protected abstract void buscarUltimo();

	/**
	 * Comprueba los datos del formulario antes de guardar.
	 * @return Verdad si es correcto.
	 */
	protected abstract boolean comprobar();

	/**
	 * Crea un nuevo objeto actualiza la tabla.
	 */
	protected abstract void crear();

	/**
	 * Inicia la edición del objeto actual.
	 */
	protected abstract void editar();

	/**
	 * Guarda los datos actualizados del formulario como nuevos datos de un objeto actual en el modelo. 
	 */
	protected abstract void guardar();

	/**
	 * Muestra un listado de registros de la tabla según la clave en CONSULTA.
	 */
	protected abstract void listado();

	/**
	 * Muestra los datos del objeto actual del modelo en el formulario.
	 */
	protected abstract void mostrarDatos();

	/**
	 * Recuperación del backup del objeto actual del modelo.
	 */
	protected abstract void refrescar();

	/**
	 * Oportunidad de editar la clave.
	 */
	protected void editarClave() {
	}

	@Override
	protected void ajustarControles() {
		// Only the permission CONSULTA makes the form read-only: creating, deleting and editing
		// stay disabled whatever the state.
		boolean soloConsulta = this.getPermiso() == Permiso.CONSULTA;
		boolean clave = this.getEstado() == CLAVE;
		boolean consulta = this.getEstado() == CONSULTA;
		boolean edicion = this.getEstado() == EDICION;
		boolean edicionClave = this.getEstado() == EDICION_CLAVE;
		boolean alta = this.getEstado() == ALTA;
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// Enter moves focus between fields only while data is being typed (EDICION, EDICION_CLAVE
		// or ALTA); in the other states it is left to the key handler.
		MiscComponent.setFocusEnter(getContentPane(), edicion || edicionClave || alta);

		ajustarCarga();
		// Every control is disabled first and the buttons below are then enabled per state, so a
		// button not listed here stays disabled.
		this.controles.desactivar();

		this.btnAyuda.setEnabled(true);
		this.btnSalir.setEnabled(true);
		// In CLAVE there is no current object, so only jumps to the ends, search and listing make
		// sense; previous and next need one shown.
		this.btnPrimero.setEnabled(clave || consulta);
		this.btnAnterior.setEnabled(consulta);
		this.btnSiguiente.setEnabled(consulta);
		this.btnUltimo.setEnabled(clave || consulta);
		this.btnNuevo.setEnabled((clave || consulta) && !soloConsulta);
		// Deleting is also allowed while editing, but never while typing a new key or during ALTA.
		this.btnBorrar.setEnabled((consulta || edicion) && !soloConsulta);
		this.btnEditar.setEnabled(consulta && !soloConsulta);
		this.btnEditarClave.setEnabled(consulta && !soloConsulta);
		this.btnRefrescar.setEnabled(edicion || edicionClave);
		this.btnGuardar.setEnabled(edicion || edicionClave || alta);
		this.btnBuscar.setEnabled(clave || consulta);
		this.btnListado.setEnabled(clave || consulta);
		if (clave || consulta) {
			// The tooltips are set again in the navigable states so they show the shortcut
			// returned by AbstractKeyHandler.getText for the same action number the key handler
			// uses.
			MiscComponent.setToolTip(btnPrimero, Misc.getBundle(primeroToolTipText, AbstractKeyHandler.getText(5)));
			MiscComponent.setToolTip(btnUltimo, Misc.getBundle(ultimoToolTipText, AbstractKeyHandler.getText(8)));
		}
		// Entering CLAVE clears the form so the new key is typed on empty fields.
		if (clave) {
			limpiarForm();
		}

	}

	/**
	 * Crea los botones del formulario.
	 */
	private void iniciarComponentes(final boolean editarClave) {
		// The tooltip keys are kept in fields because ajustarControles resolves them again; when
		// isAswir holds they carry the state name, so the resolved text follows that state.
		primeroToolTipText = Misc.buildString(CLASE, ".btnPrimero.toolTipText");
		ultimoToolTipText = Misc.buildString(CLASE, ".btnUltimo.toolTipText");
		if (this.isAswir()) {
			primeroToolTipText = Misc.buildString(primeroToolTipText, ".", getEstado().name());
			ultimoToolTipText = Misc.buildString(ultimoToolTipText, ".", getEstado().name());
		}
		this.btnPrimero = this.getButton("btnPrimero", primeroToolTipText, "primero22", AbstractKeyHandler.getText(5));
		this.btnAnterior = this.getButton("btnAnterior", CLASE + ".btnAnterior.toolTipText", "anterior22", AbstractKeyHandler.getText(6));
		this.btnSiguiente = this.getButton("btnSiguiente", CLASE + ".btnSiguiente.toolTipText", "siguiente22", AbstractKeyHandler.getText(7));
		this.btnUltimo = this.getButton("btnUltimo", ultimoToolTipText, "ultimo22", AbstractKeyHandler.getText(8));
		this.btnNuevo = this.getButton("btnNuevo", CLASE + ".btnNuevo.toolTipText", "crear22", AbstractKeyHandler.getText(10));
		this.btnEditar = this.getButton("btnEditar", CLASE + ".btnEditar.toolTipText", "editar22", AbstractKeyHandler.getText(11));
		// With editarClave false the tooltip key is empty, so this button gets no help text.
		this.btnEditarClave = this.getButton("btnEditarClave", editarClave ? CLASE + ".btnEditarClave.toolTipText" : "", "editarClave22", AbstractKeyHandler.getText(12));
		this.btnBorrar = this.getButton("btnBorrar", CLASE + ".btnBorrar.toolTipText", "borrar22", AbstractKeyHandler.getText(9));
		this.btnRefrescar = this.getButton("btnRefrescar", CLASE + ".btnRefrescar.toolTipText", "refrescar22", AbstractKeyHandler.getText(13));
		this.btnGuardar = this.getButton("btnGuardar", CLASE + ".btnGuardar.toolTipText", "guardar22", AbstractKeyHandler.getText(14));
		this.btnBuscar = this.getButton("btnBuscar", CLASE + ".btnBuscar.toolTipText", "busqueda22", AbstractKeyHandler.getText(15));
		this.btnListado = this.getButton("btnListado", CLASE + ".btnListado.toolTipText", "listado22", AbstractKeyHandler.getText(16));
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The superclass handles its own buttons first; each branch below returns so one event
		// runs a single action.
		super.actionPerformed(e);
		// PRIMERO
		if (e.getSource() == btnPrimero) {
			buscarPrimero();
			return;
		}
		// ANTERIOR
		if (e.getSource() == btnAnterior) {
			buscarAnterior();
			return;
		}
		// SIGUIENTE
		if (e.getSource() == btnSiguiente) {
			buscarSiguiente();
			return;
		}
		// ÚLTIMO
		if (e.getSource() == btnUltimo) {
			buscarUltimo();
			return;
		}
		// NUEVO
		if (e.getSource() == btnNuevo) {
			nuevo();
			return;
		}
		// BORRAR
		if (e.getSource() == btnBorrar) {
			borrar();
			return;
		}
		// EDITAR
		if (e.getSource() == btnEditar) {
			editar();
			return;
		}
		// EDITARCLAVE
		if (e.getSource() == btnEditarClave) {
			editarClave();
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
			return;
		}
		// BUSQUEDA
		if (e.getSource() == btnBuscar) {
			buscar();
			return;
		}
		// LISTADO
		if (e.getSource() == btnListado) {
			listado();
		}
	}

	/**
	 * Pasa al estado de introducción de clave para un nuevo objeto.
	 */
	protected void nuevo() {
		// nuevo only switches to key entry; crear is left to the subclass once the key is known.
		this.setEstado(CLAVE);
		ajustarControles();
	}

	/** Asigna el último componente de la clave si hay alguno.
	 * @param ultimo Último campo en la clave.
	 * @param camposClave Array de campos desde los que llegar al primero de la clave.
	 */
	protected void setUltimoClave(final JTextField ultimo, final JTextField... camposClave) {
		// Focus traversal keys are switched off so the listener receives TAB itself instead of
		// Swing moving focus first.
		ultimo.setFocusTraversalKeysEnabled(false);
		ultimo.addKeyListener(new UltimoClaveKeyHandler(camposClave));
		ultimo.addFocusListener(new UltimoClaveFocusHandler());
	}

	@Override
	protected FormKeyHandler createKeyHandler() {
		return new FormKeyHandler();
	}

	/**
	* Escuchador del teclado en el diálogo.
	*/
	protected class FormKeyHandler extends DialogKeyHandler {

		protected FormKeyHandler() {
			super();
		}

		protected FormKeyHandler(final AbstractAplDialog dialogo) {
			super(dialogo);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			// Shortcuts act only in the state where their button is enabled by ajustarControles,
			// so keep both lists in step; unmatched actions return without consuming the event so
			// other listeners still see it.
			if (AbstractAplForm.this.getEstado() == Estado.CLAVE) {
				switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
					case 5: // PRIMERO
						AbstractAplForm.this.btnPrimero.doClick();
						break;
					case 8: // ULTIMO
						AbstractAplForm.this.btnUltimo.doClick();
						break;
					case 10: // NUEVO
						AbstractAplForm.this.btnNuevo.doClick();
						break;
					case 15: // BUSCAR
						AbstractAplForm.this.btnBuscar.doClick();
						break;
					case 16: // LISTAR
						AbstractAplForm.this.btnListado.doClick();
						break;
					default:
						return;
				}
				// Consuming the key stops it from also reaching the focused field or another
				// listener.
				e.consume();
			} else if (AbstractAplForm.this.getEstado() == Estado.CONSULTA) {
				switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
					case 5: // PRIMERO
						AbstractAplForm.this.btnPrimero.doClick();
						break;
					case 6: // ANTERIOR
						AbstractAplForm.this.btnAnterior.doClick();
						break;
					case 7: // SIGUIENTE
						AbstractAplForm.this.btnSiguiente.doClick();
						break;
					case 8: // ULTIMO
						AbstractAplForm.this.btnUltimo.doClick();
						break;
					case 9: // BORRAR
						AbstractAplForm.this.btnBorrar.doClick();
						break;
					case 10: // NUEVO
						AbstractAplForm.this.btnNuevo.doClick();
						break;
					case 11: // EDITAR
						AbstractAplForm.this.btnEditar.doClick();
						break;
					case 12: // EDITARCLAVE
						AbstractAplForm.this.btnEditarClave.doClick();
						break;
					case 15: // BUSCAR
						AbstractAplForm.this.btnBuscar.doClick();
						break;
					case 16: // LISTAR
						AbstractAplForm.this.btnListado.doClick();
						break;
					default:
						return;
				}
				e.consume();
			} else if (AbstractAplForm.this.getEstado() == Estado.EDICION || AbstractAplForm.this.getEstado() == Estado.EDICION_CLAVE || AbstractAplForm.this.getEstado() == Estado.ALTA) {
				switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
					case 9: // BORRAR
						AbstractAplForm.this.btnBorrar.doClick();
						break;
					case 13: // REFRESCAR
						AbstractAplForm.this.btnRefrescar.doClick();
						break;
					case 14: // GUARDAR
						AbstractAplForm.this.btnGuardar.doClick();
						break;
					default:
						return;
				}
				e.consume();
			}
		}
	}

	private class UltimoClaveKeyHandler extends AbstractKeyHandler {
		JTextField[] campoClave;

		public UltimoClaveKeyHandler(final JTextField[] campoClave) {
			this.campoClave = campoClave;
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			int keyCode = e.getKeyCode();
			int modifiers = e.getModifiersEx();

			// Only while a key is being typed does the last key field take over TAB and Enter; in
			// other states keys pass through untouched.
			if (AbstractAplForm.this.getEstado() == AbstractAplForm.CLAVE || AbstractAplForm.this.getEstado() == AbstractAplForm.EDICION_CLAVE) {
				// TAB o INTRO
				if (keyCode == KeyEvent.VK_TAB && modifiers != KeyEvent.SHIFT_DOWN_MASK || getAction(e.getModifiersEx(), e.getKeyCode()) == 42) {
					// BUSCAMOS
					if (AbstractAplForm.this.getEstado() == AbstractAplForm.CLAVE && !((AbstractAplField) e.getSource()).isEmpty()) {
						AbstractAplForm.this.buscarCodigo();
					} else if (campoClave.length > 0 && campoClave[0].isEnabled()) {
						campoClave[0].requestFocus();
					}
					e.consume();
				} else {
					// Vuelve al último campo de la clave
					if (campoClave.length > 0 && (keyCode == KeyEvent.VK_UP || modifiers == KeyEvent.SHIFT_DOWN_MASK && keyCode == KeyEvent.VK_TAB)) {
						campoClave[campoClave.length - 1].requestFocus();
						e.consume();
					}

				}
			}
		}
	}

	private class UltimoClaveFocusHandler implements FocusListener {
		@Override
		public void focusGained(final FocusEvent e) {
			// While the last key field has focus, Enter must reach UltimoClaveKeyHandler rather
			// than move focus, so focus-on-Enter is turned off and restored on leaving. In
			// EDICION_CLAVE ajustarControles already sets it and it is not touched.
			if (AbstractAplForm.this.getEstado() != AbstractAplForm.EDICION_CLAVE) {
				MiscComponent.setFocusEnter(getContentPane(), false);
			}
		}

		@Override
		public void focusLost(final FocusEvent e) {
			if (AbstractAplForm.this.getEstado() != AbstractAplForm.EDICION_CLAVE) {
				MiscComponent.setFocusEnter(getContentPane(), true);
			}
		}
	}

}
