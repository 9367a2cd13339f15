// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui.content;

import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** The contents of a tool window; its component shows the last added content. */
public class ContentManager {

	private final List<Content> contents = new CopyOnWriteArrayList<>();

	private final JPanel component = new JPanel(new BorderLayout());

	/** Adds the content and shows it. */
	public void addContent(Content content) {
		contents.add(content);
		component.removeAll();
		component.add(content.getComponent(), BorderLayout.CENTER);
		component.revalidate();
	}

	/** The contents. */
	public Content[] getContents() {
		return contents.toArray(new Content[0]);
	}

	/** The component showing the contents. */
	public JComponent getComponent() {
		return component;
	}
}
