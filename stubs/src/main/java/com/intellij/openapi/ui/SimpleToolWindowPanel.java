// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import com.intellij.openapi.actionSystem.DataProvider;

/** A tool window panel: content in the center, toolbar on top (vertical) or on the left. */
public class SimpleToolWindowPanel extends JPanel implements DataProvider {

	private final boolean vertical;

	private JComponent content;

	private JComponent toolbar;

	/** Creates the panel; the stand-in draws no borders either way. */
	public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
		super(new BorderLayout());
		this.vertical = vertical;
	}

	/** Sets the content. */
	public void setContent(JComponent content) {
		if (this.content != null) {
			remove(this.content);
		}
		this.content = content;
		add(content, BorderLayout.CENTER);
		revalidate();
	}

	/** Sets the toolbar. */
	public void setToolbar(JComponent toolbar) {
		if (this.toolbar != null) {
			remove(this.toolbar);
		}
		this.toolbar = toolbar;
		add(toolbar, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
		revalidate();
	}

	/** The panel itself gives no data. */
	@Override
	public Object getData(String dataId) {
		return null;
	}
}
