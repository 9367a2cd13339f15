// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui.treeStructure.treetable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/** Renders the tree column of a {@link TreeTable}: the tree, painted for one row at a time. */
public class TreeTableCellRenderer implements TableCellRenderer {

	private final TreeTable.TreeTableTree tree;

	/* package */ TreeTableCellRenderer(TreeTable.TreeTableTree tree) {
		this.tree = tree;
	}

	/** Sets the renderer of the tree cells. */
	public void setCellRenderer(TreeCellRenderer renderer) {
		tree.setCellRenderer(renderer);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		tree.setVisibleRow(row);
		tree.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return tree;
	}
}
