// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

/** A task run with a progress indicator. */
public abstract class Task {

	private final String title;

	private Task(String title) {
		this.title = title;
	}

	/** The title. */
	public String getTitle() {
		return title;
	}

	/** Runs the task (off the event thread). */
	public abstract void run(ProgressIndicator indicator);

	/** Called on the event thread after the task ended, whatever the outcome. */
	public void onFinished() {
	}

	/** Called on the event thread when run threw. */
	public void onThrowable(Throwable error) {
		Logger.getInstance(Task.class.getName()).error(title, error);
	}

	/** A task run in the background. */
	public abstract static class Backgroundable extends Task {

		/** Creates the task; the stand-in keeps neither the project nor whether it can be cancelled. */
		protected Backgroundable(Project project, String title, boolean canBeCancelled) {
			super(title);
		}

		/** Whether the task starts in the background rather than in a modal dialog. */
		public boolean shouldStartInBackground() {
			return true;
		}
	}
}
