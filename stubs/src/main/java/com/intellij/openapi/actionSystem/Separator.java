// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.actionSystem;

/** A separator between actions, with an optional title. */
public class Separator extends AnAction {

	/** Creates a separator. */
	public Separator() {
	}

	/** Creates a separator with a title. */
	public Separator(String text) {
		super(text);
	}

	/** A separator does nothing. */
	@Override
	public void actionPerformed(AnActionEvent e) {
	}
}
