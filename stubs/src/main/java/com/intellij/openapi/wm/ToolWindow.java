// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

import com.intellij.ui.content.ContentManager;

/** A tool window with its contents; made by {@link ToolWindowManager#registerToolWindow}. */
public class ToolWindow {

	private final String title;

	private final ContentManager contentManager = new ContentManager();

	private volatile boolean visible;

	/** Creates the tool window; the host registers tool windows through {@link ToolWindowManager}. */
	protected ToolWindow(String title) {
		this.title = title;
	}

	/** The title. */
	public String getTitle() {
		return title;
	}

	/** The contents. */
	public ContentManager getContentManager() {
		return contentManager;
	}

	/** The component showing the contents. */
	public JComponent getComponent() {
		return contentManager.getComponent();
	}

	/** Shows the tool window, then runs the runnable (which may be null). */
	public void show(Runnable runnable) {
		visible = true;
		if (runnable != null) {
			// Runs at once here; the platform may run it later, once the window shows.
			runnable.run();
		}
	}

	/** Whether the tool window was shown. */
	public boolean isVisible() {
		return visible;
	}
}
