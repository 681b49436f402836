/*
 * Callback a node invokes after its text or type changes; the tree model implements it.
 */
package com.midanix.components.tree;

public interface TreeListener {

	void fireNodeChanges(AbstractIconTreeNode<?> node);
}
