// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.progress;

/** Follows the progress of a running task and carries its cancellation. */
public interface ProgressIndicator {

	/** Marks the task as started. */
	void start();

	/** Marks the task as stopped. */
	void stop();

	/** Asks the task to stop. */
	void cancel();

	/** Whether the task was asked to stop. */
	boolean isCanceled();

	/** Sets whether the progress fraction is unknown. */
	void setIndeterminate(boolean indeterminate);
}
