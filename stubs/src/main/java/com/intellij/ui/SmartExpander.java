// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;

/** Makes collapsing a tree node collapse its expanded descendants too. */
public final class SmartExpander {

	private SmartExpander() {
	}

	/** Installs on the tree. */
	public static void installOn(JTree tree) {
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent event) {
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent event) {
				TreePath collapsed = event.getPath();
				Enumeration<TreePath> expanded = tree.getExpandedDescendants(collapsed);
				if (expanded == null) {
					return;
				}
				List<TreePath> paths = Collections.list(expanded);
				paths.sort(Comparator.comparingInt(TreePath::getPathCount).reversed());
				for (TreePath path : paths) {
					if (!path.equals(collapsed)) {
						tree.collapsePath(path);
					}
				}
			}
		});
	}
}
