// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/** Two components side by side or one above the other, with a movable divider. */
public class Splitter extends JPanel {

	private final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	/** Creates a side-by-side splitter. */
	public Splitter() {
		super(new BorderLayout());
		splitPane.setResizeWeight(0.5);
		add(splitPane, BorderLayout.CENTER);
	}

	/** Puts the components one above the other if vertical. */
	public void setOrientation(boolean vertical) {
		splitPane.setOrientation(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
	}

	/** Shows the divider's one-touch buttons. */
	public void setShowDividerControls(boolean showDividerControls) {
		splitPane.setOneTouchExpandable(showDividerControls);
	}

	/** Sets the left or top component. */
	public void setFirstComponent(JComponent component) {
		splitPane.setLeftComponent(component);
	}

	/** Sets the right or bottom component. */
	public void setSecondComponent(JComponent component) {
		splitPane.setRightComponent(component);
	}
}
