// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import com.intellij.util.ui.ColumnInfo;

/** A tree table model whose columns are {@link ColumnInfo}s. */
public class ListTreeTableModelOnColumns extends DefaultTreeModel implements TreeTableModel {

	private static final long serialVersionUID = 1L;

	private final ColumnInfo<?, ?>[] columns;

	/** Creates the model. */
	public ListTreeTableModelOnColumns(TreeNode root, ColumnInfo<?, ?>[] columns) {
		super(root);
		this.columns = columns.clone();
	}

	/** The columns. */
	public ColumnInfo<?, ?>[] getColumnInfos() {
		return columns.clone();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return columns[column].getName();
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return columns[column].getColumnClass();
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object getValueAt(Object node, int column) {
		return ((ColumnInfo) columns[column]).valueOf(node);
	}
}
