/*
 * Tree model that keeps the nodes under each parent sorted by text. It registers itself as a
 * listener on every node it inserts, so it redraws a node whenever that node's text or type
 * changes. Lookups walk the tree depth-first using node equality, so callers can search by a node
 * or by an id array.
 */
package com.midanix.components.tree;

import com.midanix.components.misc.ComponentException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class AplTreeModel<NODE extends AbstractIconTreeNode<?>> extends DefaultTreeModel implements TreeListener {

	private static final long serialVersionUID = 5158482445531248598L;

	private NODE root;

	public AplTreeModel(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
		// Resolves to the TreeNode overload, which only stores the root field; the super
		// constructor has already given the base model its root.
		setRoot(root);
	}

	public AplTreeModel(TreeNode root) {
		this(root, false);
	}

	public final void setRoot(final NODE root) {
		this.root = root;
		super.setRoot(root);
	}

	@SuppressWarnings("unchecked")
	@Override
	@Deprecated
	public final void setRoot(TreeNode root) {
		try {
			this.root = (NODE) root;
		}
		catch (ClassCastException e) {
			throw new ComponentException(root.getClass() + " is not an instance of IconTreeNode", e);
		}
	}

	@Override
	public NODE getRoot() {
		return root;
	}

	public <N> void addNode(final NODE node, final NODE parent) {
		if (getRoot() == null) throw new ComponentException("There is not a root node");

		NODE parentNode;
		// A null parent means the node goes directly under the root.
		if (parent == null) {
			parentNode = getRoot();
		}
		else {
			parentNode = parent;
		}

		// Inserts before the first child whose text sorts after the new one, so equal texts keep
		// their insertion order; with children "a" and "c", a new "b" lands at index 1.
		int index = parentNode.getChildCount();
		for (int i = 0; i < parentNode.getChildCount(); i++) {
			if (((AbstractIconTreeNode) node).compareTo(parentNode.getChildAt(i)) < 0) {
				index = i;
				break;
			}
		}

		node.addNodeListener(this);
		super.insertNodeInto(node, parentNode, index);

		// Reloads the whole model when the root has just received its first child.
		if (parentNode.equals(getRoot()) && ((AbstractIconTreeNode<?>) getRoot()).getChildCount() == 1) {
			super.reload();
		}
	}

	public void removeNode(NODE node) {
		// The base model requires the node to have a parent; the listener is dropped afterwards,
		// so later edits to the detached node send no events.
		super.removeNodeFromParent(node);
		node.removeNodeListener(this);
	}

	@SuppressWarnings("unchecked")
	public NODE findNode(Object data) {
		TreeNode aux = findNode((TreeNode) getRoot(), data);
		try {
			return (NODE) aux;
		} catch (ClassCastException e) {
			throw new ComponentException("Type mismatch." + aux.getClass() + "can not be casted", e);
		}
	}

	/**
	 * Searches only the descendants of branch, never branch itself, in depth-first order, and
	 * returns the first match or null.
	 */
	public TreeNode findNode(TreeNode branch, Object data) {
		TreeNode aux = null;

		for (int i = 0; i < branch.getChildCount(); i++) {
			TreeNode child = branch.getChildAt(i);

			if (child.equals(data)) {
				aux = child;
				break;
			}
			else if (child.getChildCount() > 0) {
				aux = findNode(child, data);
				if (aux != null) return aux;
			}
		}

		return aux;
	}

	@Override
	public void fireNodeChanges(AbstractIconTreeNode<?> node) {
		// Needs the node to have a parent, since the event names the parent's path and the child's
		// index within that parent.
		super.fireTreeNodesChanged(this, getPathToRoot(node.getParent()), new int[] { node.getParent().getIndex(node) }, new Object[] { node });
	}

	public List<NODE> findPattern(Comparator<NODE> cmp, NODE sample) {
		List<NODE> nodos = new ArrayList<NODE>();
		searchBranch(nodos, cmp, getRoot(), sample);
		return nodos;
	}

	/**
	 * Collects every descendant, parent before its children, for which the comparator returns zero
	 * against the sample; the root itself is never tested.
	 */
	private void searchBranch(List<NODE> lista, Comparator<NODE> cmp, NODE branch, NODE sample) {
		for (int i = 0; i < branch.getChildCount(); i++) {
			NODE child = (NODE) branch.getChildAt(i);
			if (cmp.compare(child, sample) == 0) {
				lista.add(child);
			}
			if (child.getChildCount() != 0) {
				searchBranch(lista, cmp, child, sample);
			}
		}
	}
}
