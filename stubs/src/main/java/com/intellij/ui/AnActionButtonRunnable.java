// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

/** What a toolbar decorator button does. */
@FunctionalInterface
public interface AnActionButtonRunnable {

	/** Runs for the pressed button. */
	void run(AnActionButton button);
}
