package com.melnevo.ide.commons.plugin.services;

/**
 * Receives the failure of a task.
 */
@FunctionalInterface
public interface ITaskErrorCallback {

	/** Called when the task failed; the exception is {@code null} if the failure has no exception. */
	void error(Throwable exception);
}
