package com.melnevo.ide.intellij.util.ui;

import com.google.common.collect.Iterables;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.SmartExpander;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.dualView.TreeTableView;
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.FontMetrics;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the {@link TreeTableView} and wraps it in a {@link JBScrollPane}.
 */
public class TreeTablePanel extends SimpleToolWindowPanel implements DataProvider {

	/** The model of the table, including the hidden columns. */
	private ListTreeTableModelOnColumns model;

	/** The table component. */
	private TreeTableView treeTable;

	/** The invisible root node under which all others are inserted. */
	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();

	/**
	 * Creates the table with the given columns.
	 *
	 * @param name
	 * 		the name of the table used for accessibility.
	 * @param allColumns
	 * 		all columns of the table.
	 * @param visibleColumns
	 * 		the subset of visible columns.
	 */
	public TreeTablePanel(String name, List<ColumnInfo> allColumns, List<ColumnInfo> visibleColumns) {
		super(false, true);

		// The model holds every column; hidden ones stay in the model and are only shrunk to width
		// zero in the view.
		model = new ListTreeTableModelOnColumns(root, allColumns.toArray(new ColumnInfo[allColumns.size()]));
		treeTable = createTreeTableView(name, model);

		// This must run after treeTable is assigned, because it walks the columns of the table's
		// column model.
		updateVisibleColumns(visibleColumns);
		setContent(new JBScrollPane(treeTable));
	}

	private static TreeTableView createTreeTableView(String name, ListTreeTableModelOnColumns model) {
		TreeTableView treeTable = new TreeTableView(model);
		treeTable.setName(name); //for accessibility needs
		treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		SmartExpander.installOn(treeTable.getTree());
		ToolTipManager.sharedInstance().registerComponent(treeTable);
		return treeTable;
	}

	/** Updates which columns are visible. */
	public void updateVisibleColumns(List<ColumnInfo> visibleColumns) {
		Enumeration<TableColumn> columnEnumeration = treeTable.getColumnModel().getColumns();
		while (columnEnumeration.hasMoreElements()) {
			TableColumn column = columnEnumeration.nextElement();
			// The model index maps a view column back to its ColumnInfo even if the view columns
			// were reordered.
			ColumnInfo columnInfo = model.getColumnInfos()[column.getModelIndex()];
			boolean shouldBeShown = visibleColumns.contains(columnInfo);
			// A maximum width of zero marks a hidden column, so only columns whose state really
			// changes are touched and user-set widths of visible columns are kept.
			if (column.getMaxWidth() == 0 && shouldBeShown) {
				resetSize(column, treeTable, columnInfo);
			} else if (column.getMaxWidth() > 0 && !shouldBeShown) {
				// The minimum is set to zero first; a maximum below the current minimum would
				// otherwise be raised back to that minimum.
				column.setMinWidth(0);
				column.setMaxWidth(0);
			}
		}
	}

	private static void resetSize(TableColumn column, JTable table, ColumnInfo cd) {
		// A positive fixed width pins the column to exactly that width. Otherwise the width comes
		// from the preferred sample text, for example a sample 40 pixels wide plus an extra width
		// of 10 gives a preferred width of 50 with a minimum of 15.
		if (cd.getWidth(table) > 0) {
			int width = cd.getWidth(table);
			column.setMaxWidth(width);
			column.setMinWidth(width);
		} else {
			String preferredValue = cd.getPreferredStringValue();
			// With no fixed width and no sample text, the column only regains its maximum width and
			// the minimum of 15, which also lifts its preferred width from the zero it had while
			// hidden.
			column.setMaxWidth(Integer.MAX_VALUE);
			if (preferredValue != null) {
				FontMetrics fontMetrics = table.getFontMetrics(table.getFont());
				int width = fontMetrics.stringWidth(preferredValue) + cd.getAdditionalWidth();
				column.setPreferredWidth(width);
			}
			column.setMinWidth(15);
		}
	}

	public DefaultMutableTreeNode getRootNode() {
		return root;
	}

	public void reload() {
		// Index 0 is the tree column, because TreeColumnToolWindowBase puts it first.
		ColumnInfo treeColumn = model.getColumnInfos()[0];
		if (treeColumn.isSortable()) {
			// Sorting happens before the reload so the view shows the nodes in the new order.
			TreeUtil.sort(model, treeColumn.getComparator());
		}
		model.reload(root);
	}

	public void setPaintBusy(boolean paintBusy) {
		this.treeTable.setPaintBusy(paintBusy);
	}

	public TreeTableView getTreeTable() {
		return treeTable;
	}

	@Override
	@Nullable
	public Object getData(@NonNls String dataId) {
		if (PlatformDataKeys.SELECTED_ITEM.is(dataId)) {
			List<DefaultMutableTreeNode> nodes = treeTable.getSelection();
			// A single item is given only for exactly one selected node; no selection or several
			// selected nodes fall through to the superclass.
			if (nodes.size() == 1) {
				return Iterables.getOnlyElement(nodes).getUserObject();
			}
		} else if (PlatformDataKeys.SELECTED_ITEMS.is(dataId)) {
			List<DefaultMutableTreeNode> nodes = treeTable.getSelection();
			return nodes.toArray();
		}

		return super.getData(dataId);
	}
}
