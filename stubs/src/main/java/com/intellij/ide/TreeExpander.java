// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ide;

/** Expands and collapses a tree. */
public interface TreeExpander {

	/** Expands all nodes. */
	void expandAll();

	/** Whether expanding is possible. */
	boolean canExpand();

	/** Collapses all nodes. */
	void collapseAll();

	/** Whether collapsing is possible. */
	boolean canCollapse();
}
