/*
 * Cell renderer that replaces the default icon with one looked up from the node's type, after the
 * default rendering has set the text and colors.
 */
package com.midanix.components.tree;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class AplTreeIconRenderer<TYPE> extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = -5220656983518228706L;

	private final Map<TYPE, ImageIcon> icons;

	public AplTreeIconRenderer() {
		icons = new HashMap<TYPE, ImageIcon>();
	}

	public void addImageIcon(final TYPE key, final String value) {
		// Loads the image relative to this class on the classpath; calling again with the same key
		// replaces the earlier icon.
		icons.put(key, new ImageIcon(AplTreeIconRenderer.class.getResource(value)));
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof AbstractIconTreeNode) {
			setIcon(((AbstractIconTreeNode<?>) value).getType());
		}

		return this;
	}

	public void setIcon(Object tipo) {
		// A null type keeps the default icon set by the super call, while a type with no
		// registered image clears the icon. The disabled icon is set too, so a disabled tree shows
		// the same image.
		if (tipo != null) {
			super.setIcon(icons.get(tipo));
			super.setDisabledIcon(icons.get(tipo));
		}
	}
}
