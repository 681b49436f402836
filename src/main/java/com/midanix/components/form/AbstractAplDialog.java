package com.midanix.components.form;

import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;
import com.midanix.base.aspect.AplLogger;
import com.midanix.base.type.Permiso;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.ComponentException;
import com.midanix.components.misc.ComponentList;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.elvetro.components.ui.ELDateField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;
import javax.validation.ConstraintViolation;

import com.midanix.components.table.AplTable;

import io.github.geniot.jortho.SpellChecker;
import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

/**
 * Base de las pantallas: diálogo modal que carga su formulario de jfd/&lt;Clase&gt;.jfd, toma los textos del
 * bundle del proyecto con la clase como prefijo y entrega sus componentes por nombre.<br>
 * Los botones btnAyuda y btnSalir deben estar en todos los formularios; lblEstado es opcional. pnlGeneral es el
 * componente de ese nombre o, si no lo hay, el panel raíz del formulario.
 */
public abstract class AbstractAplDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/** Estado del formulario. */
	public enum Estado {
		CLAVE, CONSULTA, EDICION, EDICION_CLAVE, ALTA, BAJA
	}

	public static final Estado CLAVE = Estado.CLAVE;
	public static final Estado CONSULTA = Estado.CONSULTA;
	public static final Estado EDICION = Estado.EDICION;
	public static final Estado EDICION_CLAVE = Estado.EDICION_CLAVE;
	public static final Estado ALTA = Estado.ALTA;

	/** Clases (nombre exacto) que se activan y desactivan juntas con controles. */
	private static final String[] DESACTIVABLES = { "javax.swing.JButton", "javax.swing.JToggleButton",
			"javax.swing.JCheckBox", "javax.swing.JRadioButton", "javax.swing.JList", "javax.swing.JSpinner",
			"javax.swing.JTextField", "javax.swing.JPasswordField", "javax.swing.JTextArea", "javax.swing.JEditorPane",
			"javax.swing.JComboBox", "com.midanix.components.AplTextField", "com.midanix.components.AplDecimalField",
			"com.midanix.components.AplDevelopmentField", "com.midanix.components.AplTextArea",
			"com.midanix.components.AplComboBox", "com.midanix.components.AplDateField",
			"com.midanix.components.AplCheckboxList", "com.midanix.components.AplSpinner",
			"com.midanix.components.AplImageField", "com.midanix.components.AplButton",
			"com.midanix.components.table.AplTable" };

	/** Nombre de la pantalla, prefijo de sus claves del bundle. */
	protected final String CLASE;
	/** Fichero de preferencias de la pantalla. */
	protected String ficheroBean;
	protected ComponentList controles;
	protected JButton btnAyuda;
	protected JButton btnSalir;
	protected JPanel pnlGeneral;
	protected JLabel lblEstado;

	private final FormCreator formCreator;
	private Estado estado = Estado.CLAVE;
	private Permiso permiso = Permiso.CONTROL_TOTAL;
	private String titulo;
	private String mensajeCarga;
	private DialogKeyHandler keyHandler;

	/** Pasa las teclas al manejador de la pantalla, creado al primer uso (después de los constructores). */
	private final KeyListener reenvio = new KeyListener() {
		@Override
		public void keyTyped(final KeyEvent e) {
			getKeyHandler().keyTyped(e);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			getKeyHandler().keyPressed(e);
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			getKeyHandler().keyReleased(e);
		}
	};

	/**
	 * @param padre ventana padre
	 * @param ruta formulario, p.e. "jfd/MoverAlumnos.jfd"
	 * @param clase nombre de la pantalla, p.e. "MoverAlumnos"
	 */
	public AbstractAplDialog(final Window padre, final String ruta, final String clase) {
		super(padre, ModalityType.APPLICATION_MODAL);
		CLASE = clase;
		ficheroBean = clase;
		titulo = Misc.getBundle(clase + ".title");
		setTitle(titulo);
		JPanel raiz;
		try {
			formCreator = new FormCreator(FormLoader.load(ruta));
			raiz = formCreator.createPanel();
		} catch (Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
			AplOptionPane.showDialog(padre, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			throw new ComponentException(ruta, e);
		}
		setContentPane(new JPanel(new BorderLayout()));
		getContentPane().add(raiz, BorderLayout.CENTER);
		Component general = formCreator.getComponent("pnlGeneral");
		pnlGeneral = general instanceof JPanel ? (JPanel) general : raiz;
		pnlGeneral.setFocusable(true);
		pnlGeneral.addKeyListener(reenvio);
		btnAyuda = getButton("btnAyuda", null, "ayuda22");
		MiscComponent.setToolTip(btnAyuda, Misc.getBundle("btnAyuda.toolTipText", titulo, AbstractKeyHandler.getText(4)));
		btnSalir = getButton("btnSalir", null, null);
		lblEstado = (JLabel) formCreator.getComponent("lblEstado");

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				salir();
			}
		});

		controles = new ComponentList(this, new String[0]);
		controles.setDesactivables(DESACTIVABLES);
		controles.iniciarLista();
	}

	// ---------------------------------------------------------------- estado, permiso, títulos

	public Estado getEstado() {
		return estado;
	}

	/** Cambia el estado; las subclases pueden rechazarlo devolviendo false. */
	public boolean setEstado(final Estado estado) {
		this.estado = estado;
		return true;
	}

	public Permiso getPermiso() {
		return permiso;
	}

	public void setPermiso(final Permiso permiso) {
		this.permiso = permiso;
	}

	/** Sólo el producto hermano ASWIR. */
	protected boolean isAswir() {
		return false;
	}

	/** Si el corrector ortográfico está activo (TCap le da un diccionario de usuario al activarlo). */
	public static boolean isCorrector() {
		return SpellChecker.getUserDictionaryProvider() != null;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(final String titulo) {
		this.titulo = titulo;
	}

	// ---------------------------------------------------------------- ganchos

	/** Foco inicial de la pantalla. */
	public abstract void setFoco();

	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
	}

	/** Termina la carga empezada con cargandoDatos: cursor normal y quita su mensaje. */
	protected void ajustarCarga() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if (lblEstado != null && mensajeCarga != null && mensajeCarga.equals(lblEstado.getText())) {
			lblEstado.setText(null);
		}
		mensajeCarga = null;
	}

	/**
	 * Empieza una carga: cursor de espera, mensaje en lblEstado y controles desactivados.
	 * @param mensaje texto, o clave del bundle de componentes (p.e. "cargar")
	 */
	protected void cargandoDatos(final String mensaje) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		ResourceBundle bundle = ResourceBundle.getBundle("bundle/AplComponent", Misc.getLocale());
		mensajeCarga = mensaje != null && bundle.containsKey(mensaje) ? Misc.getComponentBundle(mensaje) : mensaje;
		if (lblEstado != null) {
			lblEstado.setText(mensajeCarga);
		}
		controles.desactivar();
	}

	public void salir() {
		dispose();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/** Vacía los campos: textos, fechas, combos, casillas e imágenes. */
	protected void limpiarForm() {
		for (int i = 0; i < controles.size(); i++) {
			Object c = controles.get(i);
			if (c instanceof JTextComponent && !(c instanceof JEditorPane)) {
				((JTextComponent) c).setText(null);
			} else if (c instanceof ELDateField) {
				((ELDateField) c).setValue(null);
			} else if (c instanceof AplComboBox<?>) {
				((AplComboBox<?>) c).setSelectedIndex(-1);
			} else if (c instanceof JCheckBox) {
				((JCheckBox) c).setSelected(false);
			} else if (c instanceof AplImageField) {
				((AplImageField) c).setImageIcon(null);
			}
		}
	}

	protected void setValoresDefecto() {
	}

	protected void iniciarDaos() {
	}

	protected Set<ConstraintViolation<?>> validar(final Component c) {
		return null;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == btnAyuda) {
			ayuda();
		} else if (e.getSource() == btnSalir) {
			salir();
		}
	}

	// ---------------------------------------------------------------- teclado y foco

	protected DialogKeyHandler createKeyHandler() {
		return new DialogKeyHandler();
	}

	protected DialogKeyHandler getKeyHandler() {
		if (keyHandler == null) {
			keyHandler = createKeyHandler();
		}
		return keyHandler;
	}

	/** Orden del foco entre los componentes. */
	protected void setFocusTraversalPolicy(final Component[] orden) {
		super.setFocusTraversalPolicy(new CustomFocusPolicy(orden));
	}

	/**
	 * Escuchador del teclado del diálogo: salir (acción 1) y ayuda (acción 4).
	 */
	public class DialogKeyHandler extends AbstractKeyHandler {

		protected DialogKeyHandler() {
		}

		protected DialogKeyHandler(final AbstractAplDialog dialogo) {
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 1:
					e.consume();
					salir();
					break;
				case 4:
					e.consume();
					ayuda();
					break;
				default:
			}
		}
	}

	// ---------------------------------------------------------------- ficheros y preferencias

	/** Filtros de extensión (descripción -> extensiones), con el indicado seleccionado. */
	protected void setFileFilters(final JFileChooser dialogo, final LinkedHashMap<String, String[]> filtros, final String seleccionado) {
		dialogo.setAcceptAllFileFilterUsed(false);
		for (Map.Entry<String, String[]> f : filtros.entrySet()) {
			FileNameExtensionFilter filtro = new FileNameExtensionFilter(f.getKey(), f.getValue());
			dialogo.addChoosableFileFilter(filtro);
			if (f.getKey().equals(seleccionado)) {
				dialogo.setFileFilter(filtro);
			}
		}
	}

	/** Fichero inicial del diálogo; sin ruta, la carpeta por defecto del usuario. */
	protected void setSelectedFile(final JFileChooser dialogo, final String ruta) {
		if (ruta != null && !ruta.isBlank()) {
			dialogo.setSelectedFile(new File(ruta));
		} else if (Misc.getDefaultUserFolder() != null) {
			dialogo.setCurrentDirectory(new File(Misc.getDefaultUserFolder()));
		}
	}

	/** Preferencias guardadas de la pantalla (ficheroBean). */
	protected Object getBean(final Class<?> beanClass) {
		return getBean(beanClass, ficheroBean);
	}

	protected Object getBean(final Class<?> beanClass, final String fichero) {
		return Misc.loadBean(beanClass, fichero);
	}

	@SuppressWarnings("unchecked")
	protected <T> List<T> cast(final Class<T> type, final List<?> list) {
		return (List<T>) list;
	}

	protected FormCreator getFormCreator() {
		return formCreator;
	}

	// ---------------------------------------------------------------- componentes del formulario

	private <T extends Component> T buscar(final String name, final Class<T> tipo) {
		Component c = formCreator.getComponent(name);
		if (c == null) {
			throw new ComponentException(CLASE + ": el formulario no tiene el componente " + name);
		}
		c.addKeyListener(reenvio);
		return tipo.cast(c);
	}

	private static String texto(final String key, final String... params) {
		return key == null || key.isEmpty() ? null : Misc.getBundle(key, params);
	}

	private static void ponerAyuda(final javax.swing.JComponent c, final String key, final String... params) {
		if (key != null && !key.isEmpty()) {
			MiscComponent.setToolTip(c, Misc.getBundle(key, params));
		}
	}

	/**
	 * Botón con ayuda (clave del bundle; null o "" sin ayuda), icono (sin ".png"; null deja el del formulario) y
	 * los parámetros de la ayuda (normalmente el atajo de AbstractKeyHandler.getText).
	 */
	protected JButton getButton(final String name, final String toolTipKey, final String icon, final String... params) {
		JButton b = buscar(name, JButton.class);
		ponerAyuda(b, toolTipKey, params);
		if (icon != null) {
			MiscComponent.setButtonIcon(b, icon);
		}
		b.addActionListener(this);
		return b;
	}

	protected AplLabel getLabel(final String name) {
		return buscar(name, AplLabel.class);
	}

	/** Etiqueta con texto del bundle; null deja el del formulario y "" la deja vacía. */
	protected AplLabel getLabel(final String name, final String textKey, final String... params) {
		AplLabel l = buscar(name, AplLabel.class);
		if (textKey != null) {
			l.setText(textKey.isEmpty() ? "" : Misc.getBundle(textKey, params));
		}
		return l;
	}

	protected AplTextField getTextField(final String name) {
		return buscar(name, AplTextField.class);
	}

	protected AplTextField getTextField(final String name, final String toolTipKey, final String... params) {
		AplTextField t = buscar(name, AplTextField.class);
		ponerAyuda(t, toolTipKey, params);
		return t;
	}

	/** @param selectOnFocus si se selecciona el texto al entrar */
	protected AplTextField getTextField(final String name, final String toolTipKey, final boolean selectOnFocus) {
		AplTextField t = getTextField(name, toolTipKey);
		t.setSelectOnFocus(selectOnFocus);
		return t;
	}

	/** Campo con la longitud del campo de la entidad. */
	protected AplTextField getTextField(final String name, final Class<?> owner, final String field, final AbstractAplField.DocumentType type) {
		AplTextField t = buscar(name, AplTextField.class);
		t.setDocumentType(owner, field, type);
		return t;
	}

	protected AplTextField getTextField(final String name, final Class<?> owner, final String field, final AbstractAplField.DocumentType type,
			final String toolTipKey) {
		AplTextField t = getTextField(name, owner, field, type);
		ponerAyuda(t, toolTipKey);
		return t;
	}

	protected AplTextField getTextField(final String name, final Class<?> owner, final String field, final AbstractAplField.DocumentType type,
			final String toolTipKey, final boolean selectOnFocus) {
		AplTextField t = getTextField(name, owner, field, type, toolTipKey);
		t.setSelectOnFocus(selectOnFocus);
		return t;
	}

	/** Campo que sólo admite los caracteres de la lista. */
	protected AplTextField getTextField(final String name, final Class<?> owner, final String field, final AbstractAplField.DocumentType type,
			final List<String> allowedChars, final String toolTipKey) {
		AplTextField t = buscar(name, AplTextField.class);
		t.setDocumentType(owner, field, type, allowedChars);
		ponerAyuda(t, toolTipKey);
		return t;
	}

	protected AplTextArea getTextArea(final String name, final Class<?> owner, final String field, final String toolTipKey) {
		AplTextArea t = buscar(name, AplTextArea.class);
		t.setDocument(owner, field);
		ponerAyuda(t, toolTipKey);
		return t;
	}

	@SuppressWarnings("unchecked")
	protected <T> AplComboBox<T> getComboBox(final String name, final String toolTipKey) {
		AplComboBox<T> c = buscar(name, AplComboBox.class);
		ponerAyuda(c, toolTipKey);
		return c;
	}

	protected <T> AplComboBox<T> getComboBox(final String name, final T[] items, final String toolTipKey) {
		AplComboBox<T> c = getComboBox(name, toolTipKey);
		c.setModel(new DefaultComboBoxModel<>(items));
		return c;
	}

	@SuppressWarnings("unchecked")
	protected <T> AplCheckboxList<T> getCheckboxList(final String name, final int selectionMode, final String toolTipKey) {
		AplCheckboxList<T> l = buscar(name, AplCheckboxList.class);
		l.setSelectionMode(selectionMode);
		ponerAyuda(l, toolTipKey);
		return l;
	}

	@SuppressWarnings("unchecked")
	protected <T> JList<T> getList(final String name, final int selectionMode, final String toolTipKey) {
		JList<T> l = buscar(name, JList.class);
		l.setSelectionMode(selectionMode);
		ponerAyuda(l, toolTipKey);
		return l;
	}

	protected JRadioButton getRadioButton(final String name, final String toolTipKey, final String textKey) {
		JRadioButton r = buscar(name, JRadioButton.class);
		ponerAyuda(r, toolTipKey);
		if (texto(textKey) != null) {
			r.setText(texto(textKey));
		}
		return r;
	}

	protected JCheckBox getCheckBox(final String name) {
		return buscar(name, JCheckBox.class);
	}

	protected JCheckBox getCheckBox(final String name, final String textKey) {
		JCheckBox c = getCheckBox(name);
		if (texto(textKey) != null) {
			c.setText(texto(textKey));
		}
		return c;
	}

	protected JPanel getPanel(final String name) {
		return buscar(name, JPanel.class);
	}

	/** Panel con el título de su borde del bundle. */
	protected JPanel getPanel(final String name, final String titleKey) {
		JPanel p = getPanel(name);
		if (p.getBorder() instanceof TitledBorder) {
			((TitledBorder) p.getBorder()).setTitle(Misc.getBundle(titleKey));
			p.repaint();
		} else {
			p.setBorder(BorderFactory.createTitledBorder(Misc.getBundle(titleKey)));
		}
		return p;
	}

	protected JScrollPane getScrollPane(final String name) {
		return buscar(name, JScrollPane.class);
	}

	protected JTabbedPane getTabbedPane(final String name) {
		return buscar(name, JTabbedPane.class);
	}

	/** Título de la pestaña index: clave CLASE.panelName.title si existe; si no, el del formulario. */
	protected void iniciarTab(final JTabbedPane pane, final int index, final String panelName) {
		String key = CLASE + "." + panelName + ".title";
		if (Misc.existsBundle(key)) {
			pane.setTitleAt(index, Misc.getBundle(key));
		}
	}

	protected AplTable getTable(final String name) {
		return buscar(name, AplTable.class);
	}

	protected AplImageField getImageField(final String name) {
		AplImageField i = buscar(name, AplImageField.class);
		i.setForm(this);
		return i;
	}

	protected HTMLEditorPane getHtmlEditorPane(final String name, final String toolTipKey) {
		HTMLEditorPane h = buscar(name, HTMLEditorPane.class);
		ponerAyuda(h, toolTipKey);
		return h;
	}
}
