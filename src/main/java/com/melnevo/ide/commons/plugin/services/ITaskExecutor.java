package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.plugin.IPluginService;

/**
 * Runs {@link TaskBase tasks} asynchronously. A newly executed task supersedes a still running task of the same
 * class with an equal token: the old one is cancelled.
 */
public interface ITaskExecutor extends IPluginService {

	/** Schedules the given task for asynchronous execution. */
	void execute(TaskBase task);
}
