// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import javax.swing.tree.DefaultMutableTreeNode;

/** A tree node with a check box, checked at first. */
public class CheckedTreeNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	private boolean checked = true;

	/** Creates a node without user object. */
	public CheckedTreeNode() {
	}

	/** Whether the node is checked. */
	public boolean isChecked() {
		return checked;
	}

	/** Sets whether the node is checked. */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
