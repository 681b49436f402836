package com.midanix.components.table;

import com.midanix.base.model.CellModel;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplDecimalField;
import com.midanix.components.misc.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Renders Boolean values as check boxes and everything else as labels, striping rows by parity or
 * by groups of equal key values. A new component is built on every call, so no state carries over
 * between cells.
 */
public class AplTableCellRenderer implements TableCellRenderer, UIResource {

	private static final Font DEFAULT_FONT = UIManager.getFont("Table.font");

	public static final Color SELECTED = UIManager
			.getColor("Table.selectionBackground");
	public static final Color BASE = UIManager.getColor("Table.background");
	public static final Color ERROR = new Color(251, 223, 223);
	public static final Color ERROR_DARK = Color.PINK;
	public static final Color ERROR_SELECTED = new Color(252, 182, 182);

	private int[] fields = null;
	private TableModel model = null;
	private boolean[] groups = null;

	public AplTableCellRenderer() {
		this(null);
	}

	/**
	 * Alternates the background by groups of consecutive rows with equal
	 * values in the given fields
	 * 
	 * @param fields
	 *            Array with the fields to find the groups
	 */
	public AplTableCellRenderer(final int[] fields) {
		this.setFields(fields);
	}

	public int[] getFields() {
		return fields;
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {

		// The component type follows the value: Boolean gets an InertCheckBox, any other value an
		// InertLabel, which setValue relies on when casting.
		final JComponent component = this.createComponent(value);

		component.setOpaque(true);
		this.setValue(component, value);
		// A Color value fills the cell itself, so the stripe or selection color is drawn as a
		// border around it instead of as the background.
		if (value instanceof Color) {
			if (this.fields == null) {
				component.setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5,
						this.getBackgroundColor(isSelected, row, column)));
			} else {
				component.setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5,
						this.getBackgroundGroupColor(table, isSelected, row,
								column)));
			}
		} else {
			if (this.fields == null)
				component.setBackground(this.getBackgroundColor(isSelected, row,
						column));
			else
				component.setBackground(this.getBackgroundGroupColor(table,
						isSelected, row, column));
			component
					.setForeground(this.getForegroundColor(isSelected, row, column));
			if (isSelected)
				component.setFont(AplTableCellRenderer.DEFAULT_FONT
						.deriveFont(Font.BOLD));
			else
				component.setFont(AplTableCellRenderer.DEFAULT_FONT);
		}

		// Subclasses may override alter to adjust or replace the component after all styling is
		// applied.
		return this.alter(component, isSelected, row, column);
	}

	/**
	 * Alternates the background by groups of consecutive rows with equal
	 * values in the given fields
	 * 
	 * @param fields
	 *            Array with the fields to find the groups
	 */
	public void setFields(final int[] fields) {
		// The array is cloned, so later changes by the caller do not alter the grouping.
		if (fields != null)
			this.fields = fields.clone();
		else
			this.fields = null;
	}

	protected JComponent alter(final JComponent component,
			final boolean isSelected, final int row, final int column) {
		return component;
	}

	/**
	 * Gets the color of the background
	 * 
	 * @param isSelected
	 *            if the cell is selected
	 * @param row
	 *            row of the cell
	 * @param column
	 *            column of the cell
	 * @return Color to be set as background
	 */
	protected Color getBackgroundColor(final boolean isSelected,
			final int row, final int column) {
		if (isSelected) {
			return AplTableCellRenderer.SELECTED;
		} else {
			// Even rows use the base color and odd rows a shade of it, so row 0 is always plain.
			if (row % 2 == 0) {
				return AplTableCellRenderer.BASE;
			} else {
				return subColor(AplTableCellRenderer.BASE);
			}
		}
	}

	/**
	 * Gets the color of the background (alternative), alternating by groups
	 * of rows
	 * 
	 * @param isSelected
	 *            if the cell is selected
	 * @param table
	 *            JTable
	 * @param row
	 *            row of the cell
	 * @param column
	 *            column of the cell
	 * @return Color to be set as background
	 */
	protected Color getBackgroundGroupColor(final JTable table,
			final boolean isSelected, final int row, final int column) {
		if (isSelected) {
			return AplTableCellRenderer.SELECTED;
		} else {
			// On the first call the renderer binds to this table's model and rebuilds the groups
			// on every model change. It is never rebound, so reusing the renderer on another table
			// keeps the first model.
			if (this.model == null) {
				table.getModel().addTableModelListener(e -> groupDefine());
				this.model = table.getModel();
				this.groupDefine();
			}
			return this.groups[row] ? subColor(AplTableCellRenderer.BASE)
					: AplTableCellRenderer.BASE;
		}
	}

	/**
	 * Gets the color of the text
	 * 
	 * @param isSelected
	 *            if the cell is selected
	 * @param row
	 *            row of the cell
	 * @param column
	 *            column of the cell
	 * @return Color to be set as foreground
	 */
	protected Color getForegroundColor(final boolean isSelected, final int row,
			final int column) {
		return UIManager.getColor("Table.foreground");
	}

	private JComponent createComponent(final Object value) {
		if (value instanceof Boolean) {
			return new InertCheckBox();
		} else {
			return new InertLabel();
		}
	}

	/**
	 * Marks each row with a flag that flips whenever any listed column differs from the row above.
	 * Example: keys A, A, B, B, A give false, false, true, true, false. An empty model leaves an
	 * empty array.
	 */
	private void groupDefine() {
		this.groups = new boolean[this.model.getRowCount()];
		if (this.groups.length == 0 || this.fields == null)
			return;
		for (int i = 1; i < this.model.getRowCount(); i++) {
			this.groups[i] = this.groups[i - 1];
			for (final int campo : this.fields) {
				// Once one column has flipped the flag, the remaining columns are skipped so a
				// second difference does not flip it back.
				if (this.groups[i] != this.groups[i - 1])
					break;
				this.groups[i] = Misc.equals(this.model.getValueAt(i, campo),
						this.model.getValueAt(i - 1, campo)) ? this.groups[i - 1]
						: !this.groups[i - 1];
			}
		}
	}

	protected void setValue(final JComponent componente, final Object value) {

		if (value instanceof Boolean) {
			((InertCheckBox) componente).setSelected(((Boolean) value).booleanValue());
			((InertCheckBox) componente).setHorizontalAlignment(SwingConstants.CENTER);
		} else if (value instanceof Date) {
			((InertLabel) componente).setText(Misc.formatDate((Date) value));
			((InertLabel) componente).setHorizontalAlignment(SwingConstants.CENTER);
		} else if (value instanceof Number) {
			((InertLabel) componente).setHorizontalAlignment(SwingConstants.RIGHT);
			// Integer and BigDecimal have their own formatters. Any other Number is formatted
			// through its toString parsed as a double.
			if (value instanceof Integer) {
				((InertLabel) componente).setText(Misc.formatInteger((Integer) value));
			} else if (value instanceof BigDecimal) {
				((InertLabel) componente).setText(AplDecimalField.format(value));
			} else {
				((InertLabel) componente).setText(Misc
						.formatDouble(Double.valueOf(value.toString())));
			}

		} else if (value instanceof String) {
			((InertLabel) componente).setText(" " + (String) value + " ");
			((InertLabel) componente).setHorizontalAlignment(SwingConstants.LEFT);
		} else if (value instanceof Enum<?>) {
			((InertLabel) componente).setText(value.toString());
			((InertLabel) componente).setHorizontalAlignment(SwingConstants.LEFT);
		} else if (value instanceof Color) {
			((InertLabel) componente).setOpaque(true);
			((InertLabel) componente).setBackground((Color) value);
		} else if (value instanceof CellModel) {
			((InertLabel) componente).setText(((CellModel) value).getCellText());
			((InertLabel) componente).setHorizontalAlignment(SwingConstants.LEFT);
		} else if (value != null) {
			// Only the types above can be rendered. A null value leaves the component empty, and
			// any other type fails here.
			throw new ClassCastException("The "
					+ value.getClass()
					+ " type cannot be interpreted.");
		}
	}

	/**
	 * Averages two colors channel by channel; each half is rounded down, so odd sums lose one.
	 * Example: red 255 and 0 give 127.
	 */
	public static Color combine(final Color a, final Color b) {
		return new Color(a.getRed() / 2 + b.getRed() / 2,
				a.getGreen() / 2 + b.getGreen() / 2,
				a.getBlue() / 2 + b.getBlue() / 2);
	}

	/**
	 * Light colors, with a channel sum over 1.5, are darkened by a sixth. Dark colors move a third
	 * of the way toward white. Example: white 1.0 becomes about 0.83.
	 */
	public static Color subColor(final Color origen) {
		final float DIFERENCIA = (float) 1 / 6;
		final float rgb[] = origen.getRGBColorComponents(null);
		if (rgb[0] + rgb[1] + rgb[2] > 3 / (float) 2) {
			return new Color(rgb[0] - rgb[0] * DIFERENCIA, rgb[1] - rgb[1]
					* DIFERENCIA, rgb[2] - rgb[2] * DIFERENCIA);
		} else {
			return new Color(rgb[0] + (1 - rgb[0]) * DIFERENCIA * 2, rgb[1]
					+ (1 - rgb[1]) * DIFERENCIA * 2, rgb[2] + (1 - rgb[2])
					* DIFERENCIA * 2);
		}

	}

	/**
	 * Check box used only for rendering: it skips repaints, revalidations and
	 * most property change events.
	 */
	public class InertCheckBox extends JCheckBox {
		private static final long serialVersionUID = 1L;

		@Override
		public void invalidate() {
			// To do nothing
		}

		/**
		 * When the background matches that of the grandparent (in a JTable, normally the table's
		 * viewport) and that container is opaque, the box reports itself transparent so the
		 * background is not painted twice.
		 */
		@Override
		public boolean isOpaque() {
			final Color back = this.getBackground();
			final Container p = this.getParent() == null ? null
					: this.getParent().getParent();
			if (back != null && p != null && back.equals(p.getBackground())
					&& p.isOpaque()) {
				return false;
			}
			return super.isOpaque();
		}

		@Override
		public void repaint() {
			// To do nothing
		}

		@Override
		public void repaint(final Rectangle r) {
			// To do nothing
		}

		@Override
		public void repaint(final long tm, final int x, final int y,
				final int width, final int height) {
			// To do nothing
		}

		@Override
		public void revalidate() {
			// To do nothing
		}

		@Override
		public void validate() {
			// To do nothing
		}

		/**
		 * Only text, labelFor, displayedMnemonic, font and foreground changes are fired, and only
		 * when the value actually changed and the component holds an HTML view, which needs the
		 * event to rebuild.
		 */
		@Override
		protected void firePropertyChange(final String propertyName,
				final Object oldValue, final Object newValue) {

			if (MiscBase
					.equals(propertyName,
							true,
							new Object[] { "text", "labelFor", "displayedMnemonic", "font",
							"foreground" }) && !Misc.equals(oldValue, newValue)
					&& this.getClientProperty(BasicHTML.propertyKey) != null) {
				super.firePropertyChange(propertyName, oldValue, newValue);
			}
		}
	}

	/**
	 * Label used only for rendering. It skips repaints and revalidation, and fires a property
	 * change only when HTML text needs it.
	 */
	public class InertLabel extends JLabel {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isOpaque() {
			final Color back = this.getBackground();
			final Container p = this.getParent() == null ? null
					: this.getParent().getParent();
			if (back != null && p != null && back.equals(p.getBackground())
					&& p.isOpaque()) {
				return false;
			}
			return super.isOpaque();
		}

		@Override
		public void repaint() {
			// To do nothing
		}

		@Override
		public void repaint(final Rectangle r) {
			// To do nothing
		}

		@Override
		public void repaint(final long tm, final int x, final int y,
				final int width, final int height) {
			// To do nothing
		}

		@Override
		public void invalidate() {
			// To do nothing
		}

		@Override
		public void revalidate() {
			// To do nothing
		}

		@Override
		public void validate() {
			// To do nothing
		}

		@Override
		protected void firePropertyChange(final String propertyName,
				final Object oldValue, final Object newValue) {

			if (MiscBase
					.equals(propertyName,
							true,
							new Object[] { "text", "labelFor", "displayedMnemonic", "font",
							"foreground" }) && !Misc.equals(oldValue, newValue)
					&& this.getClientProperty(BasicHTML.propertyKey) != null) {
				super.firePropertyChange(propertyName, oldValue, newValue);
			}
		}
	}
}
