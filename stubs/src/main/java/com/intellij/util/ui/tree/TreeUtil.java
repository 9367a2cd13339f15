// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.util.ui.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/** Tree helpers. */
public final class TreeUtil {

	private TreeUtil() {
	}

	/** Expands all nodes. */
	public static void expandAll(JTree tree) {
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
	}

	/** Collapses all nodes deeper than the level (the root is level 0). */
	public static void collapseAll(JTree tree, int keepSelectionLevel) {
		for (int row = tree.getRowCount() - 1; row >= 0; row--) {
			TreePath path = tree.getPathForRow(row);
			if (path != null && path.getPathCount() > keepSelectionLevel + 1) {
				tree.collapsePath(path);
			}
		}
	}

	/** Sorts the children of every node of the model with the comparator of nodes. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void sort(DefaultTreeModel model, Comparator comparator) {
		Object root = model.getRoot();
		if (root instanceof DefaultMutableTreeNode) {
			sort((DefaultMutableTreeNode) root, comparator);
		}
	}

	private static void sort(DefaultMutableTreeNode node, Comparator<Object> comparator) {
		List<TreeNode> children = new ArrayList<>();
		for (Enumeration<TreeNode> e = node.children(); e.hasMoreElements();) {
			children.add(e.nextElement());
		}
		children.sort(comparator);
		node.removeAllChildren();
		for (TreeNode child : children) {
			node.add((MutableTreeNode) child);
			if (child instanceof DefaultMutableTreeNode) {
				sort((DefaultMutableTreeNode) child, comparator);
			}
		}
	}
}
