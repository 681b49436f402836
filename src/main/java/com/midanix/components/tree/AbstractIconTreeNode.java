/*
 * Swing tree node that carries a display text and a type value, and identifies itself by an id
 * array that the subclass supplies. Changing the text or the type notifies the registered
 * listeners, which is how the tree model learns to redraw the node. Equality by id lets the model
 * find a node from an id array alone.
 */
package com.midanix.components.tree;

import com.midanix.components.misc.Misc;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public abstract class AbstractIconTreeNode<TYPE> extends DefaultMutableTreeNode
		implements Comparable<AbstractIconTreeNode<TYPE>> {

	private static final long serialVersionUID = -2101348751829153573L;

	/**
	 * Shared by reference with children attached through add, so a listener registered on either
	 * node is seen by both; it stays null until the first listener is added.
	 */
	private List<TreeListener> changeListener;

	private TYPE type;
	private String text;

	public AbstractIconTreeNode() {
		this(null, true);
	}

	public AbstractIconTreeNode(Object userObject) {
		this(userObject, true);
	}

	public AbstractIconTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
		fireChange();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		fireChange();
	}

	public abstract Object[] getNodeId();

	public abstract Object[] getParentNodeId();

	/**
	 * Accepts another node or a raw id array and compares element by element with Misc.equals, so
	 * {1, 2} equals a node whose id is {1, 2} but not one whose id is {1}.
	 */
	@Override
	public boolean equals(Object that) {
		Object[] cmp;
		if (that instanceof AbstractIconTreeNode) {
			cmp = ((AbstractIconTreeNode<?>) that).getNodeId();
		}
		else if (that != null && that.getClass().isArray()) {
			cmp = (Object[]) that;
		}
		else return false;

		if (cmp.length != getNodeId().length) return false;

		for (int i = 0; i < getNodeId().length; i++) {
			if (!Misc.equals(getNodeId()[i], cmp[i]))
				return false;
		}

		return true;
	}

	@Override
	public AbstractIconTreeNode<TYPE> getChildAt(int index) {
		return (AbstractIconTreeNode<TYPE>) super.getChildAt(index);
	}

	/**
	 * Orders by text only; if either text is null the two count as equal, so the model's sorted
	 * insert appends a node with null text after its siblings.
	 */
	@Override
	public int compareTo(AbstractIconTreeNode<TYPE> obj) {
		if (getText() != null && obj.getText() != null) {
			return getText().compareTo(obj.getText());
		}
		return 0;
	}

	@Override
	public String toString() {
		return getText();
	}

	@Override
	public void add(MutableTreeNode newChild) {
		// Hands the child this node's listener list, even a null one, replacing any list the child
		// had before it is attached.
		if (newChild instanceof AbstractIconTreeNode) {
			((AbstractIconTreeNode<?>) newChild).changeListener = changeListener;
		}
		super.add(newChild);
	}

	protected void fireChange() {
		if (changeListener != null) {
			for (TreeListener cl : changeListener) {
				cl.fireNodeChanges(this);
			}
		}
	}

	public void addNodeListener(TreeListener listener) {
		if (this.changeListener == null) {
			this.changeListener = new ArrayList<>();
		}
		this.changeListener.add(listener);
	}

	public void removeNodeListener(TreeListener listener) {
		if (this.changeListener != null) {
			this.changeListener.remove(listener);
		}
	}
}
