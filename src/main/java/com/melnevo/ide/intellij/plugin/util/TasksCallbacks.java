package com.melnevo.ide.intellij.plugin.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.melnevo.ide.commons.plugin.services.ITaskCallback;
import com.melnevo.ide.commons.plugin.services.ITaskErrorCallback;

/** Helper class for IProgressMonitoredTasks callbacks. */
public class TasksCallbacks {

	/**
	 * Invokes the success and error methods of the delegate callback using IDEA's {@link Application#invokeLater(Runnable,
	 * ModalityState)} to run them on the EDT.
	 */
	public static <T> ITaskCallback<T> invokedLater(ITaskCallback<T> delegate, ModalityState modalityState) {
		return new ITaskCallback<T>() {
			@Override
			public void success(T value) {
				invokeLater(() -> delegate.success(value));
			}

			@Override
			public void error(Throwable exception) {
				invokeLater(() -> delegate.error(exception));
			}

			private void invokeLater(Runnable r) {
				// Both success and error pass through here, so the delegate never runs on the
				// calling (task) thread; the captured modality state decides when the queued
				// runnable may run while modal dialogs are open.
				ApplicationManager.getApplication().invokeLater(r, modalityState);
			}
		};
	}

	/** Like {@link #invokedLater(ITaskCallback, ModalityState)} but with a default modal state. */
	public static <T> ITaskCallback<T> invokedLater(ITaskCallback<T> delegate) {
		// The default modality state is read once, when the wrapper is created, not when the
		// callback later fires.
		return invokedLater(delegate, ApplicationManager.getApplication().getDefaultModalityState());
	}

	/**
	 * Only error is deferred to the EDT; the delegate runs later with the default modality state.
	 */
	public static ITaskErrorCallback onErrorInvokeLater(ITaskErrorCallback delegate) {
		return exception -> ApplicationManager.getApplication().invokeLater(() -> delegate.error(exception),
				ApplicationManager.getApplication().getDefaultModalityState());
	}
}
