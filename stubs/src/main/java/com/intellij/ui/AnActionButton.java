// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

/** A toolbar decorator button running an {@link AnActionButtonRunnable}. */
public class AnActionButton extends AnAction {

	private final AnActionButtonRunnable runnable;

	/* package */ AnActionButton(String text, AnActionButtonRunnable runnable) {
		super(text, text, null);
		this.runnable = runnable;
	}

	@Override
	public void actionPerformed(AnActionEvent e) {
		runnable.run(this);
	}
}
