package com.melnevo.ide.commons.plugin.services;

/**
 * Base class of the plug-in's tasks, which an {@link ITaskExecutor} runs asynchronously. A task has a token that
 * identifies what it works on (tasks of the same class with equal tokens supersede each other), a label shown to
 * the user and a {@link ETaskVisibility visibility}. A task can be asked to cancel; {@link #run()} checks
 * {@link #isCancelRequested()} at suitable points.
 */
public abstract class TaskBase {

	/** Identifies what the task works on, may be {@code null}. */
	private final Object token;

	/** The label shown to the user. */
	private final String label;

	/** How visible the task is to the user. */
	private final ETaskVisibility visibility;

	/** Whether cancellation was requested. */
	private volatile boolean cancelRequested = false;

	/** Creates a task that runs visibly in the background. */
	protected TaskBase(Object token, String label) {
		this(token, label, ETaskVisibility.BACKGROUND);
	}

	/** Creates a task with the given visibility. */
	protected TaskBase(Object token, String label, ETaskVisibility visibility) {
		this.token = token;
		this.label = label;
		this.visibility = visibility;
	}

	/** Returns the token identifying what the task works on (may be {@code null}). */
	public Object getToken() {
		return token;
	}

	/** Returns the label shown to the user. */
	public String getLabel() {
		return label;
	}

	/** Returns how visible the task is to the user. */
	public ETaskVisibility getVisibility() {
		return visibility;
	}

	/** Requests the task to cancel; a running task stops at its next check. */
	public void cancel() {
		cancelRequested = true;
	}

	/** Returns whether cancellation was requested. */
	public boolean isCancelRequested() {
		return cancelRequested;
	}

	/** Runs the task on the calling thread; the task itself checks {@link #isCancelRequested()}. */
	public final void start() {
		run();
	}

	/** Does the work of the task. */
	protected abstract void run();

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + label + ", " + token + "]";
	}
}
