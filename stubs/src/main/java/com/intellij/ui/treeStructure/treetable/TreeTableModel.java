// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.tree.TreeModel;

/** A tree model whose nodes have column values. */
public interface TreeTableModel extends TreeModel {

	/** The number of columns. */
	int getColumnCount();

	/** The name of the column. */
	String getColumnName(int column);

	/** The class of the column's values; TreeTableModel.class marks the tree column. */
	Class<?> getColumnClass(int column);

	/** The value of the node in the column. */
	Object getValueAt(Object node, int column);
}
