package com.midanix.components.misc;

import com.midanix.base.annotation.AnnotationsUtil;
import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.persistence.Column;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Size;

import org.apache.commons.io.FilenameUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Utilidades de interfaz comunes a los componentes.
 */
public final class MiscComponent {

	private static String dateMask = "dd/MM/yyyy";
	private static Color keyColor = new Color(0, 0, 160);
	private static Color textColor = Color.BLACK;
	private static Color readOnlyColor = Color.DARK_GRAY;
	private static Color focusColor = new Color(0, 0, 160);
	private static Color borderColor = new Color(0, 0, 160);
	private static Color titleColor = new Color(0, 0, 160);
	private static final Color NOT_NULLABLE_COLOR = new Color(255, 255, 204);
	private static Dimension frameDimension;

	private MiscComponent() {
	}

	/** Texto de ayuda del componente; null o vacío lo quita. */
	public static void setToolTip(final JComponent c, final String text) {
		// A null tooltip text removes the tooltip entirely, which an empty string would not.
		c.setToolTipText(text == null || text.isEmpty() ? null : text);
	}

	/** Icono del botón: /img/&lt;iconName&gt;.png */
	public static void setButtonIcon(final AbstractButton b, final String iconName) {
		b.setIcon(getIcon(iconName + ".png"));
	}

	/** Icono /img/&lt;fileName&gt; del classpath, o null si no existe. */
	public static ImageIcon getIcon(final String fileName) {
		// The path is absolute on the classpath. A missing icon is logged and returns null, so
		// buttons keep only their text.
		URL url = MiscComponent.class.getResource("/img/" + fileName);
		if (url == null) {
			AplLogger.LOG.warn("No existe el icono " + fileName);
			return null;
		}
		return new ImageIcon(url);
	}

