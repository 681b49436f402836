/*
 * JTree that accepts only an AplTreeModel and draws each node with an icon chosen by its type. Its
 * node methods delegate to the model and then look the node up again by id, so the selection
 * points at the instance that is in the tree. The root is hidden, so top-level nodes appear as the
 * first rows.
 */
package com.midanix.components.tree;

import com.midanix.components.misc.ComponentException;

import java.util.Comparator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class AplTree<NODE extends AbstractIconTreeNode<TYPE>, TYPE> extends JTree {

	private static final long serialVersionUID = -7958098434533027618L;

	public AplTree() {
		super((TreeModel) null);
		initComponent();
	}

	private void initComponent() {
		setCellRenderer(new AplTreeIconRenderer<TYPE>());
		setRootVisible(false);
		setShowsRootHandles(true);
	}

	@Override
	@Deprecated
	public void setModel(TreeModel newModel) {
		// Null passes through so the tree can be emptied; any other model of the wrong class fails
		// with ComponentException.
		if (newModel != null && (!(newModel instanceof AplTreeModel<?>))) {
			throw new ComponentException("The model of the tree must be an instance of AplTreeModel");
		}

		setModel((AplTreeModel<NODE>) newModel);
	}

	public void setModel(AplTreeModel<NODE> newModel) {
		super.setModel(newModel);
	}

	@SuppressWarnings("unchecked")
	public AplTreeModel<NODE> getModel() {
		return (AplTreeModel<NODE>) super.getModel();
	}

	public AplTreeIconRenderer<TYPE> getIconRenderer() {
		if (this.getCellRenderer() instanceof AplTreeIconRenderer) { 
			return (AplTreeIconRenderer<TYPE>) this.getCellRenderer();
		}
		else {
			throw new ComponentException("Renderer must be an instance of AplTreeIconRender");
		}
	}

	/**
	 * Rows are added as each row expands, and the loop re-reads getRowCount, so nested rows
	 * revealed further down are expanded too.
	 */
	public void expandTree() {
		for (int i = 0; i < this.getRowCount(); i++) {
			this.expandRow(i);
		}
	}

	/**
	 * Walks from the last row upward, so collapsing a row removes only rows already visited and
	 * the lower indices stay valid.
	 */
	public void collapseTree() {
		for (int i = this.getRowCount() - 1; i >= 0; i--) {
			this.collapseRow(i);
		}
	}

	public NODE getSelectedNode() {
		return (NODE) this.getLastSelectedPathComponent();
	}

	public void addIcon(TYPE key, String path) {
		this.getIconRenderer().addImageIcon(key, path);
	}

	public void setRoot(NODE root) {
		this.getModel().setRoot(root);
	}

	public NODE getRoot() {
		return this.getModel().getRoot();
	}

	/**
	 * Looks the parent up by the node's parent id; when nothing matches, the model places the node
	 * under the root.
	 */
	public void addNode(NODE node) {
		addNode(node, findNode(node.getParentNodeId()), true);
	}

	public void addNode(NODE node, NODE parent) {
		addNode(node, parent, true);
	}

	public void addNode(NODE node, NODE parent, boolean shouldBeSelected) {
		this.getModel().addNode(node, parent);
		if (shouldBeSelected) {
			// Finds the node again by id and selects its path, which also scrolls it into view.
			selectNode(findNode(node).getPath());
		}
	}

	public void removeNode(NODE node) {
		if (node.getPath() == null) {
			this.getModel().removeNode(node);
		}
		else {
			// Resolves the attached node with the same id, so an instance built only to carry the
			// id still removes the one in the tree.
			this.getModel().removeNode(findNode(node));
		}
	}

	public NODE findNode(Object data) {
		return this.getModel().findNode(data);
	}

	public void selectNode(TreeNode node) {
		// A node with a parent is already in a tree, so its own path is used; otherwise an equal
		// node is searched for, and nothing happens if none is found.
		if (node instanceof AbstractIconTreeNode && node.getParent() != null) {
			selectNode(new TreePath(((AbstractIconTreeNode<?>) node).getPath()));
		}
		else {
			AbstractIconTreeNode<?> aux;
			if ((aux = findNode(node)) != null) {
				selectNode(new TreePath(aux.getPath()));
			}
		}
	}

	public void selectNode(TreeNode[] path) {
		selectNode(new TreePath(path));
	}

	public void selectNode(TreePath path) {
		if (path != null) {
			// Leaves the selection untouched if the path is already selected, which keeps an
			// existing multi-selection; otherwise the path becomes the single selection.
			if (getSelectionPaths() != null) {
				for (TreePath tp : getSelectionPaths()) {
					if (tp.equals(path)) {
						return;
					}
				}
			}
			setSelectionPath(path);
			scrollPathToVisible(path);
		}
	}

	public List<NODE> findPattern(Comparator<NODE> c, NODE sample) {
		return this.getModel().findPattern(c, sample);
	}
}
