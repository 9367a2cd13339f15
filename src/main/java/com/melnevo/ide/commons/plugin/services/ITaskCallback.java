package com.melnevo.ide.commons.plugin.services;

/**
 * Receives the result of a task: either its value or its failure.
 *
 * @param <T> the type of the result
 */
public interface ITaskCallback<T> extends ITaskErrorCallback {

	/** Called with the result when the task succeeded. */
	void success(T value);
}
