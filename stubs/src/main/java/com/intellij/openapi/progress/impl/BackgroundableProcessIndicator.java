// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;

/** The indicator of a visible background task; the stand-in has no status bar, so it shows nothing. */
public class BackgroundableProcessIndicator extends AbstractProgressIndicatorExBase {

	/** Creates the indicator for the task. */
	public BackgroundableProcessIndicator(Task.Backgroundable task) {
	}
}
