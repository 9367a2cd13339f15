// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui.dualView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.util.ui.ColumnInfo;

/** A tree table whose cells are rendered by the renderers of the model's columns; the root is hidden. */
public class TreeTableView extends TreeTable {

	private static final long serialVersionUID = 1L;

	private final ListTreeTableModelOnColumns model;

	/** Creates the view. */
	public TreeTableView(ListTreeTableModelOnColumns model) {
		super(model);
		this.model = model;
		getTree().setRootVisible(false);
		getTree().setShowsRootHandles(true);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TableCellRenderer getCellRenderer(int row, int column) {
		TreePath path = getTree().getPathForRow(row);
		if (path != null) {
			ColumnInfo columnInfo = model.getColumnInfos()[convertColumnIndexToModel(column)];
			TableCellRenderer renderer = columnInfo.getRenderer(path.getLastPathComponent());
			if (renderer != null) {
				return renderer;
			}
		}
		return super.getCellRenderer(row, column);
	}

	/** The nodes of the selected rows. */
	@SuppressWarnings("rawtypes")
	public List getSelection() {
		List<Object> nodes = new ArrayList<>();
		for (int row : getSelectedRows()) {
			TreePath path = getTree().getPathForRow(row);
			if (path != null) {
				nodes.add(path.getLastPathComponent());
			}
		}
		return nodes;
	}
}
