package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.ImmutablePair;
import org.jetbrains.annotations.NotNull;

/**
 * A task executor that runs the given tasks asynchronously via the {@link ProgressManager}, with given visibility.
 * Tasks that are {@link ETaskVisibility#OBVIOUS} are not started in the background.
 */
public class IntellijTaskExecutor implements ITaskExecutor {

	private final ProgressManager progressManager;
	/**
	 * Keyed by task token plus task class, so at most one runner per key runs and at most one more
	 * waits.
	 */
	private final Map<ImmutablePair<Object, Class<? extends TaskBase>>, TaskRunner> runningTasks;
	private final Map<ImmutablePair<Object, Class<? extends TaskBase>>, TaskRunner> waitingTasks;
	private final INotificationService notificationService;

	/**
	 * @see ITaskExecutor
	 */
	public IntellijTaskExecutor(INotificationService notificationService) {
		this.progressManager = ProgressManager.getInstance();
		this.runningTasks = new HashMap<>();
		this.waitingTasks = new HashMap<>();
		this.notificationService = notificationService;
	}

	@Override
	public synchronized void execute(TaskBase task) {
		notificationService.info(MessageBundles.getMessage(IntellijTaskExecutor.class,
				"IntellijTaskExecutor.notificationMessage.taskScheduledInfo",
				task.getClass().getSimpleName()));

		// Equal tokens of the same task class share a key, and a newer task supersedes an older
		// one with that key.
		ImmutablePair<Object, Class<? extends TaskBase>> taskKey = new ImmutablePair<>(task.getToken(),
				task.getClass());
		TaskRunner runner = new TaskRunner(task, taskKey);

		// If a runner with this key is running, it is cancelled and this one waits; an earlier
		// waiting runner for the key is replaced and never runs.
		if (cancel(taskKey)) {
			// the runner will be started once the currently running task finished execution.
			waitingTasks.put(taskKey, runner);
			return;
		}

		runningTasks.put(taskKey, runner);
		executeTaskRunner(runner);
	}

	/**
	 * Runs the given runner asynchronously.
	 */
	private void executeTaskRunner(TaskRunner runner) {
		// the execution is started on the EDT, in any modality state.
		ApplicationManager.getApplication()
				.invokeLater(() -> progressManager.runProcessWithProgressAsynchronously(runner,
						createProgressIndicator(runner)), ModalityState.any());
	}

	/**
	 * Cancels the currently running task runner for the given key, if it exists or does nothing.
	 * @return true, if a task was cancelled, false otherwise.
	 */
	private synchronized boolean cancel(ImmutablePair<Object, Class<? extends TaskBase>> taskKey) {
		TaskRunner oldRunner = runningTasks.get(taskKey);
		if (oldRunner == null) {
			return false;
		}

		oldRunner.cancel();
		return true;
	}

	/**
	 * Executes a waiting task runner for the given key, or does nothing, if no task runner for the given key is
	 * currently waiting.
	 */
	private synchronized void executeWaitingTaskForKey(ImmutablePair<Object, Class<? extends TaskBase>> taskKey) {
		// The finished runner is removed first, so that the next execute for the key starts
		// directly unless a waiter takes its place.
		runningTasks.remove(taskKey);
		TaskRunner waitingRunner = waitingTasks.remove(taskKey);
		if (waitingRunner != null) {
			runningTasks.put(taskKey, waitingRunner);
			executeTaskRunner(waitingRunner);
		}
	}

	/**
	 * Returns the appropriate progress indicator for the given task depending on its visibility and its runner.
	 *
	 * @param runner the runner, whose visibility is inspected.
	 */
	private static ProgressIndicator createProgressIndicator(@NotNull TaskRunner runner) {

		if (ETaskVisibility.INVISIBLE.equals(runner.task.getVisibility())) {
			return new InvisibleTaskIndicator(runner);
		} else {
			return new VisibleTaskIndicator(runner);
		}
	}

	/**
	 * Runs a {@link TaskBase} asynchronously via the {@link ProgressManager}.
	 */
	private class TaskRunner extends Task.Backgroundable {

		private final Logger logger = Logger.getInstance("#com.intellij.openapi.progress.Task");
		private final TaskBase task;
		private final ImmutablePair<Object, Class<? extends TaskBase>> key;

		private TaskRunner(TaskBase task, ImmutablePair<Object, Class<? extends TaskBase>> key) {
			// A null project means the task is not tied to any project; true makes it cancellable.
			super(null, task.getLabel(), true);
			this.task = task;
			this.key = key;
		}

		private void cancel() {
			// The check keeps cancel() from being sent to a task more than once.
			if (!task.isCancelRequested()) {
				task.cancel();
			}
		}

		@Override
		public boolean shouldStartInBackground() {
			return !ETaskVisibility.OBVIOUS.equals(task.getVisibility());
		}

		@Override
		public void run(@NotNull ProgressIndicator progressIndicator) {
			// Progress is always indeterminate, because the task reports no fraction of work done.
			progressIndicator.setIndeterminate(true);
			task.start();
		}

		@Override
		public void onFinished() {
			// onFinished also runs after cancellation or failure, so a waiting runner is always
			// started.
			executeWaitingTaskForKey(key);
		}

		@Override
		public void onThrowable(@NotNull Throwable e) {
			logger.error("An unexpected error occurred while executing " + task.getLabel(), e);
		}
	}

	/**
	 * An indicator for a task, which uses the given runner to cancel the task if the indicator gets cancelled.
	 */
	private static class InvisibleTaskIndicator extends AbstractProgressIndicatorExBase {

		private final TaskRunner runner;

		private InvisibleTaskIndicator(@NotNull TaskRunner runner) {
			this.runner = runner;
		}

		/**
		 * Cancelling from the progress indicator is forwarded to the task, which otherwise would
		 * not see it.
		 */
		@Override
		protected void onRunningChange() {
			super.onRunningChange();
			if (isCanceled()) {
				runner.cancel();
			}
		}
	}

	/**
	 * An indicator for a task, which uses the given runner to cancel the task if the indicator gets cancelled.
	 */
	private static class VisibleTaskIndicator extends BackgroundableProcessIndicator {

		private final TaskRunner runner;

		private VisibleTaskIndicator(@NotNull TaskRunner runner) {
			super(runner);
			this.runner = runner;
		}

		@Override
		protected void onRunningChange() {
			super.onRunningChange();
			if (isCanceled()) {
				runner.cancel();
			}
		}
	}

}
