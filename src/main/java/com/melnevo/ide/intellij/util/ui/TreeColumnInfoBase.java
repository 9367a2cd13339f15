package com.melnevo.ide.intellij.util.ui;

import com.intellij.ui.treeStructure.treetable.TreeColumnInfo;
import com.intellij.ui.treeStructure.treetable.TreeTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import org.jetbrains.annotations.Nullable;

public abstract class TreeColumnInfoBase extends TreeColumnInfo {

	public TreeColumnInfoBase(String name) {
		super(name);
	}

	@Override
	public @Nullable TableCellRenderer getRenderer(Object o) {
		TreeCellRenderer treeCellRenderer = createTreeCellRenderer();
		return bridge(treeCellRenderer);
	}

	protected abstract TreeCellRenderer createTreeCellRenderer();

	private TableCellRenderer bridge(TreeCellRenderer delegate) {

		/*
		* The tree column of a TreeTable is painted by the table's default renderer, so the given tree cell
		* renderer is set on that renderer each time a cell is rendered.
		*/
		return new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				// The cast assumes the table is a TreeTable whose default renderer for the tree
				// column is a TreeTableCellRenderer.
				TreeTableCellRenderer treeTableRenderer = (TreeTableCellRenderer) table
						.getDefaultRenderer(table.getColumnClass(column));
				// The delegate is set before each paint because the shared tree renderer may have
				// been given another delegate by a different column.
				treeTableRenderer.setCellRenderer(delegate);
				Component rendererComponent = treeTableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus,
						row, column);
				return rendererComponent;
			}
		};
	}
}
