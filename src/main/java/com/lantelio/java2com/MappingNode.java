/*
 * Adds two flags to a Swing tree node; isDirty looks only at the children and ignores the node's
 * own selected flag.
 */
package com.lantelio.java2com;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node that ClassTreeCellRenderer draws with a check box when it is checkable:
 * ticked when selected, marked dirty when only some of its children are selected.
 */
class MappingNode extends DefaultMutableTreeNode {

	boolean checkable;
	boolean selected;

	boolean isSelected() {
		return selected;
	}

	boolean isDirty() {
		int count = 0;
		for (Enumeration e = children(); e.hasMoreElements(); ) {
			Object child = e.nextElement();
			if (child instanceof MappingNode && ((MappingNode)child).isSelected())
				count++;
		}
		// Dirty means some but not all: with 3 children, 0 or 3 selected gives false and 1 or 2
		// gives true, and a leaf is never dirty; children of other types count in the total but
		// never as selected.
		return count > 0 && count < getChildCount();
	}
}
