// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui.treeStructure.treetable;

import com.intellij.util.ui.ColumnInfo;

/** The tree column of a tree table: its value is the node itself. */
public class TreeColumnInfo extends ColumnInfo<Object, Object> {

	/** Creates the column. */
	public TreeColumnInfo(String name) {
		super(name);
	}

	@Override
	public Class<?> getColumnClass() {
		return TreeTableModel.class;
	}

	@Override
	public Object valueOf(Object node) {
		return node;
	}
}
