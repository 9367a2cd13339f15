// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;

/** A progress indicator that calls onRunningChange() when it starts, stops or is cancelled. */
public class AbstractProgressIndicatorExBase implements ProgressIndicator {

	private volatile boolean canceled;

	private volatile boolean indeterminate;

	@Override
	public void start() {
		// Starting twice passes silently; the platform logs an error.
		canceled = false;
		onRunningChange();
	}

	@Override
	public void stop() {
		onRunningChange();
	}

	@Override
	public void cancel() {
		canceled = true;
		onRunningChange();
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	/** Whether the progress fraction is unknown. */
	public boolean isIndeterminate() {
		return indeterminate;
	}

	/** Called when the indicator starts, stops or is cancelled. */
	protected void onRunningChange() {
	}
}
