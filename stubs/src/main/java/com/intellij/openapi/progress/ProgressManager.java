// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.progress;

import javax.swing.SwingUtilities;

/** Runs tasks on their own daemon threads. */
public class ProgressManager {

	private static final ProgressManager INSTANCE = new ProgressManager();

	/** The progress manager. */
	public static ProgressManager getInstance() {
		return INSTANCE;
	}

	/** Runs the task on a new thread; onThrowable and onFinished follow on the event thread. */
	public void runProcessWithProgressAsynchronously(Task.Backgroundable task, ProgressIndicator indicator) {
		Thread thread = new Thread(() -> {
			Throwable failure = null;
			indicator.start();
			try {
				task.run(indicator);
			} catch (Throwable e) {
				failure = e;
			} finally {
				indicator.stop();
			}
			Throwable error = failure;
			SwingUtilities.invokeLater(() -> {
				if (error != null) {
					task.onThrowable(error);
				}
				task.onFinished();
			});
		}, String.valueOf(task.getTitle()));
		thread.setDaemon(true);
		thread.start();
	}
}