	/** Con enter a true, Intro pasa el foco al siguiente componente como el tabulador dentro de c. */
	public static void setFocusEnter(final Container c, final boolean enter) {
		if (enter) {
			// The default key set is copied because the manager returns a read-only set.
			Set<AWTKeyStroke> teclas = new HashSet<>(KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.getDefaultFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
			teclas.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_ENTER, 0));
			c.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, teclas);
		} else {
			// null makes the container inherit the traversal keys again.
			c.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		}
	}

	/**
	 * Tamaño de la ventana.
	 * @param state 0: tamaño preferido centrado sobre la referencia; Frame.MAXIMIZED_BOTH (6): toda la pantalla, o
	 *            la ventana de referencia
	 */
	public static void setWindowSize(final Window w, final int state) {
		setWindowSize(w, state, null);
	}

	public static void setWindowSize(final Window w, final int state, final Component reference) {
		// Frame.MAXIMIZED_BOTH is 6.
		if (state == Frame.MAXIMIZED_BOTH) {
			Window ref = reference == null ? null
					: reference instanceof Window ? (Window) reference : SwingUtilities.getWindowAncestor(reference);
			// Without a reference, the usable screen area is taken, which leaves out areas such as
			// the task bar.
			Rectangle r = ref == null ? GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds()
					: ref.getBounds();
			w.setBounds(r);
			if (w instanceof Frame) {
				((Frame) w).setExtendedState(state);
			}
		} else {
			w.pack();
			// A null reference centres the window on the screen.
			w.setLocationRelativeTo(reference);
		}
	}

	/** Fija y recuerda el tamaño de la ventana principal, centrada, y la muestra. */
	public static void setFrameDimension(final Window w, final int width, final int height) {
		w.setSize(width, height);
		w.setLocationRelativeTo(null);
		setFrameDimension(w);
		w.setVisible(true);
	}

	/** Recuerda el tamaño actual de la ventana principal. */
	public static void setFrameDimension(final Window w) {
		frameDimension = w.getSize();
	}

	public static boolean isScale125() {
		// A headless environment has no screen device to query, so it is checked first; the
		// comparison is with exactly 1.25.
		return !GraphicsEnvironment.isHeadless() && GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getDefaultTransform().getScaleX() == 1.25;
	}

	public static boolean isWindowsOS() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isFlatLaf() {
		return UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getClass().getName().startsWith("com.formdev.flatlaf");
	}

	/** Color del texto deshabilitado según el tipo de campo. */
	public static Color getColorType(final AbstractAplField.FieldType type) {
		switch (type) {
			case CLAVE:
				return keyColor;
			case CONSULTA:
				return readOnlyColor;
			case DEBE:
				return new Color(0, 0, 160);
			case HABER:
				return new Color(160, 0, 0);
			default:
				return textColor;
		}
	}

	public static Color getNotNullableColor() {
		return NOT_NULLABLE_COLOR;
	}

	public static Color getBorderColor() {
		return borderColor;
	}

	public static void setKeyColor(final Color color) {
		keyColor = color;
	}

	public static void setTextColor(final Color color) {
		textColor = color;
	}

	public static void setReadOnlyColor(final Color color) {
		readOnlyColor = color;
	}

	public static void setFocusColor(final Color color) {
		focusColor = color;
	}

	public static void setBorderColor(final Color color) {
		borderColor = color;
	}

	public static void setTitleColor(final Color color) {
		titleColor = color;
	}

	public static String getDateMask() {
		return dateMask;
	}

	public static void setDateMask(final String mask) {
		dateMask = mask;
	}

	/** Longitud máxima de un campo de texto de una entidad (@Size, @Column); 0 sin límite. */
	public static int getTextLength(final Class<?> owner, final String field) {
		if (owner == null) {
			return 0;
		}
		Size size = AnnotationsUtil.getInstance().getAnnotation(Size.class, owner, field);
		// An @Size with no max has Integer.MAX_VALUE, which means no limit, so @Column is tried
		// next.
		if (size != null && size.max() != Integer.MAX_VALUE) {
			return size.max();
		}
		Column column = AnnotationsUtil.getInstance().getAnnotation(Column.class, owner, field);
		// @Column gives a length even when not written, the JPA default of 255.
		return column == null ? 0 : column.length();
	}

	/**
	 * Dígitos enteros de un campo numérico de una entidad (@Digits, @Column precision - scale, @Max o el tipo del
	 * campo); 0 para una clase nula.
	 */
	public static int getIntegerLength(final Class<?> owner, final String field) {
		if (owner == null) {
			return 0;
		}
		Digits digits = AnnotationsUtil.getInstance().getAnnotation(Digits.class, owner, field);
		if (digits != null) {
			return digits.integer();
		}
		Column column = AnnotationsUtil.getInstance().getAnnotation(Column.class, owner, field);
		if (column != null && column.precision() > 0) {
			// The integer digits are precision minus scale, e.g. precision 10 with scale 2 gives
			// 8.
			return column.precision() - column.scale();
		}
		Max max = AnnotationsUtil.getInstance().getAnnotation(Max.class, owner, field);
		if (max != null) {
			// The number of characters of the limit, e.g. @Max(9999) gives 4.
			return String.valueOf(max.value()).length();
		}
		Field f = ReflectionUtils.findField(owner, field);
		Class<?> tipo = f == null ? null : f.getType();
		if (tipo == Integer.class || tipo == int.class) {
			// 10, 19 and 5 are the digit counts of the largest int (2147483647), long and short
			// (32767).
			return 10;
		} else if (tipo == Long.class || tipo == long.class) {
			return 19;
		} else if (tipo == Short.class || tipo == short.class) {
			return 5;
		}
		// Any other field that exists gets 15; a field that is not found gets 0.
		return f == null ? 0 : 15;
	}

	/** Dígitos decimales de un campo numérico de una entidad (@Digits, @Column scale); 0 si no tiene. */
	public static int getFractionLength(final Class<?> owner, final String field) {
		if (owner == null) {
			return 0;
		}
		Digits digits = AnnotationsUtil.getInstance().getAnnotation(Digits.class, owner, field);
		if (digits != null) {
			return digits.fraction();
		}
		Column column = AnnotationsUtil.getInstance().getAnnotation(Column.class, owner, field);
		return column == null ? 0 : column.scale();
	}

	/** Ancho máximo en píxeles de los mensajes. */
	public static int getOptionPaneSize() {
		return 500;
	}

	public static boolean isSearchByDescription() {
		return false;
	}

	public static String getAccountDevelopment() {
		return "9999S";
	}

	public static String getSectionDevelopment() {
		return "99S";
	}

	/**
	 * Inicia una tabla: modelo, renderizador, editores por columna, ordenación por cabecera y anchos en porcentaje
	 * (0 oculta la columna).
	 */
	public static void initTable(final AplTableModel model, final AplTable table, final TableCellRenderer renderer,
			final int[] widthsPct, final int[] other) {
		initBasicTable(model, table, renderer);
		resizeTableColumns(table, model, widthsPct);
	}

	public static void initTable(final AplTableModel model, final AplTable table, final ListSelectionListener listener,
			final TableCellRenderer renderer, final int[] widthsPct, final int[] other) {
		initTable(model, table, renderer, widthsPct, other);
		table.addListSelectionListener(listener);
	}

	public static void initBasicTable(final AplTableModel model, final AplTable table, final TableCellRenderer renderer) {
		table.setModel(model);
		table.setDefaultRenderByConfig(renderer);
		table.setDefaultEditorByConfig();
		table.setColumnSorting(true);
	}

	public static void initBasicTable(final AplTableModel model, final AplTable table, final int selectionMode,
			final ListSelectionListener listener, final TableCellRenderer renderer) {
		initBasicTable(model, table, renderer);
		table.setSelectionMode(selectionMode);
		table.addListSelectionListener(listener);
	}

	/** Ajusta el ancho de las columnas a su contenido. */
	public static void resizeTableColumns(final AplTable table, final AplTableModel model) {
		model.calcColumnWidth(table);
	}

	/** Anchos en porcentaje; 0 oculta la columna. Con menos anchos que columnas, son los de las últimas. */
	public static void resizeTableColumns(final AplTable table, final AplTableModel model, final int[] widthsPct) {
		// The width is at least 1000 px, so a table not yet laid out still gets sizes, e.g. 25%
		// gives 250.
		int total = Math.max(table.getWidth(), 1000);
		// The widths are aligned to the last columns, e.g. 5 columns with 3 widths start at column
		// 2.
		int desde = Math.max(0, table.getColumnModel().getColumnCount() - widthsPct.length);
		for (int i = 0; i < widthsPct.length && desde + i < table.getColumnModel().getColumnCount(); i++) {
			TableColumn columna = table.getColumnModel().getColumn(desde + i);
			if (widthsPct[i] == 0) {
				// Min, max and preferred widths all go to 0 so the user cannot drag a hidden
				// column open.
				columna.setMinWidth(0);
				columna.setMaxWidth(0);
				columna.setPreferredWidth(0);
			} else {
				columna.setPreferredWidth(total * widthsPct[i] / 100);
			}
		}
	}

	/**
	 * Ordena las filas del modelo por una columna (los nulos primero en orden ascendente; los textos según el idioma,
	 * sin distinguir mayúsculas).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void sortTableRowsBy(final AplTableModel model, final int modelColumn, final boolean ascending) {
		Collator textos = Collator.getInstance(Misc.getLocale());
		// SECONDARY ignores case but not accents.
		textos.setStrength(Collator.SECONDARY);
		Comparator<Vector> orden = (a, b) -> {
			Object x = a.get(modelColumn);
			Object y = b.get(modelColumn);
			if (x == null || y == null) {
				// Nulls sort first; reversed() moves them last for a descending order.
				return x == y ? 0 : x == null ? -1 : 1;
			}
			if (x instanceof String && y instanceof String) {
				return textos.compare(x, y);
			}
			// compareTo is only used on values of the same class; mixed types compare by their
			// text.
			if (x instanceof Comparable && x.getClass().isInstance(y)) {
				return ((Comparable) x).compareTo(y);
			}
			return textos.compare(x.toString(), y.toString());
		};
		((List<Vector>) (List) model.getDataVector()).sort(ascending ? orden : orden.reversed());
		// The rows are sorted in place in the model's vector, so the table has to be told to
		// reload them.
		model.fireTableDataChanged();
	}

	/**
	 * Comprueba el fichero de salida escrito en el campo: le añade la extensión y pregunta antes de sobrescribir.
	 * @return la ruta normalizada o null si no se acepta
	 */
	public static String checkFile(final Container parent, final JTextField field, final String title,
			final boolean confirmOverwrite, final String extension) {
		String ruta = field.getText();
		if (ruta == null || ruta.isBlank()) {
			AplOptionPane.showDialog(parent, Misc.getComponentBundle("msg.ficheroVacio"), title, JOptionPane.WARNING_MESSAGE);
			return null;
		}
		File fichero = new File(ruta.trim()).getAbsoluteFile();
		// The extension is added unless it is already there in any case, e.g. with "pdf",
		// "informe" becomes "informe.pdf", "informe.PDF" stays, and "informe.txt" becomes
		// "informe.txt.pdf".
		if (extension != null && !extension.equalsIgnoreCase(FilenameUtils.getExtension(fichero.getName()))) {
			fichero = new File(fichero.getPath() + "." + extension);
		}
		// Absolute paths have a parent, but it must already exist as a directory; directories are
		// not created here.
		if (fichero.getParentFile() == null || !fichero.getParentFile().isDirectory()) {
			AplOptionPane.showDialog(parent, Misc.getComponentBundle("msg.directorioNoExiste", String.valueOf(fichero.getParent())),
					title, JOptionPane.WARNING_MESSAGE);
			return null;
		}
		// Any answer other than option 0 rejects the file.
		if (confirmOverwrite && fichero.exists() && AplOptionPane.showDialog(parent,
				Misc.getComponentBundle("msg.ficheroExiste", fichero.getPath()), title, JOptionPane.QUESTION_MESSAGE,
				AplOptionPane.Opcion.YES_NO, 1) != 0) {
			return null;
		}
		return fichero.getPath();
	}

	/**
	 * Sigue los cambios de filtro de un JFileChooser: pone al fichero elegido la extensión del nuevo filtro.
	 */
	public static class JFileChooserListener implements PropertyChangeListener {

		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(evt.getPropertyName())
					&& evt.getNewValue() instanceof FileNameExtensionFilter && evt.getSource() instanceof JFileChooser) {
				JFileChooser dialogo = (JFileChooser) evt.getSource();
				File fichero = dialogo.getSelectedFile();
				if (fichero != null) {
					// The first extension of the new filter is used, and the directory and base
					// name are kept, e.g. "datos.csv" becomes "datos.xlsx".
					String ext = ((FileNameExtensionFilter) evt.getNewValue()).getExtensions()[0];
					dialogo.setSelectedFile(new File(fichero.getParentFile(), FilenameUtils.getBaseName(fichero.getName()) + "." + ext));
				}
			}
		}
	}
}
